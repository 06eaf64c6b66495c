/*
 * Checks MainActivity's first screen: the login form when no token is stored, and a loading splash
 * while a stored token is being checked.
 */
package com.solrevia.app.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun withoutSessionShowsLogin() {
        // No token is stored, so the test expects the login form with a base URL that nothing here
        // listens on.
        configureApp("http://127.0.0.1:9/")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText("Entrar")
            rule.onNodeWithText("Usuário").assertExists()
            rule.onNodeWithText("Senha").assertExists()
        }
    }

    @Test
    fun splashWhileSessionIsCheckedThenLogin() {
        // A server that accepts the session call and never answers keeps the check pending.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            configureApp("http://127.0.0.1:${server.localPort}/", token = "stored-token")
            ActivityScenario.launch(MainActivity::class.java).use {
                // accept blocks until the app connects, so the splash is checked while the session
                // call is open.
                val client = server.accept()
                rule.onNodeWithText("Carregando sua sessão…").assertExists()
                // Closing the connection fails the pending call, and the app falls back to the
                // login form.
                client.close()
                rule.awaitText("Entrar")
            }
        }
    }
}
