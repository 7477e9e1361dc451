card-counter/LightTargetLine.qml
