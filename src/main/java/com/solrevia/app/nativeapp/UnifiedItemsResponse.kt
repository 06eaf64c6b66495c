package com.solrevia.app.nativeapp

data class UnifiedItemsResponse(
    val ok: Boolean = false,
    val rows: List<UnifiedItemDto> = emptyList(),
)
