/*
 * Runs the creation of one or more income or expense records in a MySQL/MariaDB database as an
 * Android started service, and answers the caller once through a ResultReceiver with a JSON
 * string. onStartCommand reads the action, the config JSON, the payload JSON and the receiver from
 * the intent, then does the database work on a daemon thread. createRecurring validates the
 * payload and opens a connection with open. It adds any missing columns and table, then inserts
 * every row in one transaction, spacing due dates with shiftDate and adjusting the account balance
 * through applyBalance when the first row is paid. An AtomicBoolean shared between the worker and
 * a 20-second main-thread timeout lets only one of them send the reply, and the timeout also stops
 * the service and kills the process.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.mariadb.jdbc.MariaDbConnection;
import org.mariadb.jdbc.UrlParser;

/**
 * Serviço nativo separado para criação de lançamentos recorrentes.
 */
public class RecurringFinanceService extends Service {
    public static final String EXTRA_ACTION = "recurring_action";
    public static final String EXTRA_CONFIG = "recurring_config";
    public static final String EXTRA_PAYLOAD = "recurring_payload";
    public static final String EXTRA_RECEIVER = "recurring_receiver";
    /**
     * The only action handled; any other value gets a failure reply.
     */
    public static final String ACTION_CREATE = "recurring_transaction_create_v063";
    /**
     * Result code used by send for success and failure alike; callers tell them apart by the "ok"
     * field in the JSON.
     */
    private static final int CODE_RESULT = 2;
    /**
     * Delay in milliseconds before the timeout runnable fires on the main thread.
     */
    private static final long HARD_TIMEOUT_MS = 20000L;

    /**
     * Main-looper handler that runs the timeout and the delayed process kill, so both run off the
     * worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with an intent and replies through
        // the ResultReceiver extra.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without an intent there is no receiver to answer, so only this start is stopped.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final String action = intent.getStringExtra(EXTRA_ACTION);
        final String configJson = intent.getStringExtra(EXTRA_CONFIG);
        final String payloadJson = intent.getStringExtra(EXTRA_PAYLOAD);
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        // Shared by the timeout and the worker: whichever flips it from false to true first sends
        // the reply, and the other skips sending.
        final AtomicBoolean delivered = new AtomicBoolean(false);

        // Tempo limite rígido: responde com erro, encerra o serviço e derruba o processo.
        final Runnable timeout = () -> {
            // This fails only when the worker has already claimed the reply; stopping and killing
            // still follow in that case.
            if (delivered.compareAndSet(false, true)) {
                send(receiver, fail("A operação excedeu 20 segundos e foi encerrada."));
            }
            stopSelf(startId);
            // The kill is posted 250 ms later rather than run at once, so the main looper gets a
            // short moment after the reply is sent.
            mainHandler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 250);
        };

        mainHandler.postDelayed(timeout, HARD_TIMEOUT_MS);

        Thread worker = new Thread(() -> {
            JSONObject out;
            try {
                // Missing extras parse as empty objects, so a missing config surfaces later as the
                // incomplete-configuration error from open rather than as a JSON exception.
                JSONObject config = new JSONObject(configJson == null ? "{}" : configJson);
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                if (ACTION_CREATE.equals(action)) {
                    out = createRecurring(config, payload);
                } else {
                    out = fail("Operação de recorrência desconhecida.");
                }
            } catch (Throwable error) {
                // Any Throwable, Errors included, becomes a failure reply whose text goes through
                // clean so password values are masked.
                out = fail(clean(error));
            }
            // Removing the callback when the worker wins keeps the timeout from stopping the
            // service and killing the process afterwards.
            if (delivered.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeout);
                send(receiver, out);
                stopSelf(startId);
            }
        }, "SolreVia-Recurring-Worker");
        worker.setDaemon(true);
        worker.start();

        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * All validation happens before any connection is opened, so bad input never touches the
     * database. The method returns the ok JSON with counts and the first id, or throws so the
     * worker can turn the error into a failure reply.
     */
    private JSONObject createRecurring(JSONObject config, JSONObject payload) throws Exception {
        String prefix = prefix(config);
        // Any type other than "income" is stored as "expense"; status likewise falls back to
        // "pending".
        String type = "income".equals(payload.optString("type")) ? "income" : "expense";
        String description = payload.optString("description", "").trim();
        BigDecimal amount = money(payload.optString("amount", "0"));
        String firstDue = payload.optString("dueDate", today());
        String status = "paid".equals(payload.optString("status")) ? "paid" : "pending";
        // Zero means "none" and is written as SQL NULL at the insert below; personId follows the
        // same rule.
        long accountId = payload.optLong("accountId", 0);
        long personId = payload.optLong("personId", 0);
        String category = payload.optString("category", "Outros").trim();
        String notes = payload.optString("observations", "");
        boolean recurring = payload.optBoolean("recurring", false);
        String frequency = payload.optString("frequency", "monthly");
        // Non-recurring always yields 1; recurring counts are clamped to 2..60, so 1 becomes 2,
        // 100 becomes 60 and a missing count gives 12.
        int count = recurring ? Math.max(2, Math.min(60, payload.optInt("count", 12))) : 1;

        if (description.isEmpty()) throw new IllegalArgumentException("Informe a descrição.");
        if (amount.compareTo(BigDecimal.ZERO) <= 0) throw new IllegalArgumentException("Informe um valor válido.");
        validateDate(firstDue);
        // An unknown frequency silently falls back to monthly instead of failing.
        if (!"monthly".equals(frequency) && !"weekly".equals(frequency) && !"yearly".equals(frequency)) frequency = "monthly";
        // A paid record must name an account because paying changes that account's balance in
        // applyBalance.
        if ("paid".equals(status) && accountId <= 0) throw new IllegalArgumentException("Escolha uma conta para o lançamento pago atualizar o saldo.");

        try (Connection c = open(config)) {
            // Schema changes run while auto-commit is still on, so they are not undone by the
            // rollback below.
            ensureSchema(c, prefix);
            c.setAutoCommit(false);
            try {
                Long catId = categoryId(c, prefix, category.isEmpty() ? "Outros" : category, type);
                long firstId = 0;
                // NaN marks "no balance was changed" and keeps current_balance out of the reply
                // unless a paid first row updated an account.
                double currentBalance = Double.NaN;
                for (int i = 0; i < count; i++) {
                    // Every date is shifted from firstDue by i, not from the previous date, so
                    // clamped days don't drift: 2024-01-31 monthly gives 2024-02-29 for i=1 and
                    // 2024-03-31 for i=2.
                    String due = shiftDate(firstDue, frequency, i);
                    // Só o primeiro lançamento herda o status informado; os seguintes ficam pendentes.
                    String itemStatus = i == 0 ? status : "pending";
                    // The paid date comes from the payload or defaults to today.
                    String paidDate = "paid".equals(itemStatus) ? payload.optString("paidDate", today()) : null;
                    String sql = "INSERT INTO " + prefix + "transactions (" +
                            "person_id,account_id,category_id,type,description,amount,due_date,paid_date,status," +
                            "observations,source,balance_applied) VALUES (?,?,?,?,?,?,?,?,?,?, 'manual',0)";
                    long id;
                    try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        if (personId > 0) ps.setLong(1, personId); else ps.setNull(1, java.sql.Types.BIGINT);
                        if (accountId > 0) ps.setLong(2, accountId); else ps.setNull(2, java.sql.Types.BIGINT);
                        if (catId != null) ps.setLong(3, catId); else ps.setNull(3, java.sql.Types.BIGINT);
                        ps.setString(4, type);
                        ps.setString(5, description);
                        ps.setBigDecimal(6, amount);
                        ps.setString(7, due);
                        if (paidDate != null) ps.setString(8, paidDate); else ps.setNull(8, java.sql.Types.DATE);
                        ps.setString(9, itemStatus);
                        ps.setString(10, notes);
                        ps.executeUpdate();
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            // The generated id is needed both as first_id in the reply and as the
                            // source id of the balance event.
                            if (!rs.next()) throw new IllegalStateException("Não foi possível identificar o lançamento criado.");
                            id = rs.getLong(1);
                        }
                    }
                    if (i == 0) firstId = id;
                    // Only the first row can be paid, so the account balance changes at most once
                    // per call.
                    if (i == 0 && "paid".equals(itemStatus)) {
                        // Income adds and expense subtracts: an expense of 50.00 gives a delta of
                        // -50.0.
                        double delta = "income".equals(type) ? amount.doubleValue() : -amount.doubleValue();
                        currentBalance = applyBalance(c, prefix, accountId, delta, "transaction", id, paidDate, description);
                        // Marking balance_applied inside the same transaction keeps the flag and
                        // the balance change committed or rolled back together.
                        try (PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "transactions SET balance_applied=1 WHERE id=?")) {
                            ps.setLong(1, id); ps.executeUpdate();
                        }
                    }
                }
                // Commit happens only after every row is inserted; a failure anywhere rolls back
                // all rows and the balance change.
                c.commit();
                JSONObject out = ok();
                out.put("created_count", count);
                out.put("first_id", firstId);
                out.put("recurring", recurring);
                out.put("message", count == 1 ? "Lançamento salvo." : count + " lançamentos recorrentes salvos.");
                if (!Double.isNaN(currentBalance)) out.put("current_balance", currentBalance);
                return out;
            } catch (Throwable error) {
                // A failing rollback is swallowed so the original error is the one rethrown.
                try { c.rollback(); } catch (Throwable ignored) {}
                throw error;
            } finally {
                // Auto-commit is restored before the try-with-resources closes the connection.
                try { c.setAutoCommit(true); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Expects yyyy-MM-dd and returns the date n steps later in the same format. Weekly adds n*7
     * days and lets Calendar roll over months and years.
     */
    private static String shiftDate(String iso, String frequency, int n) {
        String[] p = iso.split("-");
        int y = Integer.parseInt(p[0]);
        int m = Integer.parseInt(p[1]);
        int d = Integer.parseInt(p[2]);
        Calendar cal = Calendar.getInstance(Locale.US);
        // Clearing removes time-of-day fields so only the date parts take part in the arithmetic.
        cal.clear();
        if ("weekly".equals(frequency)) {
            cal.set(y, m - 1, d);
            cal.add(Calendar.DAY_OF_MONTH, n * 7);
        } else {
            int add = "yearly".equals(frequency) ? 12 * n : n;
            // Starting from day 1 stops Calendar from overflowing a long day into the next month
            // before the clamp: 2024-01-31 plus one month gives 2024-02-01, then the day becomes
            // min(31, 29) = 29.
            cal.set(y, m - 1, 1);
            cal.add(Calendar.MONTH, add);
            // Limita o dia ao último dia do mês de destino.
            int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, Math.min(d, last));
        }
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Adds delta to the account balance, stores the rounded result and logs an event row, all on
     * the caller's open transaction, and returns the new balance.
     */
    private double applyBalance(Connection c, String prefix, long accountId, double delta,
                                String sourceType, long sourceId, String date, String note) throws Exception {
        double current;
        // FOR UPDATE locks the account row until commit or rollback; a missing or inactive account
        // throws and rolls back the whole call.
        try (PreparedStatement ps = c.prepareStatement("SELECT current_balance FROM " + prefix + "accounts WHERE id=? AND active=1 FOR UPDATE")) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Conta não encontrada.");
                current = rs.getDouble(1);
            }
        }
        // Rounds to cents to drop binary floating-point residue: 100.10 + (-0.20) is stored as
        // 99.9.
        double updated = Math.round((current + delta) * 100.0) / 100.0;
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "accounts SET current_balance=? WHERE id=?")) {
            ps.setDouble(1, updated); ps.setLong(2, accountId); ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "account_balance_events" +
                "(account_id,source_type,source_id,delta,balance_after,event_date,note) VALUES(?,?,?,?,?,?,?)")) {
            ps.setLong(1, accountId); ps.setString(2, sourceType); ps.setLong(3, sourceId);
            ps.setDouble(4, delta); ps.setDouble(5, updated); ps.setString(6, date); ps.setString(7, note);
            ps.executeUpdate();
        }
        return updated;
    }

    /**
     * Returns the category id for name and kind, creating the row first when needed, or null when
     * no row is found, in which case the record gets a NULL category.
     */
    private Long categoryId(Connection c, String prefix, String name, String kind) throws Exception {
        // INSERT IGNORE turns errors such as a duplicate key into warnings, so the insert may add
        // nothing and the SELECT below still reads the id.
        try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + prefix + "categories(name,kind,active) VALUES(?,?,1)")) {
            ps.setString(1, name); ps.setString(2, kind); ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + prefix + "categories WHERE name=? AND kind=? LIMIT 1")) {
            ps.setString(1, name); ps.setString(2, kind);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : null; }
        }
    }

    /**
     * Can be repeated on every call: existing columns are skipped by addColumn and the table is
     * created only if absent.
     */
    private void ensureSchema(Connection c, String prefix) throws Exception {
        addColumn(c, prefix + "transactions", "observations", "LONGTEXT NULL");
        addColumn(c, prefix + "transactions", "balance_applied", "TINYINT(1) NOT NULL DEFAULT 0");
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "account_balance_events (" +
                    "id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT," +
                    "account_id BIGINT UNSIGNED NOT NULL," +
                    "user_id BIGINT UNSIGNED NULL," +
                    "source_type VARCHAR(30) NOT NULL," +
                    "source_id BIGINT UNSIGNED NULL," +
                    "delta DECIMAL(14,2) NOT NULL," +
                    "balance_after DECIMAL(14,2) NOT NULL," +
                    "event_date DATE NULL," +
                    "note VARCHAR(255) NULL," +
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY(id),KEY idx_balance_account(account_id),KEY idx_balance_source(source_type,source_id)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }
    // Ignora o erro de coluna já existente (SQLSTATE 42S21 / MySQL 1060).
    private static void addColumn(Connection c, String table, String column, String def) throws Exception {
        try (Statement s = c.createStatement()) { s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + def); }
        catch (SQLException e) { if (!"42S21".equals(e.getSQLState()) && e.getErrorCode() != 1060) throw e; }
    }

    /**
     * Host, database and user are required and the port defaults to 3306. Timeouts are in
     * milliseconds, and credentials go in Properties rather than in the URL text.
     */
    private Connection open(JSONObject config) throws Exception {
        String host = config.optString("host", "").trim();
        int port = config.optInt("port", 3306);
        String db = config.optString("database", "").trim();
        String user = config.optString("user", "").trim();
        String password = config.optString("password", "");
        boolean ssl = config.optBoolean("ssl", false);
        if (host.isEmpty() || db.isEmpty() || user.isEmpty()) throw new IllegalArgumentException("Configuração MySQL incompleta.");
        String params = "?connectTimeout=5000&socketTimeout=8000&tcpKeepAlive=true" +
                (ssl ? "&useSsl=true" : "&useSsl=false");
        String url = "jdbc:mariadb://" + host + ":" + port + "/" + db + params;
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        UrlParser parser = UrlParser.parse(url, props);
        // Rejects a URL the driver cannot parse, for example one built from a malformed host.
        if (parser == null || parser.getHostAddresses() == null) throw new IllegalArgumentException("Connection string MySQL inválida.");
        return MariaDbConnection.newConnection(parser, null);
    }

    // Converte valor no formato brasileiro (1.234,56) para BigDecimal.
    private static BigDecimal money(String v) {
        // Dots are removed and the comma becomes the decimal point: "1.234,56" becomes 1234.56.
        // Unparsable text returns zero, which the positive-amount check then rejects.
        try { return new BigDecimal(String.valueOf(v).trim().replace(".", "").replace(',', '.')); }
        catch (Throwable ignored) { return BigDecimal.ZERO; }
    }
    private static void validateDate(String v) {
        // Only the digit pattern is checked, not whether the month and day exist.
        if (v == null || !v.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("Data inválida.");
    }
    /**
     * Uses the device's default time zone and Calendar; Locale.US keeps ASCII digits in the
     * output.
     */
    private static String today() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }
    private static String prefix(JSONObject config) {
        String p = config.optString("prefix", "solrevia_");
        // The prefix is joined straight into table names, so only 1 to 32 letters, digits or
        // underscores are accepted; anything else uses the default.
        return p.matches("[A-Za-z0-9_]{1,32}") ? p : "solrevia_";
    }
    private static JSONObject ok() { JSONObject o = new JSONObject(); try { o.put("ok", true); } catch (Throwable ignored) {} return o; }
    private static JSONObject fail(String m) { JSONObject o = new JSONObject(); try { o.put("ok", false); o.put("error", m); } catch (Throwable ignored) {} return o; }
    // Mensagem de erro com senhas mascaradas.
    private static String clean(Throwable e) { String m = e == null || e.getMessage() == null || e.getMessage().trim().isEmpty() ? (e == null ? "Falha desconhecida" : e.getClass().getSimpleName()) : e.getMessage(); return m.replaceAll("(?i)(password|senha)=[^&\\s]+", "$1=***"); }
    /**
     * Does nothing when the caller gave no receiver; the JSON text travels under the "json" key
     * with code 2.
     */
    private static void send(ResultReceiver receiver, JSONObject out) { if (receiver == null) return; Bundle b = new Bundle(); b.putString("json", out == null ? "{}" : out.toString()); receiver.send(CODE_RESULT, b); }
}
