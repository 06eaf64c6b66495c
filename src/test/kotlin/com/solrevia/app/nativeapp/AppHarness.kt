/*
 * Helpers shared by the Robolectric app tests. startStubForApp empties the test database, starts a
 * FinanceStubServer on a free port and stores its URL through configureApp. launchApp then opens
 * MainActivity, and tests drive it with signIn and the await helpers. configureApp and storedToken
 * work on the same SharedPreferences and SessionStore the app uses, so tests call configureApp
 * before launchApp and read storedToken after the scenario closes.
 */
package com.solrevia.app.nativeapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.solrevia.app.TestDatabase
import com.solrevia.stub.FinanceStubServer
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Points the app's server setting at [baseUrl] and, when given, stores a session token. */
fun configureApp(baseUrl: String, token: String? = null, biometric: Boolean = false) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // commit() writes synchronously, unlike apply(), so the values are stored before the next
    // launch reads them.
    context.getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE).edit()
        .putString(MainActivity.KEY_BASE_URL, baseUrl).putBoolean(MainActivity.KEY_BIOMETRIC, biometric).commit()
    // A null token clears any session an earlier test left behind, so a test starts signed out
    // unless it passes a token.
    SessionStore(context).let { if (token == null) it.clear() else it.accessToken = token }
}

/** Replies arrive on OkHttp threads: idles the main looper until [condition] holds or 10 s pass. */
fun ComposeTestRule.awaitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // This counts wall time, not looper time, so a reply that never arrives fails after about
        // 10 s with the given label.
        check(System.currentTimeMillis() < end) { "$what never happened" }
        // The real sleep gives the network thread time to run; idleFor then runs whatever it
        // posted to the paused main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
    }
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    awaitUntil("\"$text\" showing") { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.awaitGone(text: String) =
    awaitUntil("\"$text\" going") { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** The finance server's stand-in on a free port over a freshly emptied database, with the app pointed at it. */
fun startStubForApp(): FinanceStubServer {
    TestDatabase.reset()
    return FinanceStubServer.start(0, TestDatabase.jdbcUrl, TestDatabase.user, TestDatabase.password, "solrevia_")
        .also { configureApp("http://127.0.0.1:${it.port()}/") }
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.signIn(username: String = "demo", password: String = "demo123") {
    // Waits for the button first, because with a stored token the activity can show a splash
    // before the login form.
    awaitText("Entrar")
    onNodeWithText("Usuário").performTextInput(username)
    onNodeWithText("Senha").performTextInput(password)
    onNodeWithText("Entrar").performClick()
}

fun storedToken(): String? = SessionStore(ApplicationProvider.getApplicationContext()).accessToken
