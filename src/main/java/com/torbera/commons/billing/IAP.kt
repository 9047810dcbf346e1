/*
 * Stores the four product ids, then connects Billing with two callbacks: a purchases listener that
 * passes each delivered purchase to onPurchase, and an availability callback that posts the flag
 * and, when billing is available, queries the details of the ids that are set. The sku fields are
 * read later by queryProductDetails and onPurchase, so init must run before either. The available
 * flag and the product list are LiveData that screens observe. launchPurchaseFlow only starts the
 * store's flow, and its purchases come back through the listener given in init.
 */
package com.torbera.commons.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.torbera.commons.Billing
import com.torbera.commons.CoinsManager
import com.torbera.commons.isOk

/**
 * The coin packs and the pro version ("ultimate") sold through Billing: their product ids (a pack
 * without one is not offered), whether billing is available, the products' details and the
 * purchase flow. A purchase is acknowledged and saved through CoinsManager.
 */
object IAP {
    /**
     * A null id leaves the pack out of the query, and it matches no purchase, because the product
     * ids compared against it are never null.
     */
    @Volatile
    var sku5Coins: String? = null
    @Volatile
    var sku10Coins: String? = null
    @Volatile
    var sku50Coins: String? = null
    @Volatile
    var skuUltimateCoins: String? = null

    /**
     * Set with postValue because the billing callbacks may run off the main thread; observers get
     * the value on the main thread.
     */
    private val available = MutableLiveData(false)
    /**
     * Starts empty and is replaced as a whole on each successful query.
     */
    private val productDetailsList = MutableLiveData<List<ProductDetails>>(emptyList())

    fun getAvailable(): LiveData<Boolean> = available

    fun getProductDetailsList(): LiveData<List<ProductDetails>> = productDetailsList

    /**
     * The ids are stored before connect so that the callbacks, which may fire at once, read them.
     */
    fun init(context: Context, sku5Coins: String?, sku10Coins: String?, sku50Coins: String?, skuUltimateCoins: String?) {
        this.sku5Coins = sku5Coins
        this.sku10Coins = sku10Coins
        this.sku50Coins = sku50Coins
        this.skuUltimateCoins = skuUltimateCoins
        // Purchases are handled only when the result is OK, and a null list does nothing.
        Billing.connect(context, { billingResult, purchases ->
            if (billingResult.isOk()) purchases?.forEach { onPurchase(it) }
        }) { isAvailable ->
            available.postValue(isAvailable)
            if (isAvailable) queryProductDetails()
        }
    }

    private fun queryProductDetails() {
        // Only the ids that are set become products; for example ("coins_5", null, "coins_50",
        // "coins_ultimate") gives three in-app products.
        val products = listOfNotNull(sku5Coins, sku10Coins, sku50Coins, skuUltimateCoins).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        // With all four ids null there is nothing to ask for, so no query is made.
        if (products.isEmpty()) return
        // With no client nothing is queried, and a failed result leaves the earlier list in place.
        Billing.billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { billingResult, list ->
            if (billingResult.isOk()) productDetailsList.postValue(list)
        }
    }

    /**
     * Buys one product per flow; the outcome arrives later through the purchases listener set up
     * in init.
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
            )
            .build()
        // Without a client the flow is not started and the caller gets no signal.
        Billing.billingClient?.launchBillingFlow(activity, params)
    }

    /**
     * A pack adds its coins; the pro version, once paid, sets the pro token.
     */
    private fun onPurchase(purchase: Purchase) {
        // Each product id in a purchase is matched on its own, and the first equal branch wins; an
        // id that matches no sku is ignored.
        for (product in purchase.products) {
            when (product) {
                sku5Coins -> CoinsManager.addPurchase(purchase, 5)
                sku10Coins -> CoinsManager.addPurchase(purchase, 10)
                sku50Coins -> CoinsManager.addPurchase(purchase, 50)
                skuUltimateCoins -> {
                    // A pending pro purchase does not set the token, but it is still passed to
                    // addPurchase with 0 coins.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                        CoinsManager.setProToken(purchase.purchaseToken)
                    CoinsManager.addPurchase(purchase, 0)
                }
            }
        }
    }
}
