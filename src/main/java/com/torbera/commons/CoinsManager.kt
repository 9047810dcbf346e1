/*
 * Keeps a coin balance and a pro token in LiveData, loads both from shared preferences when the
 * object is first used, and writes them back after each change. handleRemovingCoins gates paid
 * actions: pro users are never charged, while others confirm a cost dialog, after which
 * removeCoins decides whether startProcess gets true or false. addPurchase takes a billing
 * purchase, acknowledges it when needed, records its token through savePurchase and, in consumable
 * mode, credits coins. Value changes run inside MainScope coroutines through onMain and are then
 * persisted.
 */
package com.torbera.commons

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import kotlin.reflect.KProperty0
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object CoinsManager {
    /**
     * Starts at 0 and is then replaced by the stored value in init, or stays 0 if reading
     * preferences throws.
     */
    val coins = MutableLiveData<Int>(0)
    /**
     * Any non-empty value counts as pro in isProVer, and the stored value is trimmed when it is
     * loaded.
     */
    val proVer = MutableLiveData<String>("")

    /**
     * The balance is read when the coroutine runs, then the sum is set and saved: a balance of 5
     * with count 3 becomes 8.
     */
    fun addCoins(count: Int) {
        MainScope().launch {
            val currCoins = coins.value ?: 0
            onMain { coins.value = currCoins + count }
            saveCoins()
        }
    }
    /**
     * Pro users pass without a charge. Others pass only if the balance covers count, and the
     * deduction itself runs later in a coroutine. For example, a balance of 3 with count 5 returns
     * false and changes nothing.
     */
    private fun removeCoins(count: Int): Boolean {
        if (isProVer()) return true
        return if (coins.value!! >= count) {
            MainScope().launch {
                val currCoins = coins.value ?: 0
                onMain { coins.value = currCoins - count }
                saveCoins()
            }
            true
        } else
            false
    }

    /**
     * Runs when the object is first accessed, and any exception while reading resets both values
     * to their defaults.
     */
    init {
        try {
            coins.value = Utils.sharedPreferences.getInt("coins", 0)
            proVer.value = (Utils.sharedPreferences.getString("proVer", "") ?: "").trim()
        } catch (_: Exception) {
            coins.value = 0
            proVer.value = ""
        }
    }
    private fun saveCoins() {
        Utils.sharedPreferences.edit()?.putInt("coins", coins.value ?: 0)?.apply()
    }
    private fun saveProVer() {
        Utils.sharedPreferences.edit()?.putString("proVer", proVer.value)?.apply()
    }
    /**
     * A null or empty token turns pro off, because isProVer needs a non-empty value.
     */
    fun setProToken(token: String?) {
        MainScope().launch {
            onMain { proVer.value = token }
            saveProVer()
        }
    }
    fun isProVer(): Boolean {
        return proVer.value != null && proVer.value!!.isNotEmpty()
    }

    /**
     * Uses observeForever, so the observer stays registered with no lifecycle owner until
     * removeObserver is called.
     */
    fun addProListener(kProperty0: KProperty0<Observer<String>>) {
        proVer.observeForever(kProperty0.get())
    }

    /**
     * Pro users with a msg see it, optionally followed by a continue question, and get
     * startProcess(true) on OK. Without a msg they start at once. Everyone else gets a cost
     * dialog.
     */
    fun handleRemovingCoins(
        coinsToRemove: Int,
        msg: String? = "",
        askForContinueOnMsg: Boolean = true,
        startProcess: (Boolean) -> Unit
    ) {
        if (isProVer()) {
            if (!msg.isNullOrEmpty()) {
                Utils.showAlertDialog(
                    MyApplication.instance.getString(R.string.warning),
                    msg + if (askForContinueOnMsg) " ${
                        MyApplication.instance.getString(R.string.continue_question)
                    }" else
                        "", MyApplication.instance.getString(R.string.ok), MyApplication.instance.getString(R.string.cancel),
                onOK = {
                    startProcess(true)
                })
            } else
                startProcess(true)

            return
        }

        // A count of 1 uses the single-coin string, and 3 becomes the cost text, then " 3 ", then
        // the coins text. A non-empty msg goes on the line above.
        val message = (if (coinsToRemove == 1)
            MyApplication.instance.getString(R.string.cost_1_coin_continue)
        else
            "${MyApplication.instance.getString(R.string.cost)} $coinsToRemove ${MyApplication.instance.getString(R.string.coins_continue)}")
            .let {
                if (!msg.isNullOrEmpty()) {
                    "$msg\n$it"
                } else
                    it
            }

        // This is empty only when the count is 1, msg is empty and the single-coin string is
        // blank, and in that case startProcess(false) runs with no dialog.
        if (message.isNotEmpty()) {
            Utils.showAlertDialog(
                MyApplication.instance.getString(R.string.warning),
                message, MyApplication.instance.getString(R.string.ok), MyApplication.instance.getString(R.string.cancel),
            onOK = {
                if (removeCoins(coinsToRemove)) {
                    startProcess(true)
                } else
                    startProcess(false)
            })
        } else
            startProcess(false)
    }
    /**
     * Tokens are stored as one string, each followed by a blank line, and splitting on that
     * separator skips duplicates. For example, "a\n\nb\n\n" splits into a, b and an empty tail.
     */
    internal fun savePurchase(purchase: Purchase) {
        val tokens = Utils.sharedPreferences.getString("tokens", "") ?: ""
        if (!tokens.split("\n\n").contains(purchase.purchaseToken)) {
            Utils.sharedPreferences.edit()?.putString("tokens", "${tokens}${purchase.purchaseToken}\n\n")?.apply()
        }
    }
    /**
     * Only PURCHASED purchases are handled, and a token is saved only after a successful
     * acknowledgement. In consumable mode, coins are added right after the acknowledge request is
     * sent, without waiting for its callback.
     */
    fun addPurchase(purchase: Purchase, coins: Int) {
        MainScope().launch {
            onMain {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        Billing.billingClient?.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        ) { billingResult ->
                            if (billingResult.isOk()) {
                                savePurchase(purchase)
                                startHomePage(true)
                            } else {
                                startHomePage(false)
                            }
                        }
                    } else
                        startHomePage(true)
                    if (Billing.mode == "consumable") {
                        addCoins(coins)
                        restartApp()
                    }
                }
            }
        }
    }
}
