package com.socks.app

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.socks.app.base.App
import com.socks.app.service.GlobalService
import com.tikchat.westvpn.core.bg.VpnService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/**
 * The part of Android that Robolectric leaves out for this app: it creates the app's services when
 * the app starts or binds them, delivers the intents they are started with and hands their binders
 * to the app's bindService calls.
 */
object Host {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val bindIntents = mutableListOf<Intent.FilterComparison>()

    /** The services that were started, in order. */
    val started = mutableListOf<String>()

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** After App.onCreate: the services it started and those they bind. */
    fun boot() {
        services.clear()
        bindIntents.clear()
        started.clear()
        bindable(Intent(app, VpnService::class.java).setAction(VpnService.ACTION_BIND))
        deliver()
        bindable(Intent(app, GlobalService::class.java))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>) = controller(ComponentName(app, type)).get() as T

    private fun controller(component: ComponentName) = services.getOrPut(component.className) {
        Robolectric.buildService(Class.forName(component.className) as Class<out Service>).create()
    }

    private fun bindable(intent: Intent) {
        val binder = controller(intent.component!!).get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
        bindIntents += Intent.FilterComparison(intent)
    }

    /** Runs the main looper and hands each started service its intent. */
    fun deliver() {
        var startId = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: break
            if (Intent.FilterComparison(intent) in bindIntents) continue
            started += intent.component!!.className
            controller(intent.component!!).withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The user's answer to the VPN consent dialog that the activity asked for. */
    fun consent(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Delivers until the condition holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            deliver()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun shutdown() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}

/** Boots the host for each test, launches the main screen and reads its views. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    val activity: MainActivity get() = controller.get()

    @Before
    fun boot() = Host.boot()

    @After
    fun shutdown() = Host.shutdown()

    fun launch() {
        controller.setup()
        Host.deliver()
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun nodes(): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.nodeListView)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    fun node(name: String) = nodes().first { it.text == name }

    /** Taps the node, then Start, and accepts the VPN consent dialog. */
    fun start(name: String) {
        node(name).performClick()
        activity.findViewById<TextView>(R.id.tvAction).performClick()
        Host.consent(activity, true)
    }

    fun color(name: String) = (node(name).background as ColorDrawable).color

    fun colorOf(id: Int) = activity.getColor(id)

    fun banner(): View? = activity.findViewById<ViewGroup>(R.id.ad_container).getChildAt(0)

    fun logged(text: String) = ShadowLog.getLogsForTag("svclog").any { it.msg.startsWith(text) }
}
