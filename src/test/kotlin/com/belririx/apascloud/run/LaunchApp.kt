package com.belririx.apascloud.run

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.belririx.apascloud.AppViewModel
import com.belririx.apascloud.CloudTest
import com.belririx.apascloud.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run command: starts the cloud stand-in and the app's launcher activity under Robolectric,
 * signs in the seeded owner as the sign-in screen would, prints what the screen shows and writes
 * target/launch-screen.png.
 */
fun main() {
    val result = JUnitCore.runClasses(LaunchScreen::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric leaves its looper thread running, so the run ends the JVM itself.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
class LaunchScreen : CloudTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val model = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        signIn("owner@apas.test", "owner-pass", model)
        compose.waitForIdle()
        println("Signed in as ${model.state.value.account?.displayName} (${model.state.value.account?.role}); the screen shows:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  ${it.text}") }
        val screen = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/launch-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
