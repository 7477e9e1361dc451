card-counter/FeedbackFeatures.qml
