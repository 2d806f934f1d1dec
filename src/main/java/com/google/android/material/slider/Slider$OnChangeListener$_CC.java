/*
 * Static helper that hands an untyped value-change callback on to the listener's Slider-typed
 * onValueChange.
 */
package com.google.android.material.slider;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "8242bb6d592ef1ac4330a581dbbb13f3b1e3fd4bfb6e87c35bb891d39124e4da")
public final class Slider$OnChangeListener$_CC {
    public static void $default$onValueChange(Slider.OnChangeListener $this, Object slider, float value, boolean fromUser) {
        // Throws ClassCastException if slider isn't a Slider; value and fromUser pass through
        // unchanged.
        $this.onValueChange((Slider) slider, value, fromUser);
    }
}
