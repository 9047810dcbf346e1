/*
 * Tests the shared helpers in Utils and SecurePreferences under Robolectric: size texts, file name
 * cleaning, rounding to 256 MiB, stored purchases, encrypted preferences, and the file and
 * internet pickers. The helpers pumpUntil and drainUiQueues run the main looper so that work
 * posted through the QueuesManager queues completes inside a test. TestDocumentsProvider answers
 * the queries DocumentFile makes, so a picked document URI resolves to a file. The picker test
 * registers that provider with the shadow package manager before it builds the activity, starts
 * each pick, and then hands the result back through the shadow activity.
 */
package com.torbera.commons

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.documentfile.provider.DocumentFile
import com.android.billingclient.api.Purchase
import com.torbera.security.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until done() holds (the queues hand work between threads). */
internal fun pumpUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    // The deadline is fixed once. It is checked before each idle, so a condition that never holds
    // throws IllegalStateException("timed out") instead of hanging the run.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle() runs every main-looper task that is due now, and the short sleep gives worker
        // threads time to post more work before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lets the UI queues, which live for the whole run, finish their work before the next test. */
internal fun drainUiQueues() {
    // Both queues outlive a single test, so work left in them could otherwise run during the next
    // test.
    for (queue in listOf(QueuesManager.jobDialogsQueue, QueuesManager.jobUIQueue)) {
        var drained = false
        // Waiting for this marker task counts as draining only if the queue runs its tasks in the
        // order they were submitted.
        queue.submit { drained = true }
        pumpUntil { drained }
    }
}

/** Answers the queries that DocumentFile makes, like a documents provider: each id a writable file. */
class TestDocumentsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Builds one row whose columns follow the requested projection. The document id is taken from
     * the URI itself, so any id is answered as an existing file, and columns not handled come back
     * null. A query without a projection throws at projection!!.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection!!).apply {
            addRow(projection.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> DocumentsContract.getDocumentId(uri)
                    Document.COLUMN_MIME_TYPE -> "application/octet-stream"
                    // These flags mark the document as writable and deletable.
                    Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
                    else -> null
                }
            })
        }
    /**
     * Nothing else is ever asked of this provider: there is no type, inserts give null and deletes
     * or updates change 0 rows.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * The Robolectric application, which is set up fresh for each test.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sizeTextsChangeUnitAtTheirBoundaries() {
        // Exact sizes switch unit at powers of 1024. 1023 stays in bytes, 1024 is "1 KB" with no
        // decimals, and 1536 / 1024 = 1.5 shows as "1.50 KB". A negative size gives "0 Byte".
        assertEquals("1023 B", Utils.getExactReadableSize(1023))
        assertEquals("1 KB", Utils.getExactReadableSize(1024))
        assertEquals("1.50 KB", Utils.getExactReadableSize(1536))
        assertEquals("1 MB", Utils.getExactReadableSize(1048576))
        assertEquals("1 GB", Utils.getExactReadableSize(1073741824L))
        assertEquals("2 TB", Utils.getExactReadableSize(2 * 1099511627776L))
        assertEquals("0 Byte", Utils.getExactReadableSize(-1))
        // Readable sizes move up a unit once the value reaches 1000 of the smaller one. 1000 /
        // 1024 = 0.977 gives "0.98 KB", 1_000_000 / 1024 = 976.56 stays in KB, and 1_024_000 /
        // 1048576 = 0.977 gives "0.98 MB".
        assertEquals("999 B", Utils.getReadableSize(999))
        assertEquals("0.98 KB", Utils.getReadableSize(1000))
        assertEquals("976.56 KB", Utils.getReadableSize(1_000_000))
        assertEquals("0.98 MB", Utils.getReadableSize(1_024_000))
        assertEquals("0.98 GB", Utils.getReadableSize(1_048_576_000L))
        assertEquals("0.98 TB", Utils.getReadableSize(1_073_741_824_000L))
        assertEquals("0 Byte", Utils.getReadableSize(-5))
    }

    @Test
    fun fileNamesAreSanitisedAndSizesRoundedTo256MiB() {
        // Each of * ? < > : | becomes an underscore. Spaces, hyphens and dots are kept as they
        // are.
        assertEquals("a_b_c_d_e_f_.txt", Utils.sanitizeFilename("a*b?c<d>e:f|.txt"))
        assertEquals("plain name-1.iso", Utils.sanitizeFilename("plain name-1.iso"))
        // m is 256 MiB (268435456 bytes). 0 stays 0, 1 and m both give m, and m + 1 gives 2m, so
        // the result is the next multiple of m at or above the size.
        val m = 268435456L
        assertEquals(0L, Utils.roundToNearestTopOf256M(0))
        assertEquals(m, Utils.roundToNearestTopOf256M(1))
        assertEquals(m, Utils.roundToNearestTopOf256M(m))
        assertEquals(2 * m, Utils.roundToNearestTopOf256M(m + 1))
    }

    @Test
    fun purchaseListIsSavedAndReadBack() {
        // A Purchase built from its JSON and a signature. The round trip must keep the token, the
        // order id and the signature.
        val purchase = Purchase("""{"orderId":"GPA.1","packageName":"p","productId":"coins_5","purchaseToken":"tok","purchaseState":0}""", "sig")
        Utils.savePurchaseListToSharedPreferences("purchases", arrayListOf(purchase))
        val read = Utils.getPurchaseListFromSharedPreferences("purchases")
        assertEquals(1, read.size)
        assertEquals("tok", read[0].purchaseToken)
        assertEquals("GPA.1", read[0].orderId)
        assertEquals("sig", read[0].signature)
        // A key that was never saved reads as an empty list, not null.
        assertTrue(Utils.getPurchaseListFromSharedPreferences("none").isEmpty())
    }

    @Test
    fun securePreferencesSurviveANewInstanceAndAreNotPlainText() {
        // commit() writes synchronously, so the new instance below reads what is on disk.
        SecurePreferences(context, "password", "secure").edit().putString("coins_key", "42 coins").putInt("count", 7).commit()
        val again = SecurePreferences(context, "password", "secure")
        assertEquals("42 coins", again.getString("coins_key", null))
        assertEquals(7, again.getInt("count", 0))
        assertTrue(again.contains("count"))
        // all returns the decrypted values as strings, so the int 7 comes back as "7".
        assertEquals(mapOf("coins_key" to "42 coins", "count" to "7"), again.all)
        // Reading the same preferences file without decryption must show exactly two entries, with
        // neither the key names nor the values readable.
        val raw = context.getSharedPreferences("secure", Context.MODE_PRIVATE).all
        assertEquals(2, raw.size)
        assertFalse(raw.keys.any { it.contains("coins_key") || it.contains("count") })
        assertFalse(raw.values.any { it == "7" || it.toString().contains("42 coins") })
        // A different password on the same file finds nothing under the key.
        assertEquals(null, SecurePreferences(context, "other", "secure").getString("coins_key", null))
        again.edit().remove("count").commit()
        // After the removal, a fresh instance returns the caller's default.
        assertEquals(-1, SecurePreferences(context, "password", "secure").getInt("count", -1))
    }

    @Test
    fun pickFileGivesTheDocumentOrAFailureOnCancel() {
        val authority = "test.documents"
        // Ties the test authority to TestDocumentsProvider in the app's own package.
        val info = ProviderInfo().apply {
            this.authority = authority
            packageName = context.packageName
            name = TestDocumentsProvider::class.java.name
        }
        // Creates the provider and registers it under the authority, so DocumentFile's queries
        // reach it.
        Robolectric.setupContentProvider(TestDocumentsProvider::class.java, authority)
        val component = ComponentName(context.packageName, TestDocumentsProvider::class.java.name)
        shadowOf(context.packageManager).addOrUpdateProvider(info)
        // The PROVIDER_INTERFACE filter makes the platform treat the authority as a documents
        // provider.
        shadowOf(context.packageManager).addIntentFilterForProvider(component, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // pickFile and pickFromInternet start their activities from this running activity, whose
        // shadow then records what was started.
        val activity = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        val uri: Uri = DocumentsContract.buildDocumentUri(authority, "image.iso")
        val results = mutableListOf<Map<String, Any>>()

        // The first round answers with the document URI and RESULT_OK. The second answers with no
        // intent and RESULT_CANCELED.
        for (answer in listOf(Intent().setData(uri), null)) {
            Utils.pickFile { results.add(it) }
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            // Delivers the result to the activity as if the started picker had returned it.
            shadowOf(activity).receiveResult(started.intent, if (answer != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
        }
        // OK gives res true plus a DocumentFile for the URI, while a cancel gives a map holding
        // only res false.
        assertEquals(true, results[0]["res"])
        assertEquals(uri, (results[0]["doc"] as DocumentFile).uri)
        assertEquals(mapOf("res" to false), results[1])

        // The internet pick opens BrowserActivity. Its url, length and fileName extras come back
        // as url, size and name.
        Utils.pickFromInternet { results.add(it) }
        val browser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BrowserActivity::class.java.name, browser.intent.component!!.className)
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK,
            Intent().putExtra("url", "http://localhost/a.iso").putExtra("length", 5L).putExtra("fileName", "a.iso"))
        assertEquals(mapOf("res" to true, "url" to "http://localhost/a.iso", "size" to 5L, "name" to "a.iso"), results[2])
    }
}
