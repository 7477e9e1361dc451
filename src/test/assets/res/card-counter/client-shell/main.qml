card-counter/client-shell/main.qml
