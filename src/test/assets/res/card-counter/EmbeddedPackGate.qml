card-counter/EmbeddedPackGate.qml
