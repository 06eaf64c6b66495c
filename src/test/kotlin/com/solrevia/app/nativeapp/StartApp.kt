/*
 * Runs MainActivity with native graphics against a FinanceStubServer over the database as it
 * stands, with no reset. start signs in with the start.user and start.password properties, or demo
 * and demo123 when those are unset. It calls show before and after signing in. show first prints
 * every Text value in the unmerged semantics tree, depth first, then draws the activity's decor
 * view into a bitmap and writes it as a PNG.
 */
package com.solrevia.app.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrevia.app.TestDatabase
import com.solrevia.stub.FinanceStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine, where Robolectric is the Android host: MainActivity against the
 * finance server's stand-in (stubs/). Prints what the first screen shows, signs in, prints the home
 * screen and writes both as PNG files under target/screenshots. Not part of `mvn test`; run it with
 *   mvn -q test -Dtest=StartApp -Dstart.user=demo -Dstart.password=demo123
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Unlike startStubForApp, the database is not reset, so the screens show whatever rows it
        // already holds.
        val server = FinanceStubServer.start(0, TestDatabase.jdbcUrl, TestDatabase.user, TestDatabase.password, "solrevia_")
        try {
            configureApp("http://127.0.0.1:${server.port()}/")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.awaitText("Entrar")
                show("login", scenario)
                rule.onNodeWithText("Usuário").performTextInput(System.getProperty("start.user", "demo"))
                rule.onNodeWithText("Senha").performTextInput(System.getProperty("start.password", "demo123"))
                rule.onNodeWithText("Entrar").performClick()
                // Both labels are awaited so the home screen has its data before it is captured.
                rule.awaitText("Saldo em contas")
                rule.awaitText("Pendências")
                show("home", scenario)
            }
        } finally {
            // The server is stopped even when a wait or the launch fails.
            server.stop()
        }
    }

    private fun show(name: String, scenario: ActivityScenario<MainActivity>) {
        // waitForIdle lets pending composition settle before the tree is read.
        rule.waitForIdle()
        // Each node contributes its own texts first, then its children's texts in order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        println("== $name screen: " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        // The activity's views are read and drawn inside onActivity, which runs on the main
        // thread.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates target/screenshots,
            // and an earlier file with the same name is overwritten.
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            // For PNG the quality argument is ignored, because the format is lossless.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name screen written to ${out.absolutePath}")
        }
    }
}
