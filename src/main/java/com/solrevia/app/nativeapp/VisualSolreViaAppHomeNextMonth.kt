package com.solrevia.app.nativeapp

// Moves the home view one month forward.
internal fun VisualSolreViaAppHomeNextMonth(onChangeMonth: (Int) -> Unit): () -> Unit = { onChangeMonth(1) }
