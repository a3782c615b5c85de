/*
 * Sells the "full_package" subscription through the Play Billing Library and records ownership
 * with PrefManager.setPurchased. onCreate builds the client with this activity as purchase
 * listener and connects; a successful setup triggers the product query, which stores the matching
 * SkuDetails in skuDetailsV1 and shows its price. The purchase button launches the billing flow
 * only once skuDetailsV1 is set. The flow's outcome arrives in onPurchasesUpdated, which passes
 * each purchase to handlePurchase to set the flag and acknowledge it.
 */
package net.fendeto.stockmanager.ui.ui

import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills

class PremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Built in onCreate before any other use; the methods below dereference it with !!.
     */
    private var billingClient: BillingClient? = null
    /**
     * Null until the product query returns "full_package"; the purchase button checks it before
     * launching.
     */
    private var skuDetailsV1: SkuDetails? = null

    private val TAG =  "InAppBilling"
    var product_prices: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        val toolbar: Toolbar = findViewById(R.id.toolPremium)
        CommonUtills.backHomeToolbar(toolbar, "", this)

        // enablePendingPurchases lets purchases arrive in the PENDING state, which handlePurchase
        // handles.
        billingClient =
            BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()

        startGoogleConnection()

        // Tapping before the product query finishes, or after setup or the query failed, shows the
        // info toast instead.
        findViewById<RelativeLayout>(R.id.rvPurchase).setOnClickListener {
            if (skuDetailsV1 != null) {
                itemPurchase(skuDetailsV1)
            } else {
                ToastUtills.showInfoToast(this, "Unable to connect, try again later")
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // An OK result with a null list fails this test and drops to the final else, which clears
        // the flag.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                Log.e("Purchase Details", purchase.toString())
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            PrefManager.setPurchased(false)
            ToastUtills.showInfoToast(this, "Purchase cancelled ..")
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned item sets the flag with no toast and no acknowledgement.
            PrefManager.setPurchased(true)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            PrefManager.setPurchased(false)
            ToastUtills.showInfoToast(this, "Service timeout")
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            PrefManager.setPurchased(false)
            ToastUtills.showInfoToast(this, "Requested item unavailable")
        } else {
            PrefManager.setPurchased(false)
            ToastUtills.showInfoToast(this, "An error occurred, kindly try again later")
        }
    }

    fun startGoogleConnection() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The product is queried only after a successful setup; otherwise skuDetailsV1
                // stays null.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductById()
                }
            }

            // Nothing happens on disconnect; no reconnection is attempted in this activity.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun queryProductById() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add("full_package")
        /** Query details of the subscription */
        val params = SkuDetailsParams.newBuilder()
        // Queried as a subscription, so the id must match a subscription product in the Play
        // Console.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient!!.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?,
            ) {
                Log.e("TAG", "Process the result. size" + skuDetailsList)
                // Each returned item overwrites tvPricing, so with several items the last one's
                // price is shown.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (item in skuDetailsList) {
                        val skuId = item.sku
                        val price = item.price

                        // The price is Play's formatted string, including currency.
                        findViewById<TextView>(R.id.tvPricing).text = price

                        Log.e("TAG PRICE", " PRICES " + price)

                        /** Add only products ids used */
                        if ("full_package" == skuId) {
                            skuDetailsV1 = item
                        }
                        Log.e("TAG", "Item Price " + price)
                    }
                }
            }
        })
    }

    fun handlePurchase(purchase: Purchase) {
        // The flag is set as soon as the state is PURCHASED, before acknowledgement completes.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            PrefManager.setPurchased(true)
            // Google Play refunds purchases that are not acknowledged, so each new purchase is
            // acknowledged with its token.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams,
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                            // A failed acknowledgement is ignored here, and the flag set above
                            // stays true.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                PrefManager.setPurchased(true)
                                Log.e("TAG", " purchase successful ...")
                            }
                        }
                    })
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e("TAG", " purchase PENDING ...")
            PrefManager.setPurchased(false)
            ToastUtills.showInfoToast(this,
                "Purchase pending, kindly complete purchase by following instructions given")
        } else {
            ToastUtills.showInfoToast(this,
                "An error occurred, kindly complete purchase by following instructions given")
            PrefManager.setPurchased(false)
        }
    }

    fun itemPurchase(skuDetails: SkuDetails?) {
        // The caller must pass non-null details; the button handler checks this first.
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build()

        // This result only tells whether the flow launched; the purchase outcome arrives later
        // through onPurchasesUpdated.
        billingClient!!.launchBillingFlow(this, flowParams).also {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.e("TAG", "===>" + it)
            } else {
                Log.e("TAG", "===> error" + it)
            }
        }
    }
}
