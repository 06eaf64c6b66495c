/*
 * Robolectric UI tests that drive MainActivity through its screens against a FinanceStubServer.
 * setUp fills its MariaDB tables with a fixed set of rows dated in the current month. Each test
 * signs in through onHome, which waits for the home greeting before handing over the scenario.
 * Tests then navigate with the tab, click and scrollTo helpers and poll with awaitText or
 * awaitGone, because replies arrive off the main thread. Assertions check both what the screen
 * shows and, through TestDatabase, what the server wrote.
 */
package com.solrevia.app.nativeapp

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrevia.app.TestDatabase
import com.solrevia.stub.FinanceStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.time.YearMonth

/** A4–A11: every screen from MainActivity against the server stand-in, on rows put into MariaDB. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppScreensTest {
    /**
     * The rule is empty because each test launches MainActivity itself through ActivityScenario;
     * the rule only finds and drives the activity's nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: FinanceStubServer
    /**
     * Read once per test instance. For example, day(20) gives the 20th of this month as
     * yyyy-MM-dd, so seeded rows always fall in the month the app opens on.
     */
    private val month = YearMonth.now()
    private fun day(d: Int, m: YearMonth = month) = m.atDay(d).toString()

    @Before
    fun setUp() {
        // The database is reset here, so the rows below are the only finance data each test sees.
        server = startStubForApp()
        val db = TestDatabase
        // exec's result is used as the new row's id and passed as a foreign key below, as with
        // housing and visa.
        val account = db.exec("INSERT INTO solrevia_accounts(name,current_balance,active) VALUES('Conta Corrente',1000,1)")
        // This account is inactive, so its 50 stays out of the 1000 balance and the More tab must
        // not list it.
        db.exec("INSERT INTO solrevia_accounts(name,current_balance,active) VALUES('Conta Antiga',50,0)")
        val housing = db.exec("INSERT INTO solrevia_categories(name,kind,active) VALUES('Moradia','expense',1)")
        val tx = "INSERT INTO solrevia_transactions(type,description,amount,due_date,status,category_id,account_id) VALUES(?,?,?,?,?,?,?)"
        // Three pending items are due this month: income 3000 and expenses 1200 and 200, which the
        // dashboard and list tests read back.
        db.exec(tx, "income", "Salário", 3000, day(20), "pending", null, null)
        db.exec(tx, "expense", "Aluguel", 1200, day(20), "pending", housing, null)
        db.exec(tx, "expense", "Mercado", 200, day(21), "pending", null, null)
        // This row is paid and dated in the previous month, so its 500 only shows after moving
        // back one month.
        db.exec(tx, "income", "Bônus", 500, day(10, month.minusMonths(1)), "paid", null, account)
        val visa = db.exec("INSERT INTO solrevia_cards(name,closing_day,due_day,limit_amount,active) VALUES('Visa Roxo',5,12,5000,1)")
        db.exec("INSERT INTO solrevia_cards(name,closing_day,due_day,limit_amount,active) VALUES('Master Azul',20,28,2000,1)")
        // The Livraria purchase and an open 150 invoice give Visa Roxo this month's invoice, due
        // on the 12th.
        db.exec("INSERT INTO solrevia_card_purchases(card_id,description,purchase_date,amount,invoice_month,due_date) VALUES(?,?,?,?,?,?)", visa, "Livraria", day(2), 150, day(1), day(12))
        db.exec("INSERT INTO solrevia_card_invoices(card_id,reference_month,due_date,amount,status) VALUES(?,?,?,150,'open')", visa, day(1), day(12))
        val car = db.exec("INSERT INTO solrevia_financings(name,total_installments,paid_installments) VALUES('Carro',10,0)")
        // A single pending 800 installment is due on the 15th. It adds to the 2200 owed and is
        // listed as "Carro • Parcela 1/10".
        db.exec("INSERT INTO solrevia_financing_installments(financing_id,installment_number,amount,due_date,status) VALUES(?,1,800,?,'pending')", car, day(15))
        // The 1500 limit against Aluguel's 1200 in Moradia gives 1200 / 1500 = 80%, which the More
        // tab test asserts.
        db.exec("INSERT INTO solrevia_budgets(user_id,category_id,reference_month,limit_amount) VALUES(1,?,?,1500)", housing, day(1))
        // A current amount of 250 toward 1000 gives the 25% progress that the feature hub test
        // asserts.
        db.exec("INSERT INTO solrevia_goals(user_id,name,target_amount,current_amount) VALUES(1,'Viagem',1000,250)")
        db.exec("INSERT INTO solrevia_stub_inbox(source,description,amount,txn_date) VALUES('banco','Pix recebido',75,?)", day(3))
    }

    @After
    fun tearDown() {
        server.stop()
        // This undoes the role change made by readonlyUserNeverSeesTheEntrySheet. Running it in
        // @After leaves demo as admin even when that test's assertion fails.
        TestDatabase.exec("UPDATE solrevia_stub_users SET role='admin' WHERE username='demo'")
    }

    /**
     * use closes the scenario once block returns or throws, so each test ends with the activity
     * destroyed.
     */
    private fun onHome(block: (ActivityScenario<MainActivity>) -> Unit) = launchApp().use { rule.signIn(); rule.awaitText("Olá, Demo"); block(it) }
    /**
     * isSelectable picks the bottom bar item rather than a row with the same label, such as the
     * More tab's "Cartões" row.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * onNode needs exactly one scrollable node on screen; with none or several it fails.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    // While saving, the button reads "Salvando..."; the sheet is closed once neither label shows.
    private fun awaitSheetClosed() = rule.awaitUntil("the entry sheet closing") {
        rule.onAllNodes(hasText("Salvar lançamento") or hasText("Salvando...")).fetchSemanticsNodes().isEmpty()
    }
    /**
     * COUNT(*) can come back as different Number types, so it is widened to Long before
     * assertEquals.
     */
    private fun count(sql: String) = (TestDatabase.scalar(sql) as Number).toLong()

    @Test
    fun dashboardShowsTheMonthAndItsPendingPanelAndMovesMonth() = onHome {
        // Waiting for the month's income first means the dashboard reply has arrived before the
        // balance of the only active account, 1000, is checked.
        rule.awaitText(money(3000.0))
        rule.onNodeWithText(money(1000.0)).assertExists()
        rule.onNodeWithText(money(2200.0)).assertExists() // A pagar: 1200 + 200 + 800
        // 150 appears more than once here, both as card invoice and purchase total, so only the
        // first match is checked.
        rule.onAllNodesWithText(money(150.0)).onFirst().assertExists()
        rule.onNodeWithContentDescription("Mês anterior").performClick()
        // The previous month shows only Bônus, so its 500 is the income there.
        rule.awaitText(month.minusMonths(1).toString())
        rule.awaitText(money(500.0))
        rule.onNodeWithContentDescription("Próximo mês").performClick()
        rule.awaitText(money(3000.0))
        rule.onNodeWithText("Ver calendário").performClick()
        rule.awaitText("Planejamento e metas")
        rule.awaitText("Próximos compromissos")
    }

    @Test
    fun transactionsFilterSelectBulkAndSwipeDeleteThroughTheDialog() = onHome {
        tab("Lançamentos")
        rule.awaitText("Aluguel")
        rule.onNodeWithText("Carro • Parcela 1/10").assertExists()
        // The Entradas filter keeps only income rows, which hides Aluguel.
        rule.onNodeWithText("Entradas").performClick()
        rule.awaitText("Salário")
        rule.onNodeWithText("Aluguel").assertDoesNotExist()
        rule.onNodeWithText("Todos").performClick()
        // Tapping the two expense rows selects them, which brings up the "2 selecionado(s)" bar.
        rule.onNodeWithText("Aluguel").performClick()
        rule.onNodeWithText("Mercado").performClick()
        rule.onNodeWithText("2 selecionado(s)").assertExists()
        rule.onNodeWithText("Excluir selecionadas").performClick()
        rule.onNodeWithText("Excluir 2 lançamentos?").assertExists()
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("Excluir 2 lançamentos?").assertDoesNotExist()
        // Cancelling leaves every row in place: the three items from this month plus Bônus.
        assertEquals(4L, count("SELECT COUNT(*) FROM solrevia_transactions"))
        rule.onNodeWithText("Excluir selecionadas").performClick()
        click("Excluir")
        rule.awaitGone("Mercado")
        rule.onNodeWithText("Aluguel").assertDoesNotExist()
        // A left swipe on a single row asks for confirmation before anything is deleted.
        rule.onNodeWithText("Salário").performTouchInput { swipeLeft() }
        rule.awaitText("Excluir lançamento?")
        click("Excluir")
        rule.awaitGone("Salário")
        // Only Bônus survives; it belongs to the previous month and was never on screen.
        assertEquals(listOf(listOf("Bônus")), TestDatabase.rows("SELECT description FROM solrevia_transactions"))
    }

    @Test
    fun entrySheetChecksSavesPendingAndPaidThenCloses() = onHome { scenario ->
        rule.onNodeWithText("Novo lançamento", useUnmergedTree = true).performClick()
        val save = rule.onNodeWithText("Salvar lançamento")
        save.assertIsNotEnabled() // blank description and amount
        rule.onNodeWithText("Descrição").performTextInput("Conta de luz")
        // Text that is not a number keeps the save button disabled.
        rule.onNodeWithText("Valor").performTextInput("abc")
        save.assertIsNotEnabled()
        // A comma decimal is accepted; the row is stored as 89.90, as the query below checks.
        rule.onNodeWithText("Valor").performTextReplacement("89,90")
        save.assertIsEnabled()
        // This day does not exist in February, so the strict date check keeps saving disabled.
        rule.onNodeWithText("Data (aaaa-mm-dd)").performTextReplacement("2026-02-30")
        save.assertIsNotEnabled()
        rule.onNodeWithText("Data (aaaa-mm-dd)").performTextReplacement(day(25))
        save.performClick()
        awaitSheetClosed()
        // The type and status were left at their defaults, so the row is saved as a pending
        // expense.
        assertEquals(listOf(listOf("expense", "pending")), TestDatabase.rows("SELECT type,status FROM solrevia_transactions WHERE description='Conta de luz' AND amount=89.90"))

        rule.onNodeWithText("Novo lançamento", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Descrição").performTextInput("Rascunho")
        scenario.recreate() // a rotation after a save keeps the sheet and its draft
        rule.waitForIdle()
        rule.onNodeWithText("Rascunho").assertExists()
        rule.onNodeWithText("Entrada").performClick()
        rule.onNodeWithText("Descrição").performTextReplacement("Freela")
        rule.onNodeWithText("Valor").performTextInput("100")
        rule.onNodeWithText("Pago / recebido").performClick()
        rule.onNodeWithText("Salvar lançamento").assertIsNotEnabled() // paid without an account
        rule.onNodeWithText("Selecionar conta").performClick()
        // The account picker labels each account with its balance.
        rule.onNodeWithText("Conta Corrente · ${money(1000.0)}").performClick()
        rule.onNodeWithText("Salvar lançamento").performClick()
        awaitSheetClosed()
        // A paid income of 100 on an account holding 1000 raises it to 1100, both on screen and in
        // the database.
        rule.awaitText(money(1100.0))
        assertEquals(1100.0, (TestDatabase.scalar("SELECT current_balance FROM solrevia_accounts WHERE name='Conta Corrente'") as Number).toDouble(), 0.001)
    }

    @Test
    fun readonlyUserNeverSeesTheEntrySheet() {
        // The role is lowered before launch, so the session the app loads already carries it.
        TestDatabase.exec("UPDATE solrevia_stub_users SET role='readonly' WHERE username='demo'")
        onHome { rule.onNodeWithText("Novo lançamento", useUnmergedTree = true).assertDoesNotExist() }
    }

    @Test
    fun cardsCarouselPicksACardAndOpensItsInvoice() = onHome {
        tab("Cartões")
        rule.awaitText("Meus cartões")
        rule.awaitText("Dia 20") // the first card, Master Azul, is active
        rule.onNodeWithText("Visa Roxo").performClick()
        rule.awaitText("Dia 12")
        // Visa Roxo's closing day, 5, and its due day, 12, both show once it is picked.
        rule.onNodeWithText("Dia 5").assertExists()
        rule.onNodeWithText("Abrir fatura").performClick()
        rule.awaitText("Livraria")
        rule.onNodeWithText("Detalhes da fatura").assertExists()
        rule.onAllNodesWithText(money(150.0)).onFirst().assertExists()
    }

    @Test
    fun moreTabListsActiveAccountsAndLeadsToEveryRow() = onHome {
        tab("Mais")
        rule.awaitText("Conta Corrente")
        rule.onNodeWithText("Conta Antiga").assertDoesNotExist()
        rule.onAllNodesWithText(money(1000.0)).onFirst().assertExists()
        scrollTo("Relatórios")
        // The More tab has its own "Cartões" row; excluding selectable nodes skips the bottom tab
        // with the same text.
        rule.onNode(hasText("Cartões") and hasClickAction() and !isSelectable()).performClick()
        rule.awaitText("Meus cartões")
        tab("Mais")
        scrollTo("Orçamentos"); rule.onNodeWithText("Orçamentos").performClick()
        rule.awaitText("Moradia")
        rule.onNodeWithText("80%").assertExists()
        tab("Mais")
        scrollTo("Relatórios"); rule.onNodeWithText("Relatórios").performClick()
        // Relatórios only shows a toast; no screen opens.
        assertEquals("Relatórios em breve", ShadowToast.getTextOfLatestToast())
        TestDatabase.exec("INSERT INTO solrevia_accounts(name,current_balance,active) VALUES('Conta Nova',10,1)")
        scrollTo("Atualizar dados"); rule.onNodeWithText("Atualizar dados").performClick()
        // scrollTo throws while the new account is not in the list, so the list is polled until
        // the refresh brings it in.
        rule.awaitUntil("\"Conta Nova\" listed") { runCatching { scrollTo("Conta Nova") }.isSuccess }
        scrollTo("Biometria no app"); rule.onNodeWithText("Biometria no app").assertExists()
        // onNode fails on several matches, so the biometric switch must be the only toggleable
        // node; turning it on stores KEY_BIOMETRIC as true.
        rule.onNode(isToggleable()).performClick()
        val settings = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE)
        assertTrue(settings.getBoolean(MainActivity.KEY_BIOMETRIC, false))
        scrollTo("Sobre o app"); rule.onNodeWithText("Sobre o app").performClick()
        rule.onNodeWithText("Esta aplicação apoia", substring = true).assertExists()
        rule.onNodeWithText("Fechar").performClick()
        rule.onNodeWithText("Esta aplicação apoia", substring = true).assertDoesNotExist()
    }

    @Test
    fun featureHubSectionsLoadRefreshCloseAndShowErrors() = onHome {
        scrollTo("Transferir")
        click("Financiamentos")
        rule.awaitText("Carro")
        // This shows paid installments over the total, 0 of 10.
        rule.onNodeWithText("0/10").assertExists()
        rule.onNodeWithContentDescription("Voltar").performClick()
        scrollTo("Transferir")
        click("Caixa de entrada")
        rule.awaitText("Pix recebido")
        TestDatabase.exec("INSERT INTO solrevia_stub_inbox(source,description,amount,txn_date) VALUES('banco','Boleto escola',90,?)", day(4))
        rule.onNodeWithContentDescription("Recarregar seção").performClick()
        // The row inserted while the section was open only appears after the reload.
        rule.awaitText("Boleto escola")
        rule.onNodeWithContentDescription("Voltar").performClick()
        scrollTo("Ver calendário")
        rule.onNodeWithText("Ver calendário").performClick()
        rule.awaitText("Viagem")
        rule.onNodeWithText("25%").assertExists()
        tab("Cartões")
        rule.onNodeWithText("Visa Roxo").performClick()
        rule.awaitText("Dia 12")
        rule.onNodeWithText("Abrir fatura").performClick()
        rule.awaitText("Livraria")
        TestDatabase.exec("DELETE FROM solrevia_cards WHERE name='Visa Roxo'")
        rule.onNodeWithContentDescription("Recarregar seção").performClick()
        // With the card deleted, the invoice request fails and the server's error text is shown in
        // the section.
        rule.awaitText("Cartão não encontrado.")
    }

    @Test
    fun biometricLockOpensLockedUnlocksOnlyOnSuccessAndLogsOut() {
        // The same server is kept and only the biometric flag is switched on before launch.
        configureApp("http://127.0.0.1:${server.port()}/", biometric = true)
        launchApp().use {
            rule.signIn()
            rule.awaitText("App bloqueado")
            rule.onNodeWithText("Desbloquear").performClick()
            // An error result from the prompt leaves the lock screen up.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelado")
            rule.waitForIdle()
            rule.onNodeWithText("App bloqueado").assertExists()
            rule.onNodeWithText("Desbloquear").performClick()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.awaitText("Olá, Demo")
        }
        launchApp().use {
            // The stored session survives the relaunch, so the app opens straight on the lock
            // screen without a sign-in.
            rule.awaitText("App bloqueado")
            rule.onNodeWithText("Sair da conta").performClick()
            rule.awaitText("Entrar")
        }
        // Logging out from the lock screen also clears the stored token.
        assertNull(storedToken())
    }

    @Test
    fun transferNoticeOpensAndCloses() = onHome {
        scrollTo("Transferir")
        rule.onNodeWithText("Transferir").performClick()
        rule.onNodeWithText("O app não executa transferência", substring = true).assertExists()
        rule.onNodeWithText("Fechar").performClick()
        rule.onNodeWithText("O app não executa transferência", substring = true).assertDoesNotExist()
    }
}
