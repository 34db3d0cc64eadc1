package ru.callerex.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part of running the app as Android would, under Robolectric. It installs
 * the keystore stand-in, starts stubs/ride-service on loopback with mark.api.base.url pointing at
 * it, launches MainActivity with the extras given as -Dstart.extras=key=value,key=value (a
 * debuggable run with -Dstart.debuggable=true), runs it for -Dstart.seconds (5), then writes what
 * the screen shows to target/start/screen.png and screen.txt. Its name keeps it out of the
 * default test run; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val rides = TestHost.start()
        println("ride-service stand-in at ${rides.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        if (System.getProperty("start.debuggable") == "true") {
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('=').trim(), it.substringAfter('=').trim())
        }
        // Compose's frames follow the host's clock, which the loop below moves on.
        compose.mainClock.autoAdvance = false
        lateinit var activity: MainActivity
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        repeat(System.getProperty("start.seconds", "5").toInt() * 20) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }

        val out = File("target/start").apply { mkdirs() }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        roots(screen).forEach { collect(it.semanticsOwner.rootSemanticsNode, texts) }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("screen: ${out.absolutePath}/screen.png\n" + texts.joinToString("\n"))
    }

    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { into += "[$it]" }
        node.children.forEach { collect(it, into) }
    }
}
