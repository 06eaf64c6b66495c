/*
 * Keeps one immutable NativeUiState in a StateFlow and replaces it with a modified copy on each
 * user action and each repository reply. On start it restores a session, and if that returns a
 * user it loads the dashboard, transactions, context and planning for the current month. Each load
 * records the user id and month before it starts, and for feature panels also the section and
 * card. It drops the reply if those have changed since, so overlapping requests cannot write stale
 * data. Login, save and delete use the shared busy flag to refuse a second call, then reload.
 * Deleting takes two steps: a request fills deleteCandidates and confirmDelete sends them.
 */
package com.solrevia.app.nativeapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SolreViaViewModel(
    private val repository: SolreViaRepository,
) : ViewModel() {
    /**
     * Only this class writes the state. Every change assigns a whole new value built with copy, so
     * collectors always receive a new object.
     */
    private val _state = MutableStateFlow(NativeUiState())
    val state: StateFlow<NativeUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed restore becomes a null user, so booting ends in the logged-out state
            // instead of throwing.
            val user = runCatching { repository.restoreSession() }.getOrNull()
            _state.value = _state.value.copy(booting = false, user = user)
            if (user != null) {
                refreshAll()
            }
        }
    }

    fun login(username: String, password: String) {
        // Refuses a second login while one is running. busy is set only inside the launched
        // coroutine.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching {
                repository.login(username, password)
            }.onSuccess { user ->
                _state.value = _state.value.copy(busy = false, user = user)
                // Runs after the user is stored, so every load records the new user's id for its
                // stale-result check.
                refreshAll()
            }.onFailure { throwable ->
                _state.value = _state.value.copy(busy = false, error = throwable.message ?: "Falha ao entrar.")
            }
        }
    }

    fun logout() {
        // Resetting the whole state removes the user at once. Loads still in flight for the old
        // user then fail their id check and are discarded.
        _state.value = NativeUiState(booting = false, busy = true)
        viewModelScope.launch {
            repository.logout()
            _state.value = NativeUiState(booting = false)
        }
    }

    fun selectTab(tab: MainTab) {
        _state.value = _state.value.copy(tab = tab, selectedFeature = null, error = null)
        // Other tabs load transactions only when the list is empty, so switching tabs back and
        // forth does not reload them.
        if (tab != MainTab.DASHBOARD && _state.value.items.isEmpty()) {
            refreshTransactions()
        }
    }

    fun changeMonth(delta: Int) {
        // Only single-month steps are accepted, and any other delta is ignored.
        if (delta != -1 && delta != 1) return
        val parser = SimpleDateFormat("yyyy-MM", Locale.US).apply { isLenient = false }
        val current = parser.parse(_state.value.month) ?: return
        // Calendar.add carries into the year, so stepping back from January or forward from
        // December also changes the year.
        val calendar = Calendar.getInstance(Locale.US).apply {
            time = current
            add(Calendar.MONTH, delta)
        }
        // Clears all data tied to the old month, plus the selection, so its numbers are not shown
        // while the new month loads.
        _state.value = _state.value.copy(
            dashboard = null,
            items = emptyList(),
            planning = null,
            invoice = null,
            selectedFeature = null,
            month = parser.format(calendar.time),
            error = null,
            selectedTransactionIds = emptySet(),
        )
        refreshAll()
    }

    /**
     * Starts four independent coroutines with no ordering between them. Each one writes only its
     * own fields, plus error.
     */
    fun refreshAll() {
        refreshDashboard()
        refreshTransactions()
        refreshContext()
        refreshPlanning()
    }

    fun refreshContext() {
        // The id may be null here, so this load can run without a user, unlike refreshPlanning.
        val userId = _state.value.user?.id
        viewModelScope.launch {
            runCatching {
                repository.context()
            }.onSuccess { context ->
                // Ignore results that arrive after the user changed
                if (_state.value.user?.id != userId) return@onSuccess
                _state.value = _state.value.copy(context = context)
            }.onFailure { throwable ->
                if (_state.value.user?.id != userId) return@onFailure
                _state.value = _state.value.copy(error = throwable.message)
            }
        }
    }

    fun openFeature(section: FeatureSection) {
        // Does nothing while logged out, because refreshFeature needs a user id.
        if (_state.value.user == null) return
        _state.value = _state.value.copy(
            invoice = null,
            selectedFeature = section,
            selectedCardId = null,
            featureError = null,
        )
        // refreshFeature reads selectedFeature and selectedCardId from the state, so they must be
        // set before this call.
        refreshFeature()
    }

    fun openInvoice(cardId: Long) {
        if (_state.value.user == null) return
        // Card ids of zero or below are ignored.
        if (cardId <= 0) return
        _state.value = _state.value.copy(
            invoice = null,
            selectedFeature = FeatureSection.INVOICE,
            selectedCardId = cardId,
            featureError = null,
        )
        refreshFeature()
    }

    /**
     * Loaded feature data such as financings and invoice stays in the state. openFeature and
     * openInvoice clear invoice before the next load.
     */
    fun closeFeature() {
        _state.value = _state.value.copy(
            selectedFeature = null,
            selectedCardId = null,
            featureError = null,
        )
    }

    /**
     * Has no failure branch, so on an error planning keeps its previous value and no error is
     * shown.
     */
    fun refreshPlanning() {
        val month = _state.value.month
        val userId = _state.value.user?.id ?: return
        viewModelScope.launch {
            runCatching {
                repository.planningOverview(month)
            }.onSuccess { planning ->
                // Ignore results that arrive after the user or month changed
                if (_state.value.user?.id == userId && _state.value.month == month) {
                    _state.value = _state.value.copy(planning = planning)
                }
            }
        }
    }

    /**
     * The when branches return different types, so result is untyped and is cast back by section.
     * Each cast matches because the same section picks both the call and the cast.
     */
    @Suppress("UNCHECKED_CAST")
    fun refreshFeature() {
        val section = _state.value.selectedFeature ?: return
        val userId = _state.value.user?.id ?: return
        val cardId = _state.value.selectedCardId
        val month = _state.value.month
        viewModelScope.launch {
            // The loading flag and the cleared error are written before the request suspends.
            _state.value = _state.value.copy(featureBusy = true, featureError = null)
            runCatching {
                when (section) {
                    FeatureSection.FINANCINGS -> repository.financings()
                    FeatureSection.PLANNING -> repository.planningOverview(month)
                    FeatureSection.INBOX -> repository.pendingInbox()
                    // An invoice needs a card. A null cardId throws inside runCatching and appears
                    // as featureError.
                    FeatureSection.INVOICE -> repository.invoiceDetails(
                        cardId ?: throw IllegalStateException("Cartão não informado"),
                        month,
                    )
                }
            }.onSuccess { result ->
                // Ignore results that arrive after the user, feature, card or month changed
                if (_state.value.user?.id != userId || _state.value.selectedFeature != section || _state.value.selectedCardId != cardId || _state.value.month != month) return@onSuccess
                // Loading ends here only for the latest request. A stale result leaves
                // featureBusy set by the newer request untouched.
                _state.value = when (section) {
                    FeatureSection.FINANCINGS -> _state.value.copy(
                        featureBusy = false,
                        financings = result as List<FinancingDto>,
                    )
                    FeatureSection.PLANNING -> _state.value.copy(
                        featureBusy = false,
                        planning = result as PlanningOverviewDto,
                    )
                    FeatureSection.INBOX -> _state.value.copy(
                        featureBusy = false,
                        inbox = result as List<InboxItemDto>,
                    )
                    FeatureSection.INVOICE -> _state.value.copy(
                        featureBusy = false,
                        invoice = result as InvoiceDetailsDto,
                    )
                }
            }.onFailure { throwable ->
                if (_state.value.user?.id != userId || _state.value.selectedFeature != section || _state.value.selectedCardId != cardId || _state.value.month != month) return@onFailure
                _state.value = _state.value.copy(
                    featureBusy = false,
                    featureError = throwable.message ?: "Falha ao carregar os dados.",
                )
            }
        }
    }

    fun saveTransaction(draft: NewTransactionDraft) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching {
                repository.saveTransaction(draft)
            }.onSuccess {
                // saveRevision is a counter that rises by one on each successful save, so
                // observers get a changing value after every save.
                _state.value = _state.value.copy(
                    busy = false,
                    saveRevision = _state.value.saveRevision + 1,
                )
                // After saving, the dashboard, transactions, context and planning are all
                // reloaded.
                refreshAll()
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    busy = false,
                    error = throwable.message ?: "Não foi possível salvar o lançamento.",
                )
            }
        }
    }

    fun refreshDashboard() {
        val month = _state.value.month
        val userId = _state.value.user?.id
        viewModelScope.launch {
            runCatching {
                repository.dashboard(month)
            }.onSuccess { dashboard ->
                // Ignore results that arrive after the user or month changed
                if (_state.value.user?.id != userId || _state.value.month != month) return@onSuccess
                // A successful dashboard load also clears error, which may remove a message set by
                // another load.
                _state.value = _state.value.copy(
                    dashboard = dashboard,
                    error = null,
                )
            }.onFailure { throwable ->
                if (_state.value.user?.id != userId || _state.value.month != month) return@onFailure
                _state.value = _state.value.copy(error = throwable.message)
            }
        }
    }

    fun refreshTransactions() {
        val month = _state.value.month
        val userId = _state.value.user?.id
        viewModelScope.launch {
            runCatching {
                repository.unifiedItems(month)
            }.onSuccess { items ->
                // Ignore results that arrive after the user or month changed
                if (_state.value.user?.id != userId || _state.value.month != month) return@onSuccess
                // Only items whose origin is "transaction" can be selected. Intersecting drops
                // selected ids that are no longer in the list. For example, a selection of {3, 7}
                // against deletable ids {7, 9} becomes {7}.
                val deletableIds = items.filter { it.origin == "transaction" }.map { it.id }.toSet()
                _state.value = _state.value.copy(
                    items = items,
                    selectedTransactionIds = _state.value.selectedTransactionIds.intersect(deletableIds),
                    error = null,
                )
            }.onFailure { throwable ->
                if (_state.value.user?.id != userId || _state.value.month != month) return@onFailure
                _state.value = _state.value.copy(error = throwable.message)
            }
        }
    }

    fun toggleSelection(id: Long) {
        // Copies the set into a mutable one, so the previous state value is not changed.
        val selected = _state.value.selectedTransactionIds.toMutableSet()
        // add returns false when the id is already present, and then it is removed instead. For
        // example, toggling 5 on {5, 8} gives {8}, and toggling it again gives {5, 8}.
        if (!selected.add(id)) selected.remove(id)
        _state.value = _state.value.copy(selectedTransactionIds = selected)
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selectedTransactionIds = emptySet())
    }

    fun requestDelete(item: UnifiedItemDto) {
        // Only items whose origin is "transaction" can be deleted. Other origins are ignored.
        if (item.origin != "transaction") return
        _state.value = _state.value.copy(deleteCandidates = listOf(item))
    }

    fun requestBulkDelete() {
        val selected = _state.value.selectedTransactionIds
        // Builds candidates from the loaded items, so a selected id missing from items is skipped.
        // If nothing matches, deleteCandidates is left unchanged.
        val candidates = _state.value.items.filter { it.origin == "transaction" && selected.contains(it.id) }
        if (candidates.isNotEmpty()) {
            _state.value = _state.value.copy(deleteCandidates = candidates)
        }
    }

    fun cancelDelete() {
        _state.value = _state.value.copy(deleteCandidates = emptyList())
    }

    fun confirmDelete() {
        val candidates = _state.value.deleteCandidates
        // An empty candidate list means no deletion was requested, so nothing is sent.
        if (candidates.isEmpty()) return
        // Ids are captured before launching, so later changes to deleteCandidates do not affect
        // this request.
        val ids = candidates.map { it.id }.toSet()
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching {
                repository.deleteTransactions(ids)
            }.onSuccess {
                // Removes the deleted rows locally instead of reloading the list, and matches only
                // items whose origin is "transaction".
                val updatedItems = _state.value.items.filterNot { item -> item.origin == "transaction" && ids.contains(item.id) }
                _state.value = _state.value.copy(
                    busy = false,
                    items = updatedItems,
                    selectedTransactionIds = _state.value.selectedTransactionIds - ids,
                    deleteCandidates = emptyList(),
                )
                // Only the dashboard is reloaded, so its totals reflect the deletion.
                refreshDashboard()
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    busy = false,
                    deleteCandidates = emptyList(),
                    error = throwable.message ?: "Não foi possível excluir.",
                )
            }
        }
    }
}
