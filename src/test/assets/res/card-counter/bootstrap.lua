card-counter/bootstrap.lua
