/*
 * Checks that securePreferences moves a token found in the plain "mark" preferences into its own
 * store and deletes the plain copy. The file "mark-secure" must not hold the token in readable
 * form, and later reads still return it.
 */
package ru.callerex.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import keystorestub.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurePreferencesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Installed before each test, so securePreferences has a key store to use.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun legacyTokenMovesIntoTheEncryptedStore() {
        val legacy = app.getSharedPreferences("mark", Context.MODE_PRIVATE)
        legacy.edit().putString("token", "t-123").commit()

        assertEquals("t-123", securePreferences(app).getString("token", null))
        assertNull(legacy.getString("token", null))
        // The encrypted file holds no plain copy of the token.
        val raw = app.getSharedPreferences("mark-secure", Context.MODE_PRIVATE).all.values.joinToString()
        assertEquals(false, raw.contains("t-123"))
        // This second read comes after the plain copy was removed, so it can only come from the
        // moved entry.
        assertEquals("t-123", securePreferences(app).getString("token", null))
    }
}
