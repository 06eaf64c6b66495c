/*
 * Connects tests straight to MariaDB over JDBC and runs Android services under Robolectric until
 * they answer. The connection settings are read from system properties with fallbacks. config()
 * turns the same settings into the JSON the services expect, so the services and the tests see one
 * schema. Every helper opens and closes its own connection, so no connection or transaction is
 * shared between calls. reset empties the tables and startForReply returns a service's single
 * parsed reply.
 */
package com.solrevia.app

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.sql.Connection
import java.util.Properties

/** The MariaDB that .ci/run and tools/db-setup.sh prepare; system properties override it. */
object TestDatabase {
    /**
     * The properties are read once, when the object is first used, so overrides have to be set on
     * the JVM before that.
     */
    val host: String = System.getProperty("db.host", "127.0.0.1")
    val port: Int = System.getProperty("db.port", "3306").toInt()
    val name: String = System.getProperty("db.name", "solrevia")
    val user: String = System.getProperty("db.user", "solrevia")
    val password: String = System.getProperty("db.password", "solrevia")
    val jdbcUrl get() = "jdbc:mariadb://$host:$port/$name"

    /** The services' CONFIG extra. */
    fun config(): String = JSONObject()
        .put("host", host).put("port", port).put("database", name).put("user", user).put("password", password)
        .put("prefix", "solrevia_").toString()

    /**
     * The driver is instantiated directly and handed user and password as Properties, so
     * DriverManager registration plays no part.
     */
    fun connect(): Connection =
        org.mariadb.jdbc.Driver().connect(jdbcUrl, Properties().apply { setProperty("user", user); setProperty("password", password) })

    /** Empties every solrevia_ table but the stand-in's users, so each test starts from nothing. */
    fun reset() = connect().use { conn ->
        val tables = conn.prepareStatement(
            "SELECT table_name FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name LIKE 'solrevia\\_%' AND table_name<>'solrevia_stub_users'",
        ).executeQuery().use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
        // The names come from the query above, where the escaped underscore in the LIKE pattern
        // matches only a literal underscore. TRUNCATE also resets AUTO_INCREMENT counters, so ids
        // restart at 1 after every reset.
        conn.createStatement().use { st -> tables.forEach { st.execute("TRUNCATE TABLE `$it`") } }
    }

    /** Runs one statement with parameters; returns the generated key of an INSERT, else the update count. */
    fun exec(sql: String, vararg args: Any?): Long = connect().use { conn ->
        conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
            args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
            // A statement that yields a generated key returns that key, for example a new
            // account's id that a test then sends as accountId. Otherwise, as with UPDATE, it
            // returns the affected-row count.
            val count = ps.executeUpdate()
            ps.generatedKeys.use { if (it.next()) it.getLong(1) else count.toLong() }
        }
    }

    /**
     * Returns raw JDBC objects, such as BigDecimal for DECIMAL columns, one list per row sized to
     * the column count; a query with no rows gives an empty list.
     */
    fun rows(sql: String, vararg args: Any?): List<List<Any?>> = connect().use { conn ->
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
            // generateSequence stops at the first null, which happens when next() returns false.
            ps.executeQuery().use { rs ->
                generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getObject(it) } else null }.toList()
            }
        }
    }

    /**
     * Returns null both for an empty result and for a first cell that is SQL NULL; callers cannot
     * tell the two apart.
     */
    fun scalar(sql: String, vararg args: Any?): Any? = rows(sql, *args).firstOrNull()?.firstOrNull()
}

/**
 * Starts [service] the way Android does (an Intent with the extras, then onStartCommand) and
 * waits for its one reply through the ResultReceiver; returns the reply's "json".
 */
fun startForReply(service: Class<out Service>, receiverExtra: String, extras: Map<String, String>): JSONObject {
    // Stays -1 until the receiver runs, so a reply that never arrives cannot pass the code check.
    var code = -1
    var reply: Bundle? = null
    // The handler is bound to the main looper, so onReceiveResult runs only when the polling loop
    // below idles that looper.
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { code = resultCode; reply = resultData }
    }
    // The receiver travels in the extra the caller names, and the service answers through it.
    val intent = Intent(RuntimeEnvironment.getApplication(), service).putExtra(receiverExtra, receiver)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    // Runs the same lifecycle Android does: onCreate, then onStartCommand with flags 0 and startId
    // 1.
    Robolectric.buildService(service, intent).create().startCommand(0, 1)
    // A 15-second deadline; reaching it throws IllegalStateException naming the service.
    val end = System.currentTimeMillis() + 15_000
    // The reply can be posted from another thread, so the loop sleeps briefly and idles the main
    // looper until the posted result is delivered and sets reply.
    while (reply == null) {
        check(System.currentTimeMillis() < end) { "no reply from ${service.simpleName}" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Accepts only result code 2; a reply that carries any other code fails even when it holds
    // JSON.
    check(code == 2) { "reply code $code" }
    // The bundle must hold a "json" string; if it does not, the non-null assertion throws.
    return JSONObject(reply!!.getString("json")!!)
}
