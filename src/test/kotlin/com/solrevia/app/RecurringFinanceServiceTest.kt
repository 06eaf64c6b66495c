/*
 * Drives the recurring-entry service end to end against a live MariaDB and checks both its JSON
 * reply and the rows it wrote. Each test starts from empty tables, sends an action, the JSON
 * connection config and a JSON payload through startForReply, then reads the tables back. The
 * helpers turn every cell into a string, so DECIMAL amounts compare as text such as "1234.56" and
 * SQL NULL stays null. The cases cover a single entry, the monthly, weekly and yearly date steps,
 * the limits on count, and the validation errors.
 */
package com.solrevia.app

import com.solrevia.app.RecurringFinanceService.*
import com.solrevia.app.TestDatabase.exec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecurringFinanceServiceTest {
    /**
     * Defaults to the create action and the real config; the last test overrides action or config
     * to reach the service's early rejections.
     */
    private fun recurring(p: JSONObject, action: String = ACTION_CREATE, config: String = TestDatabase.config()) = startForReply(
        RecurringFinanceService::class.java, EXTRA_RECEIVER,
        mapOf(EXTRA_ACTION to action, EXTRA_CONFIG to config, EXTRA_PAYLOAD to p.toString()),
    )
    /**
     * Later pairs overwrite earlier ones with the same key, so a test can spread a valid base
     * array and then replace a single field.
     */
    private fun json(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    /**
     * Each cell is mapped through toString, so BigDecimal becomes "900.00" and the balance_applied
     * flag becomes "true" or "false", while nulls pass through unchanged.
     */
    private fun rows(sql: String, vararg a: Any?) = TestDatabase.rows(sql, *a).map { r -> r.map { it?.toString() } }
    /**
     * Ordered by id, which is insertion order, so the list shows the series in the order the
     * service created it.
     */
    private fun dues() = rows("SELECT due_date FROM solrevia_transactions ORDER BY id").map { it[0] }

    @Before fun reset() = TestDatabase.reset()

    /**
     * The payload carries count 12 but no recurring flag, and the reply still reports
     * created_count 1, so count is ignored for a one-off entry. The amount "1.234,56", with a dot
     * for thousands and a comma for decimals, must come out as 1234.56.
     */
    @Test fun createsOnePendingEntry() {
        val r = recurring(json("type" to "income", "description" to "Freela", "amount" to "1.234,56", "dueDate" to "2025-03-10",
            "category" to "Serviços", "observations" to "cliente A", "count" to 12))
        // Compares the whole reply text, so extra keys or a different key order also fail;
        // first_id is copied from the reply because it is generated by the database.
        assertEquals("""{"ok":true,"created_count":1,"first_id":${r.optLong("first_id")},"recurring":false,"message":"Lançamento salvo."}""", "$r")
        assertEquals(listOf(listOf("${r.getLong("first_id")}", "income", "Freela", "1234.56", "2025-03-10", null, "pending", "Serviços", "income", "manual", "cliente A", "false", null)),
            rows("SELECT t.id,t.type,t.description,t.amount,t.due_date,t.paid_date,t.status,c.name,c.kind,t.source,t.observations,t.balance_applied,t.account_id FROM solrevia_transactions t JOIN solrevia_categories c ON c.id=t.category_id"))
        // A pending entry leaves no balance event.
        assertEquals(0L, TestDatabase.scalar("SELECT COUNT(*) FROM solrevia_account_balance_events"))
    }

    /**
     * Each due date keeps the starting day of the month where it can: 2024-01-31 steps to
     * 2024-02-29 (a leap year) and then back to 2024-03-31, so the step is not taken from the
     * clamped February date.
     */
    @Test fun monthlySeriesClampsTheDayAndOnlyThePaidFirstMovesTheBalanceOnce() {
        val acc = exec("INSERT INTO solrevia_accounts(name,current_balance) VALUES('Banco',1000)")
        val r = recurring(json("type" to "expense", "description" to "Academia", "amount" to "100,00", "dueDate" to "2024-01-31", "status" to "paid",
            "paidDate" to "2024-02-01", "accountId" to acc, "recurring" to true, "count" to 3, "frequency" to "monthly"))
        // Only the first entry is paid, so the balance goes from 1000 to 900 once, not three
        // times.
        assertEquals(r.toString(), listOf(true, 3, true, 900.0, "3 lançamentos recorrentes salvos."),
            listOf(r.getBoolean("ok"), r.getInt("created_count"), r.getBoolean("recurring"), r.getDouble("current_balance"), r.getString("message")))
        val first = r.getLong("first_id")
        // The three rows get consecutive ids. Only the first carries the paid status, paid date
        // and applied flag.
        assertEquals(listOf(listOf("$first", "2024-01-31", "paid", "2024-02-01", "true"), listOf("${first + 1}", "2024-02-29", "pending", null, "false"), listOf("${first + 2}", "2024-03-31", "pending", null, "false")),
            rows("SELECT id,due_date,status,paid_date,balance_applied FROM solrevia_transactions ORDER BY id"))
        assertEquals("900.00", rows("SELECT current_balance FROM solrevia_accounts")[0][0])
        // The event is dated with paidDate rather than dueDate, holds a negative delta for an
        // expense and uses the description as its note.
        assertEquals(listOf(listOf("$acc", "transaction", "$first", "-100.00", "900.00", "2024-02-01", "Academia")),
            rows("SELECT account_id,source_type,source_id,delta,balance_after,event_date,note FROM solrevia_account_balance_events"))
    }

    /**
     * The count is clamped into 2..60: 0 gives 2 and 100 gives 60. The yearly series from
     * 2024-02-29 ends at 2024 + 59 = 2083; that is not a leap year, so its last date is
     * 2083-02-28.
     */
    @Test fun weeklyAndYearlyStepsWithCountClampedTo2And60() {
        val base = arrayOf("description" to "Diarista", "amount" to "80", "recurring" to true)
        assertEquals(2, recurring(json(*base, "dueDate" to "2025-12-29", "frequency" to "weekly", "count" to 0)).getInt("created_count"))
        assertEquals(listOf("2025-12-29", "2026-01-05"), dues())
        // The reset between cases keeps dues() limited to the series just created.
        TestDatabase.reset()
        assertEquals(60, recurring(json(*base, "dueDate" to "2024-02-29", "frequency" to "yearly", "count" to 100)).getInt("created_count"))
        val yearly = dues()
        // Non-leap years fall back to the 28th, and 2028 returns to the 29th, so each year is
        // again computed from the original day.
        assertEquals(listOf("2024-02-29", "2025-02-28", "2026-02-28", "2027-02-28", "2028-02-29"), yearly.take(5))
        assertEquals(listOf(60, "2083-02-28"), listOf(yearly.size, yearly.last()))
        TestDatabase.reset()
        recurring(json(*base, "dueDate" to "2025-01-31", "frequency" to "daily", "count" to 2)) // unknown frequency: monthly
        assertEquals(listOf("2025-01-31", "2025-02-28"), dues())
    }

    /**
     * Every bad payload must produce exactly ok false plus the message and nothing else. The fifth
     * case shows that an unknown account stops a whole recurring series before any row is written.
     */
    @Test fun invalidInputUnknownAccountUnknownActionAndBadConfigFail() {
        val good = arrayOf("description" to "Luz", "amount" to "50", "dueDate" to "2025-03-10")
        listOf(
            json(*good, "description" to " ") to "Informe a descrição.",
            json(*good, "amount" to "0") to "Informe um valor válido.",
            json(*good, "dueDate" to "10/03/2025") to "Data inválida.",
            json(*good, "status" to "paid") to "Escolha uma conta para o lançamento pago atualizar o saldo.",
            json(*good, "status" to "paid", "accountId" to 999, "recurring" to true) to "Conta não encontrada.",
        ).forEach { (p, error) -> assertEquals(p.toString(), """{"ok":false,"error":"$error"}""", "${recurring(p)}") }
        // An action name the service does not handle is rejected with its own message.
        assertEquals("Operação de recorrência desconhecida.", recurring(json(*good), action = "recurring_delete").getString("error"))
        // An empty config object is refused before any database work.
        assertEquals("Configuração MySQL incompleta.", recurring(json(*good), config = "{}").getString("error"))
        // Adding the two counts lets one scalar show that neither transactions nor auto-created
        // categories were left behind by the failed calls.
        assertEquals(0L, TestDatabase.scalar("SELECT (SELECT COUNT(*) FROM solrevia_transactions)+(SELECT COUNT(*) FROM solrevia_categories)"))
    }
}
