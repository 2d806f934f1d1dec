/*
 * Static helpers that hand untyped touch start and stop callbacks on to the listener's
 * RangeSlider-typed methods, casting the slider argument first.
 */
package com.google.android.material.slider;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "8242bb6d592ef1ac4330a581dbbb13f3b1e3fd4bfb6e87c35bb891d39124e4da")
public final class RangeSlider$OnSliderTouchListener$_CC {
    public static void $default$onStartTrackingTouch(RangeSlider.OnSliderTouchListener $this, Object slider) {
        // Throws ClassCastException if slider isn't a RangeSlider.
        $this.onStartTrackingTouch((RangeSlider) slider);
    }

    public static void $default$onStopTrackingTouch(RangeSlider.OnSliderTouchListener $this, Object slider) {
        // Same cast rule as the start callback.
        $this.onStopTrackingTouch((RangeSlider) slider);
    }
}
