card-counter/CounterViewport.qml
