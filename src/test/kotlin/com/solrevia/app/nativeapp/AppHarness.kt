package com.solrevia.app.nativeapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Points the app's server setting at [baseUrl] and, when given, stores a session token. */
fun configureApp(baseUrl: String, token: String? = null, biometric: Boolean = false) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE).edit()
        .putString(MainActivity.KEY_BASE_URL, baseUrl).putBoolean(MainActivity.KEY_BIOMETRIC, biometric).commit()
    SessionStore(context).let { if (token == null) it.clear() else it.accessToken = token }
}

/** Replies arrive on OkHttp threads: idles the main looper until [text] shows or 10 s pass. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) {
    val end = System.currentTimeMillis() + 10_000
    while (onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
    }
}
