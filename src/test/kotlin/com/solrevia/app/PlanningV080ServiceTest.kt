package com.solrevia.app

import com.solrevia.app.PlanningV080Service.*
import com.solrevia.app.TestDatabase.exec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanningV080ServiceTest {
    private fun plan(action: String, p: JSONObject = JSONObject()) = startForReply(
        PlanningV080Service::class.java, EXTRA_RECEIVER,
        mapOf(EXTRA_ACTION to action, EXTRA_CONFIG to TestDatabase.config(), EXTRA_PAYLOAD to p.toString()),
    )
    private fun json(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun rows(sql: String, vararg a: Any?) = TestDatabase.rows(sql, *a).map { r -> r.map { it?.toString() } }
    private fun audit() = rows("SELECT action,entity_type,details_json FROM solrevia_audit_log ORDER BY id")
    private fun ok(r: JSONObject, message: String) { assertEquals(r.toString(), true, r.getBoolean("ok")); assertEquals(message, r.getString("message")) }
    private fun tx(type: String, desc: String, amount: Int, due: String, status: String = "pending", cat: Long? = null, project: Long? = null) =
        exec("INSERT INTO solrevia_transactions(type,description,amount,due_date,status,category_id,project_id) VALUES(?,?,?,?,?,?,?)", type, desc, amount, due, status, cat, project)
    private fun JSONObject.pick(key: String, vararg f: String) = getJSONArray(key).let { a -> (0 until a.length()).map { i -> f.joinToString(" ") { a.getJSONObject(i).optString(it) } } }

    @Before fun reset() { TestDatabase.reset(); plan(ACTION_OVERVIEW) } // the service creates its own tables

    @Test fun overviewOfTheMonth() {
        val food = exec("INSERT INTO solrevia_categories(name,kind) VALUES('Mercado','expense')")
        val home = exec("INSERT INTO solrevia_categories(name,kind,active) VALUES('Casa','expense',1),('Velha','expense',0)")
        exec("INSERT INTO solrevia_accounts(name,current_balance,active) VALUES('Banco',1500.5,1),('Fechada',0,0)")
        exec("INSERT INTO solrevia_budgets(user_id,category_id,reference_month,limit_amount) VALUES(0,?,'2025-03-01',500),(0,?,'2025-03-01',40),(0,?,'2025-04-01',9)", food, home, food)
        val proj = exec("INSERT INTO solrevia_projects(user_id,name,budget_amount,status) VALUES(0,'Reforma',1000,'active'),(0,'Antigo',0,'done')")
        exec("INSERT INTO solrevia_goals(user_id,name,target_amount,current_amount,status) VALUES(0,'Viagem',1000,250,'active'),(0,'Carro',100,100,'done')")
        exec("INSERT INTO solrevia_classification_rules(user_id,match_text,category_id,priority) VALUES(0,'MERCADINHO',?,10)", food)
        tx("expense", "Feira", 100, "2025-03-05", "paid", food, proj)
        val split = tx("expense", "Atacado", 200, "2025-03-10", cat = food) // counted only through its splits
        exec("INSERT INTO solrevia_transaction_splits(transaction_id,category_id,amount) VALUES(?,?,150),(?,?,50)", split, food, split, home)
        tx("income", "Reembolso", 70, "2025-03-06", "paid", food)
        tx("expense", "Abril", 1000, "2025-04-02", cat = food)
        tx("expense", "Tinta", 200, "2025-01-20", "paid", project = proj)
        tx("expense", "Aluguel", 900, "2025-02-10")
        tx("expense", "Luz", 90, "2025-02-11", "paid")
        val card = exec("INSERT INTO solrevia_cards(name,closing_day,due_day) VALUES('Visa',5,12)")
        exec("INSERT INTO solrevia_card_purchases(card_id,category_id,description,purchase_date,amount,invoice_month,due_date) VALUES(?,?,'Compra','2025-02-20',210,'2025-03-01','2025-03-12')", card, food)
        exec("INSERT INTO solrevia_card_invoices(card_id,reference_month,due_date,amount) VALUES(?,'2025-03-01','2025-03-12',210)", card)
        val fin = exec("INSERT INTO solrevia_financings(name) VALUES('Casa')")
        exec("INSERT INTO solrevia_financing_installments(financing_id,installment_number,amount,due_date) VALUES(?,1,300,'2025-02-28')", fin)

        val r = plan(ACTION_OVERVIEW, json("month" to "2025-03"))
        assertEquals("$r".take(99), listOf(true, "2025-03"), listOf(r.getBoolean("ok"), r.getString("month")))
        assertEquals(listOf("Casa 40 50 0 125 over", "Mercado 500 460 40 92 danger"), r.pick("budgets", "category", "limit_amount", "spent", "remaining", "percent", "level"))
        assertEquals(listOf("Viagem 25"), r.pick("goals", "name", "progress"))
        assertEquals(listOf("Reforma 300 30"), r.pick("projects", "name", "spent", "percent"))
        assertEquals(listOf("MERCADINHO Mercado  10"), r.pick("rules", "match_text", "category", "account", "priority"))
        assertEquals(listOf("Casa", "Mercado"), r.pick("categories", "name"))
        assertEquals(listOf("Banco 1500.5"), r.pick("accounts", "name", "current_balance"))
        assertEquals(listOf("transaction Aluguel 2025-02-10 overdue", "financing Parcela Casa 2025-02-28 overdue", "transaction Feira 2025-03-05 paid",
            "transaction Reembolso 2025-03-06 paid", "transaction Atacado 2025-03-10 overdue", "card_invoice Fatura Visa 2025-03-12 overdue"),
            r.pick("calendar", "origin", "description", "due_date", "status"))
    }

    @Test fun budgetSaveReplacesLimitOfSameCategoryAndMonth() {
        val first = json("category_id" to 7, "month" to "2025-03", "limit_amount" to "500,00")
        val second = json("category_id" to 7, "month" to "2025-03", "limit_amount" to "1.250,50")
        ok(plan(ACTION_BUDGET_SAVE, first), "Orçamento salvo."); ok(plan(ACTION_BUDGET_SAVE, second), "Orçamento salvo.")
        assertEquals(listOf(listOf("7", "2025-03-01", "1250.50")), rows("SELECT category_id,reference_month,limit_amount FROM solrevia_budgets"))
        assertEquals(listOf(listOf("budget_save", "budget", "$first"), listOf("budget_save", "budget", "$second")), audit())
    }

    @Test fun goalSaveInsertsAnActiveGoal() {
        val p = json("name" to " Viagem ", "target_amount" to "5.000,00", "current_amount" to "1000", "monthly_target" to "250,5", "target_date" to "2025-12-31")
        ok(plan(ACTION_GOAL_SAVE, p), "Meta salva.")
        assertEquals(listOf(listOf("Viagem", "5000.00", "1000.00", "2025-12-31", "250.50", "active")),
            rows("SELECT name,target_amount,current_amount,target_date,monthly_target,status FROM solrevia_goals"))
        assertEquals(listOf(listOf("goal_save", "goal", "$p")), audit())
    }

    @Test fun goalContributeReachingTargetMarksDone() {
        val id = exec("INSERT INTO solrevia_goals(user_id,name,target_amount,current_amount) VALUES(0,'Reserva',1000,900)")
        ok(plan(ACTION_GOAL_CONTRIBUTE, json("id" to id, "amount" to "50")), "Meta atualizada.")
        assertEquals(listOf("950.00", "active"), rows("SELECT current_amount,status FROM solrevia_goals")[0])
        val p = json("id" to id, "amount" to "100").also { ok(plan(ACTION_GOAL_CONTRIBUTE, it), "Meta atualizada.") }
        assertEquals(listOf("1000.00", "done"), rows("SELECT current_amount,status FROM solrevia_goals")[0])
        assertEquals(listOf("goal_contribute", "goal", "$p"), audit()[1])
    }

    @Test fun projectSaveInsertsAnActiveProject() {
        val p = json("name" to "Reforma", "budget_amount" to "8.000,00", "start_date" to "2025-03-01", "target_date" to "31/12/2025", "notes" to "cozinha")
        ok(plan(ACTION_PROJECT_SAVE, p), "Projeto salvo.")
        assertEquals(listOf(listOf("Reforma", "8000.00", "2025-03-01", null, "active", "cozinha")),
            rows("SELECT name,budget_amount,start_date,target_date,status,notes FROM solrevia_projects"))
        assertEquals(listOf(listOf("project_save", "project", "$p")), audit())
    }

    @Test fun ruleSaveClampsPriorityAndNullsUnknownTypeAndIds() {
        val p = json("match_text" to "UBER", "category_id" to 3, "account_id" to 0, "txn_type" to "transfer", "priority" to 5000)
        ok(plan(ACTION_RULE_SAVE, p), "Regra salva.")
        assertEquals(listOf(listOf("UBER", "3", null, null, "999", "true")),
            rows("SELECT match_text,category_id,account_id,txn_type,priority,active FROM solrevia_classification_rules"))
        assertEquals(listOf(listOf("rule_save", "classification_rule", "$p")), audit())
    }

    @Test fun notificationConfirmAddsPaidTransactionOnPlanningOnlySchema() {
        exec("ALTER TABLE solrevia_transactions DROP COLUMN IF EXISTS observations, DROP COLUMN IF EXISTS balance_applied")
        val acc = exec("INSERT INTO solrevia_accounts(name,current_balance) VALUES('Banco',100)")
        val p = json("description" to "Padaria", "amount" to "12,34", "type" to "pix", "date" to "2025-03-05", "account_id" to acc, "source" to "Nubank")
        ok(plan(ACTION_NOTIFICATION_CONFIRM, p), "Transação adicionada.")
        assertEquals(listOf(listOf("$acc", "Outros", "expense", "expense", "Padaria", "12.34", "2025-03-05", "2025-03-05", "paid", "notification", "Capturado de notificação · Nubank", "false")),
            rows("SELECT t.account_id,c.name,c.kind,t.type,t.description,t.amount,t.due_date,t.paid_date,t.status,t.source,t.observations,t.balance_applied FROM solrevia_transactions t JOIN solrevia_categories c ON c.id=t.category_id"))
        assertEquals("100.00", rows("SELECT current_balance FROM solrevia_accounts")[0][0])
        assertEquals(listOf(listOf("notification_confirm", "transaction", "$p")), audit())
    }

    @Test fun extrasGetReturnsProjectTagsAndSplits() {
        val food = exec("INSERT INTO solrevia_categories(name,kind) VALUES('Mercado','expense')")
        val id = exec("INSERT INTO solrevia_transactions(type,description,amount,due_date,project_id,tags_json) VALUES('expense','Atacado',100,'2025-03-10',4,'[\"casa\",\"fixo\"]')")
        exec("INSERT INTO solrevia_transaction_splits(transaction_id,category_id,amount) VALUES(?,?,60.5)", id, food)
        val r = plan(ACTION_EXTRAS_GET, json("id" to id))
        assertEquals("""{"project_id":4,"tags":["casa","fixo"],"splits":[{"category_id":$food,"category":"Mercado","amount":60.5}],"action":"extras_get","ok":true}""", "$r")
        val bare = exec("INSERT INTO solrevia_transactions(type,description,amount,due_date,tags_json) VALUES('expense','Luz',9,'2025-03-10','not json')")
        assertEquals("""{"project_id":null,"tags":[],"splits":[],"action":"extras_get","ok":true}""", "${plan(ACTION_EXTRAS_GET, json("id" to bare))}")
        assertEquals(listOf<Any>(), audit())
    }

    @Test fun extrasSaveSplitsMustAddUpWithinOneCent() {
        val id = tx("expense", "Atacado", 100, "2025-03-10")
        fun split(cat: Int, amount: String) = json("category_id" to cat, "amount" to amount)
        val p = json("id" to id, "project_id" to 4, "tags" to JSONArray().put("casa"), "splits" to JSONArray().put(split(1, "60")).put(split(2, "40,01")))
        ok(plan(ACTION_EXTRAS_SAVE, p), "Organização salva.")
        val splits = "SELECT category_id,amount FROM solrevia_transaction_splits ORDER BY id"
        assertEquals(listOf(listOf("1", "60.00"), listOf("2", "40.01")), rows(splits))
        assertEquals(listOf("4", "[\"casa\"]"), rows("SELECT project_id,tags_json FROM solrevia_transactions")[0])
        val off = plan(ACTION_EXTRAS_SAVE, json("id" to id, "splits" to JSONArray().put(split(1, "60")).put(split(2, "40,02"))))
        assertEquals(listOf("O rateio precisa somar exatamente o valor do lançamento.", 2), listOf(off.getString("error"), rows(splits).size))
        val uncategorised = plan(ACTION_EXTRAS_SAVE, json("id" to id, "splits" to JSONArray().put(split(1, "60")).put(split(0, "40"))))
        assertEquals(listOf("O rateio precisa somar exatamente o valor do lançamento.", 2), listOf(uncategorised.getString("error"), rows(splits).size))
        ok(plan(ACTION_EXTRAS_SAVE, json("id" to id, "splits" to JSONArray())), "Organização salva.")
        assertEquals(listOf<Any>(), rows(splits)); assertEquals(listOf(null, "[]"), rows("SELECT project_id,tags_json FROM solrevia_transactions")[0])
        assertEquals(listOf(listOf("extras_save", "transaction", "$p")), audit().take(1)); assertEquals(2, audit().size)
    }

    @Test fun missingFieldsAndUnknownActionFail() {
        mapOf(
            ACTION_BUDGET_SAVE to json("month" to "2025-03", "limit_amount" to "10") to "Informe categoria e limite.",
            ACTION_GOAL_SAVE to json("target_amount" to "10") to "Informe nome e valor da meta.",
            ACTION_GOAL_CONTRIBUTE to json("id" to 1) to "Informe meta e valor.",
            ACTION_PROJECT_SAVE to json("budget_amount" to "10") to "Informe o nome do projeto.",
            ACTION_RULE_SAVE to json("priority" to 1) to "Informe a palavra ou estabelecimento.",
            ACTION_NOTIFICATION_CONFIRM to json("description" to "Padaria", "amount" to "abc") to "Transação capturada inválida.",
            ACTION_EXTRAS_GET to json() to "Lançamento inválido.",
            ACTION_EXTRAS_SAVE to json("id" to 999) to "Lançamento não encontrado.",
            "delete_everything" to json() to "Ação de planejamento não permitida.",
        ).forEach { (call, error) ->
            val r = plan(call.first, call.second)
            assertEquals("$r", listOf(false, call.first, error), listOf(r.getBoolean("ok"), r.getString("action"), r.getString("error")))
        }
        assertEquals(listOf<Any>(), audit())
    }
}
