card-counter/NaishaLayer.qml
