card-counter/offline-generals/lusu.lua
