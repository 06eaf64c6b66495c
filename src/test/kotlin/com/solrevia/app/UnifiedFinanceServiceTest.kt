package com.solrevia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedFinanceServiceTest {
    private fun unified(action: String, payload: JSONObject = JSONObject(), config: String = TestDatabase.config()) =
        startForReply(
            UnifiedFinanceService::class.java, UnifiedFinanceService.EXTRA_RECEIVER,
            mapOf(
                UnifiedFinanceService.EXTRA_ACTION to action,
                UnifiedFinanceService.EXTRA_CONFIG to config,
                UnifiedFinanceService.EXTRA_PAYLOAD to payload.toString(),
            ),
        )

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
}
