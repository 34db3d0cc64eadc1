/*
 * Enumerates driver manoeuvre kinds: straight, four turn grades, and arrival.
 */
package ru.callerex.app.ui.driver

enum class DriverTurn { Straight, SlightLeft, Left, SlightRight, Right, Arrive }
