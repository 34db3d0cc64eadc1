package ru.callerex.app.ui.passenger
