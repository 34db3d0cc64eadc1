package ru.callerex.app

import android.os.Looper
import java.util.concurrent.TimeUnit
import keystorestub.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import ridestub.RideService

/**
 * The host side of the tests: the keystore stand-in, one ride-service stand-in on loopback for
 * the JVM with MarkApi pointed at it, and a way to let the main looper run the app's coroutines.
 */
object TestHost {
    /** The account in stubs/ride-service/ride-service.json, with both roles and a vehicle. */
    const val DEMO_PHONE = "+79990000001"
    const val DEMO_PASSWORD = "mark-demo-2024"

    val rides: RideService by lazy {
        RideService(0).start().also { System.setProperty("mark.api.base.url", it.baseUrl) }
    }

    fun start(): RideService {
        AndroidKeyStoreStandIn.install()
        return rides
    }

    /** A phone number no other test has registered. */
    fun newPhone() = "+79" + (100_000_000L + (System.nanoTime() % 800_000_000L)).toString()

    /** Idles the main looper, advancing its clock, until the condition holds. */
    fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
