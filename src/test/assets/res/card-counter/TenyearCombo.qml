card-counter/TenyearCombo.qml
