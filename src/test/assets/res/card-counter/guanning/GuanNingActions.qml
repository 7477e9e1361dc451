card-counter/guanning/GuanNingActions.qml
