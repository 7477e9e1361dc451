card-counter/CardCounter.qml
