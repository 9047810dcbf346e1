/*
 * Tests the app's dialogs, progress views, view bindings and browser activity under Robolectric,
 * with a new MyActivity for each test. Utils.showAlertDialog queues alert dialogs, and the tests
 * read Utils.alertDialog to see which one is showing. pumpUntil waits for work posted to the main
 * looper. The @After step drains the UI queues, so work posted in one test does not run in the
 * next.
 */
package com.torbera.commons

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.torbera.commons.databinding.CoinsDialogBinding
import com.torbera.commons.databinding.FragmentCreateFileSystemDialogBinding
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(MyActivity::class.java).setup().get()

    /** Lets the queues finish their work: the main looper's leftovers are dropped between tests. */
    @After
    fun drainQueues() = drainUiQueues()

    /**
     * Returns null when there is no dialog, so pumpUntil conditions can compare titles without a
     * separate null check.
     */
    private fun title(dialog: AlertDialog?) = dialog?.let { shadowOf(it).title.toString() }

    @Test
    fun alertDialogsShowOneAfterAnotherAndOkRunsItsAction() {
        var okRuns = 0
        // Only the first dialog gets an OK action; the second has OK and Cancel and no action.
        Utils.showAlertDialog("First", "one", "OK", null, { okRuns++ })
        Utils.showAlertDialog("Second", "two", "OK", "Cancel")
        pumpUntil { Utils.alertDialog?.isShowing == true && title(Utils.alertDialog) == "First" }
        val first = Utils.alertDialog!!
        // Idles the looper for about 200 ms, giving the queue every chance to show the second
        // dialog early, which it must not do while the first is open.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertSame(first, Utils.alertDialog)
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second dialog appears only after the first is answered.
        pumpUntil { title(Utils.alertDialog) == "Second" && Utils.alertDialog!!.isShowing }
        assertEquals(1, okRuns)
        assertFalse(first.isShowing)
        Utils.alertDialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        pumpUntil { !Utils.alertDialog!!.isShowing }
        // okRuns is still 1 after Cancel on the second dialog.
        assertEquals(1, okRuns)
    }

    @Test
    fun connectionDialogShowsWhileTheAddressFailsAndGoesWhenItAnswers() {
        // Binding to port 0 yields a free port, and closing it again leaves nothing listening, so
        // the connection check fails.
        val port = ServerSocket(0).use { it.localPort }
        // The listener takes its host and port from these system properties.
        System.setProperty("connection.host", "127.0.0.1")
        System.setProperty("connection.port", port.toString())
        Connection.startConnectionListener()
        pumpUntil { Utils.alertDialog?.isShowing == true && title(Utils.alertDialog) == "No connection" }
        val dialog = Utils.alertDialog!!
        // stays open: the listener goes on checking for the rest of the run
        val server = ServerSocket(port)
        thread(isDaemon = true) { while (true) server.accept().close() }
        pumpUntil { !dialog.isShowing }
    }

    @Test
    fun createFileSystemDialogWantsANameAndAtLeast4MB() {
        // a card ignores a click while the activity holds no fragment
        assertFalse(MixCardView(activity).performClick())
        var result: Map<String, Any>? = null
        val dialog = CreateFileSystemDialog { result = it }
        dialog.showNow(activity.supportFragmentManager, "create")
        val view = dialog.requireView()
        val ok = view.findViewById<MixButton>(R.id.btnOK)
        val name = view.findViewById<EditText>(R.id.etFileName)
        val size = view.findViewById<EditText>(R.id.etFileSize)
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val unit = view.findViewById<Spinner>(R.id.spinnerSizeType)
        // Index 0 is the MB unit, as the 4 becoming 4194304 bytes below shows.
        unit.setSelection(0)
        // a selection reported without its item view, as a spinner not yet laid out gives
        unit.onItemSelectedListener!!.onItemSelected(unit, null, 0, 0)
        name.setText("disk")
        size.setText("3")
        // 3 MB is below the 4 MB minimum, so OK stays disabled until the size reaches 4.
        assertFalse(ok.isEnabled)
        size.setText("4")
        assertTrue(ok.isEnabled)
        name.setText("")
        // An empty name disables OK again, even with a valid size.
        assertFalse(ok.isEnabled)
        name.setText("disk:1")
        // The colon is dropped from the name, the size becomes 4 * 1024 * 1024 = 4194304 bytes,
        // and NTFS is the file system picked by default.
        assertTrue(ok.performClick())
        assertEquals(mapOf("name" to "disk1", "size" to 4194304L, "fileSystem" to "NTFS"), result)
    }

    @Test
    fun progressViewsFollowTheirUpdates() {
        val fragment = ProgressFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        var cancelled = false
        // Only total values are given here, and they are floats.
        fragment.update(title = "Copying", msg = "a.iso", totalCur = 5f, totalMax = 10f, showWarning = false, mOnCancel = { cancelled = true })
        pumpUntil { fragment.tvTitle?.text == "Copying" }
        assertEquals("a.iso", fragment.tvMsg!!.text.toString())
        // Both values are shown with two decimals and a leading space; the bar below takes 5 and
        // 10 as its progress and max.
        assertEquals(" 5.00/ 10.00", fragment.tvTotalPercentage!!.text.toString())
        assertEquals(5, fragment.progressBarTotalV!!.progress)
        assertEquals(10, fragment.progressBarTotalV!!.max)
        assertEquals(View.VISIBLE, fragment.layoutTotalProgress!!.visibility)
        // With no current values given, the current-progress row stays hidden.
        assertEquals(View.GONE, fragment.layoutCurrentProgress!!.visibility)
        assertEquals(View.GONE, fragment.tvWarning!!.visibility)
        fragment.btnCancel!!.performClick()
        // The cancel button calls the mOnCancel callback passed to update.
        assertTrue(cancelled)

        val dialog = ProgressDialog.newInstance()
        // update is called before show, so the dialog must keep the values and apply them once its
        // view exists.
        dialog.update(title = "Installing", currentCur = 1f, currentMax = 4f)
        dialog.show(activity.supportFragmentManager, "progress")
        pumpUntil { dialog.isAdded && dialog.view != null }
        val view = dialog.requireView()
        assertEquals("Installing", view.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        assertEquals(" 1.00/ 4.00", view.findViewById<android.widget.TextView>(R.id.tv_current_percentage).text.toString())
        // No cancel callback was passed, so the cancel button is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_cancel).visibility)
        val msg = view.findViewById<android.widget.TextView>(R.id.tv_msg)
        // The message row stays hidden until a message is set, and becomes visible after the next
        // update.
        assertEquals(View.GONE, msg.visibility)
        dialog.update(title = "Installing", msg = "b.iso")
        pumpUntil { msg.text.toString() == "b.iso" }
        assertEquals(View.VISIBLE, msg.visibility)
        dialog.dismiss()
        pumpUntil { !dialog.isAdded }
    }

    @Test
    fun bindingsBindTheirLayoutsAndTheBrowserReturnsADownload() {
        val inflater = LayoutInflater.from(activity)
        val create = FragmentCreateFileSystemDialogBinding.inflate(inflater)
        assertSame(create.root.findViewById<View>(R.id.btnOK), create.btnOK)
        val coins = CoinsDialogBinding.inflate(inflater)
        assertSame(coins.root.findViewById<View>(R.id.iv_ads), coins.ivAds)
        // Binding a layout that lacks the expected views throws NullPointerException.
        val missing = assertThrows(NullPointerException::class.java) { CoinsDialogBinding.bind(LinearLayout(activity)) }
        // The exception message ends with the id of a missing view.
        assertTrue(missing.message!!.endsWith("id/btn_10_coins"))

        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val webView = browser.findViewById<WebView>(R.id.activity_main_webview)
        // A download started in the WebView finishes the activity with RESULT_OK, handing back the
        // URL, the length and a file name taken from the URL's last path segment.
        shadowOf(webView).downloadListener.onDownloadStart("http://localhost/files/disk.iso", "", "", "application/x-iso9660-image", 2048L)
        assertTrue(browser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
        val data = shadowOf(browser).resultIntent
        assertEquals("http://localhost/files/disk.iso", data.getStringExtra("url"))
        assertEquals(2048L, data.getLongExtra("length", 0))
        assertEquals("disk.iso", data.getStringExtra("fileName"))
    }
}
