/*
 * Application startup. It initialises Core with MainActivity, enables vector resources for compat
 * views, starts GlobalService and then initialises ads. Afterwards it refreshes Core's
 * notification channels on each configuration change and hands Core's WorkManager configuration to
 * WorkManager.
 */
package com.socks.app.base

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.socks.app.MainActivity
import com.socks.app.service.GlobalService
import com.syritra.westvpn.ads.AdsManager
import com.tikchat.westvpn.core.Core

class App : Application(), Configuration.Provider {

    companion object {
        const val TAG = "svclog"
    }

    override fun onCreate() {
        super.onCreate()
        Core.init(this, MainActivity::class)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Any exception from starting the service is swallowed, so a refused start does not crash
        // the app and ads are still initialised.
        try {
            startService(Intent(this, GlobalService::class.java))
        } catch (e: Exception) {
        }

        initAds()
    }

    private fun initAds() {
        AdsManager.initialize(this)
    }

    // 配置改变处理
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }

    /**
     * WorkManager asks for this through Configuration.Provider and gets Core's configuration.
     */
    override fun getWorkManagerConfiguration(): Configuration = Core.getWorkManagerConfiguration()
}
