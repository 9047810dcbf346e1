/*
 * Tests the coin balance, the ad limits and the coins dialog, whose state lives in the
 * process-wide CoinsManager and AppodealHelper objects. @Before waits for the ad helper to
 * initialize, then zeroes its counters and the coin balance. @After clears any pro token and
 * drains the UI queues, so the tests don't depend on their order. Asynchronous results are awaited
 * with pumpUntil. okOnNextAlert answers a confirmation by waiting for a newly shown
 * Utils.alertDialog. The tests set Appodeal's cached ad types and its predictedEcpm map directly
 * to steer which ad is picked.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.appodeal.ads.Appodeal
import com.torbera.commons.billing.IAP
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoinsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity to host fragments and ad caching.
     */
    private val activity = Robolectric.buildActivity(MyActivity::class.java).setup().get()

    /** The ad helper and the coins live for the whole run: each test starts from no ads shown. */
    @Before
    fun start() {
        pumpUntil { AppodealHelper.inited }
        AppodealHelper.running = false
        AppodealHelper.sessionShownAd = 0
        // A new list, so show times left by earlier tests don't count toward the daily limit
        // checked by isLoadAvailable.
        AppodealHelper.showTimes = ArrayList()
        CoinsManager.coins.value = 0
    }

    @After
    fun finish() {
        // Clearing the token takes effect asynchronously, hence the wait for isProVer to turn
        // false before the next test.
        if (CoinsManager.isProVer()) {
            CoinsManager.setProToken("")
            pumpUntil { !CoinsManager.isProVer() }
        }
        drainUiQueues()
    }

    /** Answers the alert dialog that opens after previous with OK. */
    private fun okOnNextAlert(previous: AlertDialog?): String {
        // The identity check against previous keeps an already answered dialog, still referenced
        // by Utils.alertDialog, from being clicked again.
        pumpUntil { Utils.alertDialog !== previous && Utils.alertDialog?.isShowing == true }
        val message = shadowOf(Utils.alertDialog).message.toString()
        Utils.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return message
    }

    @Test
    fun removingCoinsIsFreeForProAndOtherwiseChargesOrRefuses() {
        val started = mutableListOf<Boolean>()
        CoinsManager.setProToken("pro-token")
        pumpUntil { CoinsManager.isProVer() }
        // For a pro user the action runs at once with true, with no dialog and no coins taken.
        CoinsManager.handleRemovingCoins(2) { started.add(it) }
        assertEquals(listOf(true), started)
        assertEquals(0, CoinsManager.coins.value)
        CoinsManager.setProToken("")
        pumpUntil { !CoinsManager.isProVer() }

        CoinsManager.coins.value = 5
        // With 5 coins and a cost of 2, OK passes true to the action and leaves 5 - 2 = 3 coins,
        // which are also stored under "coins" in shared preferences.
        CoinsManager.handleRemovingCoins(2, "Install?") { started.add(it) }
        assertEquals("Install?\nThis costs 2 coins. Continue?", okOnNextAlert(Utils.alertDialog))
        pumpUntil { started.size == 2 && CoinsManager.coins.value == 3 }
        assertTrue(started[1])
        pumpUntil { Utils.sharedPreferences.getInt("coins", 0) == 3 }

        CoinsManager.coins.value = 1
        // With 1 coin and a cost of 2 the alert still opens, but OK passes false and the balance
        // stays at 1.
        CoinsManager.handleRemovingCoins(2) { started.add(it) }
        okOnNextAlert(Utils.alertDialog)
        pumpUntil { started.size == 3 }
        assertFalse(started[2])
        assertEquals(1, CoinsManager.coins.value)
    }

    @Test
    fun addedCoinsAreSavedWhereTheNextStartReadsThem() {
        CoinsManager.coins.value = 2
        CoinsManager.addCoins(3)
        pumpUntil { CoinsManager.coins.value == 5 }
        pumpUntil { Utils.sharedPreferences.getInt("coins", 0) == 5 }
    }

    @Test
    fun loadAvailabilityGivesTheFirstLimitReached() {
        // The codes come out in this order: -1 not initialized, -2 too many shows in the last day,
        // -3 too many in this session, -4 coin cap reached, and 0 means a load may start.
        AppodealHelper.inited = false
        assertEquals(-1, AppodealHelper.isLoadAvailable())
        AppodealHelper.inited = true
        val now = System.currentTimeMillis()
        // Eight shows, one per minute over the last eight minutes, reach the daily limit.
        AppodealHelper.showTimes = ArrayList(List(8) { now - it * 60_000L })
        assertEquals(-2, AppodealHelper.isLoadAvailable())
        // shows older than a day don't count
        AppodealHelper.showTimes = ArrayList(List(8) { now - 25 * 3_600_000L })
        // Five shows in the session hit the limit, while four pass.
        AppodealHelper.sessionShownAd = 5
        assertEquals(-3, AppodealHelper.isLoadAvailable())
        AppodealHelper.sessionShownAd = 4
        // A balance of 10 coins refuses loading and 9 allows it, so the cap is reached at 10.
        CoinsManager.coins.value = 10
        assertEquals(-4, AppodealHelper.isLoadAvailable())
        CoinsManager.coins.value = 9
        assertEquals(0, AppodealHelper.isLoadAvailable())
    }

    @Test
    fun theReadyAdWithTheHigherEcpmIsChosen() {
        Appodeal.destroy(Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO)
        // With nothing cached, getRewardedAd returns -1.
        assertEquals(-1, AppodealHelper.getRewardedAd())
        Appodeal.cache(activity, Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO)
        Appodeal.predictedEcpm[Appodeal.INTERSTITIAL] = 1.5
        Appodeal.predictedEcpm[Appodeal.REWARDED_VIDEO] = 2.0
        assertEquals(Appodeal.REWARDED_VIDEO, AppodealHelper.getRewardedAd())
        // When the eCPMs are equal, the interstitial is chosen.
        Appodeal.predictedEcpm[Appodeal.INTERSTITIAL] = 2.0
        assertEquals(Appodeal.INTERSTITIAL, AppodealHelper.getRewardedAd())
        Appodeal.destroy(Appodeal.REWARDED_VIDEO)
        // With only the interstitial cached, it is returned even at an eCPM of 0, so being ready
        // counts before price.
        Appodeal.predictedEcpm[Appodeal.INTERSTITIAL] = 0.0
        assertEquals(Appodeal.INTERSTITIAL, AppodealHelper.getRewardedAd())
        // Clearing the cache and the eCPM map keeps these values out of later tests.
        Appodeal.destroy(Appodeal.INTERSTITIAL)
        Appodeal.predictedEcpm.clear()
    }

    @Test
    fun aRewardedAdWatchedFromTheCoinsDialogGivesACoinAndRestartsTheCountdown() {
        val mainLooper = shadowOf(Looper.getMainLooper())
        Appodeal.predictedEcpm[Appodeal.REWARDED_VIDEO] = 1.0
        val dialog = CoinsDialog()
        dialog.show(activity.supportFragmentManager, "coins")
        // Showing the dialog starts a countdown that must run out before an ad load is offered.
        pumpUntil { dialog.isShown && (AppodealHelper.waitingSec.value ?: 0) > 0 }
        val view = dialog.requireView()
        // billing is unavailable here: the packs stay hidden
        assertFalse(Billing.billingClient!!.isReady)
        assertEquals(false, IAP.getAvailable().value)
        for (pack in listOf(R.id.btn_5_coins, R.id.btn_10_coins, R.id.btn_50_coins, R.id.btn_ultimate))
            assertEquals(View.GONE, view.findViewById<View>(pack).visibility)
        // The load button stays hidden while the countdown runs.
        assertEquals(View.GONE, dialog.btnLoadAd.visibility)

        // the countdown of the start runs out, then an ad is loaded (the load polls on the clock)
        mainLooper.idleFor(Duration.ofSeconds(AppodealHelper.MAX_WAITING_SEC + 1L))
        pumpUntil { AppodealHelper.waitingSec.value == 0 && dialog.btnLoadAd.visibility == View.VISIBLE }
        dialog.btnLoadAd.performClick()
        // Each poll moves the clock on by 100 ms, because the load checks readiness on
        // clock-driven callbacks.
        pumpUntil { mainLooper.idleFor(Duration.ofMillis(100)); AppodealHelper.available.value == true }
        assertTrue(view.findViewById<View>(R.id.btn_ads).isEnabled)

        view.findViewById<View>(R.id.btn_ads).performClick()
        // Watching the ad adds one coin, closes the dialog and marks the ad as no longer
        // available.
        pumpUntil { CoinsManager.coins.value == 1 && !dialog.isAdded && AppodealHelper.available.value == false }
        assertEquals(1, AppodealHelper.showTimes!!.size)
        assertEquals(1, AppodealHelper.sessionShownAd)
        // After a show, the countdown restarts at or near its maximum.
        pumpUntil { (AppodealHelper.waitingSec.value ?: 0) >= AppodealHelper.MAX_WAITING_SEC - 1 }
        Appodeal.destroy(Appodeal.INTERSTITIAL)
        Appodeal.predictedEcpm.clear()
    }
}
