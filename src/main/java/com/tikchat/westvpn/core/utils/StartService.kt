package com.tikchat.westvpn.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.tikchat.westvpn.core.Core

/**
 * Asks for the VPN permission where it is not held yet and starts the core's service once it is.
 * The result is true when the permission was refused.
 */
class StartService : ActivityResultContract<Void?, Boolean>() {
    private var consentIntent: Intent? = null

    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        consentIntent = VpnService.prepare(context)
        if (consentIntent != null) return null
        Core.startService()
        return SynchronousResult(false)
    }

    override fun createIntent(context: Context, input: Void?) = consentIntent!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) return true
        Core.startService()
        return false
    }
}
