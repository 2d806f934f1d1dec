/*
 * Robolectric tests of app start-up, small utilities and the slider listener helpers, run on the
 * Host that HostTest boots. The first test checks what start-up left: GlobalService started first,
 * the notification channel, Core's configure intent aimed at MainActivity, MobileAds initialised
 * and Core's WorkManager configuration in use. It then deletes the channel and checks that a
 * configuration change creates it again. The slider tests call each _CC helper with a proxy
 * listener that records every call. They check that the calls reach the typed listener and that a
 * first argument of another type throws ClassCastException.
 */
package com.socks.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.os.Process
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.ads.MobileAds
import com.google.android.material.slider.`RangeSlider$OnChangeListener$_CC`
import com.google.android.material.slider.`RangeSlider$OnSliderTouchListener$_CC`
import com.google.android.material.slider.`Slider$OnChangeListener$_CC`
import com.google.android.material.slider.`Slider$OnSliderTouchListener$_CC`
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import com.socks.app.service.GlobalService
import com.socks.app.util.formatTimeStr
import com.socks.app.util.timeStamp2DateStr
import com.syritra.westvpn.ads.utils.DisplayUtils
import com.syritra.westvpn.ads.utils.ProcessUtils
import com.tikchat.westvpn.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.TimeZone

class AppTest : HostTest() {
    private val app get() = Host.app

    @Test
    fun appStartInitialisesCoreServiceAdsAndWorkManager() {
        assertEquals(GlobalService::class.java.name, Host.started.first())
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(Core.CHANNEL_ID))
        assertEquals(MainActivity::class.java.name, shadowOf(Core.configureIntent).savedIntent.component!!.className)
        assertTrue(MobileAds.initialized)
        WorkManager.getInstance(app)
        // getInstance just above creates the instance if needed. Its configuration is then
        // compared with Core's by identity.
        assertSame(Core.getWorkManagerConfiguration(), WorkManagerImpl.getInstance(app)!!.configuration)

        notifications.deleteNotificationChannel(Core.CHANNEL_ID)
        // The channel was deleted just above, so it exists afterwards only if
        // onConfigurationChanged creates it again.
        app.onConfigurationChanged(app.resources.configuration)
        assertNotNull(notifications.getNotificationChannel(Core.CHANNEL_ID))
    }

    @Test
    fun utilities() {
        // 3,725,000 ms is 1 h 2 min 5 s, and 90,061,000 ms is 25 h 1 min 1 s, so hours don't wrap
        // at 24.
        assertEquals("01:02:05", formatTimeStr(3_725_000))
        assertEquals("25:01:01", formatTimeStr(90_061_000))
        val zone = TimeZone.getDefault()
        // The default zone is UTC only for this check and is restored afterwards so other tests
        // keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // 97,445,000 ms is one day plus 3 h 4 min 5 s after the epoch.
            assertEquals("1970-01-02 03:04:05", timeStamp2DateStr(97_445_000))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals(app.resources.configuration.screenWidthDp, DisplayUtils.getScreenWidth(app))

        assertTrue(ProcessUtils.isMainProcess(app))
        // A process list holding only a ":remote" process with this pid makes the current process
        // count as not the main one.
        val other = ActivityManager.RunningAppProcessInfo("${app.packageName}:remote", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(other))
        assertFalse(ProcessUtils.isMainProcess(app))
    }

    private val calls = mutableListOf<String>()

    /** A listener of the given type that writes down each call it gets. */
    private fun <T> listener(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            calls += "${type.name.substringAfterLast('.')}.${method.name}${args.toList()}"
            // Returning null suits the listeners' void methods.
            null
        })

    @Test
    fun sliderCallbacksForwardToTypedListeners() {
        val sliderTouch = listener(Slider.OnSliderTouchListener::class.java)
        val rangeTouch = listener(RangeSlider.OnSliderTouchListener::class.java)
        `Slider$OnChangeListener$_CC`.`$default$onValueChange`(listener(Slider.OnChangeListener::class.java), null, 0.5f, true)
        `Slider$OnSliderTouchListener$_CC`.`$default$onStartTrackingTouch`(sliderTouch, null)
        `Slider$OnSliderTouchListener$_CC`.`$default$onStopTrackingTouch`(sliderTouch, null)
        `RangeSlider$OnChangeListener$_CC`.`$default$onValueChange`(listener(RangeSlider.OnChangeListener::class.java), null, 2f, false)
        `RangeSlider$OnSliderTouchListener$_CC`.`$default$onStartTrackingTouch`(rangeTouch, null)
        `RangeSlider$OnSliderTouchListener$_CC`.`$default$onStopTrackingTouch`(rangeTouch, null)
        assertEquals(
            listOf(
                "Slider\$OnChangeListener.onValueChange[null, 0.5, true]",
                "Slider\$OnSliderTouchListener.onStartTrackingTouch[null]",
                "Slider\$OnSliderTouchListener.onStopTrackingTouch[null]",
                "RangeSlider\$OnChangeListener.onValueChange[null, 2.0, false]",
                "RangeSlider\$OnSliderTouchListener.onStartTrackingTouch[null]",
                "RangeSlider\$OnSliderTouchListener.onStopTrackingTouch[null]"
            ), calls
        )
    }

    @Test
    fun sliderCallbacksRejectOtherTypes() {
        assertThrows(ClassCastException::class.java) {
            // Any() is not a Slider, so the helper's cast throws.
            `Slider$OnChangeListener$_CC`.`$default$onValueChange`(listener(Slider.OnChangeListener::class.java), Any(), 0f, false)
        }
        assertThrows(ClassCastException::class.java) {
            `Slider$OnSliderTouchListener$_CC`.`$default$onStartTrackingTouch`(listener(Slider.OnSliderTouchListener::class.java), "slider")
        }
        assertThrows(ClassCastException::class.java) {
            `RangeSlider$OnChangeListener$_CC`.`$default$onValueChange`(listener(RangeSlider.OnChangeListener::class.java), Any(), 0f, false)
        }
        assertThrows(ClassCastException::class.java) {
            `RangeSlider$OnSliderTouchListener$_CC`.`$default$onStopTrackingTouch`(listener(RangeSlider.OnSliderTouchListener::class.java), 1)
        }
    }
}
