/*
 * Lists the four main tabs, and NativeUiState starts on DASHBOARD.
 */
package com.solrevia.app.nativeapp

enum class MainTab { DASHBOARD, TRANSACTIONS, CARDS, MORE }
