card-counter/LuckGoals.js
