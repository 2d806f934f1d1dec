/*
 * Static helper that hands an untyped value-change callback on to the listener's RangeSlider-typed
 * onValueChange.
 */
package com.google.android.material.slider;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "8242bb6d592ef1ac4330a581dbbb13f3b1e3fd4bfb6e87c35bb891d39124e4da")
public final class RangeSlider$OnChangeListener$_CC {
    public static void $default$onValueChange(RangeSlider.OnChangeListener $this, Object rangeSlider, float value, boolean fromUser) {
        // Throws ClassCastException if rangeSlider isn't a RangeSlider; value and fromUser pass
        // through unchanged.
        $this.onValueChange((RangeSlider) rangeSlider, value, fromUser);
    }
}
