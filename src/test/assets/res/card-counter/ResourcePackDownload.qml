card-counter/ResourcePackDownload.qml
