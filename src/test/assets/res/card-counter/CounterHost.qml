card-counter/CounterHost.qml
