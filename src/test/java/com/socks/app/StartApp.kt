package com.socks.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: App, then MainActivity, under Robolectric as the Android host; it prints the
 * node list and writes the main screen to target/main-screen.png. With -Dnode=NAME it taps that
 * node and Start, and waits for the connection.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.boot()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.deliver()
        val list = activity.findViewById<RecyclerView>(R.id.nodeListView)
        val node = System.getProperty("node")
        if (!node.isNullOrEmpty()) {
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { (it as TextView).text == node }.performClick()
            activity.findViewById<TextView>(R.id.tvAction).performClick()
            Host.consent(activity, true)
            Host.waitFor { activity.isConnected }
            Thread.sleep(1500)
            Host.deliver()
        }
        (0 until list.childCount).forEach { println("node: " + (list.getChildAt(it) as TextView).text) }
        println("button: " + activity.findViewById<TextView>(R.id.tvAction).text)
        println("time: " + activity.findViewById<TextView>(R.id.tvTime).text)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
        Host.shutdown()
    }
}
