// The start of the app (not a test; the README's start command runs it): Robolectric, the host
// here, starts the app's launcher activity, the stand-in USB flash drive is plugged in on a
// disk-image file (created with the given size if missing), the window is rendered to a PNG and
// what the screen shows is printed. The connection check is pointed at a socket on this machine.
package com.torbera.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.torbera.commons.Usb
import com.torbera.commons.Utils
import com.torbera.ventoy_app.MainActivity
import com.torbera.ventoy_app.R
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val image = File(System.getProperty("start.image"))
        val size = System.getProperty("start.size").let { text ->
            val unit = "KMGT".indexOf(text.last().uppercaseChar()) + 1
            (if (unit > 0) text.dropLast(1) else text).toLong() shl (10 * unit)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UsbFlashDrive.plug(image, size)
        val install = activity.findViewById<View>(R.id.btnInstall)
        val end = System.currentTimeMillis() + 20_000
        while (!(Usb.usbAvailable.value == true && install.isEnabled) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Drive: ${image.path}, ${image.length()} bytes, " +
            (if (Usb.usbAvailable.value == true) "available (${Usb.deviceSize} bytes)" else "not available"))
        println("Screen (${root.width}x${root.height}) rendered to ${png.path}:")
        print(root)
        Utils.alertDialog?.takeIf { it.isShowing }?.let { println("Dialog: " + shadowOf(it).title + ": " + shadowOf(it).message) }
        UsbFlashDrive.unplug()
    }

    /** The visible texts of the window, one view a line, with the state of buttons and boxes. */
    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || view.id != View.NO_ID)) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
            val state = when {
                view is CompoundButton -> if (view.isChecked) " [checked]" else " [not checked]"
                view.isClickable -> if (view.isEnabled) " [enabled]" else " [disabled]"
                else -> ""
            }
            println("  $id: \"${view.text}\"$state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    companion object {
        /** start.image and start.size (bytes, or with K, M, G or T) as arguments; start.png is where the window goes. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.image", File(args[0]).absolutePath)
            System.setProperty("start.size", args.getOrElse(1) { "1G" })
            System.setProperty("start.png", File(args.getOrElse(2) { "target/start.png" }).absolutePath)
            val server = ServerSocket(0)
            thread(isDaemon = true) { while (true) server.accept().close() }
            System.setProperty("connection.host", "127.0.0.1")
            System.setProperty("connection.port", server.localPort.toString())
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
