/*
 * Plain JVM checks of MarkPhone. In STRICT mode only a complete number, written with +7 or a trunk
 * 8, is accepted, and it comes back as +7 followed by ten digits. EITHER mode also accepts an
 * email, lower-cased. normalizeEmail trims and lower-cases its input, and returns null for empty
 * text or an address with no dotted domain.
 */
package ru.callerex.app.ui.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MarkPhoneTest {
    @Test fun normalizeGivesTheApiFormOfACompleteNumber() {
        assertEquals("+79123456789", MarkPhone.normalize("+7 912 345-67-89", MarkPhone.Mode.STRICT))
        assertEquals("+79123456789", MarkPhone.normalize("8 (912) 345-67-89", MarkPhone.Mode.STRICT))
        assertEquals("+79123456789", MarkPhone.normalize("+79123456789", MarkPhone.Mode.STRICT))
        assertNull(MarkPhone.normalize("+7912345", MarkPhone.Mode.STRICT))
        assertNull(MarkPhone.normalize("ivan@example.com", MarkPhone.Mode.STRICT))
        assertEquals("ivan@example.com", MarkPhone.normalize("Ivan@Example.com", MarkPhone.Mode.EITHER))
    }

    @Test fun normalizeEmailTrimsAndRejectsWhatIsNoAddress() {
        assertEquals("ivan.petrov@example.com", MarkPhone.normalizeEmail("  Ivan.Petrov@Example.com "))
        assertNull(MarkPhone.normalizeEmail(""))
        assertNull(MarkPhone.normalizeEmail("ivan@"))
        assertNull(MarkPhone.normalizeEmail("ivan@example"))
    }
}
