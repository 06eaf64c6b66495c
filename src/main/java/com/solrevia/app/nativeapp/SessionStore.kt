package com.solrevia.app.nativeapp

import android.content.Context

/**
 * Keeps the API access token in SharedPreferences, so a session survives an app restart.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("solrevia_session", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(value) = prefs.edit().putString("access_token", value).apply()

    fun clear() {
        prefs.edit().remove("access_token").apply()
    }
}
