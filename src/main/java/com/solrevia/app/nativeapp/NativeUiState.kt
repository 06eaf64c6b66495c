/*
 * Holds one immutable snapshot of screen state: loading flags, signed-in user, fetched finance
 * data, tab, month, selection and errors.
 */
package com.solrevia.app.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The month default is the current date as year-month, computed each time an instance is built
 * without one.
 */
data class NativeUiState(
    val booting: Boolean = true,
    val busy: Boolean = false,
    val user: UserDto? = null,
    val dashboard: DashboardDto? = null,
    val items: List<UnifiedItemDto> = emptyList(),
    val context: FinanceContextDto? = null,
    val planning: PlanningOverviewDto? = null,
    val financings: List<FinancingDto> = emptyList(),
    val inbox: List<InboxItemDto> = emptyList(),
    val invoice: InvoiceDetailsDto? = null,
    val selectedFeature: FeatureSection? = null,
    val selectedCardId: Long? = null,
    val featureBusy: Boolean = false,
    val featureError: String? = null,
    val saveRevision: Int = 0,
    val tab: MainTab = MainTab.DASHBOARD,
    val month: String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date()),
    val error: String? = null,
    val selectedTransactionIds: Set<Long> = emptySet(),
    val deleteCandidates: List<UnifiedItemDto> = emptyList(),
) {
    /**
     * Derived rather than stored, so a state counts as signed in exactly when user is non-null.
     */
    val authenticated: Boolean get() = user != null
}
