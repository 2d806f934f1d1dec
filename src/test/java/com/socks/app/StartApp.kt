package com.socks.app

import android.graphics.Bitmap
import android.graphics.Canvas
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
            start(node)
            Host.waitFor { activity.isConnected }
            Thread.sleep(1500)
            Host.deliver()
        }
        nodes().forEach { println("node: " + it.text) }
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
