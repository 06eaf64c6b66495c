/*
 * Wraps a Retrofit API behind suspend calls that keep a bearer token in a SessionStore and turn
 * JSON replies into DTOs. Login stores the token, restoreSession checks it with the server, and
 * logout and failed checks clear it. The interceptor built in create reads the same store on each
 * request, so a token saved by login is attached to every later call. Most data operations go
 * through the private action helper. It posts an action name with a payload map and returns the
 * raw JsonObject only when the reply is successful and carries ok true; otherwise it throws
 * ApiException, and callers map the object with Gson.
 */
package com.solrevia.app.nativeapp

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SolreViaRepository(
    private val api: SolreViaApi,
    private val sessionStore: SessionStore,
    private val gson: Gson,
) {
    suspend fun restoreSession(): UserDto? {
        // Without a saved token no request is made, so a fresh install returns null without
        // touching the network.
        if (sessionStore.accessToken.isNullOrBlank()) return null

        val response = api.session()
        val body = response.body()
        if (response.isSuccessful && body?.authenticated == true && body.user != null) {
            return body.user
        }

        // Any other outcome, such as a non-2xx reply, authenticated false or a missing user, wipes
        // the stored token so later requests go out without Authorization.
        sessionStore.clear()
        return null
    }

    suspend fun login(username: String, password: String): UserDto {
        val response = api.login(
            LoginRequest(
                username = username.trim(),
                password = password,
            ),
        )
        val body = response.body()
        if (response.isSuccessful && body?.ok == true && body.user != null) {

            /*
             * Este token é usado no cabeçalho Authorization das chamadas da API.
             */
            val accessToken = body.accessToken

            // A reply can pass the ok and user checks yet lack a token; treating that as a failure
            // keeps sessionStore from holding an empty value.
            if (accessToken.isNullOrBlank()) {
                throw ApiException(
                    message = "O servidor não retornou uma sessão Android válida.",
                )
            }

            sessionStore.accessToken = accessToken
            return body.user
        }

        // Falls back to a generic message when the body is missing or has no error field.
        throw ApiException(body?.error ?: "Não foi possível entrar.")
    }

    suspend fun logout() {
        // A failed server-side logout is swallowed, so the local session is cleared either way.
        runCatching { api.logout() }
        sessionStore.clear()
    }

    suspend fun dashboard(month: String): DashboardDto {
        val json = action(
            action = "dashboard",
            payload = mapOf("month" to month),
        )
        return gson.fromJson(json, DashboardDto::class.java)
    }

    suspend fun context(): FinanceContextDto {
        val json = action(
            action = "context",
            payload = emptyMap(),
        )
        return gson.fromJson(json, FinanceContextDto::class.java)
    }

    suspend fun saveTransaction(draft: NewTransactionDraft) {
        // These checks throw IllegalArgumentException before any request is sent, so invalid
        // drafts never reach the server.
        require(draft.type == "income" || draft.type == "expense") { "Tipo inválido." }
        require(draft.description.trim().isNotEmpty()) { "Informe a descrição." }
        require(!draft.amount.isNaN() && !draft.amount.isInfinite() && draft.amount > 0.0) {
            "Informe um valor válido."
        }
        // Only the 4-2-2 digit shape is checked, so a month value such as 13 is not rejected here.
        require(draft.dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "Data inválida." }
        require(draft.status == "paid" || draft.status == "pending") { "Status inválido." }
        // A paid entry needs a positive accountId, while a pending one may send a null account_id.
        require(draft.status != "paid" || draft.accountId != null && draft.accountId > 0) {
            "Para um lançamento pago, selecione a conta movimentada."
        }

        action(
            action = "transaction_save",
            payload = mapOf(
                "type" to draft.type,
                "description" to draft.description.trim(),
                "amount" to draft.amount,
                "due_date" to draft.dueDate,
                "category" to draft.category.ifBlank { "Outros" },
                "status" to draft.status,
                "account_id" to draft.accountId,
            ),
        )
    }

    suspend fun financings(): List<FinancingDto> {
        val json = action(
            action = "financings",
            payload = emptyMap(),
        )
        return gson.fromJson(json, FinancingListDto::class.java).rows
    }

    suspend fun planningOverview(month: String): PlanningOverviewDto {
        val json = action(
            action = "planning_overview",
            payload = mapOf("month" to month),
        )
        return gson.fromJson(json, PlanningOverviewDto::class.java)
    }

    suspend fun pendingInbox(): List<InboxItemDto> {
        val json = action(
            action = "inbox_list",
            payload = emptyMap(),
        )
        return gson.fromJson(json, InboxListDto::class.java).rows
    }

    suspend fun invoiceDetails(cardId: Long, month: String): InvoiceDetailsDto {
        require(cardId > 0) { "Cartão inválido." }
        val json = action(
            action = "invoice",
            payload = mapOf(
                "card_id" to cardId,
                "month" to month,
            ),
        )
        return gson.fromJson(json, InvoiceDetailsDto::class.java)
    }

    suspend fun unifiedItems(month: String): List<UnifiedItemDto> {
        val json = action(
            action = "unified_items",
            payload = mapOf("month" to month),
        )
        return gson.fromJson(json, UnifiedItemsResponse::class.java).rows
    }

    suspend fun deleteTransaction(id: Long) {
        action(
            action = "transaction_delete",
            payload = mapOf("id" to id),
        )
    }

    suspend fun deleteTransactions(ids: Collection<Long>) {
        // Example: ids [3, 0, 3, -1, 5] become [3, 5] and go out in one bulk call, while [3, 3]
        // become [3] and use the single delete.
        val cleanIds = ids.filter { it > 0L }.distinct()
        if (cleanIds.isEmpty()) return
        if (cleanIds.size == 1) {
            deleteTransaction(cleanIds.first())
        } else {
            action(
                action = "transaction_delete_bulk",
                payload = mapOf("ids" to cleanIds),
            )
        }
    }

    private suspend fun action(action: String, payload: Map<String, Any?>): JsonObject {
        val response = api.action(
            ActionRequest(
                action = action,
                payload = payload,
            ),
        )
        val body = response.body()
        // The error text is read before the ok check so that a failing body's own message reaches
        // the ApiException.
        val error = body?.get("error")?.asString
        val ok = body?.get("ok")?.asBoolean == true
        if (response.isSuccessful && ok && body != null) return body
        // Only a 401 drops the stored token, so the next restoreSession returns null; other
        // failures keep the session.
        if (response.code() == 401) sessionStore.clear()
        throw ApiException(error ?: "Falha ao executar a operação.")
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://finance-app.example/"

        fun create(sessionStore: SessionStore, baseUrl: String = DEFAULT_BASE_URL): SolreViaRepository {
            val gson = Gson()
            // The token is read from sessionStore when each request runs, so login and logout take
            // effect without rebuilding the client.
            val authInterceptor = Interceptor { chain ->
                val originalRequest = chain.request()
                val builder = originalRequest.newBuilder()
                    .header("X-SolreVia-Client", "android")
                    .header("Accept", "application/json")

                // Envia o Bearer token quando há uma sessão salva.
                sessionStore.accessToken?.takeIf { it.isNotBlank() }?.let { token ->
                    builder.header("Authorization", "Bearer $token")
                }

                chain.proceed(builder.build())
            }
            val client = OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .build()
            // The same Gson instance backs the converter and the repository's own fromJson calls,
            // so both parse replies the same way.
            val api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(SolreViaApi::class.java)
            return SolreViaRepository(api, sessionStore, gson)
        }
    }
}
