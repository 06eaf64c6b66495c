package com.solrevia.app.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial value factory for the "new entry" sheet visibility state.
internal val VisualSolreViaAppShowEntry: () -> MutableState<Boolean> = { mutableStateOf(false) }
