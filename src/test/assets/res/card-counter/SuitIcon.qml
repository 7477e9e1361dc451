card-counter/SuitIcon.qml
