Fk/main.qml
