card-counter/HandkillPerformance.qml
