/*
 * Scales a graphics layer uniformly by the factor held in a Compose State.
 */
package com.solrevia.app.nativeapp

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class CardScaleLayerBlock(
  private val factorDelegate: State<Float>
) : (GraphicsLayerScope) -> Unit {

  override fun invoke(layer: GraphicsLayerScope) {
    // Read once so both axes get the same value.
    val f = factorDelegate.value
    layer.scaleX = f
    layer.scaleY = f
  }
}
