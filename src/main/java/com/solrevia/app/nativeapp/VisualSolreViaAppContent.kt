/*
 * Picks one top-level screen from the shared UI state and draws optional overlays on top of it.
 * The `when` branches are checked in order: splash while booting, then login, then the biometric
 * lock, then the home screen. The caller owns the sheet and notice flags, and this function clears
 * them on dismiss. The view model handles login, home actions, saving entries and deletion.
 * Overlays come after the screen in the code, so they draw above it.
 */
package com.solrevia.app.nativeapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VisualSolreViaAppContent(
    viewModel: SolreViaViewModel,
    biometricEnabled: Boolean,
    biometricUnlocked: Boolean,
    onBiometricUnlock: () -> Unit,
    onLockScreenLogout: () -> Unit,
    openNewEntry: () -> Unit,
    onBiometricToggle: () -> Unit,
    stateDelegate: State<NativeUiState>,
    showEntryDelegate: MutableState<Boolean>,
    transferNoticeDelegate: MutableState<Boolean>,
    appNoticeDelegate: MutableState<Boolean>
) {
    // Read-only; each recomposition sees the latest NativeUiState from the caller.
    val state by stateDelegate
    // Delegated `var`s write straight into the caller's MutableState, so setting a flag to false
    // here also changes it for the caller.
    var showEntry by showEntryDelegate
    var transferNotice by transferNoticeDelegate
    var appNotice by appNoticeDelegate

    when {
        state.booting -> VisualSplash()
        !state.authenticated -> VisualLogin(state.busy, state.error, viewModel::login)
        // Reached only once authenticated; if biometrics are off, the lock is skipped and home
        // shows.
        biometricEnabled && !biometricUnlocked -> VisualBiometricLock(onBiometricUnlock, onLockScreenLogout)
        else -> VisualHome(
            state = state,
            selectTab = viewModel::selectTab,
            refresh = viewModel::refreshAll,
            changeMonth = viewModel::changeMonth,
            logout = viewModel::logout,
            openNewEntry = openNewEntry,
            openTransferNotice = { transferNotice = true },
            openAppNotice = { appNotice = true },
            openFeature = viewModel::openFeature,
            openInvoice = viewModel::openInvoice,
            closeFeature = viewModel::closeFeature,
            refreshFeature = viewModel::refreshFeature,
            biometricEnabled = biometricEnabled,
            biometricShortcut = onBiometricToggle,
            toggleSelection = viewModel::toggleSelection,
            clearSelection = viewModel::clearSelection,
            requestDelete = viewModel::requestDelete,
            requestBulkDelete = viewModel::requestBulkDelete
        )
    }

    // A flag left true is ignored while logged out or for role "readonly". A null user passes,
    // because null != "readonly".
    if (state.authenticated && showEntry && state.user?.role != "readonly") {
        ModalBottomSheet(
            onDismissRequest = { showEntry = false },
            containerColor = Panel
        ) {
            // The trailing lambda lets the sheet hide itself by clearing showEntry.
            VisualEntrySheet(state.context, state.busy, state.error, viewModel::saveTransaction) { showEntry = false }
        }
    }

    // Not gated on authentication, so a pending notice still shows over splash or login.
    if (transferNotice) {
        AlertDialog(
            onDismissRequest = { transferNotice = false },
            confirmButton = { TextButton(onClick = { transferNotice = false }) { Text("Fechar") } },
            title = { Text("Aviso") },
            text = { Text("O app não executa transferência. No arquivo DFN1, selecione Transferências e marque a transferência como realizada no aplicativo do banco antes de descarregar a fatura.") }
        )
    }

    if (appNotice) {
        AlertDialog(
            onDismissRequest = { appNotice = false },
            confirmButton = { TextButton(onClick = { appNotice = false }) { Text("Fechar") } },
            title = { Text("Aviso") },
            text = {
                Text("Esta aplicação apoia o utilizador na gestão financeira e não executa transferências, compras ou pagamentos. Todas as operações són confirmadas e efetuadas manualmente através do aplicativo oficial do banco ou instituição financeira.")
            }
        )
    }

    // Stays open until the view model empties deleteCandidates through cancelDelete or
    // confirmDelete.
    if (state.deleteCandidates.isNotEmpty()) {
        VisualDeleteDialog(
            candidates = state.deleteCandidates,
            busy = state.busy,
            dismiss = viewModel::cancelDelete,
            confirm = viewModel::confirmDelete
        )
    }
}
