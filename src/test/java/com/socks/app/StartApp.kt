package com.socks.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: App, then MainActivity, under Robolectric as the Android host; it prints the
 * node list and writes the main screen to target/main-screen.png. With -Dnode=NAME it taps that
 * node and Start, and waits for the connection.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : HostTest() {
    @Test
    fun start() {
        launch()
        val node = System.getProperty("node")
        if (!node.isNullOrEmpty()) {
            node(node).performClick()
            activity.findViewById<View>(R.id.tvAction).performClick()
            Host.consent(activity, true)
            Host.waitFor { activity.isConnected }
            Thread.sleep(1500)
            Host.deliver()
        }
        val list = activity.findViewById<RecyclerView>(R.id.nodeListView)
        (0 until list.childCount).forEach { println("node: " + (list.getChildAt(it) as TextView).text) }
        println("button: " + text(R.id.tvAction))
        println("time: " + text(R.id.tvTime))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
    }
}
