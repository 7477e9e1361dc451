card-counter/offline-generals/load.lua
