/*
 * Polls network reachability every two seconds in a background loop by opening a TCP socket to a
 * configurable host and port. When a check fails it shows a retry dialog unless one is already
 * showing, and a later successful check dismisses that dialog. checkingConnection keeps checks
 * from overlapping and is cleared after a success or in the failure path of isConnected, while
 * listenerStarted lets the loop start once.
 */
package com.torbera.commons

import android.app.AlertDialog
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Connection {
    /**
     * Returns true only if the connect succeeds within 1500 ms. Any exception, including one from
     * withTimeout, yields false and clears checkingConnection.
     */
    private suspend fun isConnected(): Boolean = try {
        withTimeout(10000L, CoroutineScope(Dispatchers.IO)) {
            Socket().apply {
                try {
                    connect(
                        InetSocketAddress(System.getProperty("connection.host", "8.8.8.8"), Integer.getInteger("connection.port", 53)),
                        1500
                    )
                } catch (e: Exception) {
                    // Closes the socket before rethrowing, so a failed connect does not leave it
                    // open.
                    close()
                    throw e
                }
            }.run {
                close()
                true
            }
        }
    } catch (e: Exception) {
        checkingConnection = false
        false
    }

    /**
     * Holds the last dialog shown, so later checks avoid stacking a second one and can dismiss it
     * once the connection returns.
     */
    @Volatile private var connectionDialog: AlertDialog? = null
    @Volatile private var checkingConnection = false

    private fun showConnectionDialog(title: String, msg: String) {
        MainScope().launch {
            connectionDialog?.let {
                if (it.isShowing) {
                    return@launch
                }
            }
            Utils.showAlertDialog(title, msg,
                MyApplication.instance.getString(R.string.retry)
            ) {

            }
            // The dialog reference comes from Utils.alertDialog through the dialogs queue rather
            // than being assigned directly.
            QueuesManager.jobDialogsQueue.submit { connectionDialog = Utils.alertDialog }
        }
    }

    @Volatile private var listenerStarted = false

    /**
     * Later calls return immediately once listenerStarted is set.
     */
    fun startConnectionListener() {
        if (listenerStarted)
            return
        listenerStarted = true

        GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                if (!checkingConnection) {
                    checkingConnection = true
                    if (!isConnected()) {
                        showConnectionDialog(
                            MyApplication.instance.getString(R.string.no_connection).let {
                                // A blank resource falls back to a literal title.
                                if (it.trim().isEmpty())
                                    "Connection Error!"
                                else
                                    it
                            },
                            MyApplication.instance.getString(R.string.no_internet_explanation)
                        )
                    } else {
                        connectionDialog?.let { dialog ->
                            if (dialog.isShowing) {
                                // The dialog is dismissed inside a MainScope coroutine, while the
                                // check itself runs on Dispatchers.IO.
                                MainScope().launch {
                                    dialog.dismiss()
                                }
                            }
                        }
                        checkingConnection = false
                    }
                }
                // Waits 2 s between iterations, whether or not a check ran.
                delay(2000)
            }
        }

    }
}
