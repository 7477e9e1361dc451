card-counter/SkinSetting.qml
