package com.torbera.commons

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's activities: reachable as MyActivity.instance or MyActivity.getInstance()
 * (null when none is alive), and the pickers: each opens its picker through the activity-result
 * launcher, which gives the picker's (resultCode, Intent?) to the callback of the last pick.
 */
open class MyActivity : AppCompatActivity() {

    /**
     * Each pick sets this before launching, and a result goes to whichever callback was set last.
     */
    @Volatile
    private var onPickResult: ((Int, Intent?) -> Unit)? = null

    /**
     * Registered while the activity is being constructed, since registerForActivityResult must be
     * called before the activity is started.
     */
    private val pickLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickResult?.invoke(result.resultCode, result.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity created most recently becomes the instance.
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while this is still the instance, so a newer activity that was created
        // before this one is destroyed stays reachable.
        if (instance === this) instance = null
    }

    fun pickFile(onResult: (Int, Intent?) -> Unit) {
        onPickResult = onResult
        pickLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type; CATEGORY_OPENABLE limits the choice to documents that can be opened
            // as a stream.
            type = "*/*"
            addFlags(PICK_FLAGS)
        })
    }

    fun pickDirectory(onResult: (Int, Intent?) -> Unit) {
        onPickResult = onResult
        pickLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(PICK_FLAGS))
    }

    fun pickMultiFile(onResult: (Int, Intent?) -> Unit) {
        onPickResult = onResult
        pickLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(PICK_FLAGS)
        })
    }

    /**
     * Opens the in-app browser; a download started there comes back as url, length and fileName.
     */
    fun pickFromInternet(onResult: (Int, Intent?) -> Unit) {
        onPickResult = onResult
        pickLauncher.launch(Intent(this, BrowserActivity::class.java))
    }

    companion object {
        /**
         * Read and write grants, plus the persistable flag so that access to a picked URI can be
         * kept after a restart.
         */
        private const val PICK_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

        @Volatile
        var instance: MyActivity? = null
            private set

        /**
         * The property's JVM getter is already getInstance, so this function takes another JVM
         * name, activity(), for Java callers.
         */
        @JvmName("activity")
        fun getInstance(): MyActivity? = instance
    }
}
