card-counter/counter.lua
