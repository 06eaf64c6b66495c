/*
 * Tests the unified finance service against a live MariaDB covering listing, transaction create,
 * pay, update and delete, card purchases, invoice payment, financing installments and the error
 * replies. Every test empties the tables, inserts fixtures by direct SQL where the service has no
 * action for them, calls the service through startForReply and checks the reply together with rows
 * read back. q joins each row with "|" so whole rows compare as one string. Some tests push a
 * state straight into the tables, such as a paid invoice or a card-paid transaction, to check that
 * the service then refuses to reopen, edit or add purchases.
 */
package com.solrevia.app

import com.solrevia.app.UnifiedFinanceService.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertEquals as eq
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class UnifiedFinanceServiceTest {
    /**
     * The payload defaults to an empty object for actions that need no fields, such as listing the
     * current month.
     */
    private fun unified(action: String, payload: JSONObject = JSONObject(), config: String = TestDatabase.config()) =
        startForReply(UnifiedFinanceService::class.java, EXTRA_RECEIVER, mapOf(EXTRA_ACTION to action, EXTRA_CONFIG to config, EXTRA_PAYLOAD to payload.toString()))

    /**
     * Builds the payload from pairs, and the values cannot be null.
     */
    private fun call(action: String, vararg kv: Pair<String, Any>) = unified(action, JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } })
    /**
     * Returns the reply itself so calls can chain, and the failure message is the full reply text.
     */
    private fun JSONObject.ok() = also { eq(toString(), true, getBoolean("ok")) }
    /**
     * Asserts that ok is false before reading the error, so an unexpected success fails with the
     * reply shown.
     */
    private val JSONObject.error get() = also { eq(toString(), false, getBoolean("ok")) }.getString("error")
    /**
     * Extra pairs follow id and status, letting callers add paidDate, accountId, interestAmount,
     * paymentMethod or cardId.
     */
    private fun pay(t: Long, vararg kv: Pair<String, Any>) = call(STATUS, "id" to t, "status" to "paid", *kv)
    private fun reopen(t: Long) = call(STATUS, "id" to t, "status" to "pending")
    private fun buy(c: Long, desc: String, amount: String, date: String, n: Int = 1) =
        call(PURCHASE, "cardId" to c, "description" to desc, "amount" to amount, "purchaseDate" to date, "installments" to n)
    /**
     * joinToString prints SQL NULL as "null" and BigDecimal in plain form, giving rows like
     * "paid|2026-03-12|1|3.46|account|true|null|null".
     */
    private fun q(sql: String) = TestDatabase.rows(sql).map { it.joinToString("|") }
    private fun ex(sql: String, vararg a: Any?) = TestDatabase.exec(sql, *a)
    private fun account(balance: String = "1000") = ex("INSERT INTO solrevia_accounts(name,current_balance) VALUES('Conta',?)", balance)
    /**
     * Read as text, so an amount compares as "846.54".
     */
    private fun balance(id: Long) = TestDatabase.scalar("SELECT current_balance FROM solrevia_accounts WHERE id=?", id).toString()
    /**
     * Ordering by id gives the order in which the service wrote the events, so a payment comes
     * before its reversal.
     */
    private fun events() = q("SELECT account_id,source_type,source_id,delta,balance_after FROM solrevia_account_balance_events ORDER BY id")
    private fun card(closing: Int, due: Int) = ex("INSERT INTO solrevia_cards(name,closing_day,due_day) VALUES('Visa',?,?)", closing, due)
    /**
     * Every fixture transaction is described as "Conta", which is why a card settlement shows up
     * as "Pagamento: Conta".
     */
    private fun tx(type: String, amount: String, due: String, status: String = "pending", account: Long? = null) =
        ex("INSERT INTO solrevia_transactions(type,description,amount,due_date,status,account_id) VALUES(?,'Conta',?,?,?,?)", type, amount, due, status, account)
    private fun invoices() = q("SELECT card_id,reference_month,due_date,amount,status FROM solrevia_card_invoices ORDER BY card_id,reference_month")
    /**
     * Reads field f of every element in the reply's rows array as a string; the default "key"
     * looks like "transaction:5".
     */
    private fun keys(r: JSONObject, f: String = "key") = r.getJSONArray("rows").let { a -> (0 until a.length()).map { a.getJSONObject(it).get(f).toString() } }
    private val LIST = ACTION_LIST; private val CREATE = ACTION_TRANSACTION_CREATE; private val STATUS = ACTION_TRANSACTION_STATUS
    private val UPDATE = ACTION_TRANSACTION_UPDATE; private val DELETE = ACTION_TRANSACTION_DELETE; private val PURCHASE = ACTION_CARD_PURCHASE_CREATE
    private val INVOICE = ACTION_INVOICE_STATUS; private val FINANCING = ACTION_FINANCING_PAY
    private val march = "month" to "2026-03"

    @Before fun reset() = TestDatabase.reset()

    @Test
    fun createsPendingTransaction() {
        val reply = unified(
            UnifiedFinanceService.ACTION_TRANSACTION_CREATE,
            JSONObject().put("type", "expense").put("description", "Luz").put("amount", "120,50").put("dueDate", "2026-03-10"),
        )
        assertEquals(reply.toString(), true, reply.getBoolean("ok"))
        assertEquals(listOf(listOf("Luz", "pending")), TestDatabase.rows("SELECT description,status FROM solrevia_transactions"))
    }

    @Test
    fun listsMonthPlusCarriedUnpaidWithFiltersAndSummary() {
        call(LIST, march).ok() // adds the service's columns used below
        val a = account()
        // For March the listing must show t1 and t2 and carry the unpaid February t3. It must
        // leave out the paid February row and the April row.
        val t1 = tx("income", "5000", "2026-03-05", "paid", a); val t2 = tx("expense", "1500", "2026-03-10"); val t3 = tx("expense", "100", "2026-02-10")
        tx("expense", "50", "2026-02-12", "paid"); tx("expense", "80", "2026-04-01")
        val t6 = tx("expense", "200", "2026-03-20", "paid", a); val t7 = tx("expense", "400", "2026-03-22", "paid")
        // Gives t6 an interest of 10 and marks t7 as settled by credit card; every other row gets
        // 0 and NULL.
        ex("UPDATE solrevia_transactions SET interest_amount=IF(id=?,10,0),payment_method=IF(id=?,'credit_card',NULL)", t6, t7)
        val c = card(25, 5)
        val iv = { m: String, st: String -> ex("INSERT INTO solrevia_card_invoices(card_id,reference_month,due_date,amount,status) VALUES(?,?,?,300,?)", c, "$m-01", "$m-05", st) }
        // i2 is an unpaid January invoice that must be carried, and the paid February invoice must
        // not appear.
        val i1 = iv("2026-03", "open"); val i2 = iv("2026-01", "open"); iv("2026-02", "paid")
        val f = ex("INSERT INTO solrevia_financings(name,total_installments) VALUES('Carro',10)")
        ex("INSERT INTO solrevia_financing_installments(financing_id,installment_number,amount,due_date,status) VALUES(?,2,800,'2026-02-15','paid')", f)
        // Only the pending March installment is listed; the paid February one is not.
        val fi = ex("INSERT INTO solrevia_financing_installments(financing_id,installment_number,amount,due_date) VALUES(?,3,800,'2026-03-15')", f)
        val r = call(LIST, march).ok()
        // The expected order puts transactions first, then invoices, then the financing
        // installment, each group sorted by due date, so January's i2 still follows every
        // transaction.
        eq(listOf(t3, t1, t2, t6, t7).map { "transaction:$it" } + "card_invoice:$i2" + "card_invoice:$i1" + "financing:$fi", keys(r))
        // Only the rows pulled in from before March, t3 and i2, are flagged as carried.
        eq("[true, false, false, false, false, true, false, false]", keys(r, "carried_overdue").toString())
        eq("[overdue, paid, overdue, paid, paid, overdue, overdue, overdue]", keys(r, "status").toString())
        // t6 counts with its interest; the card-settled t7 stays out of the totals
        eq("""{"count":8,"income":5000,"expenses":3210,"paid":5210,"pending":3000,"overdue":5}""", r.getJSONObject("summary").toString())
        val only = { kv: Pair<String, Any> -> keys(call(LIST, march, kv)).joinToString() }
        eq("card_invoice:$i2, card_invoice:$i1", only("origin" to "card_invoice"))
        eq("transaction:$t1", only("type" to "income"))
        // t7 passes the status filter even though the totals leave it out.
        eq("transaction:$t1, transaction:$t6, transaction:$t7", only("status" to "paid"))
        // The search matches the financing name "Carro" regardless of case.
        eq("financing:$fi", only("search" to "CARRO"))
        // Filtering by account drops t7, which has no account, and also drops the invoices and the
        // financing. Expenses become 200 + 10 = 210.
        val acc = call(LIST, march, "accountId" to a)
        eq(listOf("transaction:$t1", "transaction:$t6"), keys(acc))
        eq("""{"count":2,"income":5000,"expenses":210,"paid":5210,"pending":0,"overdue":0}""", acc.getJSONObject("summary").toString())
        // no month: the current one; due today is still pending, due before today is overdue
        TestDatabase.reset()
        val today = LocalDate.now()
        val due = tx("expense", "10", "$today"); val late = tx("expense", "10", "${today.minusDays(1)}")
        val now = call(LIST).ok()
        // With no month given, the reply reports the current one as yyyy-MM.
        eq("$today".take(7), now.getString("month"))
        eq(listOf("$late", "$due", "overdue", "pending"), keys(now, "id") + keys(now, "status"))
    }

    /**
     * A paid create with no paidDate stores today's date, adds 5000 to the 1000 balance and
     * creates the "Renda" category with kind income.
     */
    @Test
    fun createsPaidTransactionWithBalanceEventAndRefusesPaidWithoutAccount() {
        val a = account()
        val paid = call(CREATE, "type" to "income", "description" to "Salário", "amount" to "5.000,00", "dueDate" to "2026-03-05",
            "status" to "paid", "accountId" to a, "category" to "Renda").ok().getLong("id")
        eq(listOf("income|5000.00|paid|$a|${LocalDate.now()}|true|Renda|income"),
            q("SELECT type,amount,status,account_id,paid_date,balance_applied,c.name,c.kind FROM solrevia_transactions t JOIN solrevia_categories c ON c.id=t.category_id"))
        eq(listOf("6000.00", "$a|transaction|$paid|5000.00|6000.00"), listOf(balance(a)) + events())
        val x = arrayOf("description" to "X", "amount" to "5")
        // The three rejected creates must not write anything, which the row count below confirms.
        eq("Escolha uma conta para um lançamento pago.", call(CREATE, *x, "status" to "paid").error)
        eq("Confira descrição e valor.", call(CREATE, "description" to " ", "amount" to "5").error)
        eq("Data inválida.", call(CREATE, *x, "dueDate" to "10/03/2026").error)
        eq(1, q("SELECT id FROM solrevia_transactions").size)
    }

    @Test
    fun paysByAccountWithInterestAndByCardThenReopensEach() {
        val a = account(); val c = card(25, 5); val t = tx("expense", "150", "2026-03-10")
        // The interest "3.456" is stored as 3.46, so 150 + 3.46 = 153.46 is debited and 1000
        // becomes 846.54.
        val r = pay(t, "paidDate" to "2026-03-12", "accountId" to a, "interestAmount" to "3.456").ok()
        eq(listOf(153.46, 846.54), listOf(r.getDouble("paid_total"), r.getDouble("current_balance")))
        val row = "SELECT status,paid_date,account_id,interest_amount,payment_method,balance_applied,paid_card_id,paid_card_purchase_id FROM solrevia_transactions"
        eq(listOf("paid|2026-03-12|$a|3.46|account|true|null|null"), q(row))
        // Reopening clears the payment fields and books a reversal event for the same 153.46 but
        // keeps account_id.
        reopen(t).ok()
        val reopened = listOf("pending|null|$a|0.00|null|false|null|null")
        eq(reopened, q(row))
        eq(listOf("$a|transaction|$t|-153.46|846.54", "$a|transaction_reverse|$t|153.46|1000.00"), events())
        // Paid on the 28th, after closing day 25, with due day 5 <= 25, the charge lands on the
        // 2026-05 invoice.
        eq("2026-05", pay(t, "paidDate" to "2026-03-28", "paymentMethod" to "credit_card", "cardId" to c).ok().getString("invoice_month"))
        val p = q("SELECT id,card_id,description,amount,invoice_month,due_date,linked_transaction_id,settlement_only FROM solrevia_card_purchases")
        // The settlement is stored as a card purchase flagged settlement_only and linked to the
        // transaction; the leading id is stripped because it is generated.
        eq(listOf("$c|Pagamento: Conta|150.00|2026-05-01|2026-05-05|$t|true"), p.map { it.substringAfter('|') })
        eq(listOf("$c|2026-05-01|2026-05-05|150.00|open"), invoices())
        // Paying by card leaves the balance at 1000 and balance_applied false, and the row points
        // at the new purchase's id.
        eq(listOf("paid|2026-03-28|$a|0.00|credit_card|false|$c|${p[0].substringBefore('|')}", "1000.00"), q(row) + balance(a))
        ex("UPDATE solrevia_card_invoices SET status='paid'")
        // A paid invoice blocks reopening the transaction it settled.
        eq("A fatura usada para pagar esta conta já está paga. Reabra a fatura antes da conta.", reopen(t).error)
        ex("UPDATE solrevia_card_invoices SET status='open'")
        reopen(t).ok()
        eq(reopened, q(row))
        // Reopening after the invoice is open again deletes the settlement purchase and the
        // invoice that only it created, with no new balance event.
        eq(listOf(0, 0, 2), listOf(q("SELECT id FROM solrevia_card_purchases").size, invoices().size, events().size))
        eq("Selecione o cartão usado no pagamento.", pay(t, "paymentMethod" to "credit_card").error)
        eq("Selecione a conta usada no pagamento.", pay(tx("expense", "20", "2026-03-10")).error)
    }

    @Test
    fun updateReversesTheOldPaymentAndAppliesTheNewOne() {
        // a starts at 1000 and b at 500.
        val a = account(); val b = account("500"); val t = tx("expense", "100", "2026-03-10")
        pay(t, "paidDate" to "2026-03-10", "accountId" to a, "interestAmount" to "5").ok()
        val edit = arrayOf("id" to t, "description" to "Fibra", "amount" to "120", "dueDate" to "2026-03-11")
        // The update refunds the earlier 105 to a, then charges b 120 + 5 of kept interest, so b
        // goes from 500 to 375.
        call(UPDATE, *edit, "status" to "paid", "paidDate" to "2026-03-11", "accountId" to b).ok()
        val row = "SELECT description,amount,due_date,paid_date,status,account_id,interest_amount,payment_method,balance_applied FROM solrevia_transactions"
        eq(listOf("Fibra|120.00|2026-03-11|2026-03-11|paid|$b|5.00|account|true", "1000.00", "375.00"), q(row) + balance(a) + balance(b))
        eq("Escolha uma conta para manter o saldo sincronizado.", call(UPDATE, *edit, "status" to "paid").error)
        eq("375.00", balance(b)) // the reversal rolled back too
        // With no status in the payload the row becomes pending; b gets its 125 back, and interest
        // and payment method reset.
        call(UPDATE, *edit, "accountId" to b).ok()
        eq(listOf("Fibra|120.00|2026-03-11|null|pending|$b|0.00|null|false", "500.00"), q(row) + balance(b))
        ex("UPDATE solrevia_transactions SET status='paid',payment_method='credit_card'")
        // A row marked as paid by card cannot be edited until it is reopened.
        eq("Este lançamento foi pago pelo cartão. Reabra a conta antes de editar.", call(UPDATE, *edit).error)
    }

    @Test
    fun deleteReversesTheBalanceOrRemovesTheCardPurchase() {
        val a = account(); val c = card(10, 20)
        // Created without a dueDate and still accepted; the paid income raises a to 1080 before
        // the delete.
        val paid = call(CREATE, "type" to "income", "description" to "Venda", "amount" to "80", "status" to "paid", "accountId" to a).ok().getLong("id")
        eq("Lançamento excluído.", call(DELETE, "id" to paid).ok().getString("message"))
        // Deleting books a transaction_delete event of -80 that brings the balance back to 1000.
        eq(listOf("1000.00", "$a|transaction_delete|$paid|-80.00|1000.00"), listOf(balance(a), events().last()))
        val t = tx("expense", "60", "2026-03-05")
        buy(c, "Livro", "40", "2026-03-02").ok()
        pay(t, "paidDate" to "2026-03-03", "paymentMethod" to "credit_card", "cardId" to c).ok()
        // With closing day 10, both the 03-02 purchase and the 03-03 card payment fall in March,
        // and due day 20 > 10 keeps the due date in March; 40 + 60 = 100.
        eq(listOf("$c|2026-03-01|2026-03-20|100.00|open"), invoices())
        call(DELETE, "id" to t).ok()
        // Deleting the card-paid transaction removes only its settlement purchase and takes its 60
        // off the invoice.
        eq(listOf("Livro", "$c|2026-03-01|2026-03-20|40.00|open"), q("SELECT description FROM solrevia_card_purchases") + invoices())
        eq(listOf(0, "1000.00"), listOf(q("SELECT id FROM solrevia_transactions").size, balance(a)))
        eq("Lançamento não encontrado.", call(DELETE, "id" to t).error)
    }

    @Test
    fun cardPurchaseSplitsInstallmentsIntoInvoiceMonths() {
        // c closes on the 25th and is due on the 5th; d closes on the 5th and is due on the 31st.
        val c = card(25, 5); val d = card(5, 31)
        // the 28th is after closing day 25, and due day 5 <= 25 moves one month more: 2026-05
        eq("2026-05", buy(c, "TV", "100,00", "2026-03-28", 3).ok().getString("month"))
        val g = "(SELECT COUNT(DISTINCT installment_group) FROM solrevia_card_purchases)" // one group id shared by the 3
        // 100 / 3 gives 33.33 twice, and the last installment takes the rest, 33.34, so the parts
        // add up to 100.00.
        eq(listOf("1|3|33.33|2026-05-01|2026-05-05|1", "2|3|33.33|2026-06-01|2026-06-05|1", "3|3|33.34|2026-07-01|2026-07-05|1"),
            q("SELECT installment_number,installment_total,amount,invoice_month,due_date,$g FROM solrevia_card_purchases ORDER BY id"))
        buy(c, "Mesa", "50", "2026-04-25").ok() // on closing day: still April, then May
        buy(d, "Pão", "7", "2026-02-05").ok(); buy(d, "Café", "9", "2026-03-06").ok() // due day 31 clamped
        val expected = listOf("$c|2026-05-01|2026-05-05|83.33|open", "$c|2026-06-01|2026-06-05|33.33|open", "$c|2026-07-01|2026-07-05|33.34|open",
            "$d|2026-02-01|2026-02-28|7.00|open", "$d|2026-04-01|2026-04-30|9.00|open")
        eq(expected, invoices())
        ex("UPDATE solrevia_card_invoices SET status='paid' WHERE reference_month='2026-06-01'")
        // A two-installment purchase on 04-20 would fall on the May and June invoices. Because
        // June is paid, the whole purchase is refused.
        eq("A fatura de 2026-06 já está paga. Reabra a fatura antes de alterar compras.", buy(c, "Sofá", "20", "2026-04-20", 2).error)
        // May still shows 83.33 (33.33 + 50), so no installment of the refused purchase was kept.
        eq(expected.map { it.replace("33.33|open", "33.33|paid") }, invoices())
        eq(6, q("SELECT id FROM solrevia_card_purchases").size)
    }

    @Test
    fun invoicePayDebitsThePurchasesTotalAndReopenRefunds() {
        val a = account(); val c = card(25, 5)
        // Both purchases fall before closing day 25, so they belong to the February period, whose
        // invoice is due 2026-03-05 and is stored under 2026-03.
        buy(c, "A", "100", "2026-02-20").ok(); buy(c, "B", "50.50", "2026-02-21").ok()
        ex("UPDATE solrevia_card_invoices SET amount=999")
        // The invoice amount was forced to 999, yet the payment debits the purchases' total of
        // 150.50, giving 849.50 and a stored amount of 150.50.
        val r = call(INVOICE, "cardId" to c, march, "accountId" to a, "paidDate" to "2026-03-04").ok()
        val row = "SELECT id,reference_month,amount,status,paid_date,paid_account_id,balance_applied FROM solrevia_card_invoices"
        val inv = q(row).single().substringBefore('|')
        eq(listOf(849.5, "$inv|2026-03-01|150.50|paid|2026-03-04|$a|true"), listOf(r.getDouble("current_balance")) + q(row))
        // status "pending" reopens the invoice, clearing the paid fields, and refunds the 150.50.
        call(INVOICE, "cardId" to c, march, "status" to "pending").ok()
        eq(listOf("$inv|2026-03-01|150.50|open|null|null|false"), q(row))
        eq(listOf("$a|card_invoice|$inv|-150.50|849.50", "$a|card_invoice_reverse|$inv|150.50|1000.00"), events())
        eq("Escolha a conta usada no pagamento.", call(INVOICE, "cardId" to c, march).error)
    }

    @Test
    fun financingPayPaysTheNextInstallmentAndUpdatesCounters() {
        val a = account()
        // The financing counter starts at 1 paid, matching installment 1 inserted as paid below.
        val f = ex("INSERT INTO solrevia_financings(name,total_installments,paid_installments) VALUES('Moto',3,1)")
        for (i in 1..3) ex("INSERT INTO solrevia_financing_installments(financing_id,installment_number,amount,due_date,status) VALUES(?,?,400,?,?)",
            f, i, "2026-0${i + 1}-15", if (i == 1) "paid" else "pending")
        // The service pays the lowest pending installment, number 2; 1000 - 400 = 600.
        val r = call(FINANCING, "financingId" to f, "accountId" to a, "paidDate" to "2026-03-14").ok()
        eq(listOf("Parcela 2/3 paga.", 600.0), listOf(r.getString("message"), r.getDouble("current_balance")))
        val fin = "SELECT paid_installments,last_paid_date,next_due_date,active FROM solrevia_financings"
        // next_due_date moves to installment 3's date and the financing stays active.
        eq(listOf("2|2026-03-14|2026-04-15|true"), q(fin))
        eq(listOf("2|paid|2026-03-14|$a|true", "3|pending|null|null|false"),
            q("SELECT installment_number,status,paid_date,paid_account_id,balance_applied FROM solrevia_financing_installments WHERE installment_number>1 ORDER BY 1"))
        call(FINANCING, "financingId" to f, "accountId" to a, "paidDate" to "2026-04-15").ok()
        // After the last installment next_due_date is null, active turns false, and the balance is
        // 1000 - 800 = 200.
        eq(listOf("3|2026-04-15|null|false", "200.00"), q(fin) + balance(a))
        eq("Não há parcela pendente.", call(FINANCING, "financingId" to f, "accountId" to a).error)
    }

    @Test
    fun unknownActionAndIncompleteConfigFail() {
        val r = unified("unified_nope")
        // The unknown-action reply also echoes the action it received.
        eq("Operação unificada desconhecida.|unified_nope", r.error + "|" + r.getString("action"))
        // A config whose host is empty is refused as incomplete.
        eq("Configuração MySQL incompleta.", unified(LIST, config = JSONObject(TestDatabase.config()).put("host", "").toString()).error)
    }
}
