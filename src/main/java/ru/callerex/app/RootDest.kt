/*
 * Top-level destinations that MarkRootContent maps to screens.
 */
package ru.callerex.app

enum class RootDest { Boot, Driver, Live, Order }
