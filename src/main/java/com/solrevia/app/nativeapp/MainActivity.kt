package com.solrevia.app.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * The app's start. The server address is the setting [KEY_BASE_URL] in [SETTINGS]; without it the
 * repository's default is used.
 */
class MainActivity : ComponentActivity() {
    private val settings: SharedPreferences by lazy { getSharedPreferences(SETTINGS, Context.MODE_PRIVATE) }

    private val viewModel: SolreViaViewModel by viewModels {
        viewModelFactory {
            initializer {
                val baseUrl = settings.getString(KEY_BASE_URL, null) ?: SolreViaRepository.DEFAULT_BASE_URL
                SolreViaViewModel(SolreViaRepository.create(SessionStore(applicationContext), baseUrl))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { VisualSolreViaApp(viewModel, settings) }
    }

    companion object {
        const val SETTINGS = "solrevia_settings"
        const val KEY_BASE_URL = "base_url"
        const val KEY_BIOMETRIC = "biometric_enabled"
    }
}

/** Root composable: holds the entry sheet, notice and biometric state around the app's content. */
@Composable
internal fun VisualSolreViaApp(viewModel: SolreViaViewModel, settings: SharedPreferences) {
    val context = LocalContext.current
    val stateDelegate = viewModel.state.collectAsState()
    val showEntry = rememberSaveable(init = VisualSolreViaAppShowEntry)
    val transferNotice = rememberSaveable { mutableStateOf(false) }
    val appNotice = rememberSaveable { mutableStateOf(false) }
    // Kept across restarts; when on, every start opens on the lock screen.
    var biometricEnabled by remember { mutableStateOf(settings.getBoolean(MainActivity.KEY_BIOMETRIC, false)) }
    var biometricUnlocked by rememberSaveable { mutableStateOf(false) }
    val saveRevision = stateDelegate.value.saveRevision
    // A successful save bumps saveRevision, which closes the sheet; the revision acted on outlives a recreation.
    var closedRevision by rememberSaveable { mutableStateOf(saveRevision) }
    LaunchedEffect(saveRevision) { if (saveRevision != closedRevision) { closedRevision = saveRevision; showEntry.value = false } }
    MaterialTheme {
        VisualSolreViaAppContent(
            viewModel = viewModel,
            biometricEnabled = biometricEnabled,
            biometricUnlocked = biometricUnlocked,
            onBiometricUnlock = { promptBiometric(context) { biometricUnlocked = true } },
            onLockScreenLogout = viewModel::logout,
            openNewEntry = { showEntry.value = true },
            onBiometricToggle = {
                biometricEnabled = !biometricEnabled
                // Turning the lock on from inside the app doesn't lock the running session.
                biometricUnlocked = biometricEnabled
                settings.edit().putBoolean(MainActivity.KEY_BIOMETRIC, biometricEnabled).apply()
            },
            stateDelegate = stateDelegate,
            showEntryDelegate = showEntry,
            transferNoticeDelegate = transferNotice,
            appNoticeDelegate = appNotice,
        )
    }
}

/** Shows the system biometric prompt; only a successful authentication unlocks. */
private fun promptBiometric(context: Context, onSuccess: () -> Unit) {
    val executor = context.mainExecutor
    BiometricPrompt.Builder(context)
        .setTitle("Desbloquear SolreVia")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        .build()
        .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
        })
}
