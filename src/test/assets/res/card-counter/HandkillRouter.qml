card-counter/HandkillRouter.qml
