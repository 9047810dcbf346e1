package com.torbera.commons

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * The Play billing connection that IAP sells through: the client once connect has built it, and
 * the mode of the products ("consumable": CoinsManager.addPurchase adds a purchase's coins and
 * restarts the app).
 */
object Billing {
    @Volatile
    var billingClient: BillingClient? = null
    @Volatile
    var mode = "consumable"

    /**
     * Builds the client, which hands updated purchases to onPurchases, and connects it; onReady is
     * told whether billing is available (false without a Play Store, or when the service goes).
     */
    fun connect(context: Context, onPurchases: PurchasesUpdatedListener, onReady: (Boolean) -> Unit) {
        // The listener gets every purchase update for this client.
        val client = BillingClient.newBuilder(context).setListener(onPurchases).enablePendingPurchases().build()
        // Stored before the connection is ready, so callers may see a client whose setup has not
        // finished.
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            // onReady can be called more than once: a disconnect after setup calls it again with
            // false.
            override fun onBillingSetupFinished(billingResult: BillingResult) = onReady(billingResult.isOk())
            override fun onBillingServiceDisconnected() = onReady(false)
        })
    }
}

fun BillingResult.isOk(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

private fun launchIntent(): Intent? =
    MyApplication.getInstance().packageManager.getLaunchIntentForPackage(MyApplication.getInstance().packageName)

/**
 * After a purchase: back to the app's home page (its launcher activity, brought to the front); a
 * purchase that could not be acknowledged says so.
 */
fun startHomePage(purchased: Boolean) {
    val application = MyApplication.getInstance()
    if (!purchased)
        Toast.makeText(application, application.getString(R.string.purchase_not_completed), Toast.LENGTH_LONG).show()
    // With no launcher activity nothing is started, but the toast is still shown.
    val intent = launchIntent() ?: return
    // NEW_TASK is needed to start from the application context. CLEAR_TOP with SINGLE_TOP reuses
    // the running home activity and drops the ones above it.
    application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
}

/**
 * Starts the app's task again from its launcher activity, so every screen shows the new balance.
 */
fun restartApp() {
    val intent = launchIntent() ?: return
    // Clears the task and starts the launcher activity as its new root.
    MyApplication.getInstance().startActivity(Intent.makeRestartActivityTask(intent.component))
}
