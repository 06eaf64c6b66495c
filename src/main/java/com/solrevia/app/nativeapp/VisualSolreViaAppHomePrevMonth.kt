package com.solrevia.app.nativeapp

// Moves the home view one month back.
internal fun VisualSolreViaAppHomePrevMonth(onChangeMonth: (Int) -> Unit): () -> Unit = { onChangeMonth(-1) }
