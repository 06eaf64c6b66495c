/*
 * Tests that the view model drops replies answering requests that a newer request has replaced.
 * The fake SolreViaApi answers session, login and logout at once, but parks every action call in
 * pending with an open CompletableDeferred. reply completes a chosen call with JSON that echoes
 * the requested value, then idles the main looper so the result reaches state. The test can
 * therefore deliver replies out of order and see which ones land.
 */
package com.solrevia.app.nativeapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

/** Late replies: the view model over an API whose action replies the test sends when it chooses. */
@RunWith(AndroidJUnit4::class)
class SolreViaViewModelTest {
    /**
     * Parked action calls in arrival order, each with the deferred its suspended caller is
     * awaiting.
     */
    private val pending = mutableListOf<Pair<ActionRequest, CompletableDeferred<Response<JsonObject>>>>()
    private val api = object : SolreViaApi {
        override suspend fun session() = Response.success(SessionResponse())
        override suspend fun login(body: LoginRequest) = Response.success(LoginResponse(ok = true, user = UserDto(id = 1), accessToken = "t"))
        override suspend fun logout() = Response.success(BasicResponse(ok = true))
        override suspend fun action(body: ActionRequest) = CompletableDeferred<Response<JsonObject>>().also { pending += body to it }.await()
    }
    /**
     * The session is cleared first, so the view model starts signed out until login runs.
     */
    private val vm = SolreViaViewModel(SolreViaRepository(api, SessionStore(ApplicationProvider.getApplicationContext()).apply { clear() }, Gson()))
    private val state get() = vm.state.value

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Replies to the oldest waiting [action] whose payload has [key] = [value], echoing that value back. */
    private fun reply(action: String, key: String, value: Any?) {
        // The value is echoed into month, the first row's description and the card id, so state
        // shows which request's reply was applied.
        val json = """{"ok":true,"month":"$value","rows":[{"id":7,"origin":"transaction","description":"$value"}],"card":{"id":"$value"}}"""
        // An empty key matches the oldest parked call with that action name, whatever its payload.
        val call = pending.first { it.first.action == action && (key.isEmpty() || it.first.payload[key] == value) }
        pending -= call
        call.second.complete(Response.success(JsonParser.parseString(json).asJsonObject))
        idle()
    }

    @Test
    fun repliesForAnEarlierMonthUserOrCardAreDropped() {
        // Login starts the first month's loads; they stay parked until replied to.
        idle(); vm.login("demo", "x"); idle()
        val first = state.month
        vm.changeMonth(1); idle()
        val second = state.month
        // The newer month's replies arrive before the older ones, and state must still end on the
        // second month.
        reply("dashboard", "month", second); reply("unified_items", "month", second)
        reply("dashboard", "month", first); reply("unified_items", "month", first)
        assertEquals(listOf(second, second), listOf(state.dashboard?.month, state.items.single().description))

        vm.openInvoice(1); vm.openInvoice(2); idle()
        reply("invoice", "card_id", 1L)
        // Card 1's reply is dropped because card 2 was asked for later, and featureBusy stays true
        // until card 2 answers.
        assertEquals(listOf(null, true), listOf(state.invoice, state.featureBusy))
        reply("invoice", "card_id", 2L)
        assertEquals(listOf(2L, false), listOf(state.invoice?.card?.id, state.featureBusy))

        vm.changeMonth(-1); idle(); vm.logout(); idle()
        // These replies come after logout, so state keeps no dashboard, no items and no context.
        reply("dashboard", "", null); reply("unified_items", "", null); reply("context", "", null)
        assertEquals(listOf(null, emptyList<UnifiedItemDto>(), null), listOf(state.dashboard, state.items, state.context))
    }
}
