// Stand-in for the marker that the R8 build tool puts on classes it synthesizes; no served package
// holds it.
package com.android.tools.r8.annotations

annotation class SynthesizedClassV2(val kind: Int, val versionHash: String)
