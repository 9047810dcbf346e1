/*
 * Gathers app-wide helpers: a timeout wrapper and a main-thread runner, plus the Utils object with
 * the preferences store, file and directory picking, size formatting, purchase persistence and
 * dialog requests. Picking works through shared state: each pick call stores its callback in
 * onFinished and starts a picker through MyActivity, and the matching on*ActivityResult method
 * builds a LinkedHashMap result and passes it to that stored callback. The map always carries
 * "res"; keys such as "msg", "doc", "docs", "isSingle", "url", "size" and "name" appear only on
 * some paths. Only one callback is held, so a new pick replaces the previous one.
 */
package com.torbera.commons

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.android.billingclient.api.Purchase
import com.developer.filepicker.model.DialogProperties
import com.developer.filepicker.view.FilePickerDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.torbera.security.SecurePreferences
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Runs block as a separate async job in the given scope, not as a child of the waiting coroutine,
 * and waits at most timeoutMillis for it. On timeout the job is cancelled and the
 * TimeoutCancellationException is rethrown to the caller; cancellation is cooperative, so block
 * stops only at its next suspension point or cancellation check. Other failures of block come out
 * of await unchanged.
 */
suspend fun<T> withTimeout(timeoutMillis: Long, coroutineScope: CoroutineScope, block: suspend () -> T): T{
    val deferred = coroutineScope.async { block() }
    try {
        // With two arguments this call resolves to kotlinx.coroutines.withTimeout, not to this
        // three-argument function.
        return withTimeout(timeoutMillis){
            deferred.await()
        }
    } catch (ex: TimeoutCancellationException){
        try {
            deferred.cancel()
        }catch (t: Exception){
            // cancellation failures are ignored
        }
        throw ex
    }
}

/**
 * Runs block on the main thread (where LiveData values are set) and gives its result.
 */
suspend fun <T> onMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

object Utils {

    @Volatile
    var alertDialog: AlertDialog? = null

    // Callback of the pick in progress; set by each pick method and read by every
    // on*ActivityResult method.
    @Volatile
    private var onFinished: ((Map<String, Any>) -> Unit)? = null

    // Used as the preference file name and passed to SecurePreferences, so a different value opens
    // different stores.
    @SuppressLint("HardwareIds")
    @Volatile
    var androidId: String

    @Volatile
    var sharedPreferences: SharedPreferences

    private val unauthorized = charArrayOf('*', '?', '<', '>', ':', '|')

    // Runs once, on first access of Utils, and needs MyApplication's instance to exist by then.
    init {
        val context = MyApplication.getInstance().applicationContext
        try {
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // An empty id, or any exception while reading it, falls back to the fixed name
            // "app_data".
            if (androidId.isEmpty()) {
                androidId = "app_data"
            }
        } catch (e: Exception) {
            androidId = "app_data"
        }
        val settings = context.getSharedPreferences(androidId, Context.MODE_PRIVATE)
        // "iS" remembers whether the encrypted preferences can be used
        val useEncrypted = settings.getBoolean("iS", true)
        // When the flag allows it, encrypted preferences are tried with an AES256_GCM master key
        // and the flag stays true on success. If the flag is false, or creating them throws,
        // SecurePreferences is used and the flag is stored as false, so later starts go straight
        // to SecurePreferences.
        try {
            if (useEncrypted) {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    androidId,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                settings.edit().putBoolean("iS", true).apply()
            } else {
                sharedPreferences = SecurePreferences(context, androidId, androidId)
                settings.edit().putBoolean("iS", false).apply()
            }
        } catch (e: Exception) {
            sharedPreferences = SecurePreferences(context, androidId, androidId)
            settings.edit().putBoolean("iS", false).apply()
        }
    }

    // Takes only the first path and succeeds only when it is an existing directory the app can
    // both read and write, putting "res" true, an empty "msg" and the DocumentFile under "doc". A
    // null or empty array sets only "res" to false. The callback is invoked in every case.
    fun processPickDirectoryResult(
        resultInfo: LinkedHashMap<String, Any>,
        onFinished: (Map<String, Any>) -> Unit,
        files: Array<String>?
    ) {
        if (!files.isNullOrEmpty()) {
            val df = DocumentFile.fromFile(File(files[0]))
            if (df.exists() && df.isDirectory && df.canRead() && df.canWrite()) {
                resultInfo["res"] = true
                resultInfo["msg"] = ""
                resultInfo["doc"] = df
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished.invoke(resultInfo)
    }

    // Although it takes an array, only files[0] is checked and returned as a single "doc"; the
    // checks match processPickFileResult.
    fun processPickMultiFilesResult(
        resultInfo: LinkedHashMap<String, Any>,
        onFinished: (Map<String, Any>) -> Unit,
        files: Array<String>?
    ) {
        if (!files.isNullOrEmpty()) {
            val df = DocumentFile.fromFile(File(files[0]))
            if (df.exists() && df.isFile && df.canRead() && df.canWrite()) {
                resultInfo["res"] = true
                resultInfo["msg"] = ""
                resultInfo["doc"] = df
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished.invoke(resultInfo)
    }

    fun processPickFileResult(
        resultInfo: LinkedHashMap<String, Any>,
        onFinished: (Map<String, Any>) -> Unit,
        files: Array<String>?
    ) {
        if (!files.isNullOrEmpty()) {
            val df = DocumentFile.fromFile(File(files[0]))
            if (df.exists() && df.isFile && df.canRead() && df.canWrite()) {
                resultInfo["res"] = true
                resultInfo["msg"] = ""
                resultInfo["doc"] = df
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished.invoke(resultInfo)
    }

    // Gson fills an array of clazz from the JSON, and its elements are copied into a new
    // ArrayList.
    private fun <T> stringToArray(s: String, clazz: Class<Array<T>>): ArrayList<T> {
        val objects: Array<T> = Gson().fromJson(s, clazz)
        return arrayListOf(*objects)
    }

    // Adds read and write grant flags to the intent, grants the URI to each activity that resolves
    // the intent with MATCH_DEFAULT_ONLY, then takes a persistable grant for this app so the
    // access outlasts a restart. takePersistableUriPermission throws SecurityException when the
    // URI was not offered as persistable.
    private fun grantPermissions(context: Context, intent: Intent, uri: Uri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val resInfoList =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            context.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }

    // Handles the directory picker result: on RESULT_OK with a URI it takes permissions, opens the
    // tree and reports success only for a readable and writable directory. A cancelled result
    // gives "res" false with no "msg"; a missing URI or a thrown exception also sets "msg".
    fun onPickDirActivityResult(resultCode: Int, data: Intent?) {
        val resultInfo = LinkedHashMap<String, Any>()
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                grantPermissions(
                    MyApplication.getInstance(),
                    data,
                    data.data!!
                )
                try {
                    val df: DocumentFile? =
                        DocumentFile.fromTreeUri(MyApplication.getInstance(), data.data!!)
                    if (df != null && df.exists() && df.isDirectory && df.canRead() && df.canWrite()) {
                        resultInfo["res"] = true
                        resultInfo["doc"] = df
                    } else {
                        resultInfo["res"] = false
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    resultInfo["res"] = false
                    resultInfo["msg"] = RuntimeException().message.toString()
                }
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished?.invoke(resultInfo)
    }

    // Only document URIs are accepted, and a success is marked with "isSingle" true.
    fun onPickFileActivityResult(resultCode: Int, data: Intent?) {
        val resultInfo = LinkedHashMap<String, Any>()
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null && DocumentFile.isDocumentUri(
                    MyApplication.getInstance(),
                    data.data!!
                )
            ) {
                grantPermissions(
                    MyApplication.getInstance(),
                    data,
                    data.data!!
                )
                try {
                    val df: DocumentFile? =
                        DocumentFile.fromSingleUri(MyApplication.getInstance(), data.data!!)
                    if (df != null && df.exists() && df.isFile && df.canRead() && df.canWrite()) {
                        resultInfo["res"] = true
                        resultInfo["isSingle"] = true
                        resultInfo["doc"] = df
                    } else {
                        resultInfo["res"] = false
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    resultInfo["res"] = false
                    resultInfo["msg"] = RuntimeException().message.toString()
                }
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished?.invoke(resultInfo)
    }

    // Reads the extras "url", "length" and "fileName"; a missing length gives 0 and a missing name
    // an empty string, while a missing url gives "res" false.
    fun onPickFromInternetActivityResult(resultCode: Int, data: Intent?) {
        val resultInfo = LinkedHashMap<String, Any>()
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    if (data.getStringExtra("url") != null) {
                        resultInfo["res"] = true
                        resultInfo["url"] = data.getStringExtra("url")!!
                        resultInfo["size"] = data.getLongExtra("length", 0L)
                        resultInfo["name"] = data.getStringExtra("fileName") ?: ""
                    } else {
                        resultInfo["res"] = false
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    resultInfo["res"] = false
                    resultInfo["msg"] = RuntimeException().message.toString()
                }
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
            }
        } else {
            resultInfo["res"] = false
        }
        onFinished?.invoke(resultInfo)
    }

    // Several picked items arrive in clipData, while a single one may arrive only as data.data, so
    // both shapes are handled.
    fun onPickMultiFileActivityResult(resultCode: Int, data: Intent?) {
        val resultInfo = LinkedHashMap<String, Any>()
        val docs = arrayListOf<DocumentFile>()
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0..<clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        grantPermissions(
                            MyApplication.getInstance(),
                            data,
                            item.uri
                        )
                        try {
                            val df: DocumentFile? =
                                DocumentFile.fromSingleUri(MyApplication.getInstance(), item.uri)
                            // Items are filtered one by one: a failing item is recorded to
                            // Crashlytics and skipped, and this check does not require isFile.
                            // Example: three items with one unreadable give "docs" of two and
                            // "res" true.
                            if (df != null && df.exists() && df.canRead() && df.canWrite())
                                docs.add(df)
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                    if (docs.isNotEmpty()) {
                        resultInfo["res"] = true
                        resultInfo["isSingle"] = false
                        resultInfo["docs"] = docs
                    } else {
                        resultInfo["res"] = false
                        resultInfo["msg"] = RuntimeException().message.toString()
                        resultInfo["isSingle"] = false
                    }
                } else {
                    // Without clipData, the single URI is checked like in
                    // onPickFileActivityResult, including isFile, and a success carries "isSingle"
                    // true and one "doc".
                    if (data.data != null) {
                        try {
                            val df: DocumentFile? =
                                DocumentFile.fromSingleUri(MyApplication.getInstance(), data.data!!)
                            if (df != null && df.exists() && df.isFile && df.canRead() && df.canWrite()) {
                                resultInfo["res"] = true
                                resultInfo["isSingle"] = true
                                resultInfo["doc"] = df
                            } else {
                                resultInfo["res"] = false
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            resultInfo["res"] = false
                            resultInfo["msg"] = RuntimeException().message.toString()
                        }
                    } else {
                        resultInfo["res"] = false
                        resultInfo["msg"] = RuntimeException().message.toString()
                    }
                }
            } else {
                resultInfo["res"] = false
                resultInfo["msg"] = RuntimeException().message.toString()
                resultInfo["isSingle"] = false
            }
        } else {
            // Unlike the other handlers, a cancelled result here also carries "msg" and "isSingle"
            // false.
            resultInfo["res"] = false
            resultInfo["msg"] = RuntimeException().message.toString()
            resultInfo["isSingle"] = false
        }
        onFinished?.invoke(resultInfo)
    }

    // Accepts any Number and converts it to Double for the private formatter below.
    fun getExactReadableSize(size: Number): String = getExactReadableSize(size.toDouble())

    fun getMimeType(url: String?): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return extension?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        } ?: "*/*"
    }

    // Reads the JSON list written by savePurchaseListToSharedPreferences; a missing or blank entry
    // gives an empty list.
    fun getPurchaseListFromSharedPreferences(name: String): ArrayList<Purchase> {
        val json = sharedPreferences.getString(name, "")
        if (json.isNullOrEmpty() || json.trim().isEmpty())
            return arrayListOf()
        return stringToArray(json, Array<Purchase>::class.java)
    }

    fun getReadableSize(size: Number): String = getReadableSize(size.toDouble())

    // Only ConnectionResult.SUCCESS counts; any other status, such as a required update, returns
    // false.
    fun isGooglePlayServicesAvailable(application: Application): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(application)
        return result == ConnectionResult.SUCCESS
    }

    // Stores the callback, then on Android 12 (API 31) and later, unless legacy is set, uses the
    // activity picker and turns a launch failure into a cancelled result. Otherwise it tries the
    // same activity picker first and, if that throws, falls back to a FilePickerDialog whose
    // result goes to PickResultListener.
    fun pickDirectory(legacy: Boolean = false, onFinished: (Map<String, Any>) -> Unit) {
        Utils.onFinished = onFinished
        val resultInfo = LinkedHashMap<String, Any>()
        // With no MyActivity the method returns after storing the callback, so that callback is
        // not called.
        val mainActivity: MyActivity = MyActivity.getInstance() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !legacy) {
            try {
                mainActivity.pickDirectory(::onPickDirActivityResult)
            } catch (e: Exception) {
                onPickDirActivityResult(Activity.RESULT_CANCELED, null)
            }
        } else {
            try {
                mainActivity.pickDirectory(::onPickDirActivityResult)
            } catch (e: Exception) {
                // The fallback dialog browses raw paths under /sdcard, including hidden files.
                val properties = DialogProperties().apply {
                    selection_mode = 0 // single selection
                    selection_type = 1 // directories only
                    root = File("/sdcard")
                    error_dir = File("/sdcard")
                    offset = File("/sdcard")
                    extensions = null
                    show_hidden_files = true
                }
                val dialog = FilePickerDialog(mainActivity, properties, R.style.MyDialogTheme)
                dialog.setTitle(MyApplication.getInstance().getString(R.string.select_a_directory))
                dialog.setDialogSelectionListener(PickResultListener(resultInfo, onFinished, 1))
                dialog.show()
            }
        }
    }

    // Same flow as pickDirectory for a single file; the fallback dialog selects files only.
    fun pickFile(legacy: Boolean = false, onFinished: (Map<String, Any>) -> Unit) {
        Utils.onFinished = onFinished
        val resultInfo = LinkedHashMap<String, Any>()
        val mainActivity: MyActivity = MyActivity.getInstance() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !legacy) {
            try {
                mainActivity.pickFile(::onPickFileActivityResult)
            } catch (e: Exception) {
                onPickFileActivityResult(Activity.RESULT_CANCELED, null)
            }
        } else {
            try {
                mainActivity.pickFile(::onPickFileActivityResult)
            } catch (e: Exception) {
                val properties = DialogProperties().apply {
                    selection_mode = 0 // single selection
                    selection_type = 0 // files only
                    root = File("/sdcard")
                    error_dir = File("/sdcard")
                    offset = File("/sdcard")
                    extensions = null
                    show_hidden_files = true
                }
                val dialog = FilePickerDialog(mainActivity, properties, R.style.MyDialogTheme)
                dialog.setTitle(MyApplication.getInstance().getString(R.string.select_a_file))
                dialog.setDialogSelectionListener(PickResultListener(resultInfo, onFinished, 0))
                dialog.show()
            }
        }
    }

    // No fallback picker here: a launch failure is reported as a cancelled result.
    fun pickFromInternet(onFinished: (Map<String, Any>) -> Unit) {
        Utils.onFinished = onFinished
        val mainActivity: MyActivity = MyActivity.getInstance() ?: return
        try {
            mainActivity.pickFromInternet(::onPickFromInternetActivityResult)
        } catch (e: Exception) {
            onPickFromInternetActivityResult(Activity.RESULT_CANCELED, null)
        }
    }

    // The version check is the reverse of pickDirectory and pickFile: the FilePickerDialog
    // fallback exists only below Android 12, and from Android 12 on a launch failure becomes a
    // cancelled result. There is no legacy switch.
    fun pickMultiFiles(onFinished: (Map<String, Any>) -> Unit) {
        Utils.onFinished = onFinished
        val resultInfo = LinkedHashMap<String, Any>()
        val mainActivity: MyActivity = MyActivity.getInstance() ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                mainActivity.pickMultiFile(::onPickMultiFileActivityResult)
            } catch (e: Exception) {
                val properties = DialogProperties().apply {
                    selection_mode = 1 // multiple selection
                    selection_type = 0 // files only
                    root = File("/sdcard")
                    error_dir = File("/sdcard")
                    offset = File("/sdcard")
                    extensions = null
                    show_hidden_files = true
                }
                val dialog = FilePickerDialog(mainActivity, properties, R.style.MyDialogTheme)
                dialog.setTitle(MyApplication.getInstance().getString(R.string.select_a_file))
                dialog.setDialogSelectionListener(PickResultListener(resultInfo, onFinished, 2))
                dialog.show()
            }
        } else {
            try {
                mainActivity.pickMultiFile(::onPickMultiFileActivityResult)
            } catch (e: Exception) {
                onPickMultiFileActivityResult(Activity.RESULT_CANCELED, null)
            }
        }
    }

    // Rounds up to a whole multiple of 256 MiB. Example: 300 MiB (314572800) gives 1 + 1 = 2
    // multiples, 536870912; an exact multiple and 0 come back unchanged.
    fun roundToNearestTopOf256M(value: Long): Long {
        // 256 MiB
        val multiple: Long = 268435456
        return if (value % multiple != 0L) ((value / multiple) + 1) * multiple else value
    }

    // Replaces each of * ? < > : | with an underscore; e.g. "a:b?.txt" becomes "a_b_.txt".
    fun sanitizeFilename(filename: String): String {
        var sanitizedFilename = filename
        var index = 0
        while (index < unauthorized.size) {
            sanitizedFilename = sanitizedFilename.replace(unauthorized[index], '_')
            ++index
        }
        return sanitizedFilename
    }

    // Serializes the list with Gson and overwrites the entry; the key is removed in one edit and
    // the new JSON written in a second, both applied asynchronously.
    fun savePurchaseListToSharedPreferences(name: String, data: ArrayList<Purchase>) {
        val json = Gson().toJson(data)
        sharedPreferences.edit()?.remove(name)?.apply()
        sharedPreferences.edit()?.putString(name, json)?.apply()
    }

    // Only queues a ShowAlertDialogJob on jobDialogsQueue, the same queue ProgressFragment.update
    // uses; the dialog appears when that job runs, and onOK and onCancel are handed to the job as
    // they are.
    fun showAlertDialog(
        title: String,
        msg: String,
        okTxt: String? = null,
        cancelTxt: String? = null,
        onOK: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        QueuesManager.jobDialogsQueue.submit(
            ShowAlertDialogJob(
                title,
                msg,
                okTxt,
                cancelTxt,
                onOK,
                onCancel
            )
        )
    }

    // The job takes inputText and hintText before title, unlike this method's parameters.
    fun showInputTextDialog(
        title: String,
        inputText: String?,
        hintText: String?,
        okTxt: String,
        cancelTxt: String? = null,
        onOK: ((String) -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        QueuesManager.jobDialogsQueue.submit(
            ShowInputTextDialogJob(
                inputText,
                hintText,
                title,
                okTxt,
                cancelTxt,
                onOK,
                onCancel
            )
        )
    }

    // Uses binary units (1024) for both the range limits and the divisors. An exact multiple
    // prints as a whole number, else two decimals: 2048 gives "2 KB", 1536 gives "1.50 KB". In the
    // KB and MB ranges the remainder is rounded, so a remainder under 0.5 still counts as exact;
    // in GB and TB it is truncated. Negative values give "0 Byte".
    private fun getExactReadableSize(size: Double): String {
        return if (size >= 0 && size < 1024.0)
            "${size.toInt()} B"
        else if (size >= 1024.0 && size < 1048576.0)
            "${
                if ((size % 1024.0).toFloat().roundToInt() == 0)
                    (size / 1024.0).toFloat().roundToInt()
                else
                    String.format(Locale.US, "%.2f", size / 1024.0)
            } KB"
        else if (size >= 1048576.0 && size < 1073741824.0)
            "${
                if ((size % 1048576.0).toFloat().roundToInt() == 0)
                    (size / 1048576.0).toFloat().roundToInt()
                else
                    String.format(Locale.US, "%.2f", size / 1048576.0)
            } MB"
        else if (size >= 1073741824.0 && size < 1099511627776.0)
            "${
                if ((size % 1073741824.0).toInt() == 0)
                    (size / 1073741824.0).toInt()
                else
                    String.format(Locale.US, "%.2f", size / 1073741824.0)
            } GB"
        else
            if (size >= 1099511627776.0)
                "${
                    if ((size % 1099511627776.0).toInt() == 0)
                        (size / 1099511627776.0).toInt()
                    else
                        String.format(Locale.US, "%.2f", size / 1099511627776.0)
                } TB"
            else
                "0 Byte"
    }

    // Switches units at decimal limits (1000, 1024000 and so on) but divides by binary units, so a
    // value just past a limit shows below 1: 999 gives "999 B" and 1000 gives "0.98 KB". Negative
    // values give "0 Byte".
    private fun getReadableSize(size: Double): String {
        return if (size >= 0.0 && size < 1000.0) {
            "${size.toInt()} B"
        } else if (size >= 1000.0 && size < 1024000.0) {
            "${
                if ((size % 1024.0).toFloat().roundToInt() == 0)
                    (size / 1024.0).toFloat().roundToInt()
                else
                    String.format(Locale.US, "%.2f", size / 1024.0)
            } KB"
        } else if (size >= 1024000.0 && size < 1048576000.0) {
            "${
                if ((size % 1048576.0).toFloat().roundToInt() == 0)
                    (size / 1048576.0).toFloat().roundToInt()
                else
                    String.format(Locale.US, "%.2f", size / 1048576.0)
            } MB"
        } else if (size >= 1048576000.0 && size < 1073741824000.0) {
            "${
                if ((size % 1073741824.0).toFloat().roundToInt() == 0)
                    (size / 1073741824.0).toFloat().roundToInt()
                else
                    String.format(Locale.US, "%.2f", size / 1073741824.0)
            } GB"
        } else {
            // From 1073741824000 on, the value is shown in TB of 1099511627776 bytes, so the first
            // TB values read as "0.98 TB".
            if (size >= 1073741824000.0)
                "${
                    if ((size % 1099511627776.0).toFloat().roundToInt() == 0)
                        (size / 1099511627776.0).toFloat().roundToInt()
                    else
                        String.format(Locale.US, "%.2f", size / 1099511627776.0)
                } TB"
            else
                "0 Byte"
        }
    }

}
