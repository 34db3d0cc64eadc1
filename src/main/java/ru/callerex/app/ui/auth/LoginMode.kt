package ru.callerex.app.ui.auth

/** Режим экрана входа: логин, регистрация или цепочка восстановления пароля. */
internal enum class LoginMode { Login, Register, Recover, RecoverCode, RecoverPassword }
