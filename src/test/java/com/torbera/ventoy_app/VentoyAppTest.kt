/*
 * Drives MainActivity under Robolectric as a user would: it plugs a drive backed by an image file
 * in a temporary folder, taps the install, update, clear, copy and download buttons, answers each
 * alert with OK, and checks the messages, the coin balance, the partition tables and the file
 * sizes on the drive. PickedFilesProvider serves a folder's files as documents, so the picker
 * result the test hands the fragment resolves to a real file. The helpers wait with pumpUntil on
 * visible state rather than fixed delays. jobsEnded counts each time isRunning turns false, which
 * lets copy and download wait for their job's end.
 */
package com.torbera.ventoy_app

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.torbera.commons.CoinsDialog
import com.torbera.commons.CoinsManager
import com.torbera.commons.Usb
import com.torbera.commons.Utils
import com.torbera.commons.drainUiQueues
import com.torbera.commons.pumpUntil
import com.torbera.filesystems.Manager
import com.torbera.filesystems.Transactor
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.stubs.UsbFlashDrive
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A documents provider over the files of a folder: what the system's picker hands the app. */
class PickedFilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The projection must be non-null. Each requested column is filled from the file, and columns
     * it does not handle come back null, so the cursor always has exactly one row.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection!!).apply {
            // The document ID is used as a path under root; for example, ID "linux.iso" gives
            // root/linux.iso.
            val file = File(root, DocumentsContract.getDocumentId(uri))
            addRow(projection.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME -> file.name
                    Document.COLUMN_SIZE -> file.length()
                    Document.COLUMN_MIME_TYPE -> "application/octet-stream"
                    Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE
                    else -> null
                }
            })
        }
    /**
     * The mode string is parsed as given, so "r" opens the file read-only and "rw" opens it for
     * reading and writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    /**
     * Type, insert, delete and update do nothing: they answer null or 0 rows.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Set by copy() before each pick. The provider instance is made by Robolectric, so the
         * folder is passed through this shared field.
         */
        lateinit var root: File
    }
}

/** The main screen driven as a user does, on the stand-in drive. */
@RunWith(RobolectricTestRunner::class)
class VentoyAppTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    /**
     * This is 2 GiB, or 2147483648 bytes. The GPT test derives the EFI partition's end from it:
     * 2147483648 / 2 / 512 = 2097152 sectors.
     */
    private val size = 2L * 1024 * 1024 * 1024
    /**
     * The path is relative to the module directory. Both version text views are compared with this
     * trimmed text.
     */
    private val version = File("src/main/assets/ventoy/version").readText().trim()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var fragment: VentoyFragment
    private var answered: AlertDialog? = null
    /**
     * Only differences in this count matter. observeForever may deliver a value that is already
     * there at once, so the starting value is not fixed.
     */
    private var jobsEnded = 0

    @Before
    fun start() {
        // Points the connection check at the local socket from connectionPort. These properties
        // are set before setup() builds the activity.
        System.setProperty("connection.host", "127.0.0.1")
        System.setProperty("connection.port", connectionPort.toString())
        activity = controller.setup().get()
        fragment = activity.supportFragmentManager.findFragmentByTag(VentoyFragment::class.java.name) as VentoyFragment
        fragment.isRunning.observeForever { if (!it) jobsEnded++ }
        // Starts from whatever dialog is already held, so answer() never takes a dialog from
        // before the test as the next alert.
        answered = Utils.alertDialog
    }

    /** The screen goes, so no later test's drive reaches it (the queues it uses outlive a test). */
    @After
    fun finish() {
        UsbFlashDrive.unplug()
        // Waits until the app has seen the drive go before destroying the activity.
        pumpUntil { Usb.usbAvailable.value == false }
        controller.pause().stop().destroy()
        drainUiQueues()
    }

    private fun plug() {
        UsbFlashDrive.plug(File(folder.root, "drive.img"), size)
        // The install button is enabled only once the drive has been taken in, so this waits for
        // that point.
        pumpUntil { fragment.btnInstall.isEnabled }
    }

    private fun coins(count: Int) {
        // Adds the difference, which may be negative. For example, a balance of 12 with count 2
        // adds -10, and a balance of 5 with count 10 adds 5.
        CoinsManager.addCoins(count - CoinsManager.coins.value!!)
        pumpUntil { CoinsManager.coins.value == count }
    }

    /** Taps the button once its one-second guard lets it. */
    private fun tap(button: View) = pumpUntil { button.performClick() }

    /** The message of the next alert, answered with OK. */
    private fun answer(): String {
        // The dialog must differ from the last one answered and must be showing, so the same alert
        // is never answered twice.
        pumpUntil { Utils.alertDialog !== answered && Utils.alertDialog?.isShowing == true }
        val dialog = Utils.alertDialog!!
        answered = dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The message is read after the click; the shadow still holds it.
        return shadowOf(dialog).message.toString()
    }

    private fun install(gpt: Boolean = false, secureBoot: Boolean = false, reserveGb: Int = 0) {
        fragment.swGpt.isChecked = gpt
        fragment.chkSecure.isChecked = secureBoot
        // The reserve checkbox is ticked only for a positive size, but the text is always set; for
        // example, 0 sets "0".
        fragment.requireView().findViewById<CheckBox>(R.id.chkPreventSpace).isChecked = reserveGb > 0
        fragment.requireView().findViewById<EditText>(R.id.etSpace).setText(reserveGb.toString())
        tap(fragment.btnInstall)
        assertEquals("All the data on the drive will be lost.\nThis costs 2 coins. Continue?", answer())
        assertEquals("Ventoy was installed on the drive.", answer())
        // Waits for both the device's version text and fsOps, so later copy and sizeOnDrive calls
        // find a file system.
        pumpUntil { fragment.tvVentoyInDevice.text == version && Usb.fsOps != null }
    }

    /** Picks the file in the picker and taps through the copy; waits for the job's end. */
    private fun copy(file: File, overwrite: Boolean = false) {
        PickedFilesProvider.root = file.parentFile!!
        val authority = "test.picked"
        // The provider is registered with the package manager under a filter for
        // DocumentsContract.PROVIDER_INTERFACE, so the URI is treated as a documents provider's
        // URI.
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, authority)
        val info = ProviderInfo().apply { this.authority = authority; packageName = application.packageName; name = PickedFilesProvider::class.java.name }
        shadowOf(application.packageManager).addOrUpdateProvider(info)
        shadowOf(application.packageManager).addIntentFilterForProvider(
            ComponentName(application.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // The count is taken before the tap, so the wait below counts only this copy's jobs.
        val ended = jobsEnded
        tap(fragment.btnCopy)
        // This is the ACTION_OPEN_DOCUMENT intent the fragment started. Its result is handed back
        // with the document URI for the file's name.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildDocumentUri(authority, file.name)))
        assertEquals("This costs 1 coin. Continue?", answer())
        if (overwrite) {
            assertEquals("The file is already on the drive. Replace it?", answer())
            assertEquals("This costs 1 coin. Continue?", answer())
            // On this path two jobs end, so the count must rise by 2: the first cost prompt, then
            // the replace prompt, then a second cost prompt.
            pumpUntil { jobsEnded == ended + 2 }
        } else {
            pumpUntil { jobsEnded == ended + 1 }
        }
    }

    /**
     * Gives null when the path cannot be opened on the drive.
     */
    private fun sizeOnDrive(path: String) = runBlocking { Usb.fsOps!!.openFile(path).value?.size }

    @Test
    fun startScreenWaitsForADriveAndShowsThePackageVersion() {
        val buttons = listOf(fragment.btnInstall, fragment.btnUpdate, fragment.btnClear, fragment.btnCopy, fragment.btnDownload)
        pumpUntil { fragment.tvVentoyInPackage.text == version }
        assertTrue(buttons.none { it.isEnabled })
        plug()
        pumpUntil { buttons.all { it.isEnabled } }
        assertEquals("", fragment.tvVentoyInDevice.text.toString())
        assertTrue(fragment.swGpt.isEnabled)
        UsbFlashDrive.unplug()
        pumpUntil { buttons.none { it.isEnabled } }
        // A drive over 2 TiB (READ CAPACITY(16)) can only take GPT
        UsbFlashDrive.plug(File(folder.root, "large.img"), 3L shl 40)
        pumpUntil { buttons.all { it.isEnabled } }
        assertEquals(3L shl 40, Usb.deviceSize)
        // At this size GPT is checked and the switch is locked.
        assertTrue(fragment.swGpt.isChecked && !fragment.swGpt.isEnabled)
    }

    @Test
    fun installOnMbrThenUpdateKeepsACopiedFileAndCleanRemovesTheBootLoader() {
        plug()
        coins(10)
        install()
        assertFalse(fragment.chkSecure.isChecked)
        // After an MBR install, the table holds two entries.
        assertEquals(2, runBlocking { MbrPartitionTable.read(Usb.blockDevice!!) }!!.entries.size)
        val picked = File(folder.newFolder("picked"), "linux.iso").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        copy(picked)
        assertEquals(300_000L, sizeOnDrive("/linux.iso"))
        // The balance is 10 - 2 for the install - 1 for the copy = 7. After that, the update costs
        // 2 (leaving 5) and clearing brings it to 3.
        assertEquals(7, CoinsManager.coins.value)

        tap(fragment.btnUpdate)
        assertEquals("Ventoy on the drive will be updated; the files on it are kept.\nThis costs 2 coins. Continue?", answer())
        assertEquals("Ventoy was updated on the drive.", answer())
        pumpUntil { Usb.fsOps != null }
        assertEquals(300_000L, sizeOnDrive("/linux.iso"))

        tap(fragment.btnClear)
        // This is the clear confirmation; its text is not checked.
        answer()
        assertEquals("Ventoy was removed from the drive.", answer())
        pumpUntil { fragment.tvVentoyInDevice.text.isEmpty() }
        assertNull(Usb.fsOps)
        assertTrue(runBlocking { MbrPartitionTable.read(Usb.blockDevice!!) }!!.entries.isEmpty())
        assertEquals(3, CoinsManager.coins.value)
    }

    @Test
    fun installOnGptWithSecureBootAndAReserveUnlessTooLittleWouldRemain() {
        plug()
        coins(2)
        fragment.requireView().findViewById<CheckBox>(R.id.chkPreventSpace).isChecked = true
        fragment.requireView().findViewById<EditText>(R.id.etSpace).setText("2")
        tap(fragment.btnInstall)
        // Reserving 2 GB of a 2 GiB drive is refused before any coin is taken, so the balance
        // stays at 2.
        assertEquals("Less than 100 MB of the drive would remain. Reserve less space.", answer())
        assertEquals(2, CoinsManager.coins.value)

        install(gpt = true, secureBoot = true, reserveGb = 1)
        assertTrue(fragment.chkSecure.isChecked)
        val (data, efi) = runBlocking { GuidPartitionTable.read(Usb.blockDevice!!) }!!.entries
        assertEquals(2048L, data.lba)
        // With a 1 GB reserve, the EFI partition's last LBA is 2097151, so the partitions end at
        // half the drive.
        assertEquals(size / 2 / 512, efi.lastLba + 1)
        assertTrue(Manager.getInstance().isSecureBoot(Transactor(Usb.massStorageDevice!!, Usb.blockDevice!!)))
        // The GPT install costs both coins, 2 - 2 = 0.
        assertEquals(0, CoinsManager.coins.value)
    }

    @Test
    fun tooFewCoinsOpenTheCoinsDialog() {
        plug()
        coins(1)
        tap(fragment.btnInstall)
        // The cost prompt is answered. With 1 coin for a 2-coin install, the coins dialog opens
        // instead and nothing is installed.
        answer()
        pumpUntil { activity.supportFragmentManager.findFragmentByTag(CoinsDialog::class.java.name) != null }
        assertEquals(1, CoinsManager.coins.value)
        assertNull(Usb.ventoyVersion)
    }

    @Test
    fun copyAsksBeforeReplacingAFileThatIsThere() {
        plug()
        coins(10)
        install()
        val picked = File(folder.newFolder("picked"), "disk.img").apply { writeBytes(ByteArray(5000)) }
        copy(picked)
        picked.writeBytes(ByteArray(9000))
        copy(picked, overwrite = true)
        assertEquals(9000L, sizeOnDrive("/disk.img"))
        // The balance is 10 - 2 - 1 - 1 = 6. The replacement copy leaves 9000 bytes on the drive.
        assertEquals(6, CoinsManager.coins.value)
    }

    @Test
    fun downloadFromAServerHereWhileBackIsRefused() {
        plug()
        coins(10)
        install()
        // Each byte is its index mod 251.
        val body = ByteArray(200_000) { (it % 251).toByte() }
        val release = CountDownLatch(1)
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/disk.iso") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use {
                it.write(body, 0, 1000)
                it.flush()
                // After the first 1000 bytes, the handler blocks until the latch is released. This
                // keeps the download running while back is pressed.
                release.await()
                it.write(body, 1000, body.size - 1000)
            }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/files/disk.iso"
        val ended = jobsEnded
        tap(fragment.btnDownload)
        val browser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK,
            Intent().putExtra("url", url).putExtra("length", body.size.toLong()).putExtra("fileName", "disk.iso"))
        assertEquals("This costs 1 coin. Continue?", answer())
        // A visible progress view means the job is under way.
        pumpUntil { fragment.requireView().findViewById<View>(R.id.progress_view).visibility == View.VISIBLE }
        activity.onBackPressed()
        // This runs about 200 ms of looper idling for the back press to take effect. The activity
        // must still not finish.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(activity.isFinishing)

        release.countDown()
        pumpUntil { jobsEnded == ended + 1 }
        server.stop(0)
        assertEquals(body.size.toLong(), sizeOnDrive("/disk.iso"))
        // The balance is 10 - 2 for the install - 1 for the download = 7. Once the job has ended,
        // back finishes the activity.
        assertEquals(7, CoinsManager.coins.value)
        activity.onBackPressed()
        pumpUntil { activity.isFinishing }
    }

    companion object {
        /** The connection check's address: a socket on this machine that answers. */
        private val connectionPort by lazy {
            val server = ServerSocket(0)
            thread(isDaemon = true) { while (true) server.accept().close() }
            server.localPort
        }
    }
}
