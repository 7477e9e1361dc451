card-counter/NaishaPortrait.qml
