/*
 * Robolectric tests of sign-in, the kept session and logout through MainActivity, against a
 * FinanceStubServer started fresh for each test. Each outcome is judged on screen and on the token
 * SessionStore holds, which storedToken reads after the scenario closes. The logout test also
 * checks the server's token table.
 */
package com.solrevia.app.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrevia.app.TestDatabase
import com.solrevia.stub.FinanceStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A1–A3: sign-in, the kept session and logout, from MainActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class AppSessionTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: FinanceStubServer

    @Before fun setUp() { server = startStubForApp() }
    @After fun tearDown() = server.stop()

    @Test
    fun loginOpensHomeAndTheSessionSurvivesARestart() {
        // The account is inserted before launch, so the home screen shows 1500 once signed in.
        TestDatabase.exec("INSERT INTO solrevia_accounts(name,current_balance,active) VALUES(?,?,1)", "Conta Corrente", 1500.0)
        launchApp().use {
            rule.signIn()
            rule.awaitText(money(1500.0))
            rule.onNodeWithText("Olá, Demo").assertExists()
        }
        assertNotNull(storedToken())
        // A second launch with the stored token opens home without the login form.
        launchApp().use {
            rule.awaitText("Olá, Demo")
            rule.onNodeWithText("Entrar").assertDoesNotExist()
        }
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsTheErrorAndStaysOnLogin() {
        launchApp().use {
            rule.signIn(password = "wrong")
            rule.awaitText("Usuário ou senha inválidos.")
            rule.onNodeWithText("Entrar").assertExists()
            assertNull(storedToken())
        }
        launchApp().use {
            // An empty password gets the same message, and no token is stored.
            rule.signIn(password = "")
            rule.awaitText("Usuário ou senha inválidos.")
            assertNull(storedToken())
        }
    }

    @Test
    fun logoutReturnsToLoginAndEndsTheToken() {
        launchApp().use {
            rule.signIn()
            rule.awaitText("Olá, Demo")
            rule.onNodeWithContentDescription("Sair").performClick()
            rule.awaitText("Entrar")
        }
        assertNull(storedToken())
        // Logout also deletes the token on the server side, leaving the stub token table empty.
        assertEquals(0L, TestDatabase.scalar("SELECT COUNT(*) FROM solrevia_stub_tokens"))
    }

    @Test
    fun aRejectedTokenClearsTheSession() {
        // The server does not know this token, so the app drops it and shows the login form.
        configureApp("http://127.0.0.1:${server.port()}/", token = "not-a-token")
        launchApp().use { rule.awaitText("Entrar") }
        assertNull(storedToken())

        launchApp().use {
            rule.signIn()
            rule.awaitText("Olá, Demo")
            // With every server token gone, the next refresh is rejected, and the app shows the
            // failure and clears its stored token.
            TestDatabase.exec("DELETE FROM solrevia_stub_tokens")
            rule.onNodeWithContentDescription("Atualizar").performClick()
            rule.awaitText("Falha ao executar a operação.")
        }
        assertNull(storedToken())
    }
}
