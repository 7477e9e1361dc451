card-counter/ResourcePackClient.qml
