card-counter/EffectLayer.qml
