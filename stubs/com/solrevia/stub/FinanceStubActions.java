// Stand-in for the finance web server, for local runs and tests only: the POST /api/action
// handlers, run as plain SQL on the same MariaDB tables the app's Android services use
// (UnifiedFinanceService, PlanningV080Service), following their rules and column names.
package com.solrevia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dispatches a named action to a handler that builds its JSON reply from parameterised SQL over
 * tables whose names carry the prefix given to the constructor. An unknown action, an
 * IllegalArgumentException's message, or any other failure's message (with password= values
 * masked) comes back as {ok:false,error}. ensureSchema is meant to run before the handlers, which
 * read columns and tables it adds. transaction_save and the two delete actions run inside
 * inTransaction, which commits or rolls back as one unit and then turns auto-commit back on. rows
 * maps each result column to JSON, so decimals reach callers as doubles, and Out.money rounds
 * money fields to cents.
 */
final class FinanceStubActions {
    /** Columns UnifiedFinanceService.ensureSchema adds to the base tables (DDL text copied from it). */
    private static final String[][] COLUMNS = {
        {"transactions", "observations", "LONGTEXT NULL"},
        {"transactions", "balance_applied", "TINYINT(1) NOT NULL DEFAULT 0"},
        {"transactions", "installment_number", "INT NOT NULL DEFAULT 1"},
        {"transactions", "installment_total", "INT NOT NULL DEFAULT 1"},
        {"transactions", "interest_amount", "DECIMAL(14,2) NOT NULL DEFAULT 0"},
        {"transactions", "payment_method", "VARCHAR(30) NULL"},
        {"transactions", "paid_card_id", "BIGINT UNSIGNED NULL"},
        {"transactions", "paid_card_purchase_id", "BIGINT UNSIGNED NULL"},
        {"card_purchases", "linked_transaction_id", "BIGINT UNSIGNED NULL"},
        {"card_purchases", "settlement_only", "TINYINT(1) NOT NULL DEFAULT 0"},
        {"accounts", "bank_code", "VARCHAR(40) NULL"},
        {"card_invoices", "paid_date", "DATE NULL"},
        {"card_invoices", "paid_account_id", "BIGINT UNSIGNED NULL"},
        {"card_invoices", "balance_applied", "TINYINT(1) NOT NULL DEFAULT 0"},
        {"financing_installments", "paid_account_id", "BIGINT UNSIGNED NULL"},
        {"financing_installments", "balance_applied", "TINYINT(1) NOT NULL DEFAULT 0"},
    };
    /** Tables the services create themselves and the stub reads or writes (DDL copied from them; "{p}" is the prefix). */
    private static final String[] TABLES = {
        // UnifiedFinanceService.ensureSchema
        "CREATE TABLE IF NOT EXISTS {p}account_balance_events (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,account_id BIGINT UNSIGNED NOT NULL,user_id BIGINT UNSIGNED NULL,source_type VARCHAR(30) NOT NULL,source_id BIGINT UNSIGNED NULL,delta DECIMAL(14,2) NOT NULL,balance_after DECIMAL(14,2) NOT NULL,event_date DATE NULL,note VARCHAR(255) NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(id),KEY idx_balance_account(account_id),KEY idx_balance_source(source_type,source_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        // PlanningV080Service.ensureSchema
        "CREATE TABLE IF NOT EXISTS {p}budgets (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,category_id BIGINT UNSIGNED NOT NULL,reference_month DATE NOT NULL,limit_amount DECIMAL(14,2) NOT NULL DEFAULT 0,warn_70 TINYINT(1) NOT NULL DEFAULT 1,warn_90 TINYINT(1) NOT NULL DEFAULT 1,warn_100 TINYINT(1) NOT NULL DEFAULT 1,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id),UNIQUE KEY uq_budget_user_cat_month(user_id,category_id,reference_month)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        "CREATE TABLE IF NOT EXISTS {p}goals (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,name VARCHAR(180) NOT NULL,target_amount DECIMAL(14,2) NOT NULL,current_amount DECIMAL(14,2) NOT NULL DEFAULT 0,target_date DATE NULL,monthly_target DECIMAL(14,2) NOT NULL DEFAULT 0,status VARCHAR(20) NOT NULL DEFAULT 'active',created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        "CREATE TABLE IF NOT EXISTS {p}transaction_splits (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,transaction_id BIGINT UNSIGNED NOT NULL,category_id BIGINT UNSIGNED NOT NULL,amount DECIMAL(14,2) NOT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(id),KEY idx_split_tx(transaction_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
    };
    private static final String D = "'%Y-%m-%d'";

    private final String p;

    FinanceStubActions(String prefix) { this.p = prefix; }

    /** Idempotent, like the services: an existing column (error 1060 / 42S21) is not an error. */
    void ensureSchema(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String[] col : COLUMNS) {
                try { st.execute("ALTER TABLE " + p + col[0] + " ADD COLUMN " + col[1] + " " + col[2]); }
                catch (SQLException e) {
                    if (e.getErrorCode() == 1146) throw new SQLException("Table " + p + col[0] + " is missing: load src/main/resources/schema.sql first (tools/db-setup.sh).", e);
                    if (e.getErrorCode() != 1060 && !"42S21".equals(e.getSQLState())) throw e;
                }
            }
            for (String ddl : TABLES) st.execute(ddl.replace("{p}", p));
        }
    }

    /** Runs one action; validation and database errors come back as {ok:false,error}. */
    JsonObject run(Connection c, String action, JsonObject in) {
        try {
            switch (action == null ? "" : action) {
                case "dashboard": return dashboard(c, in);
                case "context": return context(c);
                case "transaction_save": return transactionSave(c, in);
                case "financings": return ok().with("rows", rows(c, "SELECT f.id,f.name,"
                        + "COALESCE((SELECT SUM(fi.amount) FROM " + p + "financing_installments fi WHERE fi.financing_id=f.id),0) total_amount,"
                        + "COALESCE((SELECT fi.amount FROM " + p + "financing_installments fi WHERE fi.financing_id=f.id AND fi.status<>'paid' ORDER BY fi.installment_number LIMIT 1),"
                        + "(SELECT fi.amount FROM " + p + "financing_installments fi WHERE fi.financing_id=f.id ORDER BY fi.installment_number DESC LIMIT 1),0) installment_amount,"
                        + "f.total_installments,(SELECT COUNT(*) FROM " + p + "financing_installments fi WHERE fi.financing_id=f.id AND fi.status='paid') paid_installments,"
                        + "(SELECT DATE_FORMAT(fi.due_date," + D + ") FROM " + p + "financing_installments fi WHERE fi.financing_id=f.id AND fi.status<>'paid' ORDER BY fi.installment_number LIMIT 1) next_due_date,"
                        + "f.active FROM " + p + "financings f ORDER BY f.active DESC,f.name,f.id")).json;
                case "planning_overview": return planningOverview(c, in);
                case "inbox_list": return ok().with("rows", rows(c, "SELECT id,source,description,amount,DATE_FORMAT(txn_date," + D + ") txn_date,"
                        + "txn_type,status,suggested_category FROM " + p + "stub_inbox WHERE status='pending' ORDER BY txn_date DESC,id DESC")).json;
                case "invoice": return invoice(c, in);
                case "unified_items": return unifiedItems(c, in);
                case "transaction_delete": return delete(c, List.of(id(in.get("id"))));
                case "transaction_delete_bulk": {
                    Set<Long> ids = new LinkedHashSet<>();
                    JsonElement arr = in.get("ids");
                    if (arr != null && arr.isJsonArray()) for (JsonElement e : arr.getAsJsonArray()) ids.add(id(e));
                    return delete(c, new ArrayList<>(ids));
                }
                default: return fail("A\u00e7\u00e3o desconhecida: " + action);
            }
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return fail(m.replaceAll("(?i)password=[^&\\s]+", "password=***"));
        }
    }

    // dashboard: month totals as described in the app's DashboardDto.
    private JsonObject dashboard(Connection c, JsonObject in) throws SQLException {
        String month = month(in), start = month + "-01", end = nextMonth(month) + "-01", today = LocalDate.now().toString();
        BigDecimal balance = one(c, "SELECT COALESCE(SUM(current_balance),0) FROM " + p + "accounts WHERE active=1").getAsBigDecimal();
        // Transactions paid by credit card sit inside a card invoice already (list(): exclude_from_totals);
        // paid expenses count with interest (list(): paid_total).
        JsonObject t = one(c, "SELECT COALESCE(SUM(CASE WHEN type='income' THEN amount ELSE 0 END),0) income,"
                + "COALESCE(SUM(CASE WHEN type<>'income' AND COALESCE(payment_method,'')<>'credit_card' THEN (CASE WHEN status='paid' THEN amount+COALESCE(interest_amount,0) ELSE amount END) ELSE 0 END),0) expenses,"
                + "COALESCE(SUM(CASE WHEN type='income' AND status<>'paid' THEN amount ELSE 0 END),0) open_income,"
                + "COALESCE(SUM(CASE WHEN type<>'income' AND status<>'paid' THEN amount ELSE 0 END),0) open_expenses "
                + "FROM " + p + "transactions WHERE due_date>=? AND due_date<?", start, end).getAsJsonObject();
        // A card's invoice for the month: its card_invoices row by reference_month (lowest id, like the
        // service's invoice()), else the sum of its purchases due in the month (invoiceTotal()).
        JsonObject cards = one(c, "SELECT COALESCE(SUM(x.amount),0) total,COALESCE(SUM(CASE WHEN x.status='paid' THEN 0 ELSE x.amount END),0) open_total FROM (SELECT "
                + "COALESCE((SELECT i.amount FROM " + p + "card_invoices i WHERE i.card_id=c.id AND i.reference_month>=? AND i.reference_month<? ORDER BY i.id LIMIT 1),"
                + "(SELECT SUM(cp.amount) FROM " + p + "card_purchases cp WHERE cp.card_id=c.id AND cp.due_date>=? AND cp.due_date<?),0) amount,"
                + "COALESCE((SELECT i.status FROM " + p + "card_invoices i WHERE i.card_id=c.id AND i.reference_month>=? AND i.reference_month<? ORDER BY i.id LIMIT 1),'open') status "
                + "FROM " + p + "cards c) x", start, end, start, end, start, end).getAsJsonObject();
        JsonObject fin = one(c, "SELECT COALESCE(SUM(fi.amount),0) total,COALESCE(SUM(CASE WHEN fi.status<>'paid' THEN fi.amount ELSE 0 END),0) open_total FROM "
                + p + "financing_installments fi JOIN " + p + "financings f ON f.id=fi.financing_id WHERE fi.due_date>=? AND fi.due_date<?", start, end).getAsJsonObject();
        long overdue = one(c, "SELECT (SELECT COUNT(*) FROM " + p + "transactions WHERE status<>'paid' AND due_date<?)"
                + "+(SELECT COUNT(*) FROM " + p + "card_invoices i JOIN " + p + "cards c ON c.id=i.card_id WHERE i.status<>'paid' AND i.due_date<?)"
                + "+(SELECT COUNT(*) FROM " + p + "financing_installments fi JOIN " + p + "financings f ON f.id=fi.financing_id WHERE fi.status<>'paid' AND fi.due_date<?)",
                today, today, today).getAsLong();
        BigDecimal expenses = t.get("expenses").getAsBigDecimal(), card = cards.get("total").getAsBigDecimal(), financing = fin.get("total").getAsBigDecimal();
        BigDecimal projected = balance.add(t.get("open_income").getAsBigDecimal()).subtract(t.get("open_expenses").getAsBigDecimal())
                .subtract(cards.get("open_total").getAsBigDecimal()).subtract(fin.get("open_total").getAsBigDecimal());
        return ok().with("month", month).money("accounts_balance", balance).money("income", t.get("income").getAsBigDecimal())
                .money("expenses", expenses).money("card_invoices", card).money("financing_monthly", financing)
                .money("total_monthly_expenses", expenses.add(card).add(financing)).with("overdue_count", overdue)
                .money("projected", projected).json;
    }

    private JsonObject context(Connection c) throws SQLException {
        // The accounts table has no "type" column; bank_code (added by the service) is the closest, as in list().
        return ok().with("accounts", rows(c, "SELECT id,name,COALESCE(bank_code,'other') type,current_balance,active FROM " + p + "accounts ORDER BY active DESC,name"))
                .with("cards", rows(c, "SELECT id,name,closing_day,due_day,limit_amount,active FROM " + p + "cards ORDER BY active DESC,name"))
                .with("categories", rows(c, "SELECT id,name,kind,active FROM " + p + "categories ORDER BY kind,name")).json;
    }

    /** UnifiedFinanceService.transactionCreate: one DB transaction for the insert and the balance move. */
    private JsonObject transactionSave(Connection c, JsonObject in) throws SQLException {
        String type = "income".equals(str(in, "type", "")) ? "income" : "expense";
        String desc = str(in, "description", "").trim(), due = str(in, "due_date", LocalDate.now().toString());
        String status = "paid".equals(str(in, "status", "")) ? "paid" : "pending";
        String category = str(in, "category", "Outros").trim();
        BigDecimal amount = money(str(in, "amount", "0"));
        long account = id(in.get("account_id"));
        if (desc.isEmpty() || amount.signum() <= 0) throw new IllegalArgumentException("Confira descri\u00e7\u00e3o e valor.");
        validateDate(due);
        if ("paid".equals(status) && account <= 0) throw new IllegalArgumentException("Escolha uma conta para um lan\u00e7amento pago.");
        return inTransaction(c, () -> {
            long cat = categoryId(c, category.isEmpty() ? "Outros" : category, type);
            String paidDate = "paid".equals(status) ? LocalDate.now().toString() : null;
            long id;
            try (PreparedStatement ins = prepare(c, "INSERT INTO " + p + "transactions(person_id,account_id,category_id,type,description,amount,due_date,paid_date,status,source,observations,balance_applied) "
                    + "VALUES(NULL,?,?,?,?,?,?,?,?,'android','',0)", Statement.RETURN_GENERATED_KEYS,
                    account > 0 ? account : null, cat > 0 ? cat : null, type, desc, amount, due, paidDate, status)) {
                ins.executeUpdate();
                try (ResultSet k = ins.getGeneratedKeys()) { if (!k.next()) throw new SQLException("No generated id."); id = k.getLong(1); }
            }
            if (paidDate != null) {
                applyBalance(c, account, "income".equals(type) ? amount : amount.negate(), "transaction", id, paidDate, desc);
                update(c, "UPDATE " + p + "transactions SET balance_applied=1 WHERE id=?", id);
            }
            return ok().with("id", id).json;
        });
    }

    private JsonObject planningOverview(Connection c, JsonObject in) throws SQLException {
        String month = month(in), start = month + "-01", end = nextMonth(month) + "-01";
        // PlanningV080Service.overview: spent = unsplit expense transactions + split lines + card purchases, by due date.
        JsonArray budgets = rows(c, "SELECT b.id,c.name category,b.limit_amount,COALESCE((SELECT SUM(t.amount) FROM " + p + "transactions t WHERE t.type='expense' AND t.category_id=b.category_id AND t.due_date>=? AND t.due_date<? AND NOT EXISTS (SELECT 1 FROM " + p + "transaction_splits sx WHERE sx.transaction_id=t.id)),0)"
                + "+COALESCE((SELECT SUM(s.amount) FROM " + p + "transaction_splits s JOIN " + p + "transactions ts ON ts.id=s.transaction_id WHERE ts.type='expense' AND s.category_id=b.category_id AND ts.due_date>=? AND ts.due_date<?),0)"
                + "+COALESCE((SELECT SUM(cp.amount) FROM " + p + "card_purchases cp WHERE cp.category_id=b.category_id AND cp.due_date>=? AND cp.due_date<?),0) spent "
                + "FROM " + p + "budgets b JOIN " + p + "categories c ON c.id=b.category_id WHERE b.reference_month=? ORDER BY c.name", start, end, start, end, start, end, start);
        for (JsonElement e : budgets) {
            JsonObject b = e.getAsJsonObject();
            double lim = b.get("limit_amount").getAsDouble(), spent = b.get("spent").getAsDouble();
            b.addProperty("percent", lim > 0 ? (int) Math.round(spent / lim * 100) : 0);
        }
        JsonArray goals = rows(c, "SELECT id,name,target_amount,current_amount,DATE_FORMAT(target_date," + D + ") target_date FROM " + p + "goals WHERE status='active' ORDER BY target_date IS NULL,target_date,id DESC");
        for (JsonElement e : goals) {
            JsonObject g = e.getAsJsonObject();
            double target = g.get("target_amount").getAsDouble(), cur = g.get("current_amount").getAsDouble();
            g.addProperty("progress", target > 0 ? Math.min(100, (int) Math.round(cur / target * 100)) : 0);
        }
        // Same calendar UNION as the service, plus each row's id.
        String st = " THEN 'paid' WHEN %1$s.due_date<CURDATE() THEN 'overdue' ELSE 'pending' END status";
        String win = " WHERE ((%1$s.due_date>=? AND %1$s.due_date<?) OR (%1$s.status<>'paid' AND %1$s.due_date<?))";
        JsonArray calendar = rows(c, "SELECT 'transaction' origin,t.id,t.description,t.type,t.amount,DATE_FORMAT(t.due_date," + D + ") due_date,CASE WHEN t.status='paid'" + String.format(st, "t")
                + " FROM " + p + "transactions t" + String.format(win, "t")
                + " UNION ALL SELECT 'card_invoice',ci.id,CONCAT('Fatura ',c.name),'expense',ci.amount,DATE_FORMAT(ci.due_date," + D + "),CASE WHEN ci.status='paid'" + String.format(st, "ci")
                + " FROM " + p + "card_invoices ci JOIN " + p + "cards c ON c.id=ci.card_id" + String.format(win, "ci")
                + " UNION ALL SELECT 'financing',fi.id,CONCAT('Parcela ',f.name),'expense',fi.amount,DATE_FORMAT(fi.due_date," + D + "),CASE WHEN fi.status='paid'" + String.format(st, "fi")
                + " FROM " + p + "financing_installments fi JOIN " + p + "financings f ON f.id=fi.financing_id" + String.format(win, "fi")
                + " ORDER BY due_date,origin,id", start, end, start, start, end, start, start, end, start);
        return ok().with("month", month).with("budgets", budgets).with("goals", goals).with("calendar", calendar).json;
    }

    private JsonObject invoice(Connection c, JsonObject in) throws SQLException {
        long cardId = id(in.get("card_id"));
        String month = month(in);
        if (cardId <= 0) throw new IllegalArgumentException("Cart\u00e3o inv\u00e1lido.");
        JsonArray card = rows(c, "SELECT id,name,closing_day,due_day,limit_amount,active FROM " + p + "cards WHERE id=?", cardId);
        if (card.isEmpty()) throw new IllegalArgumentException("Cart\u00e3o n\u00e3o encontrado.");
        JsonObject cardRow = card.get(0).getAsJsonObject();
        // Purchases by the month of their due_date, as invoiceTotal() does; the invoice row as invoice() picks it.
        JsonArray purchases = rows(c, "SELECT cp.id,cp.description,cp.amount,DATE_FORMAT(cp.purchase_date," + D + ") purchase_date,COALESCE(cat.name,'Outros') category,"
                + "cp.installment_number,cp.installment_total FROM " + p + "card_purchases cp LEFT JOIN " + p + "categories cat ON cat.id=cp.category_id "
                + "WHERE cp.card_id=? AND DATE_FORMAT(cp.due_date,'%Y-%m')=? ORDER BY cp.purchase_date,cp.id", cardId, month);
        BigDecimal total = one(c, "SELECT COALESCE(SUM(amount),0) FROM " + p + "card_purchases WHERE card_id=? AND DATE_FORMAT(due_date,'%Y-%m')=?", cardId, month).getAsBigDecimal();
        JsonArray inv = rows(c, "SELECT amount,status,DATE_FORMAT(due_date," + D + ") due_date,DATE_FORMAT(paid_date," + D + ") paid_date FROM " + p
                + "card_invoices WHERE card_id=? AND DATE_FORMAT(reference_month,'%Y-%m')=? ORDER BY id LIMIT 1", cardId, month);
        Out out = ok().with("card", cardRow).with("month", month).money("total", total);
        if (inv.isEmpty()) {
            // invoiceDue(): the card's due day clamped to the month length.
            YearMonth ym = YearMonth.parse(month);
            int day = Math.min(Math.max(1, cardRow.get("due_day").getAsInt()), ym.lengthOfMonth());
            return out.with("status", "open").with("due_date", ym.atDay(day).toString()).with("paid_date", (String) null)
                    .with("paid_amount", 0.0).with("rows", purchases).json;
        }
        JsonObject i = inv.get(0).getAsJsonObject();
        boolean paid = "paid".equals(i.get("status").getAsString());
        return out.with("status", i.get("status").getAsString()).with("due_date", i.get("due_date").getAsString())
                .with("paid_date", i.get("paid_date")).with("paid_amount", paid ? i.get("amount").getAsDouble() : 0.0).with("rows", purchases).json;
    }

    /** UnifiedFinanceService.list() rows: the month window plus unpaid items due before it. */
    private JsonObject unifiedItems(Connection c, JsonObject in) throws SQLException {
        String month = month(in), start = month + "-01", end = nextMonth(month) + "-01";
        JsonArray out = new JsonArray();
        JsonArray tx = rows(c, "SELECT t.id,t.person_id,t.account_id,t.type,t.description,t.amount,DATE_FORMAT(t.due_date," + D + ") due_date,"
                + "COALESCE(DATE_FORMAT(t.paid_date," + D + "),'') paid_date,t.status raw_status,COALESCE(t.balance_applied,0) balance_applied,COALESCE(cat.name,'Outros') category,"
                + "COALESCE(a.name,'') account_name,COALESCE(pe.name,'') person_name,COALESCE(t.installment_number,1) installment_number,COALESCE(t.installment_total,1) installment_total,"
                + "COALESCE(t.observations,'') observations,COALESCE(t.interest_amount,0) interest_amount,COALESCE(t.payment_method,'') payment_method,"
                + "NULLIF(COALESCE(t.paid_card_id,0),0) paid_card_id,NULLIF(COALESCE(t.paid_card_purchase_id,0),0) paid_card_purchase_id,COALESCE(pc.name,'') paid_card_name,"
                + "t.amount+COALESCE(t.interest_amount,0) paid_total FROM " + p + "transactions t LEFT JOIN " + p + "categories cat ON cat.id=t.category_id "
                + "LEFT JOIN " + p + "accounts a ON a.id=t.account_id LEFT JOIN " + p + "people pe ON pe.id=t.person_id LEFT JOIN " + p + "cards pc ON pc.id=t.paid_card_id "
                + "WHERE ((t.due_date>=? AND t.due_date<?) OR (t.status<>'paid' AND t.due_date<?)) ORDER BY t.due_date,t.id", start, end, start);
        for (JsonElement e : tx) {
            JsonObject x = item(e, "transaction", "Lan\u00e7amento", start);
            x.addProperty("exclude_from_totals", "credit_card".equals(x.get("payment_method").getAsString()));
            out.add(x);
        }
        // Invoices enter the month by reference_month; earlier unpaid ones carry over by due_date.
        JsonArray iv = rows(c, "SELECT i.id,i.card_id,CONCAT('Fatura ',c.name) description,i.amount,DATE_FORMAT(i.due_date," + D + ") due_date,"
                + "COALESCE(DATE_FORMAT(i.paid_date," + D + "),'') paid_date,i.status raw_status,NULLIF(COALESCE(i.paid_account_id,0),0) account_id,"
                + "COALESCE(i.balance_applied,0) balance_applied,COALESCE(a.name,'') account_name,COALESCE(pe.name,'') person_name "
                + "FROM " + p + "card_invoices i JOIN " + p + "cards c ON c.id=i.card_id LEFT JOIN " + p + "accounts a ON a.id=i.paid_account_id "
                + "LEFT JOIN " + p + "people pe ON pe.id=c.person_id WHERE ((i.reference_month>=? AND i.reference_month<?) OR (i.status<>'paid' AND i.due_date<?)) ORDER BY i.due_date,i.id", start, end, start);
        for (JsonElement e : iv) {
            JsonObject x = item(e, "card_invoice", "Cart\u00e3o", start);
            x.addProperty("type", "expense");
            x.addProperty("category", "Fatura de cart\u00e3o");
            out.add(x);
        }
        JsonArray fi = rows(c, "SELECT fi.id,fi.financing_id,f.name financing_name,f.total_installments installment_total,fi.installment_number,fi.amount,"
                + "DATE_FORMAT(fi.due_date," + D + ") due_date,COALESCE(DATE_FORMAT(fi.paid_date," + D + "),'') paid_date,fi.status raw_status,"
                + "NULLIF(COALESCE(fi.paid_account_id,0),0) account_id,COALESCE(fi.balance_applied,0) balance_applied,COALESCE(a.name,'') account_name "
                + "FROM " + p + "financing_installments fi JOIN " + p + "financings f ON f.id=fi.financing_id LEFT JOIN " + p + "accounts a ON a.id=fi.paid_account_id "
                + "WHERE ((fi.due_date>=? AND fi.due_date<?) OR (fi.status<>'paid' AND fi.due_date<?)) ORDER BY fi.due_date,fi.id", start, end, start);
        for (JsonElement e : fi) {
            JsonObject x = item(e, "financing", "Financiamento", start);
            JsonElement name = x.remove("financing_name");
            x.addProperty("type", "expense");
            x.addProperty("description", (name.isJsonNull() ? "" : name.getAsString()) + " \u2022 Parcela " + x.get("installment_number").getAsInt() + "/" + x.get("installment_total").getAsInt());
            x.addProperty("person_name", "");
            x.addProperty("category", "Financiamento");
            out.add(x);
        }
        return ok().with("month", month).with("rows", out).json;
    }

    /** Fills the keys list() adds to every row; null ids are left out, as list() does. */
    private static JsonObject item(JsonElement e, String origin, String label, String monthStart) {
        JsonObject x = e.getAsJsonObject();
        for (String k : new ArrayList<>(x.keySet())) if (x.get(k).isJsonNull()) x.remove(k);
        String raw = x.get("raw_status").getAsString(), due = x.get("due_date").getAsString();
        x.addProperty("key", origin + ":" + x.get("id").getAsLong());
        x.addProperty("origin", origin);
        x.addProperty("origin_label", label);
        x.addProperty("status", "paid".equals(raw) ? "paid" : due.compareTo(LocalDate.now().toString()) < 0 ? "overdue" : "pending");
        x.addProperty("carried_overdue", !"paid".equals(raw) && due.compareTo(monthStart) < 0);
        return x;
    }

    /** UnifiedFinanceService.transactionDelete for each id, all in one DB transaction. */
    private JsonObject delete(Connection c, List<Long> ids) throws SQLException {
        if (ids.isEmpty() || ids.stream().anyMatch(i -> i <= 0)) throw new IllegalArgumentException("Lan\u00e7amento inv\u00e1lido.");
        return inTransaction(c, () -> {
            for (long id : ids) {
                JsonArray found = rows(c, "SELECT COALESCE(account_id,0) account_id,type,amount,status,COALESCE(balance_applied,0) balance_applied,description,"
                        + "COALESCE(interest_amount,0) interest_amount,COALESCE(payment_method,'') payment_method,COALESCE(paid_card_purchase_id,0) purchase_id FROM "
                        + p + "transactions WHERE id=? FOR UPDATE", id);
                if (found.isEmpty()) throw new IllegalArgumentException("Lan\u00e7amento n\u00e3o encontrado.");
                JsonObject old = found.get(0).getAsJsonObject();
                long account = old.get("account_id").getAsLong(), purchase = old.get("purchase_id").getAsLong();
                boolean paid = "paid".equals(old.get("status").getAsString());
                if (paid && "credit_card".equals(old.get("payment_method").getAsString()) && purchase > 0) {
                    removeSettlementPurchase(c, purchase);
                } else if (old.get("balance_applied").getAsInt() == 1 && account > 0) {
                    BigDecimal delta = old.get("amount").getAsBigDecimal().add(old.get("interest_amount").getAsBigDecimal());
                    if ("income".equals(old.get("type").getAsString())) delta = delta.negate();
                    applyBalance(c, account, delta, "transaction_delete", id, LocalDate.now().toString(), "Exclus\u00e3o: " + old.get("description").getAsString());
                }
                update(c, "DELETE FROM " + p + "transactions WHERE id=?", id);
            }
            return ok().with("deleted", ids.size()).json;
        });
    }

    /** A card-paid transaction: drop its settlement purchase and rebuild that invoice (the service's syncInvoice). */
    private void removeSettlementPurchase(Connection c, long purchaseId) throws SQLException {
        JsonArray r = rows(c, "SELECT cp.card_id,DATE_FORMAT(cp.due_date,'%Y-%m') ref,DATE_FORMAT(cp.due_date," + D + ") due,COALESCE(i.status,'open') state FROM " + p + "card_purchases cp LEFT JOIN "
                + p + "card_invoices i ON i.card_id=cp.card_id AND DATE_FORMAT(i.reference_month,'%Y-%m')=DATE_FORMAT(cp.due_date,'%Y-%m') WHERE cp.id=? FOR UPDATE", purchaseId);
        if (r.isEmpty()) return;
        JsonObject x = r.get(0).getAsJsonObject();
        if ("paid".equals(x.get("state").getAsString())) throw new IllegalArgumentException("A fatura usada para pagar este lan\u00e7amento j\u00e1 est\u00e1 paga. Reabra a fatura antes de excluir.");
        long card = x.get("card_id").getAsLong();
        String ref = x.get("ref").getAsString();
        update(c, "DELETE FROM " + p + "card_purchases WHERE id=?", purchaseId);
        BigDecimal total = one(c, "SELECT COALESCE(SUM(amount),0) FROM " + p + "card_purchases WHERE card_id=? AND DATE_FORMAT(due_date,'%Y-%m')=?", card, ref).getAsBigDecimal();
        JsonArray inv = rows(c, "SELECT id FROM " + p + "card_invoices WHERE card_id=? AND DATE_FORMAT(reference_month,'%Y-%m')=? ORDER BY id LIMIT 1", card, ref);
        if (inv.isEmpty()) {
            if (total.signum() > 0) update(c, "INSERT INTO " + p + "card_invoices(card_id,reference_month,due_date,amount,status) VALUES(?,?,?,?,'open')", card, ref + "-01", x.get("due").getAsString(), total);
        } else if (total.signum() <= 0) {
            update(c, "DELETE FROM " + p + "card_invoices WHERE id=?", inv.get(0).getAsJsonObject().get("id").getAsLong());
        } else {
            update(c, "UPDATE " + p + "card_invoices SET amount=?,due_date=? WHERE id=?", total, x.get("due").getAsString(), inv.get(0).getAsJsonObject().get("id").getAsLong());
        }
    }

    /** UnifiedFinanceService.applyBalance: locked active account, balance rounded to cents, one event row. */
    private void applyBalance(Connection c, long account, BigDecimal delta, String type, long sourceId, String date, String note) throws SQLException {
        JsonArray acc = rows(c, "SELECT current_balance FROM " + p + "accounts WHERE id=? AND active=1 FOR UPDATE", account);
        if (acc.isEmpty()) throw new IllegalArgumentException("Conta n\u00e3o encontrada.");
        BigDecimal next = acc.get(0).getAsJsonObject().get("current_balance").getAsBigDecimal().add(delta).setScale(2, RoundingMode.HALF_UP);
        update(c, "UPDATE " + p + "accounts SET current_balance=? WHERE id=?", next, account);
        update(c, "INSERT INTO " + p + "account_balance_events(account_id,source_type,source_id,delta,balance_after,event_date,note) VALUES(?,?,?,?,?,?,?)",
                account, type, sourceId, delta, next, date, note.length() > 255 ? note.substring(0, 255) : note);
    }

    /** The services' categoryId: INSERT IGNORE on (name, kind), then read the id back. */
    private long categoryId(Connection c, String name, String kind) throws SQLException {
        update(c, "INSERT IGNORE INTO " + p + "categories(name,kind,active) VALUES(?,?,1)", name, kind);
        JsonElement id = one(c, "SELECT id FROM " + p + "categories WHERE name=? AND kind=? LIMIT 1", name, kind);
        return id.isJsonNull() ? 0 : id.getAsLong();
    }

    // ---- small JDBC and JSON helpers ----

    interface Work { JsonObject run() throws SQLException; }

    private static JsonObject inTransaction(Connection c, Work w) throws SQLException {
        c.setAutoCommit(false);
        try { JsonObject r = w.run(); c.commit(); return r; }
        catch (SQLException | RuntimeException e) { try { c.rollback(); } catch (SQLException ignored) { } throw e; }
        finally { try { c.setAutoCommit(true); } catch (SQLException ignored) { } }
    }

    private static PreparedStatement prepare(Connection c, String sql, int keys, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) ps.setNull(i + 1, Types.NULL); else ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args)) { return ps.executeUpdate(); }
    }

    /** Rows as JSON objects keyed by column label: decimals as doubles, other numbers as longs, TINYINT(1) as 0/1. */
    static JsonArray rows(Connection c, String sql, Object... args) throws SQLException {
        JsonArray out = new JsonArray();
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JsonObject o = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    String k = md.getColumnLabel(i);
                    if (v == null) o.add(k, JsonNull.INSTANCE);
                    else if (v instanceof Boolean) o.addProperty(k, (Boolean) v ? 1 : 0);
                    else if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) o.addProperty(k, ((Number) v).doubleValue());
                    else if (v instanceof Number) o.addProperty(k, ((Number) v).longValue());
                    else o.addProperty(k, v.toString());
                }
                out.add(o);
            }
        }
        return out;
    }

    /** The first column of the first row (JsonNull when none), or the whole first row when it has several columns. */
    private static JsonElement one(Connection c, String sql, Object... args) throws SQLException {
        JsonArray r = rows(c, sql, args);
        if (r.isEmpty()) return JsonNull.INSTANCE;
        JsonObject row = r.get(0).getAsJsonObject();
        return row.size() == 1 ? row.entrySet().iterator().next().getValue() : row;
    }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    /** Ids arrive as JSON numbers that Gson may have written as doubles (3.0); anything unreadable is 0. */
    static long id(JsonElement e) {
        try { return e == null || e.isJsonNull() ? 0 : e.getAsBigDecimal().longValue(); } catch (RuntimeException ex) { return 0; }
    }

    /** Like the service's money(): "1.234,56" reads as 1234.56; rounded to cents; unreadable is 0. */
    private static BigDecimal money(String raw) {
        try {
            String v = raw == null ? "0" : raw.trim();
            if (v.contains(",")) v = v.replace(".", "").replace(',', '.');
            return new BigDecimal(v.isEmpty() ? "0" : v).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) { return BigDecimal.ZERO; }
    }

    private static void validateDate(String v) {
        try { LocalDate.parse(v, DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Data inv\u00e1lida."); }
    }

    /** yyyy-MM with month 01..12, else the current month (the services' normalizeMonth). */
    private static String month(JsonObject in) {
        String m = str(in, "month", "");
        return m.matches("\\d{4}-(0[1-9]|1[0-2])") ? m : YearMonth.now().toString();
    }

    private static String nextMonth(String month) { return YearMonth.parse(month).plusMonths(1).toString(); }

    static Out ok() { return new Out().with("ok", true); }

    static JsonObject fail(String error) { return new Out().with("ok", false).with("error", error).json; }

    /** Tiny builder over JsonObject. */
    static final class Out {
        final JsonObject json = new JsonObject();
        Out with(String k, JsonElement v) { json.add(k, v == null ? JsonNull.INSTANCE : v); return this; }
        Out with(String k, String v) { json.addProperty(k, v); return this; }
        Out with(String k, Number v) { json.addProperty(k, v); return this; }
        Out with(String k, boolean v) { json.addProperty(k, v); return this; }
        Out money(String k, BigDecimal v) { json.addProperty(k, v.setScale(2, RoundingMode.HALF_UP).doubleValue()); return this; }
    }
}
