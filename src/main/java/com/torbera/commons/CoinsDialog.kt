/*
 * A bottom-pinned stackable dialog that offers coins for a rewarded ad or for four one-time in-app
 * products. Showing and dismissing do not run directly; they are submitted as jobs to the shared
 * dialogs queue, and onStart queues StartCoroutine there as well. onViewCreated binds the views
 * and click handlers, then updateState subscribes to LiveData from AppodealHelper and IAP. The
 * observer callbacks are companion functions that take the dialog as self and switch the load
 * button, spinner, ad text and purchase buttons between states. Each purchase click dismisses the
 * dialog, finds the matching ProductDetails by SKU and starts the billing flow.
 */
package com.torbera.commons

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.android.billingclient.api.ProductDetails
import com.appodeal.ads.Appodeal
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.billing.IAP
import com.torbera.stackabledialogfragment.StackableDialogFragment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CoinsDialog : StackableDialogFragment() {

    @Volatile
    private lateinit var btnAds: LinearLayout
    @Volatile
    private lateinit var btn5Coins: LinearLayout
    @Volatile
    private lateinit var btn10Coins: LinearLayout
    @Volatile
    private lateinit var btn50Coins: LinearLayout
    @Volatile
    private lateinit var btnUltimate: LinearLayout
    @Volatile
    private lateinit var ivAds: ImageView
    @Volatile
    internal lateinit var tvAds: TextView
    @Volatile
    private lateinit var tv5Coins: TextView
    @Volatile
    private lateinit var tv10Coins: TextView
    @Volatile
    private lateinit var tv50Coins: TextView
    @Volatile
    private lateinit var tvUltimateCoins: TextView
    @Volatile
    internal lateinit var btnLoadAd: Button
    @Volatile
    internal lateinit var circularProgressBar: ProgressBar
    /**
     * The queue comes from QueuesManager, so every dialog that uses it shares the same job queue.
     */
    private val dialogsQueue = QueuesManager.jobDialogsQueue
    /**
     * The observers are kept in fields so that onDestroy can remove these exact instances. Each
     * one forwards to a companion function with this as self.
     */
    private val iapAvailableObserver = Observer<Boolean> { isAvailable -> onIapAvailableChanged(this, isAvailable) }
    private val adAvailableObserver = Observer<Boolean> { isAvailable -> onAdAvailableChanged(this, isAvailable) }
    private val productDetailsObserver = Observer<List<ProductDetails>> { productDetailsList ->
        onProductDetailsListChanged(this, productDetailsList)
    }
    /**
     * Reset to false on cancel, dismiss, detach and destroy. It is internal, so other code in the
     * module can read or set it.
     */
    @Volatile
    internal var isShown = false

    // Dismissing goes through the shared dialogs queue, like showing.
    override fun dismiss() {
        // dismissNow runs the fragment removal synchronously once the queued job executes, instead
        // of scheduling another asynchronous transaction.
        dialogsQueue.submit {
            super.dismissNow()
        }
    }

    override fun getLayoutId(): Int = R.layout.coins_dialog

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        isShown = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both blocks run only when the dialog and its window already exist. They remove the title
        // bar and make the window background transparent, so only the layout's own background is
        // drawn.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onDestroy() {
        // These three observers were registered with viewLifecycleOwner and are also removed here
        // explicitly. The anonymous observers for available and waitingSec are removed by LiveData
        // when the view lifecycle is destroyed.
        AppodealHelper.available.removeObserver(adAvailableObserver)
        IAP.getAvailable().removeObserver(iapAvailableObserver)
        IAP.getProductDetailsList().removeObserver(productDetailsObserver)
        isShown = false
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        isShown = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShown = false
    }

    override fun onStart() {
        super.onStart()
        // StartCoroutine goes through the same queue as show and dismiss jobs rather than running
        // inline.
        dialogsQueue.submit(StartCoroutine(this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Falls back to MyActivity.getInstance() when the fragment has no activity. If both are
        // null, the method returns before binding views, so updateState and super.onViewCreated
        // are skipped.
        val currentActivity = activity ?: MyActivity.getInstance() ?: return
        setCancelable(true)
        btnAds = view.findViewById(R.id.btn_ads)
        ivAds = view.findViewById(R.id.iv_ads)
        tvAds = view.findViewById(R.id.tv_ads)
        btnLoadAd = view.findViewById(R.id.btnLoadAd)
        circularProgressBar = view.findViewById(R.id.circularProgressBar)
        btn5Coins = view.findViewById(R.id.btn_5_coins)
        btn10Coins = view.findViewById(R.id.btn_10_coins)
        btn50Coins = view.findViewById(R.id.btn_50_coins)
        btnUltimate = view.findViewById(R.id.btn_ultimate)
        tv5Coins = view.findViewById(R.id.tv_5_coins)
        tv10Coins = view.findViewById(R.id.tv_10_coins)
        tv50Coins = view.findViewById(R.id.tv_50_coins)
        tvUltimateCoins = view.findViewById(R.id.tv_ultimate_coins)
        // This second observer on AppodealHelper.available only toggles whether btnAds is enabled.
        // Colours and visibility come from adAvailableObserver, which updateState registers.
        AppodealHelper.available.observe(viewLifecycleOwner, Observer { isAvailable: Boolean -> onAdsEnabledChanged(this, isAvailable) })
        btnLoadAd.setOnClickListener { clicked -> onLoadAdClick(this, clicked) }
        btnAds.setOnClickListener { clicked -> onRewardedAdClick(this, clicked) }
        // The purchase handlers capture currentActivity at view creation and pass it to the
        // billing flow later.
        btn5Coins.setOnClickListener { clicked -> onBuy5CoinsClick(this, currentActivity, clicked) }
        btn10Coins.setOnClickListener { clicked -> onBuy10CoinsClick(this, currentActivity, clicked) }
        btn50Coins.setOnClickListener { clicked -> onBuy50CoinsClick(this, currentActivity, clicked) }
        btnUltimate.setOnClickListener { clicked -> onBuyUltimateCoinsClick(this, currentActivity, clicked) }
        // updateState runs after every view is bound, because its observers write to those views.
        updateState()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // showNow commits synchronously inside the queued job, so the dialog is attached when the
        // job finishes.
        dialogsQueue.submit {
            super.showNow(manager, tag)
        }
    }

    override fun isPinnedToBottom(): Boolean = true

    /**
     * The observers are registered while the view lifecycle is not yet started, so LiveData
     * delivers the current values once the view reaches STARTED. Each try/catch records its
     * exception to Crashlytics and continues, so a failure in one step does not skip the steps
     * after it.
     */
    private fun updateState() {
        AppodealHelper.available.observe(viewLifecycleOwner, adAvailableObserver)
        IAP.getAvailable().observe(viewLifecycleOwner, iapAvailableObserver)
        try {
            IAP.getProductDetailsList().observe(viewLifecycleOwner, productDetailsObserver)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // This countdown observer drives the tvAds text while a wait is running; see
        // onWaitingSecChanged.
        AppodealHelper.waitingSec.observe(viewLifecycleOwner, Observer { value: Int -> onWaitingSecChanged(this, value) })
        try {
            dialog?.setCanceledOnTouchOutside(true)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        try {
            // WRAP_CONTENT in both dimensions sizes the window to the layout rather than to the
            // default dialog width.
            dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        private fun onAdsEnabledChanged(self: CoinsDialog, value: Boolean) {
            self.btnAds.isEnabled = value
        }

        /**
         * Loading takes priority and shows only the spinner. An available ad shows the prompt,
         * enables btnAds and tints icon and text with miniTitle. Otherwise btnAds is disabled and
         * tinted frutorial_title. In that case the load button appears only when waitingSec is
         * zero or less, with null counted as 0. For example, waitingSec 12 hides it and leaves the
         * countdown text to onWaitingSecChanged. This last branch does not change the visibility
         * of tvAds.
         */
        private fun onAdAvailableChanged(self: CoinsDialog, value: Boolean) {
            if (AppodealHelper.loadingRewarded || AppodealHelper.loadingInterstitial) {
                self.btnLoadAd.visibility = View.GONE
                self.circularProgressBar.visibility = View.VISIBLE
                self.tvAds.visibility = View.GONE
            } else if (value) {
                self.btnLoadAd.visibility = View.GONE
                self.circularProgressBar.visibility = View.GONE
                self.tvAds.visibility = View.VISIBLE
                self.tvAds.text = MyApplication.getInstance().getString(R.string.watch_ad_get_1_free_coin)
                self.btnAds.isEnabled = true
                self.tvAds.setTextColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.miniTitle))
                self.ivAds.setColorFilter(ContextCompat.getColor(MyApplication.getInstance(), R.color.miniTitle), PorterDuff.Mode.MULTIPLY)
            } else {
                self.btnLoadAd.visibility = if ((AppodealHelper.waitingSec.value ?: 0) <= 0) View.VISIBLE else View.GONE
                self.circularProgressBar.visibility = View.GONE
                self.btnAds.isEnabled = false
                self.tvAds.setTextColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.frutorial_title))
                self.ivAds.setColorFilter(ContextCompat.getColor(MyApplication.getInstance(), R.color.frutorial_title), PorterDuff.Mode.MULTIPLY)
            }
        }

        private fun onIapAvailableChanged(self: CoinsDialog, value: Boolean) {
            // A button is shown only when billing is available and its SKU is non-null. If either
            // is missing, the button is GONE.
            self.btn5Coins.visibility = if (value && IAP.sku5Coins != null) View.VISIBLE else View.GONE
            self.btn10Coins.visibility = if (value && IAP.sku10Coins != null) View.VISIBLE else View.GONE
            self.btn50Coins.visibility = if (value && IAP.sku50Coins != null) View.VISIBLE else View.GONE
            self.btnUltimate.visibility = if (value && IAP.skuUltimateCoins != null) View.VISIBLE else View.GONE
        }

        /**
         * Each product is matched against the four SKUs in order, so a product id equal to two
         * SKUs fills only the first matching text. Products with no one-time offer show "0.00$".
         * Ids matching no SKU are ignored. A null or empty list leaves all price texts unchanged.
         */
        private fun onProductDetailsListChanged(self: CoinsDialog, productDetailsList: List<ProductDetails>?) {
            if (productDetailsList != null && productDetailsList.isNotEmpty()) {
                for (productDetails in productDetailsList) {
                    if (productDetails != null) {
                        val productId = productDetails.productId
                        if (productId == IAP.sku5Coins) {
                            self.tv5Coins.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00$"
                        } else if (productId == IAP.sku10Coins) {
                            self.tv10Coins.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00$"
                        } else if (productId == IAP.sku50Coins) {
                            self.tv50Coins.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00$"
                        } else if (productId == IAP.skuUltimateCoins) {
                            self.tvUltimateCoins.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00$"
                        }
                    }
                }
            }
        }

        /**
         * The checks run in priority order: ad loading, then a running countdown, then an
         * uninitialised SDK, then an unavailable ad, then an available ad. For example, value 30
         * with nothing loading shows "30s". Because the check is `== false`, available.value null
         * counts as available and reaches the last branch.
         */
        private fun onWaitingSecChanged(self: CoinsDialog, value: Int) {
            if (AppodealHelper.loadingRewarded || AppodealHelper.loadingInterstitial) {
                self.btnLoadAd.visibility = View.GONE
                self.circularProgressBar.visibility = View.VISIBLE
                self.tvAds.visibility = View.GONE
            } else {
                if (value > 0) {
                    self.btnLoadAd.visibility = View.GONE
                    self.tvAds.visibility = View.VISIBLE
                    self.circularProgressBar.visibility = View.GONE
                    self.tvAds.text = "${value}s"
                } else {
                    if (!AppodealHelper.inited) {
                        self.btnLoadAd.visibility = View.GONE
                        self.circularProgressBar.visibility = View.VISIBLE
                        self.tvAds.visibility = View.GONE
                    } else if (AppodealHelper.available.value == false) {
                        self.btnLoadAd.visibility = View.VISIBLE
                        self.circularProgressBar.visibility = View.GONE
                        self.tvAds.visibility = View.GONE
                    } else {
                        self.circularProgressBar.visibility = View.GONE
                        self.btnLoadAd.visibility = View.GONE
                        self.tvAds.visibility = View.VISIBLE
                        self.tvAds.text = MyApplication.getInstance().getString(R.string.watch_ad_get_1_free_coin)
                    }
                }
            }
        }

        private fun onLoadAdClick(self: CoinsDialog, view: View) {
            // While an ad is already loading, the click only shows the spinner and returns, so a
            // second load is not started.
            if (AppodealHelper.loadingRewarded || AppodealHelper.loadingInterstitial) {
                self.circularProgressBar.visibility = View.VISIBLE
                self.btnLoadAd.visibility = View.GONE
                self.tvAds.visibility = View.GONE
                return
            }
            // Each negative code from isLoadAvailable shows its own long toast. Code 0 starts the
            // load, and any other value does nothing.
            when (AppodealHelper.isLoadAvailable()) {
                -4 -> {
                    Toast.makeText(
                        MyApplication.getInstance(),
                        MyApplication.getInstance().getString(R.string.you_got_enough_coins),
                        Toast.LENGTH_LONG
                    ).show()
                }
                -3 -> {
                    Toast.makeText(
                        MyApplication.getInstance(),
                        MyApplication.getInstance().getString(R.string.no_more_ads_restart_app_and_try_again),
                        Toast.LENGTH_LONG
                    ).show()
                }
                -2 -> {
                    Toast.makeText(
                        MyApplication.getInstance(),
                        MyApplication.getInstance().getString(
                            R.string.max_daily_ads_reached_try_again_tomorrow
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
                -1 -> {
                    Toast.makeText(
                        MyApplication.getInstance(),
                        MyApplication.getInstance().getString(
                            R.string.not_initialized_try_again_later
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
                0 -> {
                    // MainScope() creates a new scope on the main dispatcher that is not tied to
                    // this dialog, so the load continues after the dialog is dismissed.
                    MainScope().launch(block = LoadAdCoroutine(self))
                }
            }
        }

        private fun onRewardedAdClick(self: CoinsDialog, view: View) {
            try {
                // dismiss only queues the removal, so requireActivity is still called afterwards.
                // If the fragment is already detached, requireActivity throws
                // IllegalStateException, which the catch below logs and records.
                self.dismiss()
                val activity = self.requireActivity()
                // RewardedAdCoroutine is launched only when Appodeal.show reports that the ad was
                // shown.
                if (Appodeal.show(activity, AppodealHelper.getRewardedAd())) {
                    MainScope().launch(block = RewardedAdCoroutine())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        /**
         * The dialog is dismissed even if no purchase follows. The first ProductDetails whose id
         * equals skuUltimateCoins is used. With a null list or no match, no billing flow starts.
         */
        private fun onBuyUltimateCoinsClick(self: CoinsDialog, activity: FragmentActivity, view: View) {
            self.dismiss()
            val productDetailsList = IAP.getProductDetailsList().value
            var productDetails: ProductDetails? = null
            if (productDetailsList != null) {
                for (candidate in productDetailsList) {
                    if (candidate?.productId == IAP.skuUltimateCoins) {
                        productDetails = candidate
                        break
                    }
                }
            }
            if (productDetails != null) IAP.launchPurchaseFlow(activity, productDetails)
        }

        /**
         * Uses the same lookup and launch as the ultimate handler, keyed by sku5Coins.
         */
        private fun onBuy5CoinsClick(self: CoinsDialog, activity: FragmentActivity, view: View) {
            self.dismiss()
            val productDetailsList = IAP.getProductDetailsList().value
            var productDetails: ProductDetails? = null
            if (productDetailsList != null) {
                for (candidate in productDetailsList) {
                    if (candidate?.productId == IAP.sku5Coins) {
                        productDetails = candidate
                        break
                    }
                }
            }
            if (productDetails != null) IAP.launchPurchaseFlow(activity, productDetails)
        }

        /**
         * Uses the same lookup and launch as the ultimate handler, keyed by sku10Coins.
         */
        private fun onBuy10CoinsClick(self: CoinsDialog, activity: FragmentActivity, view: View) {
            self.dismiss()
            val productDetailsList = IAP.getProductDetailsList().value
            var productDetails: ProductDetails? = null
            if (productDetailsList != null) {
                for (candidate in productDetailsList) {
                    if (candidate?.productId == IAP.sku10Coins) {
                        productDetails = candidate
                        break
                    }
                }
            }
            if (productDetails != null) IAP.launchPurchaseFlow(activity, productDetails)
        }

        /**
         * Uses the same lookup and launch as the ultimate handler, keyed by sku50Coins.
         */
        private fun onBuy50CoinsClick(self: CoinsDialog, activity: FragmentActivity, view: View) {
            self.dismiss()
            val productDetailsList = IAP.getProductDetailsList().value
            var productDetails: ProductDetails? = null
            if (productDetailsList != null) {
                for (candidate in productDetailsList) {
                    if (candidate?.productId == IAP.sku50Coins) {
                        productDetails = candidate
                        break
                    }
                }
            }
            if (productDetails != null) IAP.launchPurchaseFlow(activity, productDetails)
        }
    }
}
