card-counter/guanning/GuanNingTrail.qml
