card-counter/NaishaSkins.qml
