/*
 * Opens the encrypted preference store, protected by an AES-256-GCM master key, and on each call
 * moves any token still held in the plain preferences into it.
 */
package ru.callerex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

fun securePreferences(app: Application): SharedPreferences {
    val masterKey = MasterKey.Builder(app)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    val encrypted = EncryptedSharedPreferences.create(
        app,
        "mark-secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    // Move a token left in the old plain preferences into the encrypted store.
    val legacy = app.getSharedPreferences("mark", Context.MODE_PRIVATE)
    val oldToken = legacy.getString("token", null)
    if (oldToken != null) {
        // Copying before removing keeps the token in at least one store between the two edits.
        encrypted.edit { putString("token", oldToken) }
        legacy.edit { remove("token") }
    }
    return encrypted
}
