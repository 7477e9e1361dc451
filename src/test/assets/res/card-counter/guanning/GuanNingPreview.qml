card-counter/guanning/GuanNingPreview.qml
