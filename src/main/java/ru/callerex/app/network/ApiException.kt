/*
 * Exception that carries only a message string, with no cause attached.
 */
package ru.callerex.app.network

class ApiException(message: String) : Exception(message)
