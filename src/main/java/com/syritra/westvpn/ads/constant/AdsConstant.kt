package com.syritra.westvpn.ads.constant

/**
 * Holds banner ad unit ids. Only MAIN_BANNER_ID is visible outside this object, and it takes
 * BANNER_ID.
 */
internal object AdsConstant {
    private const val BANNER_ID =
        "ca-app-pub-0000000000000000/0000000000" //正式版广告的id
    private const val BANNER_TEST_ID =
        "ca-app-pub-3940256099942544/6300978111" //测试版广告的id，这个是 Google账号提供的测试id。

    val MAIN_BANNER_ID = BANNER_ID

}
