/*
 * Runs the app's finance reads and writes straight against a MariaDB/MySQL database from a started
 * Android service and replies through a ResultReceiver. onStartCommand reads the action, config
 * and payload extras, arms a 20-second main-thread timeout and starts a daemon worker;
 * processCommand parses both JSON strings, dispatches to one handler, and shares an AtomicBoolean
 * with the timeout so only the first of them replies. Every handler opens its own connection with
 * open() and calls ensureSchema before any other query. Account balance changes go through
 * applyBalance, which also writes an event row, and card purchase changes go through syncInvoice
 * so the invoice total follows its purchases.
 */
package com.solrevia.app;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mariadb.jdbc.MariaDbConnection;
import org.mariadb.jdbc.UrlParser;

/**
 * Executor unificado das operações financeiras.
 *
 * O Android abre a conexão MySQL diretamente, faz a consulta ou atualização
 * e devolve JSON já montado. Cada operação de escrita roda em uma única
 * transação e mantém saldos e vínculos sincronizados; a listagem carrega o
 * mês pedido e as pendências vencidas anteriores.
 */
public class UnifiedFinanceService extends Service {
    /**
     * Intent extra keys. The config extra holds connection settings and the table prefix, the
     * payload holds the per-action fields, and the receiver gets a Bundle whose "json" string is
     * the reply.
     */
    public static final String EXTRA_ACTION = "unified_action";
    public static final String EXTRA_CONFIG = "unified_config";
    public static final String EXTRA_PAYLOAD = "unified_payload";
    public static final String EXTRA_RECEIVER = "unified_receiver";

    /**
     * Compared with equals in processCommand, so senders must pass these exact constants; any
     * other value, or none, produces a failure reply.
     */
    public static final String ACTION_LIST = "unified_list_v062";
    public static final String ACTION_TRANSACTION_CREATE = "unified_transaction_create_v084";
    public static final String ACTION_TRANSACTION_STATUS = "unified_transaction_status_v062";
    public static final String ACTION_TRANSACTION_UPDATE = "unified_transaction_update_v062";
    public static final String ACTION_TRANSACTION_DELETE = "unified_transaction_delete_v086";
    public static final String ACTION_CARD_PURCHASE_CREATE = "unified_card_purchase_create_v084";
    public static final String ACTION_INVOICE_STATUS = "unified_invoice_status_v062";
    public static final String ACTION_FINANCING_PAY = "unified_financing_pay_v062";

    /**
     * The timeout's error text states 20 seconds in words, so that message has to change together
     * with this value.
     */
    private static final long HARD_TIMEOUT_MS = 20_000L;
    /**
     * Result code used by send for every reply, success or failure alike; the receiver tells them
     * apart by the "ok" field in the JSON.
     */
    private static final int CODE_RESULT = 2;
    /**
     * Bound to the main looper so the timeout and the delayed process kill run off the worker
     * thread; processCommand removes the pending timeout through this same handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returning null means the service can only be started with intents, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, final int startId) {
        // With nothing to run, the service stops for this start id and no reply is sent.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final String action = intent.getStringExtra(EXTRA_ACTION);
        final String configText = intent.getStringExtra(EXTRA_CONFIG);
        final String payloadText = intent.getStringExtra(EXTRA_PAYLOAD);
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        // Shared by the timeout and the worker; whichever wins compareAndSet(false, true) sends
        // the reply and the other stays silent.
        final AtomicBoolean delivered = new AtomicBoolean(false);

        // Se o trabalhador travar além do limite, responde com erro e encerra o processo.
        final Runnable timeout = () -> {
            // The reply is guarded, but stopSelf and the kill below run whenever this runnable
            // fires, even if the worker already replied.
            if (delivered.compareAndSet(false, true)) {
                send(receiver, fail("A operação excedeu 20 segundos e foi encerrada."));
            }
            stopSelf(startId);
            // The worker thread is never interrupted, so killing the process is what ends a worker
            // still blocked in JDBC; the 250 ms delay leaves time for the send above to leave the
            // process.
            mainHandler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 250);
        };
        // The timeout is armed before the worker starts, so even a worker that blocks at once is
        // covered.
        mainHandler.postDelayed(timeout, HARD_TIMEOUT_MS);

        // Each command gets its own thread and, inside the handler, its own connection, so two
        // commands can run at the same time against the database.
        Thread worker = new Thread(new UnifiedFinanceWorkTask(this, configText, payloadText, action, delivered, timeout, receiver, startId), "SolreVia-Unified-Worker");
        // A daemon thread does not keep the runtime alive on its own.
        worker.setDaemon(true);
        worker.start();
        // Not sticky: after the timeout kills the process the system does not recreate the service
        // with a null intent to resume the work.
        return START_NOT_STICKY;
    }

    /** The worker's body: runs the action and sends the only reply, unless the timeout already did. */
    void processCommand(String configText, String payloadText, String action, AtomicBoolean delivered, Runnable timeout, ResultReceiver receiver, int startId) {
        JSONObject result;
        try {
            // Missing extras become empty objects; malformed JSON throws and ends up in the catch
            // below as a failure reply.
            JSONObject config = new JSONObject(configText == null ? "{}" : configText);
            JSONObject payload = new JSONObject(payloadText == null ? "{}" : payloadText);
            if (ACTION_LIST.equals(action)) result = list(config, payload);
            else if (ACTION_TRANSACTION_CREATE.equals(action)) result = transactionCreate(config, payload);
            else if (ACTION_CARD_PURCHASE_CREATE.equals(action)) result = cardPurchaseCreate(config, payload);
            else if (ACTION_TRANSACTION_STATUS.equals(action)) result = transactionStatus(config, payload);
            else if (ACTION_TRANSACTION_UPDATE.equals(action)) result = transactionUpdate(config, payload);
            else if (ACTION_TRANSACTION_DELETE.equals(action)) result = transactionDelete(config, payload);
            else if (ACTION_INVOICE_STATUS.equals(action)) result = invoiceStatus(config, payload);
            else if (ACTION_FINANCING_PAY.equals(action)) result = financingPay(config, payload);
            else result = fail("Operação unificada desconhecida.");
            // The action is echoed so the receiver can match a reply to its request; a null action
            // is echoed as an empty string.
            if (result != null) result.put("action", action == null ? "" : action);
        } catch (Throwable error) {
            // Throwable is caught so errors as well as exceptions become a reply; clean supplies a
            // class name for blank messages and masks password values.
            result = fail(clean(error));
        }
        // Losing this race means the timeout already replied, so the result is dropped; winning
        // cancels the timeout before replying and stopping.
        if (delivered.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeout);
            send(receiver, result);
            stopSelf(startId);
        }
    }

    /**
     * Builds the month view: reference lists (accounts, cards, categories, people) plus rows from
     * transactions, card invoices and financing installments merged into one array, followed by a
     * summary over the rows that passed the filters. The month string M selects rows from M-01 up
     * to but not including the first of the next month, plus anything unpaid due before M-01.
     */
    private JSONObject list(JSONObject c, JSONObject f) throws Exception {
        String p = prefix(c);
        // A missing or malformed month silently falls back to the current month instead of
        // failing.
        String month = normalizeMonth(f.optString("month", currentMonth()));
        // Calendar does the rollover, so a December month yields January of the following year.
        String next = shiftMonth(month, 1);
        String origin = f.optString("origin", "").trim();
        String type = f.optString("type", "").trim();
        String status = f.optString("status", "").trim();
        // Lowercased with Locale.ROOT to match matches(), which lowercases the searched text the
        // same way.
        String search = f.optString("search", "").trim().toLowerCase(Locale.ROOT);
        // Zero means no account filter.
        long account = f.optLong("accountId", 0);
        JSONArray rows = new JSONArray();
        JSONArray accounts = new JSONArray();
        JSONArray cards = new JSONArray();
        JSONArray categories = new JSONArray();
        JSONArray people = new JSONArray();

        // All reads share one connection with no explicit transaction, and try-with-resources
        // closes it before the summary is built.
        try (Connection conn = open(c)) {
            // The queries below read columns that ensureSchema adds, such as bank_code,
            // balance_applied and interest_amount, so it must run first on databases that lack
            // them.
            ensureSchema(conn, p);

            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id,name,current_balance,active,COALESCE(bank_code,'other') FROM " + p + "accounts ORDER BY active DESC,name")) {
                while (rs.next()) {
                    JSONObject x = new JSONObject();
                    x.put("id", rs.getLong(1));
                    x.put("name", rs.getString(2));
                    x.put("current_balance", rs.getDouble(3));
                    x.put("active", rs.getInt(4) == 1);
                    x.put("bank_code", rs.getString(5));
                    accounts.put(x);
                }
            }

            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id,name,closing_day,due_day,limit_amount,active,person_id FROM " + p + "cards ORDER BY active DESC,name")) {
                while (rs.next()) {
                    JSONObject x = new JSONObject();
                    x.put("id", rs.getLong(1));
                    x.put("name", rs.getString(2));
                    x.put("closing_day", rs.getInt(3));
                    x.put("due_day", rs.getInt(4));
                    x.put("limit_amount", rs.getDouble(5));
                    x.put("active", rs.getInt(6) == 1);
                    // getLong returns 0 for SQL NULL, so wasNull is what decides whether person_id
                    // appears; a card with no owner simply has no person_id key.
                    long personId = rs.getLong(7);
                    if (!rs.wasNull()) x.put("person_id", personId);
                    cards.put(x);
                }
            }

            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id,name,kind,active FROM " + p + "categories ORDER BY kind,name")) {
                while (rs.next()) {
                    JSONObject x = new JSONObject();
                    x.put("id", rs.getLong(1));
                    x.put("name", rs.getString(2));
                    x.put("kind", rs.getString(3));
                    x.put("active", rs.getInt(4) == 1);
                    categories.put(x);
                }
            }

            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id,name,active FROM " + p + "people ORDER BY active DESC,name")) {
                while (rs.next()) {
                    JSONObject x = new JSONObject();
                    x.put("id", rs.getLong(1));
                    x.put("name", rs.getString(2));
                    x.put("active", rs.getInt(3) == 1);
                    people.put(x);
                }
            }

            // LEFT JOINs keep transactions whose category, account, person or paying card is
            // missing, with fallback names. The WHERE has two parts: rows due inside the month,
            // and unpaid rows due before the month starts. Unpaid rows due after the month are not
            // returned.
            String txSql = "SELECT t.id,t.person_id,t.account_id,t.type,t.description,t.amount,DATE_FORMAT(t.due_date,'%Y-%m-%d'),"
                + "CASE WHEN t.paid_date IS NULL THEN NULL ELSE DATE_FORMAT(t.paid_date,'%Y-%m-%d') END,t.status,"
                + "COALESCE(t.balance_applied,0),COALESCE(cat.name,'Outros'),COALESCE(a.name,''),COALESCE(pe.name,''),"
                + "COALESCE(t.installment_number,1),COALESCE(t.installment_total,1),COALESCE(t.observations,''),COALESCE(t.interest_amount,0),COALESCE(t.payment_method,''),COALESCE(t.paid_card_id,0),COALESCE(t.paid_card_purchase_id,0),COALESCE(pc.name,'') "
                + "FROM " + p + "transactions t LEFT JOIN " + p + "categories cat ON cat.id=t.category_id "
                + "LEFT JOIN " + p + "accounts a ON a.id=t.account_id LEFT JOIN " + p + "people pe ON pe.id=t.person_id LEFT JOIN " + p + "cards pc ON pc.id=t.paid_card_id "
                + "WHERE ((t.due_date>=? AND t.due_date<?) OR (t.status<>'paid' AND t.due_date<?)) ORDER BY t.due_date,t.id";
            try (PreparedStatement ps = conn.prepareStatement(txSql)) {
                // Parameters one and three are both the month start: the first opens the month
                // range, the third bounds the carried unpaid rows.
                ps.setString(1, month + "-01");
                ps.setString(2, next + "-01");
                ps.setString(3, month + "-01");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject x = new JSONObject();
                        // The origin prefix keeps ids from the three tables distinct once they
                        // share the rows array.
                        x.put("key", "transaction:" + rs.getLong(1));
                        x.put("origin", "transaction");
                        x.put("origin_label", "Lançamento");
                        x.put("id", rs.getLong(1));
                        long personId=rs.getLong(2); if(!rs.wasNull()) x.put("person_id",personId);
                        long accountId=rs.getLong(3); if(!rs.wasNull()) x.put("account_id",accountId);
                        x.put("type", rs.getString(4));
                        x.put("description", rs.getString(5));
                        x.put("amount", rs.getDouble(6));
                        x.put("due_date", rs.getString(7));
                        x.put("paid_date", safe(rs.getString(8)));
                        x.put("raw_status", rs.getString(9));
                        // raw_status keeps the stored value while status is derived by
                        // effective(), which turns an unpaid row due before today into "overdue".
                        x.put("status", effective(rs.getString(9), rs.getString(7)));
                        x.put("balance_applied", rs.getInt(10));
                        x.put("category", rs.getString(11));
                        x.put("account_name", rs.getString(12));
                        x.put("person_name", rs.getString(13));
                        x.put("installment_number", rs.getInt(14));
                        x.put("installment_total", rs.getInt(15));
                        x.put("observations", rs.getString(16));
                        x.put("interest_amount", rs.getDouble(17));x.put("payment_method", safe(rs.getString(18)));
                        // These columns are coalesced to 0 in SQL, so a positive value means a
                        // card payment link exists; otherwise the keys are left out.
                        long paidCardId=rs.getLong(19); if(paidCardId>0)x.put("paid_card_id",paidCardId);
                        long paidPurchaseId=rs.getLong(20); if(paidPurchaseId>0)x.put("paid_card_purchase_id",paidPurchaseId);
                        x.put("paid_card_name",safe(rs.getString(21)));
                        // Interest is added on top of amount, so a paid expense of 100 with 5
                        // interest shows a paid_total of 105.
                        x.put("paid_total", rs.getDouble(6)+rs.getDouble(17));
                        // A transaction settled by card also exists as a card purchase inside an
                        // invoice row, so the summary skips it to avoid counting the same money
                        // twice.
                        x.put("exclude_from_totals", "credit_card".equals(rs.getString(18)));
                        // True exactly for rows brought in by the second WHERE clause. The plain
                        // string comparison works because dates are zero-padded yyyy-MM-dd.
                        x.put("carried_overdue", !"paid".equals(rs.getString(9)) && rs.getString(7)!=null && rs.getString(7).compareTo(month+"-01")<0);
                        // Filters run in Java after the fetch, so SQL returns every row in range
                        // and the summary only sees rows that pass.
                        if (matches(x, origin, type, status, search, account)) rows.put(x);
                    }
                }
            }

            // Invoices fall in the month by reference_month, while carried unpaid invoices use
            // due_date. The inner JOIN drops invoices whose card row is missing, and the person
            // shown is the card's owner.
            String ivSql = "SELECT i.id,i.card_id,c.name,i.amount,DATE_FORMAT(i.due_date,'%Y-%m-%d'),"
                + "CASE WHEN i.paid_date IS NULL THEN NULL ELSE DATE_FORMAT(i.paid_date,'%Y-%m-%d') END,i.status,"
                + "COALESCE(i.paid_account_id,0),COALESCE(i.balance_applied,0),COALESCE(a.name,''),COALESCE(pe.name,'') "
                + "FROM " + p + "card_invoices i JOIN " + p + "cards c ON c.id=i.card_id "
                + "LEFT JOIN " + p + "accounts a ON a.id=i.paid_account_id LEFT JOIN " + p + "people pe ON pe.id=c.person_id "
                + "WHERE ((i.reference_month>=? AND i.reference_month<?) OR (i.status<>'paid' AND i.due_date<?)) ORDER BY i.due_date,i.id";
            try (PreparedStatement ps = conn.prepareStatement(ivSql)) {
                ps.setString(1, month + "-01");
                ps.setString(2, next + "-01");
                ps.setString(3, month + "-01");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject x = new JSONObject();
                        x.put("key", "card_invoice:" + rs.getLong(1));
                        x.put("origin", "card_invoice");
                        x.put("origin_label", "Cartão");
                        x.put("id", rs.getLong(1));
                        x.put("card_id", rs.getLong(2));
                        // Invoices and financing installments are always listed as expenses.
                        x.put("type", "expense");
                        x.put("description", "Fatura " + rs.getString(3));
                        x.put("amount", rs.getDouble(4));
                        x.put("due_date", rs.getString(5));
                        x.put("paid_date", safe(rs.getString(6)));
                        x.put("raw_status", rs.getString(7));
                        x.put("status", effective(rs.getString(7), rs.getString(5)));
                        long accountId = rs.getLong(8);
                        // paid_account_id is coalesced to 0, so only invoices paid from an account
                        // carry account_id and can pass an account filter.
                        if (accountId > 0) x.put("account_id", accountId);
                        x.put("balance_applied", rs.getInt(9));
                        x.put("account_name", rs.getString(10));
                        x.put("person_name", rs.getString(11));
                        x.put("category", "Fatura de cartão");
                        x.put("carried_overdue", !"paid".equals(rs.getString(7)) && rs.getString(5)!=null && rs.getString(5).compareTo(month+"-01")<0);
                        if (matches(x, origin, type, status, search, account)) rows.put(x);
                    }
                }
            }

            // Installments fall in the month by due_date, like transactions, and the inner JOIN
            // requires the parent financing row.
            String finSql = "SELECT fi.id,fi.financing_id,f.name,f.total_installments,fi.installment_number,fi.amount,"
                + "DATE_FORMAT(fi.due_date,'%Y-%m-%d'),CASE WHEN fi.paid_date IS NULL THEN NULL ELSE DATE_FORMAT(fi.paid_date,'%Y-%m-%d') END,"
                + "fi.status,COALESCE(fi.paid_account_id,0),COALESCE(fi.balance_applied,0),COALESCE(a.name,'') "
                + "FROM " + p + "financing_installments fi JOIN " + p + "financings f ON f.id=fi.financing_id "
                + "LEFT JOIN " + p + "accounts a ON a.id=fi.paid_account_id "
                + "WHERE ((fi.due_date>=? AND fi.due_date<?) OR (fi.status<>'paid' AND fi.due_date<?)) ORDER BY fi.due_date,fi.id";
            try (PreparedStatement ps = conn.prepareStatement(finSql)) {
                ps.setString(1, month + "-01");
                ps.setString(2, next + "-01");
                ps.setString(3, month + "-01");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject x = new JSONObject();
                        x.put("key", "financing:" + rs.getLong(1));
                        x.put("origin", "financing");
                        x.put("origin_label", "Financiamento");
                        x.put("id", rs.getLong(1));
                        x.put("financing_id", rs.getLong(2));
                        x.put("type", "expense");
                        // With installment_number 3 and total_installments 12, the description
                        // reads the financing name followed by " • Parcela 3/12".
                        x.put("description", rs.getString(3) + " • Parcela " + rs.getInt(5) + "/" + rs.getInt(4));
                        x.put("installment_total", rs.getInt(4));
                        x.put("installment_number", rs.getInt(5));
                        x.put("amount", rs.getDouble(6));
                        x.put("due_date", rs.getString(7));
                        x.put("paid_date", safe(rs.getString(8)));
                        x.put("raw_status", rs.getString(9));
                        x.put("status", effective(rs.getString(9), rs.getString(7)));
                        long accountId = rs.getLong(10);
                        if (accountId > 0) x.put("account_id", accountId);
                        x.put("balance_applied", rs.getInt(11));
                        x.put("account_name", rs.getString(12));
                        // Financings carry no person, so the empty string keeps the search text in
                        // matches() consistent.
                        x.put("person_name", "");
                        x.put("category", "Financiamento");
                        x.put("carried_overdue", !"paid".equals(rs.getString(9)) && rs.getString(7)!=null && rs.getString(7).compareTo(month+"-01")<0);
                        if (matches(x, origin, type, status, search, account)) rows.put(x);
                    }
                }
            }
        }

        // Income sums plain amounts. Expenses, paid and pending cover every row not flagged
        // exclude_from_totals, so paid and pending mix income and expense rows.
        double income=0,expenses=0,paid=0,pending=0;
        int overdue=0;
        for(int i=0;i<rows.length();i++){
            JSONObject r=rows.getJSONObject(i);
            // Only paid transactions have interest on top; invoices and installments have no
            // paid_total and fall back to amount. Example: a paid expense of 100 with 5 interest
            // adds 105 to expenses and to paid, and an unpaid expense of 50 adds 50 to both
            // expenses and pending.
            double effectiveValue=("transaction".equals(r.optString("origin"))&&"paid".equals(r.optString("status")))?r.optDouble("paid_total",r.optDouble("amount",0)):r.optDouble("amount",0);
            boolean shadowExpense = r.optBoolean("exclude_from_totals", false);
            if("income".equals(r.optString("type"))) income += r.optDouble("amount",0); else if(!shadowExpense) expenses += effectiveValue;
            if(!shadowExpense){ if("paid".equals(r.optString("status"))) paid += effectiveValue; else pending += r.optDouble("amount",0); }
            // Counts by the derived status, so carried rows past their due date count as overdue.
            if("overdue".equals(r.optString("status")))overdue++;
        }
        // count includes rows excluded from the money totals.
        JSONObject summary=new JSONObject();summary.put("count",rows.length());summary.put("income",income);summary.put("expenses",expenses);summary.put("paid",paid);summary.put("pending",pending);summary.put("overdue",overdue);

        // Besides the echoed action added by processCommand, the reply carries the normalized
        // month, the filtered rows, the four reference lists and the summary.
        JSONObject out = ok();
        out.put("month", month);
        out.put("rows", rows);
        out.put("accounts", accounts);
        out.put("cards", cards);
        out.put("categories", categories);
        out.put("people", people);
        out.put("summary", summary);
        return out;
    }

    /**
     * Each empty string or a zero account turns that check off. status is compared with the
     * derived status, so an "overdue" filter works. With an account filter set, rows without
     * account_id read as 0 and are dropped. Search is a substring test over description, category,
     * account, person and origin label joined with spaces.
     */
    private boolean matches(JSONObject x, String origin, String type, String status, String search, long account) {
        if(!origin.isEmpty()&&!origin.equals(x.optString("origin")))return false;
        if(!type.isEmpty()&&!type.equals(x.optString("type")))return false;
        if(!status.isEmpty()&&!status.equals(x.optString("status")))return false;
        if(account>0&&account!=x.optLong("account_id",0))return false;
        if(!search.isEmpty()){String hay=(x.optString("description")+" "+x.optString("category")+" "+x.optString("account_name")+" "+x.optString("person_name")+" "+x.optString("origin_label")).toLowerCase(Locale.ROOT);if(!hay.contains(search))return false;}
        return true;
    }

    /**
     * Any type other than "income" becomes expense and any status other than "paid" becomes
     * pending. Amounts go through money(), so comma decimals are accepted, and a blank category
     * becomes "Outros". All input checks run before a connection is opened. The row is inserted
     * with balance_applied 0; a paid row takes today as its paid date, not dueDate, and gets no
     * interest. The new id comes from the generated keys.
     */
    private JSONObject transactionCreate(JSONObject c,JSONObject in)throws Exception{String type="income".equals(in.optString("type"))?"income":"expense",desc=in.optString("description","").trim(),due=in.optString("dueDate",today()),status="paid".equals(in.optString("status"))?"paid":"pending";BigDecimal amount=money(in.optString("amount","0"));long account=in.optLong("accountId",0),person=in.optLong("personId",0);String category=in.optString("category","Outros").trim(),obs=in.optString("observations","");if(desc.isEmpty()||amount.compareTo(BigDecimal.ZERO)<=0)throw new IllegalArgumentException("Confira descrição e valor.");validateDate(due);if("paid".equals(status)&&account<=0)throw new IllegalArgumentException("Escolha uma conta para um lançamento pago.");String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{Long cat=categoryId(conn,p,category.isEmpty()?"Outros":category,type);String paidDate="paid".equals(status)?today():null;long id;try(PreparedStatement ins=conn.prepareStatement("INSERT INTO "+p+"transactions(person_id,account_id,category_id,type,description,amount,due_date,paid_date,status,source,observations,balance_applied) VALUES(?,?,?,?,?,?,?,?,?,'android',?,0)",Statement.RETURN_GENERATED_KEYS)){if(person>0)ins.setLong(1,person);else ins.setNull(1,java.sql.Types.BIGINT);if(account>0)ins.setLong(2,account);else ins.setNull(2,java.sql.Types.BIGINT);if(cat!=null)ins.setLong(3,cat);else ins.setNull(3,java.sql.Types.BIGINT);ins.setString(4,type);ins.setString(5,desc);ins.setBigDecimal(6,amount);ins.setString(7,due);if(paidDate==null)ins.setNull(8,java.sql.Types.DATE);else ins.setString(8,paidDate);ins.setString(9,status);ins.setString(10,obs);ins.executeUpdate();try(ResultSet k=ins.getGeneratedKeys()){if(!k.next())throw new IllegalStateException("Lançamento não identificado.");id=k.getLong(1);}}
                // For paid rows the account moves by +amount for income or −amount for expense,
                // and balance_applied is then set to 1 in the same transaction. The reopen, edit
                // and delete paths check this flag before reversing.
                if("paid".equals(status)){applyBalance(conn,p,account,"income".equals(type)?amount.doubleValue():-amount.doubleValue(),"transaction",id,paidDate,desc);try(PreparedStatement updateApplied=conn.prepareStatement("UPDATE "+p+"transactions SET balance_applied=1 WHERE id=?")){updateApplied.setLong(1,id);updateApplied.executeUpdate();}}
                // Any failure rolls back the insert, the category insert and the balance change
                // together; autocommit is restored before the connection closes.
                conn.commit();JSONObject out=ok();out.put("id",id);return out;}catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    private JSONObject cardPurchaseCreate(JSONObject c,JSONObject in)throws Exception{
        // The installment count is clamped to 1..60, so 0 becomes 1 and 100 becomes 60. The owner
        // is personId when given, otherwise the card's own person.
        long cardId=in.optLong("cardId",0),personId=in.optLong("personId",0);String desc=in.optString("description","").trim(),purchase=in.optString("purchaseDate",today()),category=in.optString("category","Outros").trim(),obs=in.optString("observations","");BigDecimal total=money(in.optString("amount","0"));int installments=Math.max(1,Math.min(60,in.optInt("installments",1)));
        // Only the date's shape and calendar validity are checked, not its range.
        if(cardId<=0||desc.isEmpty()||total.compareTo(BigDecimal.ZERO)<=0)throw new IllegalArgumentException("Confira cartão, descrição e valor.");validateDate(purchase);
        String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{
            int closing,due;long defaultPerson;
            // Only an active card is accepted; its row is read without FOR UPDATE.
            try(PreparedStatement card=conn.prepareStatement("SELECT closing_day,due_day,COALESCE(person_id,0) FROM "+p+"cards WHERE id=? AND active=1")){
                card.setLong(1,cardId);
                try(ResultSet cr=card.executeQuery()){if(!cr.next())throw new IllegalArgumentException("Cartão não encontrado.");closing=cr.getInt(1);due=cr.getInt(2);defaultPerson=cr.getLong(3);}
            }
            // Finds the first invoice month from the purchase day. A day after the closing day
            // moves it one month, and a due day at or before the closing day adds one more,
            // because the payment then falls in the following month. With closing 25 and due 5, a
            // purchase on day 28 lands two months later and one on day 10 lands one month later;
            // with closing 5 and due 15, a purchase on day 3 stays in its own month.
            java.util.Calendar firstInvoice=java.util.Calendar.getInstance();
            firstInvoice.setTime(new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(purchase));
            if(firstInvoice.get(java.util.Calendar.DAY_OF_MONTH)>closing)firstInvoice.add(java.util.Calendar.MONTH,1);
            if(due<=closing)firstInvoice.add(java.util.Calendar.MONTH,1);
            // Only yyyy-MM is kept, so the day Calendar.add clamps at month ends does not matter.
            String firstMonth=new SimpleDateFormat("yyyy-MM",Locale.US).format(firstInvoice.getTime());
            // Each installment is total/installments rounded down to cents, and the last one takes
            // the remainder: 100.00 over 3 gives 33.33, 33.33 and 33.34. A group UUID ties
            // installments together only when there is more than one.
            Long cat=categoryId(conn,p,category.isEmpty()?"Outros":category,"expense");long ownerId=personId>0?personId:defaultPerson;BigDecimal parcel=total.divide(new BigDecimal(installments),2,RoundingMode.DOWN),allocated=BigDecimal.ZERO;String group=installments>1?UUID.randomUUID().toString():null;
            // Installment i belongs to firstMonth shifted by i−1 months, and its due date uses the
            // card's due day clamped to that month's length.
            for(int i=1;i<=installments;i++){BigDecimal value=i==installments?total.subtract(allocated):parcel;allocated=allocated.add(value);String reference=shiftMonth(firstMonth,i-1);String dueDate=invoiceDue(conn,p,cardId,reference);
                // due_date stays inside the reference month, which matters because invoiceTotal
                // groups purchases by the month of due_date rather than by invoice_month.
                try(PreparedStatement ins=conn.prepareStatement("INSERT INTO "+p+"card_purchases(card_id,person_id,category_id,description,purchase_date,amount,invoice_month,due_date,installment_group,installment_number,installment_total,observations) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")){ins.setLong(1,cardId);if(ownerId>0)ins.setLong(2,ownerId);else ins.setNull(2,java.sql.Types.BIGINT);if(cat!=null)ins.setLong(3,cat);else ins.setNull(3,java.sql.Types.BIGINT);ins.setString(4,desc);ins.setString(5,purchase);ins.setBigDecimal(6,value);ins.setString(7,reference+"-01");ins.setString(8,dueDate);if(group!=null)ins.setString(9,group);else ins.setNull(9,java.sql.Types.VARCHAR);ins.setInt(10,i);ins.setInt(11,installments);ins.setString(12,obs);ins.executeUpdate();}
                // Resyncing after every insert keeps each invoice total current; if any target
                // invoice is already paid, syncInvoice throws and every installment inserted so
                // far is rolled back.
                syncInvoice(conn,p,cardId,reference,dueDate);
            }
            // The reply names the first invoice month that received an installment.
            conn.commit();JSONObject out=ok();out.put("month",firstMonth);return out;
        }catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * Callers must insert or delete the purchase first, in the same transaction: the total is
     * recomputed from card_purchases whose due_date month is the reference month. A paid invoice
     * refuses any change. A total of zero or less deletes the invoice row, a missing row is
     * inserted as open, and an existing one gets its amount and due date overwritten.
     */
    private void syncInvoice(Connection conn,String p,long cardId,String reference,String dueDate)throws Exception{
        BigDecimal total=invoiceTotal(conn,p,cardId,reference);Invoice inv=invoice(conn,p,cardId,reference,false);if(inv!=null&&"paid".equals(inv.status))throw new IllegalArgumentException("A fatura de "+reference+" já está paga. Reabra a fatura antes de alterar compras.");
        if(total.compareTo(BigDecimal.ZERO)<=0){if(inv!=null)try(PreparedStatement d=conn.prepareStatement("DELETE FROM "+p+"card_invoices WHERE id=?")){d.setLong(1,inv.id);d.executeUpdate();}return;}
        if(inv==null)try(PreparedStatement ins=conn.prepareStatement("INSERT INTO "+p+"card_invoices(card_id,reference_month,due_date,amount,status) VALUES(?,?,?,?,'open')")){ins.setLong(1,cardId);ins.setString(2,reference+"-01");ins.setString(3,dueDate);ins.setBigDecimal(4,total);ins.executeUpdate();}
        else try(PreparedStatement u=conn.prepareStatement("UPDATE "+p+"card_invoices SET amount=?,due_date=? WHERE id=?")){u.setBigDecimal(1,total);u.setString(2,dueDate);u.setLong(3,inv.id);u.executeUpdate();}
    }

    /**
     * Only "paid" and "pending" are accepted, and paidDate is validated only for payments. The
     * stored row is locked first; the branches below handle paying by card, paying from an
     * account, reopening a card payment and reopening an account payment. paid→paid and
     * pending→pending fall through to a commit that changes nothing.
     */
    private JSONObject transactionStatus(JSONObject c,JSONObject in)throws Exception{
        long id=in.optLong("id",0);String status=in.optString("status","pending"),paidDate=in.optString("paidDate",today());if(id<=0||(!"paid".equals(status)&&!"pending".equals(status)))throw new IllegalArgumentException("Dados inválidos.");if("paid".equals(status))validateDate(paidDate);
        String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{
            JSONObject old=transactionForUpdate(conn,p,id);if(old==null)throw new IllegalArgumentException("Lançamento não encontrado.");
            if(!"paid".equals(old.optString("status"))&&"paid".equals(status)){
                // Interest applies only to expenses; for income any interestAmount is ignored.
                BigDecimal interest="expense".equals(old.optString("type"))?money(in.optString("interestAmount","0")):BigDecimal.ZERO;
                // Card settlement is possible only for expenses; everything else is paid from an
                // account.
                String method="expense".equals(old.optString("type"))&&"credit_card".equals(in.optString("paymentMethod"))?"credit_card":"account";
                // The stored amount comes back as a double and is added to interest, then rounded
                // HALF_UP to cents: 99.90 plus 10.00 gives 109.90.
                BigDecimal fullAmount=BigDecimal.valueOf(old.optDouble("amount")).add(interest).setScale(2,RoundingMode.HALF_UP);
                if("credit_card".equals(method)){
                    long cardId=in.optLong("cardId",0);
                    if(cardId<=0)throw new IllegalArgumentException("Selecione o cartão usado no pagamento.");
                    int closing,due;long cardPerson;
                    // Unlike purchase creation, the card row is locked here for the rest of the
                    // transaction.
                    try(PreparedStatement cardStmt=conn.prepareStatement("SELECT closing_day,due_day,COALESCE(person_id,0) FROM "+p+"cards WHERE id=? AND active=1 FOR UPDATE")){
                        cardStmt.setLong(1,cardId);
                        try(ResultSet cr=cardStmt.executeQuery()){
                            if(!cr.next())throw new IllegalArgumentException("Cartão não encontrado.");
                            closing=cr.getInt(1);due=cr.getInt(2);cardPerson=cr.getLong(3);
                        }
                    }
                    // Same invoice-month rule as purchase creation, but measured from the payment
                    // date.
                    java.util.Calendar first=java.util.Calendar.getInstance();
                    first.setTime(new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(paidDate));
                    if(first.get(java.util.Calendar.DAY_OF_MONTH)>closing)first.add(java.util.Calendar.MONTH,1);
                    if(due<=closing)first.add(java.util.Calendar.MONTH,1);
                    String reference=new SimpleDateFormat("yyyy-MM",Locale.US).format(first.getTime());
                    String invoiceDue=invoiceDue(conn,p,cardId,reference);
                    long purchaseId;
                    // Records the payment as a one-installment settlement_only purchase linked
                    // back to the transaction. Its amount includes interest, so the interest
                    // reaches the card invoice.
                    try(PreparedStatement purchase=conn.prepareStatement("INSERT INTO "+p+"card_purchases(card_id,person_id,category_id,description,purchase_date,amount,invoice_month,due_date,installment_group,installment_number,installment_total,observations,linked_transaction_id,settlement_only) VALUES(?,?,?,?,?,?,?,?,NULL,1,1,?,?,1)",Statement.RETURN_GENERATED_KEYS)){
                        purchase.setLong(1,cardId);
                        // Owner falls back from the transaction's person to the card's person;
                        // with neither, the column is NULL.
                        long ownerId=old.optLong("person_id",0);if(ownerId<=0)ownerId=cardPerson;
                        if(ownerId>0)purchase.setLong(2,ownerId);else purchase.setNull(2,java.sql.Types.BIGINT);
                        long categoryId=old.optLong("category_id",0);if(categoryId>0)purchase.setLong(3,categoryId);else purchase.setNull(3,java.sql.Types.BIGINT);
                        purchase.setString(4,"Pagamento: "+old.optString("description"));
                        purchase.setString(5,paidDate);purchase.setBigDecimal(6,fullAmount);purchase.setString(7,reference+"-01");
                        purchase.setString(8,invoiceDue);purchase.setString(9,"Quitação do lançamento #"+id);purchase.setLong(10,id);
                        purchase.executeUpdate();try(ResultSet k=purchase.getGeneratedKeys()){if(!k.next())throw new IllegalStateException("Pagamento no cartão não identificado.");purchaseId=k.getLong(1);}
                    }
                    // Fails if the target invoice is already paid, which rolls back the purchase
                    // above.
                    syncInvoice(conn,p,cardId,reference,invoiceDue);
                    // No account moves here, so balance_applied stays 0; the money leaves an
                    // account when invoiceStatus pays the invoice. The stored purchase id is what
                    // reopen and delete use to undo the settlement.
                    try(PreparedStatement up=conn.prepareStatement("UPDATE "+p+"transactions SET status='paid',paid_date=?,interest_amount=?,payment_method='credit_card',paid_card_id=?,paid_card_purchase_id=?,balance_applied=0 WHERE id=?")){
                        up.setString(1,paidDate);up.setBigDecimal(2,interest);up.setLong(3,cardId);up.setLong(4,purchaseId);up.setLong(5,id);up.executeUpdate();
                    }
                    conn.commit();JSONObject out=ok();out.put("payment_method","credit_card");out.put("interest_amount",interest.doubleValue());out.put("paid_total",fullAmount.doubleValue());out.put("invoice_month",reference);return out;
                }
                // The payload account wins; otherwise the account stored on the transaction is
                // used, and one of them must exist.
                long accountId=in.optLong("accountId",0);if(accountId<=0)accountId=old.optLong("account_id",0);if(accountId<=0)throw new IllegalArgumentException("Selecione a conta usada no pagamento.");
                // Income adds the full amount and expenses subtract it; the event note gains " +
                // acréscimos" when interest is positive.
                double delta="income".equals(old.optString("type"))?fullAmount.doubleValue():-fullAmount.doubleValue();String note=old.optString("description")+(interest.compareTo(BigDecimal.ZERO)>0?" + acréscimos":"");double balance=applyBalance(conn,p,accountId,delta,"transaction",id,paidDate,note);
                // account_id is overwritten with the account actually debited or credited, any
                // card links are cleared, and the flag is set so a later reopen reverses this
                // exact amount.
                try(PreparedStatement up=conn.prepareStatement("UPDATE "+p+"transactions SET account_id=?,status='paid',paid_date=?,interest_amount=?,payment_method='account',paid_card_id=NULL,paid_card_purchase_id=NULL,balance_applied=1 WHERE id=?")){up.setLong(1,accountId);up.setString(2,paidDate);up.setBigDecimal(3,interest);up.setLong(4,id);up.executeUpdate();}
                conn.commit();JSONObject out=ok();out.put("payment_method","account");out.put("interest_amount",interest.doubleValue());out.put("paid_total",fullAmount.doubleValue());out.put("current_balance",balance);return out;
            }
            // Reopening a card-paid transaction removes its settlement purchase and shrinks or
            // deletes the invoice it sat in; no account balance changes, because none was applied.
            if("paid".equals(old.optString("status"))&&"credit_card".equals(old.optString("payment_method"))&&old.optLong("paid_card_purchase_id",0)>0&&"pending".equals(status)){
                long purchaseId=old.optLong("paid_card_purchase_id");
                // The invoice is matched by the month of the purchase due date, and a missing
                // invoice counts as open. A paid invoice blocks the reopen. If the purchase row no
                // longer exists, nothing is deleted and the transaction is still reopened.
                try(PreparedStatement q=conn.prepareStatement("SELECT cp.card_id,DATE_FORMAT(cp.due_date,'%Y-%m'),DATE_FORMAT(cp.due_date,'%Y-%m-%d'),COALESCE(i.status,'open') FROM "+p+"card_purchases cp LEFT JOIN "+p+"card_invoices i ON i.card_id=cp.card_id AND DATE_FORMAT(i.reference_month,'%Y-%m')=DATE_FORMAT(cp.due_date,'%Y-%m') WHERE cp.id=? FOR UPDATE")){q.setLong(1,purchaseId);try(ResultSet r=q.executeQuery()){if(r.next()){long purchaseCard=r.getLong(1);String reference=r.getString(2),due=r.getString(3),invoiceState=r.getString(4);if("paid".equals(invoiceState))throw new IllegalArgumentException("A fatura usada para pagar esta conta já está paga. Reabra a fatura antes da conta.");try(PreparedStatement del=conn.prepareStatement("DELETE FROM "+p+"card_purchases WHERE id=?")){del.setLong(1,purchaseId);del.executeUpdate();}syncInvoice(conn,p,purchaseCard,reference,due);}}}
                // Every payment field is reset, interest included, so a later payment starts
                // clean.
                try(PreparedStatement reopen=conn.prepareStatement("UPDATE "+p+"transactions SET status='pending',paid_date=NULL,balance_applied=0,interest_amount=0,payment_method=NULL,paid_card_id=NULL,paid_card_purchase_id=NULL WHERE id=?")){reopen.setLong(1,id);reopen.executeUpdate();}
                conn.commit();JSONObject out=ok();return out;
            }
            // Reopening an account payment reverses amount plus interest only when the flag says
            // the balance was applied. An expense of 100 with 5 interest gives +105 back to the
            // account; income is taken back out.
            if("paid".equals(old.optString("status"))&&"pending".equals(status)){
                if(old.optInt("balance_applied",0)==1&&old.optLong("account_id",0)>0){double delta=old.optDouble("amount")+old.optDouble("interest_amount");if("income".equals(old.optString("type")))delta=-delta;applyBalance(conn,p,old.optLong("account_id"),delta,"transaction_reverse",id,today(),"Reabertura: "+old.optString("description"));}
                try(PreparedStatement reopen=conn.prepareStatement("UPDATE "+p+"transactions SET status='pending',paid_date=NULL,balance_applied=0,interest_amount=0,payment_method=NULL,paid_card_id=NULL,paid_card_purchase_id=NULL WHERE id=?")){reopen.setLong(1,id);reopen.executeUpdate();}
            }
            // This commit also covers the no-op transitions.
            conn.commit();return ok();
        }catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * Deletes one transaction after undoing its money effects under a row lock. A card-paid row
     * loses its settlement purchase and the invoice is resynced, refused if that invoice is paid.
     * An account-paid row with the flag set is reversed into its account. Pending rows need no
     * reversal.
     */
    private JSONObject transactionDelete(JSONObject c,JSONObject in)throws Exception{
        long id=in.optLong("id",0);if(id<=0)throw new IllegalArgumentException("Lançamento inválido.");
        String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{
            JSONObject old=transactionForUpdate(conn,p,id);if(old==null)throw new IllegalArgumentException("Lançamento não encontrado.");
            boolean cardPayment="paid".equals(old.optString("status"))&&"credit_card".equals(old.optString("payment_method"))&&old.optLong("paid_card_purchase_id",0)>0;
            // If the settlement purchase is gone, cardId stays 0 and the transaction is deleted
            // with no invoice change.
            if(cardPayment){long purchaseId=old.optLong("paid_card_purchase_id"),cardId=0;String reference=null,due=null,state=null;try(PreparedStatement q=conn.prepareStatement("SELECT cp.card_id,DATE_FORMAT(cp.due_date,'%Y-%m'),DATE_FORMAT(cp.due_date,'%Y-%m-%d'),COALESCE(i.status,'open') FROM "+p+"card_purchases cp LEFT JOIN "+p+"card_invoices i ON i.card_id=cp.card_id AND DATE_FORMAT(i.reference_month,'%Y-%m')=DATE_FORMAT(cp.due_date,'%Y-%m') WHERE cp.id=? FOR UPDATE")){q.setLong(1,purchaseId);try(ResultSet r=q.executeQuery()){if(r.next()){cardId=r.getLong(1);reference=r.getString(2);due=r.getString(3);state=r.getString(4);}}}if(cardId>0){if("paid".equals(state))throw new IllegalArgumentException("A fatura usada para pagar este lançamento já está paga. Reabra a fatura antes de excluir.");try(PreparedStatement del=conn.prepareStatement("DELETE FROM "+p+"card_purchases WHERE id=?")){del.setLong(1,purchaseId);del.executeUpdate();}syncInvoice(conn,p,cardId,reference,due);}}
            else if(old.optInt("balance_applied",0)==1&&old.optLong("account_id",0)>0){double delta=old.optDouble("amount")+old.optDouble("interest_amount");if("income".equals(old.optString("type")))delta=-delta;applyBalance(conn,p,old.optLong("account_id"),delta,"transaction_delete",id,today(),"Exclusão: "+old.optString("description"));}
            // The row is deleted only after the reversal steps succeeded in the same transaction.
            try(PreparedStatement d=conn.prepareStatement("DELETE FROM "+p+"transactions WHERE id=?")){d.setLong(1,id);d.executeUpdate();}
            conn.commit();JSONObject out=ok();out.put("message","Lançamento excluído.");return out;
        }catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * Rewrites every editable field of a transaction; card-paid rows must be reopened first. Any
     * applied balance is reversed, the row is saved with the flag cleared, and for a paid result
     * the new amount plus interest is applied and the flag set again. Interest is kept from the
     * old row only when the result is a paid expense, otherwise it is 0. Example: a paid expense
     * of 100 with 5 interest on account A edited to 120 paid on account B gives A +105 and B −125.
     * Unchanged data still writes two events that cancel out. The missing-account check runs after
     * the reversal, and throwing there rolls the reversal back.
     */
    private JSONObject transactionUpdate(JSONObject c,JSONObject in)throws Exception{
        long id=in.optLong("id",0);if(id<=0)throw new IllegalArgumentException("Lançamento inválido.");String type="income".equals(in.optString("type"))?"income":"expense",desc=in.optString("description","").trim(),due=in.optString("dueDate",today()),status="paid".equals(in.optString("status"))?"paid":"pending";BigDecimal amount=money(in.optString("amount","0"));long account=in.optLong("accountId",0),person=in.optLong("personId",0);String category=in.optString("category","Outros").trim(),obs=in.optString("observations","");if(desc.isEmpty()||amount.compareTo(BigDecimal.ZERO)<=0)throw new IllegalArgumentException("Confira descrição e valor.");validateDate(due);String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{JSONObject old=transactionForUpdate(conn,p,id);if(old==null)throw new IllegalArgumentException("Lançamento não encontrado.");if("paid".equals(old.optString("status"))&&"credit_card".equals(old.optString("payment_method")))throw new IllegalArgumentException("Este lançamento foi pago pelo cartão. Reabra a conta antes de editar.");double interest="paid".equals(status)&&"expense".equals(type)?old.optDouble("interest_amount",0):0;if(old.optInt("balance_applied",0)==1&&old.optLong("account_id",0)>0){double delta=old.optDouble("amount")+old.optDouble("interest_amount");if("income".equals(old.optString("type")))delta=-delta;applyBalance(conn,p,old.optLong("account_id"),delta,"transaction_edit_reverse",id,today(),"Reversão por edição");}Long cat=categoryId(conn,p,category.isEmpty()?"Outros":category,type);String paidDate="paid".equals(status)?in.optString("paidDate",today()):null;if(paidDate!=null)validateDate(paidDate);if("paid".equals(status)&&account<=0)throw new IllegalArgumentException("Escolha uma conta para manter o saldo sincronizado.");try(PreparedStatement update=conn.prepareStatement("UPDATE "+p+"transactions SET person_id=?,account_id=?,category_id=?,type=?,description=?,amount=?,due_date=?,paid_date=?,status=?,observations=?,balance_applied=0,interest_amount=?,payment_method=?,paid_card_id=NULL,paid_card_purchase_id=NULL WHERE id=?")){if(person>0)update.setLong(1,person);else update.setNull(1,java.sql.Types.BIGINT);if(account>0)update.setLong(2,account);else update.setNull(2,java.sql.Types.BIGINT);if(cat!=null)update.setLong(3,cat);else update.setNull(3,java.sql.Types.BIGINT);update.setString(4,type);update.setString(5,desc);update.setBigDecimal(6,amount);update.setString(7,due);if(paidDate!=null)update.setString(8,paidDate);else update.setNull(8,java.sql.Types.DATE);update.setString(9,status);update.setString(10,obs);update.setDouble(11,interest);if("paid".equals(status))update.setString(12,"account");else update.setNull(12,java.sql.Types.VARCHAR);update.setLong(13,id);update.executeUpdate();}if("paid".equals(status)){double delta=(amount.doubleValue()+interest);applyBalance(conn,p,account,"income".equals(type)?delta:-delta,"transaction",id,paidDate,desc);try(PreparedStatement applied=conn.prepareStatement("UPDATE "+p+"transactions SET balance_applied=1 WHERE id=?")){applied.setLong(1,id);applied.executeUpdate();}}conn.commit();return ok();}catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * The month is normalized and the row found is locked. A status of "pending" reopens the
     * invoice and any other value pays it, "paid" being the default.
     */
    private JSONObject invoiceStatus(JSONObject c,JSONObject in)throws Exception{long cardId=in.optLong("cardId",0),account=in.optLong("accountId",0);String month=normalizeMonth(in.optString("month",currentMonth())),status=in.optString("status","paid"),paidDate=in.optString("paidDate",today());if(cardId<=0)throw new IllegalArgumentException("Cartão inválido.");String p=prefix(c);try(Connection conn=open(c)){ensureSchema(conn,p);conn.setAutoCommit(false);try{Invoice inv=invoice(conn,p,cardId,month,true);
            // Reopening needs an existing invoice; if its payment was applied, the stored amount
            // goes back to the paying account before the row returns to open with its payment
            // fields cleared.
            if("pending".equals(status)){if(inv==null)throw new IllegalArgumentException("Fatura não encontrada.");if(inv.balanceApplied&&inv.accountId>0)applyBalance(conn,p,inv.accountId,inv.amount.doubleValue(),"card_invoice_reverse",inv.id,today(),"Reabertura de fatura");try(PreparedStatement u=conn.prepareStatement("UPDATE "+p+"card_invoices SET status='open',paid_date=NULL,paid_account_id=NULL,balance_applied=0 WHERE id=?")){u.setLong(1,inv.id);u.executeUpdate();}conn.commit();return ok();}
            // The amount paid is recomputed from the purchases rather than taken from the stored
            // invoice amount, and the due date comes from the card's due day.
            validateDate(paidDate);if(account<=0)throw new IllegalArgumentException("Escolha a conta usada no pagamento.");BigDecimal total=invoiceTotal(conn,p,cardId,month);String due=invoiceDue(conn,p,cardId,month);
            long invoiceId;
            // With no invoice row yet, one is created already paid, with the flag left at 0 until
            // the debit below succeeds.
            if(inv==null){try(PreparedStatement ins=conn.prepareStatement("INSERT INTO "+p+"card_invoices(card_id,reference_month,due_date,amount,status,paid_date,paid_account_id,balance_applied) VALUES(?,?,?,?, 'paid',?,?,0)",Statement.RETURN_GENERATED_KEYS)){ins.setLong(1,cardId);ins.setString(2,month+"-01");ins.setString(3,due);ins.setBigDecimal(4,total);ins.setString(5,paidDate);ins.setLong(6,account);ins.executeUpdate();try(ResultSet k=ins.getGeneratedKeys()){if(!k.next())throw new IllegalStateException("Fatura não identificada.");invoiceId=k.getLong(1);}}}
            else{if(inv.balanceApplied&&inv.accountId>0)applyBalance(conn,p,inv.accountId,inv.amount.doubleValue(),"card_invoice_repay_reverse",inv.id,today(),"Reversão antes de reaplicar fatura");invoiceId=inv.id;
            // An existing invoice already paid with the flag set is first refunded to its old
            // account, so paying again charges only the new total once. Example: paid 200 from A,
            // purchases now 250, paid again from B gives A +200 and B −250.
            try(PreparedStatement u=conn.prepareStatement("UPDATE "+p+"card_invoices SET amount=?,due_date=?,status='paid',paid_date=?,paid_account_id=?,balance_applied=0 WHERE id=?")){u.setBigDecimal(1,total);u.setString(2,due);u.setString(3,paidDate);u.setLong(4,account);u.setLong(5,invoiceId);u.executeUpdate();}}
            // The returned balance is the paying account's balance after the debit.
            double balance=applyBalance(conn,p,account,-total.doubleValue(),"card_invoice",invoiceId,paidDate,"Pagamento de fatura");try(PreparedStatement applied=conn.prepareStatement("UPDATE "+p+"card_invoices SET balance_applied=1 WHERE id=?")){applied.setLong(1,invoiceId);applied.executeUpdate();}conn.commit();JSONObject out=ok();out.put("current_balance",balance);return out;
        }catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * Pays exactly one installment: the lowest-numbered unpaid one of the financing, locked FOR
     * UPDATE. The parent row's counters are then recomputed rather than incremented.
     */
    private JSONObject financingPay(JSONObject c, JSONObject in) throws Exception {
        long financingId = in.optLong("financingId", 0), account = in.optLong("accountId", 0);
        String paidDate = in.optString("paidDate", today());
        if (financingId <= 0 || account <= 0) throw new IllegalArgumentException("Escolha o financiamento e a conta usada no pagamento.");
        validateDate(paidDate);
        String p = prefix(c);
        try (Connection conn = open(c)) { ensureSchema(conn, p); conn.setAutoCommit(false); try {
            long installmentId;int number,total;BigDecimal amount;String name;
            // The installment's own amount is charged, and no pending installment is an error.
            try (PreparedStatement ps=conn.prepareStatement("SELECT fi.id,fi.installment_number,fi.amount,f.total_installments,f.name FROM "+p+"financing_installments fi JOIN "+p+"financings f ON f.id=fi.financing_id WHERE fi.financing_id=? AND fi.status<>'paid' ORDER BY fi.installment_number LIMIT 1 FOR UPDATE")) { ps.setLong(1,financingId);try(ResultSet rs=ps.executeQuery()){if(!rs.next())throw new IllegalArgumentException("Não há parcela pendente.");installmentId=rs.getLong(1);number=rs.getInt(2);amount=rs.getBigDecimal(3);total=rs.getInt(4);name=rs.getString(5);} }
            // The account must exist and be active, or applyBalance throws and nothing is
            // committed.
            double balance=applyBalance(conn,p,account,-amount.doubleValue(),"financing_installment",installmentId,paidDate,"Pagamento: "+name+" parcela "+number+"/"+total);
            try(PreparedStatement update=conn.prepareStatement("UPDATE "+p+"financing_installments SET status='paid',paid_date=?,paid_account_id=?,balance_applied=1 WHERE id=?")){update.setString(1,paidDate);update.setLong(2,account);update.setLong(3,installmentId);update.executeUpdate();}
            // The count runs inside the same transaction and so includes the installment just
            // marked paid.
            int paidCount=0;try(PreparedStatement ps=conn.prepareStatement("SELECT COUNT(*) FROM "+p+"financing_installments WHERE financing_id=? AND status='paid'")){ps.setLong(1,financingId);try(ResultSet rs=ps.executeQuery()){rs.next();paidCount=rs.getInt(1);} }
            // next stays null once every installment is paid, which stores NULL as the next due
            // date.
            String next=null;try(PreparedStatement ps=conn.prepareStatement("SELECT DATE_FORMAT(due_date,'%Y-%m-%d') FROM "+p+"financing_installments WHERE financing_id=? AND status<>'paid' ORDER BY installment_number LIMIT 1")){ps.setLong(1,financingId);try(ResultSet rs=ps.executeQuery()){if(rs.next())next=rs.getString(1);} }
            // The financing turns inactive once the paid count reaches total_installments: paying
            // installment 12 of 12 gives 12 < 12 false, so active 0.
            try(PreparedStatement update=conn.prepareStatement("UPDATE "+p+"financings SET paid_installments=?,last_paid_date=?,next_due_date=?,active=? WHERE id=?")){update.setInt(1,paidCount);update.setString(2,paidDate);if(next==null)update.setNull(3,java.sql.Types.DATE);else update.setString(3,next);update.setInt(4,paidCount<total?1:0);update.setLong(5,financingId);update.executeUpdate();}
            conn.commit();JSONObject out=ok();out.put("message","Parcela "+number+"/"+total+" paga.");out.put("current_balance",balance);return out;
        }catch(Throwable error){try{conn.rollback();}catch(Throwable ignored){}throw error;}finally{try{conn.setAutoCommit(true);}catch(Throwable ignored){}}}}

    /**
     * Returns null when the id is absent. FOR UPDATE holds the row lock until the caller commits
     * or rolls back, so concurrent status, edit or delete calls on one transaction run one after
     * another; that needs autocommit off, which every caller sets first. Zero or NULL ids are left
     * out, so callers' optLong defaults of 0 apply.
     */
    private JSONObject transactionForUpdate(Connection conn,String p,long id)throws Exception{try(PreparedStatement ps=conn.prepareStatement("SELECT id,account_id,person_id,category_id,type,amount,status,COALESCE(balance_applied,0),description,COALESCE(interest_amount,0),COALESCE(payment_method,''),COALESCE(paid_card_id,0),COALESCE(paid_card_purchase_id,0) FROM "+p+"transactions WHERE id=? FOR UPDATE")){ps.setLong(1,id);try(ResultSet rs=ps.executeQuery()){if(!rs.next())return null;JSONObject x=new JSONObject();x.put("id",rs.getLong(1));long account=rs.getLong(2);if(account>0)x.put("account_id",account);long person=rs.getLong(3);if(person>0)x.put("person_id",person);long category=rs.getLong(4);if(category>0)x.put("category_id",category);x.put("type",rs.getString(5));x.put("amount",rs.getDouble(6));x.put("status",rs.getString(7));x.put("balance_applied",rs.getInt(8));x.put("description",rs.getString(9));x.put("interest_amount",rs.getDouble(10));x.put("payment_method",safe(rs.getString(11)));x.put("paid_card_id",rs.getLong(12));x.put("paid_card_purchase_id",rs.getLong(13));return x;}}}
    /**
     * Locks the account row, which must be active or "Conta não encontrada" is thrown. It rounds
     * the new balance to cents, saves it, logs delta and balance_after as an event, and returns
     * the new balance. Example: 150.00 with delta −49.99 becomes 100.01. It belongs inside the
     * caller's transaction so the balance and its event roll back together.
     */
    private double applyBalance(Connection conn,String p,long account,double delta,String type,long sourceId,String date,String note)throws Exception{try(PreparedStatement ps=conn.prepareStatement("SELECT current_balance FROM "+p+"accounts WHERE id=? AND active=1 FOR UPDATE")){ps.setLong(1,account);try(ResultSet rs=ps.executeQuery()){if(!rs.next())throw new IllegalArgumentException("Conta não encontrada.");double old=rs.getDouble(1),next=Math.round((old+delta)*100.0)/100.0;try(PreparedStatement up=conn.prepareStatement("UPDATE "+p+"accounts SET current_balance=? WHERE id=?")){up.setDouble(1,next);up.setLong(2,account);up.executeUpdate();}try(PreparedStatement ev=conn.prepareStatement("INSERT INTO "+p+"account_balance_events(account_id,source_type,source_id,delta,balance_after,event_date,note) VALUES(?,?,?,?,?,?,?)")){ev.setLong(1,account);ev.setString(2,type);ev.setLong(3,sourceId);ev.setDouble(4,delta);ev.setDouble(5,next);ev.setString(6,date);ev.setString(7,note);ev.executeUpdate();}return next;}}}
    /**
     * INSERT IGNORE creates the category when it can, then the first id matching name and kind is
     * read; null is returned when no row matches.
     */
    private Long categoryId(Connection conn,String p,String name,String kind)throws Exception{try(PreparedStatement insert=conn.prepareStatement("INSERT IGNORE INTO "+p+"categories(name,kind,active) VALUES(?,?,1)")){insert.setString(1,name);insert.setString(2,kind);insert.executeUpdate();}try(PreparedStatement select=conn.prepareStatement("SELECT id FROM "+p+"categories WHERE name=? AND kind=? LIMIT 1")){select.setString(1,name);select.setString(2,kind);try(ResultSet rs=select.executeQuery()){return rs.next()?rs.getLong(1):null;}}}
    /**
     * Matches by the yyyy-MM of reference_month and takes the lowest id. invoiceStatus asks for
     * the row lock; syncInvoice reads without it.
     */
    private Invoice invoice(Connection conn,String p,long cardId,String month,boolean lock)throws Exception{String sql="SELECT id,amount,status,COALESCE(paid_account_id,0),COALESCE(balance_applied,0) FROM "+p+"card_invoices WHERE card_id=? AND DATE_FORMAT(reference_month,'%Y-%m')=? ORDER BY id LIMIT 1"+(lock?" FOR UPDATE":"");try(PreparedStatement ps=conn.prepareStatement(sql)){ps.setLong(1,cardId);ps.setString(2,month);try(ResultSet rs=ps.executeQuery()){return rs.next()?new Invoice(rs.getLong(1),rs.getBigDecimal(2),rs.getString(3),rs.getLong(4),rs.getInt(5)==1):null;}}}
    /**
     * Sums purchases by the month of due_date, so the invoice month is wherever a purchase's due
     * date falls; COALESCE turns an empty set into 0.
     */
    private BigDecimal invoiceTotal(Connection conn,String p,long cardId,String month)throws Exception{try(PreparedStatement ps=conn.prepareStatement("SELECT COALESCE(SUM(amount),0) FROM "+p+"card_purchases WHERE card_id=? AND DATE_FORMAT(due_date,'%Y-%m')=?")){ps.setLong(1,cardId);ps.setString(2,month);try(ResultSet rs=ps.executeQuery()){rs.next();BigDecimal value=rs.getBigDecimal(1);return value==null?BigDecimal.ZERO:value;}}}
    /**
     * Day 10 is used when the card row is missing.
     */
    private String invoiceDue(Connection conn,String p,long cardId,String month)throws Exception{int day=10;try(PreparedStatement ps=conn.prepareStatement("SELECT due_day FROM "+p+"cards WHERE id=?")){ps.setLong(1,cardId);try(ResultSet rs=ps.executeQuery()){if(rs.next())day=rs.getInt(1);}}
        // The due day is clamped to the month's length: 31 becomes 30 in a 30-day month and 28 or
        // 29 in February, and values below 1 become 1.
        java.util.Calendar c=java.util.Calendar.getInstance();c.setTime(new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(month+"-01"));c.set(java.util.Calendar.DAY_OF_MONTH,Math.min(Math.max(1,day),c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)));return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(c.getTime());}
    /**
     * Runs at the start of every operation, before autocommit is turned off; in MySQL, DDL such as
     * ALTER or CREATE commits implicitly, so running it inside a transaction would commit work
     * done so far.
     */
    private void ensureSchema(Connection conn,String p)throws Exception{
        addColumn(conn,p+"transactions","observations","LONGTEXT NULL");
        addColumn(conn,p+"transactions","balance_applied","TINYINT(1) NOT NULL DEFAULT 0");
        addColumn(conn,p+"transactions","installment_number","INT NOT NULL DEFAULT 1");
        addColumn(conn,p+"transactions","installment_total","INT NOT NULL DEFAULT 1");
        addColumn(conn,p+"transactions","interest_amount","DECIMAL(14,2) NOT NULL DEFAULT 0");
        addColumn(conn,p+"transactions","payment_method","VARCHAR(30) NULL");
        addColumn(conn,p+"transactions","paid_card_id","BIGINT UNSIGNED NULL");
        addColumn(conn,p+"transactions","paid_card_purchase_id","BIGINT UNSIGNED NULL");
        addColumn(conn,p+"card_purchases","linked_transaction_id","BIGINT UNSIGNED NULL");
        addColumn(conn,p+"card_purchases","settlement_only","TINYINT(1) NOT NULL DEFAULT 0");
        addColumn(conn,p+"accounts","bank_code","VARCHAR(40) NULL");
        addColumn(conn,p+"card_invoices","paid_date","DATE NULL");
        addColumn(conn,p+"card_invoices","paid_account_id","BIGINT UNSIGNED NULL");
        addColumn(conn,p+"card_invoices","balance_applied","TINYINT(1) NOT NULL DEFAULT 0");
        addColumn(conn,p+"financing_installments","paid_account_id","BIGINT UNSIGNED NULL");
        addColumn(conn,p+"financing_installments","balance_applied","TINYINT(1) NOT NULL DEFAULT 0");
        // Balance events record every applyBalance call, keyed by account and by source type plus
        // source id.
        try(Statement st=conn.createStatement()){st.execute("CREATE TABLE IF NOT EXISTS "+p+"account_balance_events (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,account_id BIGINT UNSIGNED NOT NULL,user_id BIGINT UNSIGNED NULL,source_type VARCHAR(30) NOT NULL,source_id BIGINT UNSIGNED NULL,delta DECIMAL(14,2) NOT NULL,balance_after DECIMAL(14,2) NOT NULL,event_date DATE NULL,note VARCHAR(255) NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(id),KEY idx_balance_account(account_id),KEY idx_balance_source(source_type,source_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");}
    }
    // Coluna já existente (42S21 / 1060) não é erro.
    private static void addColumn(Connection conn,String table,String column,String def)throws Exception{try(Statement st=conn.createStatement()){st.execute("ALTER TABLE "+table+" ADD COLUMN "+column+" "+def);}catch(SQLException e){if(!("42S21".equals(e.getSQLState())||e.getErrorCode()==1060))throw e;}}

    /**
     * Host, database and user are required; port defaults to 3306 and the ssl flag switches
     * useSsl. Connect and socket timeouts of 5 and 8 seconds fail a stalled query well inside the
     * 20-second limit. The connection is built straight from the parsed URL instead of through
     * DriverManager, and callers close it.
     */
    private Connection open(JSONObject c)throws Exception{String host=c.optString("host","").trim(),db=c.optString("database","").trim(),user=c.optString("user","").trim(),password=c.optString("password","");int port=c.optInt("port",3306);boolean ssl=c.optBoolean("ssl",false);if(host.isEmpty()||db.isEmpty()||user.isEmpty())throw new IllegalArgumentException("Configuração MySQL incompleta.");String url="jdbc:mariadb://"+host+":"+port+"/"+db+"?connectTimeout=5000&socketTimeout=8000&tcpKeepAlive=true"+(ssl?"&useSsl=true":"&useSsl=false");Properties props=new Properties();props.setProperty("user",user);props.setProperty("password",password);UrlParser parser=UrlParser.parse(url,props);if(parser==null||parser.getHostAddresses()==null)throw new IllegalArgumentException("Connection string MySQL inválida.");return MariaDbConnection.newConnection(parser,null);}
    /**
     * The prefix is concatenated into every table name, so only 1 to 32 letters, digits or
     * underscores are accepted. Anything else falls back to solrevia_.
     */
    private static String prefix(JSONObject c){String v=c.optString("prefix","solrevia_");return v.matches("[A-Za-z0-9_]{1,32}")?v:"solrevia_";}
    /**
     * Accepts yyyy-MM with months 01 to 12 only; anything else, including null, becomes the
     * current month.
     */
    private static String normalizeMonth(String m){return m!=null&&m.matches("\\d{4}-(0[1-9]|1[0-2])")?m:currentMonth();}
    /**
     * Uses the device's default time zone, as today() does.
     */
    private static String currentMonth(){return new SimpleDateFormat("yyyy-MM",Locale.US).format(new Date());}
    /**
     * Parses the month as its first day, so a non yyyy-MM value throws ParseException; negative
     * shifts work too.
     */
    private static String shiftMonth(String month,int months)throws Exception{java.util.Calendar c=java.util.Calendar.getInstance();c.setTime(new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(month+"-01"));c.add(java.util.Calendar.MONTH,months);return new SimpleDateFormat("yyyy-MM",Locale.US).format(c.getTime());}
    /**
     * A row due today is still pending; it turns overdue from the next day on, and a null due date
     * never counts as overdue.
     */
    private static String effective(String status,String due){if("paid".equals(status))return"paid";return due!=null&&due.compareTo(today())<0?"overdue":"pending";}
    private static String today(){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());}
    /**
     * The regex fixes the exact shape, then a non-lenient parse rejects impossible dates such as
     * day 30 in February; that rejection surfaces as a ParseException message rather than "Data
     * inválida."
     */
    private static void validateDate(String value)throws Exception{if(value==null||!value.matches("\\d{4}-\\d{2}-\\d{2}"))throw new IllegalArgumentException("Data inválida.");SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US);f.setLenient(false);f.parse(value);}
    /**
     * When a comma is present, dots are thousands separators and the comma is the decimal point:
     * "1.234,56" gives 1234.56 and "1,5" gives 1.5. Without a comma the text is parsed as is, so
     * "1.234" stays 1.234. Text that is not a number throws NumberFormatException.
     */
    private static BigDecimal money(String raw){String value=raw==null?"0":raw.trim();if(value.contains(","))value=value.replace(".","").replace(',','.');return new BigDecimal(value.isEmpty()?"0":value);}
    private static String safe(String v){return v==null?"":v;}
    /**
     * JSONObject.put declares a checked JSONException, hence the empty catch.
     */
    private static JSONObject ok(){JSONObject o=new JSONObject();try{o.put("ok",true);}catch(Throwable ignored){}return o;}
    private static JSONObject fail(String message){JSONObject o=new JSONObject();try{o.put("ok",false);o.put("error",message);}catch(Throwable ignored){}return o;}
    /**
     * A null or blank message falls back to the exception's simple class name; "password=" values
     * are masked up to the next & or whitespace, ignoring case.
     */
    private static String clean(Throwable t){String m=t==null?"Falha desconhecida":t.getMessage();if(m==null||m.trim().isEmpty())m=t!=null?t.getClass().getSimpleName():"Falha desconhecida";return m.replaceAll("(?i)password=[^&\\s]+","password=***");}
    /**
     * A null receiver means no reply is sent, and send failures are swallowed so neither the
     * worker nor the timeout can crash on them.
     */
    private static void send(ResultReceiver r,JSONObject p){if(r==null)return;try{Bundle b=new Bundle();b.putString("json",p==null?"{}":p.toString());r.send(CODE_RESULT,b);}catch(Throwable ignored){}}
    /**
     * Snapshot of one invoice row; a null amount becomes zero so callers can call doubleValue
     * without a check.
     */
    private static final class Invoice{final long id;final BigDecimal amount;final String status;final long accountId;final boolean balanceApplied;Invoice(long id,BigDecimal amount,String status,long accountId,boolean balanceApplied){this.id=id;this.amount=amount==null?BigDecimal.ZERO:amount;this.status=status;this.accountId=accountId;this.balanceApplied=balanceApplied;}}
}
