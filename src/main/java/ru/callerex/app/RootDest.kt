/*
 * Top-level destinations that markRootContent maps to screens.
 */
package ru.callerex.app

enum class RootDest { Boot, Driver, Live, Order }
