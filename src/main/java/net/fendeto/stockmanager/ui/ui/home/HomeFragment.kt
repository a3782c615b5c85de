/*
 * Shows a shop's stock list and routes the add, sell, update and delete actions on it. The list is
 * fetched from the server on every resume. Users who have not purchased are first shown a rewarded
 * ad when one is loaded, and then continue to the same screen. A Play Billing client, connected
 * when the view is created, looks up the "full_package" subscription, and purchase results are
 * written to PrefManager's purchased flag. The addNew flag is set true when the view is created
 * and cleared by fetchAllStock once an unpurchased shop has more than 10 items; addStockInTrial
 * checks it. When PrefManager reports a new token, the view also sends the FCM token to the
 * server.
 */
package net.fendeto.stockmanager.ui.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.StockAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.FcmTokenRequest
import net.fendeto.stockmanager.data.model.responses.FcmResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.ui.AddStockActivity
import net.fendeto.stockmanager.ui.SellActivity
import net.fendeto.stockmanager.ui.ui.PremiumActivity
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.showHideProgressBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Rows of StockAdapter call back into clickedItem, clickedUpdate and clickedDelete through
 * ClickListener. The billing client is built with this fragment as its PurchasesUpdatedListener,
 * so purchase results arrive in onPurchasesUpdated.
 */
class HomeFragment : Fragment(), StockAdapter.ClickListener, PurchasesUpdatedListener {
    var recyclerView: RecyclerView? = null
    var btnAddStock: FloatingActionButton? = null
    private var myAdapter: StockAdapter? = null
    var rvPremium: CardView? = null
    /**
     * Null until onCreateView sets it true, and addStockInTrial reads it with !!. Only
     * fetchAllStock sets it false, and nothing here sets it true again before the view is
     * recreated.
     */
    private var addNew: Boolean? = null
    private var remaining: Long? = null
    /**
     * Created and loaded in onCreateView. After each ad closes it is replaced by a fresh, loading
     * instance from createAndLoadRewardedAd, so a later tap can show another ad.
     */
    private var rewardedAd: RewardedAd? = null
    private val TAG = "InAppBilling"
    private var billingClient: BillingClient? = null
    /**
     * Holds the SkuDetails for "full_package" once queryProductById finds it, and stays null if
     * the query fails or does not return that product.
     */
    private var skuDetailsV1: SkuDetails? = null
    var product_prices : String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        addNew = true
        recyclerView = root.findViewById(R.id.recyclerview)
        btnAddStock = root.findViewById(R.id.btnAddStock)
        rvPremium = root.findViewById(R.id.rvPremium)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        // The client must exist before startGoogleConnection runs, because that method reads
        // billingClient with !!.
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this).enablePendingPurchases().build()
        startGoogleConnection()
        rewardedAd = RewardedAd(
            requireContext(),
            requireActivity().getString(R.string.rewarded_test)
        )
        // The difference between PrefManager.getTrialDays() and the current epoch time in
        // milliseconds.
        remaining = PrefManager.getTrialDays() - Date().time

        // The premium card is revealed here only when the trial is not active; otherwise it keeps
        // the layout's visibility until clickedUpdate or addStockInTrial reveals it.
        if (!PrefManager.isTrial())
            rvPremium!!.visibility = VISIBLE
        rvPremium!!.setOnClickListener {
            val intent = Intent(requireContext(), PremiumActivity::class.java)
            startActivity(intent)
        }

        btnAddStock!!.setOnClickListener { addNewStock() }
        // Only users who have not purchased load an ad. For purchasers, addNewStock and
        // clickedItem never read rewardedAd.
        if (!PrefManager.isPurchase()){
            Log.e(" PREF " , " Pre initialized " )
            intializeRewardedAd()
        }
        // The token is sent only while the flag is set; updateUserToken clears the flag after a
        // successful reply.
        if (PrefManager.isNewToken()) {
            updateUserToken()
        }
        return root
    }

    /**
     * Delegates to showAd, which only starts loading the ad into the field and does not display
     * it.
     */
    fun intializeRewardedAd(){
        showAd()
    }

    /**
     * Uses the same ad unit as onCreateView and returns before loading completes. Callers check
     * isLoaded before show, so an ad that is still loading is skipped.
     */
    fun createAndLoadRewardedAd(): RewardedAd {
        val rewardedAd = RewardedAd(requireContext(), getString(R.string.rewarded_test))
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {}
            override fun onRewardedAdFailedToLoad(errorCode: LoadAdError) {}
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd
    }
    /**
     * Despite its name, this only loads the existing rewardedAd field; both callbacks only log.
     */
    fun showAd(){
        val adCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                Log.e(" TAG "," AD LOADED SUCCESSFULLY ")
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                Log.e(" TAG "," AD FAILED SUCCESSFULLY ")
            }
        }
        rewardedAd!!.loadAd(AdRequest.Builder().build(), adCallback)
    }
    /**
     * A purchaser goes straight to AddStockActivity with "data" set to "new". For anyone else, a
     * loaded ad is shown first; earning the reward or a failed show continues to addStockInTrial,
     * while closing without a reward only reloads. When no ad is loaded, addStockInTrial runs at
     * once.
     */
    fun addNewStock() {
        if (!PrefManager.isPurchase()) {
            if (rewardedAd!!.isLoaded) {
                val activityContext:Activity  = requireActivity()
                val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                    override fun onRewardedAdOpened() {
                        // Ad opened.
                    }

                    // Fires whether or not a reward was earned, so every shown ad is followed by a
                    // new load.
                    override fun onRewardedAdClosed() {
                        rewardedAd = createAndLoadRewardedAd()
                    }

                    override fun onUserEarnedReward(@NonNull rewardItem: RewardItem) {
                        addStockInTrial()
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        // Ad failed to display
                        addStockInTrial()
                    }
                }
                rewardedAd!!.show(activityContext, adCallback)
            } else {
                addStockInTrial()

            }
        } else {
            startActivity(
                Intent(
                    activity,
                    AddStockActivity::class.java
                ).putExtra("data", "new")
            )
        }
    }

    /**
     * The add screen opens only while addNew is true. For example, after a fetch returns 11 items
     * for an unpurchased shop, addNew is false, so only the toast appears and the premium card is
     * revealed.
     */
    fun addStockInTrial(){
        if (addNew!!) {
            startActivity(
                Intent(
                    activity,
                    AddStockActivity::class.java
                ).putExtra("data", "new")
            )
        } else {
            ToastUtills.showInfoToast(
                requireContext(),
                "Free trial is limited to 10 products, Kindly updated premium to enjoy unlimited services"
            )
            // Only GONE triggers the reveal, which is delayed 800 ms; INVISIBLE or VISIBLE leave
            // the card as it is.
            if (rvPremium!!.visibility == View.GONE) {
                Handler().postDelayed({ rvPremium!!.visibility = View.VISIBLE }, 800)
            }
        }
    }

    /**
     * Reads user_id and shop_id from the stored user details and shows the list in the reverse of
     * the server's order. Called from onResume and after each successful delete.
     */
    private fun fetchAllStock() {
        showHideProgressBar.show(true, requireContext(), "Fetching stock ..")
        val stockCall = ApiClient.getService().getStockByShop(
            PrefManager.fetchUserDetails().user_id,
            PrefManager.fetchUserDetails().shop_id
        )
        stockCall.enqueue(object : Callback<List<StockResponse>?> {
            override fun onResponse(
                call: Call<List<StockResponse>?>,
                response: Response<List<StockResponse>?>
            ) {
                // The screen may have been left before the reply came: the progress is hidden
                // through the kept list's context, and with no view there is nothing to fill.
                showHideProgressBar.show(false, recyclerView!!.context, "Fetching stock ..")
                if (view == null) return
                val list = response.body()
                // A null body, which Retrofit returns for non-2xx replies, is handled like an
                // empty list: the placeholder shows and the adapter is removed.
                if (list.isNullOrEmpty()) {
                    ToastUtills.showInfoToast(context, "No stock found")
                    view?.findViewById<TextView>(R.id.stockPlaceHolder)!!.visibility = VISIBLE
                    recyclerView!!.adapter = null
                } else {
                    view?.findViewById<TextView>(R.id.stockPlaceHolder)!!.visibility = GONE
                    myAdapter = StockAdapter(list.reversed(), activity!!, this@HomeFragment)
                    myAdapter!!.setData(list.reversed())
                    recyclerView!!.adapter = myAdapter
                    if (!PrefManager.isPurchase()) {
                        // The check is strictly greater than 10: a fetch of exactly 10 items still
                        // allows adding, while 11 blocks it. A later fetch with fewer items does
                        // not set addNew back to true.
                        if (list.size > 10) {
                            addNew = false
                        }
                    }
                }
            }

            // A network or parse failure leaves the current list unchanged and only hides the
            // progress and shows an error.
            override fun onFailure(call: Call<List<StockResponse>?>, t: Throwable) {
                showHideProgressBar.show(false, recyclerView!!.context, "Fetching stock ..")
                if (view == null) return
                ToastUtills.showErrorToast(context, "Failed to fetch stock, Kindly contact admin")
            }
        })
    }

    /**
     * Uses the same ad gating as addNewStock, but every path ends by opening SellActivity with the
     * stock as the "data" extra. That putExtra call requires StockResponse to be Parcelable or
     * Serializable.
     */
    override fun clickedItem(myModel: StockResponse) {

        if (!PrefManager.isPurchase()) {
            if (rewardedAd!!.isLoaded) {
                val activityContext: Activity = requireActivity()
                val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                    override fun onRewardedAdOpened() {
                        // Ad opened.
                    }

                    override fun onRewardedAdClosed() {
                       rewardedAd = createAndLoadRewardedAd()
                    }

                    override fun onUserEarnedReward(@NonNull rewardItem: RewardItem) {
                        val intent = Intent(getActivity(), SellActivity::class.java)
                        intent.putExtra("data", myModel)
                        startActivity(intent)
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        // Ad failed to display
                        val intent = Intent(getActivity(), SellActivity::class.java)
                        intent.putExtra("data", myModel)
                        startActivity(intent)
                    }
                }
                rewardedAd!!.show(activityContext, adCallback)
            } else {
                val intent = Intent(getActivity(), SellActivity::class.java)
                intent.putExtra("data", myModel)
                startActivity(intent)

            }
        } else {
            val intent = Intent(getActivity(), SellActivity::class.java)
            intent.putExtra("data", myModel)
            startActivity(intent)
        }
    }

    /**
     * Blocked only when the trial has ended and there is no purchase. Neither the addNew limit nor
     * the rewarded ad applies to updates. AddStockActivity gets the stock plus "data" set to
     * "update", so it can tell this case from "new".
     */
    override fun clickedUpdate(myModel: StockResponse) {
        if (!PrefManager.isTrial() && !PrefManager.isPurchase()) {
            ToastUtills.showInfoToast(
                requireContext(),
                "You have exhausted your trial days, Kindly upgrade premium for unlimited services"
            )
            if (rvPremium!!.visibility == View.GONE) {
                Handler().postDelayed({ rvPremium!!.visibility = View.VISIBLE }, 800)
            }
            return
        }
        val intent = Intent(getActivity(), AddStockActivity::class.java)
        intent.putExtra("stock", myModel)
        intent.putExtra("data", "update")
        startActivity(intent)
    }

    override fun clickedDelete(myModel: StockResponse) {
        deleteStock(myModel)
    }

    /**
     * Nothing is deleted until "Yes" is pressed. "No", the back key or a tap outside the dialog
     * (it is cancelable) dismisses it with no request.
     */
    fun deleteStock(myModel: StockResponse) {
        val alert = AlertDialog.Builder(requireActivity())
        alert.setMessage("Are you sure ?")
        alert.setCancelable(true)
        alert.setPositiveButton("Yes"
        ) { _, _ ->
            deleteStockById(myModel)
        }

        alert.setNegativeButton("No"
        ) { dialog, _ -> dialog.cancel() }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * The stock must have a non-null id, because it is read with !! to build the delete call.
     */
    fun deleteStockById(myModel: StockResponse) {
        val service = ApiClient.getService()
        showHideProgressBar.show(true, requireContext(), "Deleting stock ...")
        val stockCall = service.deleteStock(myModel.id!!)
        stockCall.enqueue(object : Callback<StockResponse?> {
            override fun onResponse(
                call: Call<StockResponse?>,
                response: Response<StockResponse?>
            ) {
                showHideProgressBar.show(false, recyclerView!!.context, "")
                if (view == null) return
                if (response.isSuccessful) {
                    // isSuccessful accepts any 2xx code, but only 200 and 204 count as deleted;
                    // another code such as 201 shows the generic error. A confirmed delete
                    // refetches the whole list.
                    if (response.code() == 204 || response.code() == 200) {
                        ToastUtills.showSuccessToast(activity, "Delete Successful ..")
                        fetchAllStock()
                    } else ToastUtills.showErrorToast(activity, "An error occurred, please try again later")
                } else {
                    ToastUtills.showErrorToast(activity, "Unable to complete")
                }
            }

            override fun onFailure(call: Call<StockResponse?>, t: Throwable) {
                showHideProgressBar.show(false, recyclerView!!.context, "")
                if (view == null) return
                ToastUtills.showErrorToast(activity, "An error occurred " + t.localizedMessage)
            }
        })
    }

    /**
     * Only OK with a non-null list leads to handlePurchase. Every other case, including OK with a
     * null list and ITEM_ALREADY_OWNED, clears the purchased flag.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                Log.e("Purchase Details", purchase.toString())
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // The user canceled the purchase flow.
            PrefManager.setPurchased(false)
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned by the user.
            PrefManager.setPurchased(false)
        } else if (billingResult.responseCode == BillingResponseCode.SERVICE_TIMEOUT) {
            // Handle an error caused by a timeout of the Play service.
            PrefManager.setPurchased(false)
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_UNAVAILABLE) {
            // Handle an error caused by a seller-side problem related to the item listing.
            PrefManager.setPurchased(false)
        } else {
            PrefManager.setPurchased(false)
        }
    }

    /**
     * The product query runs only after setup reports OK; a disconnect is ignored here.
     */
    fun startGoogleConnection() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryProductById()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Asks for one subscription SKU; the callback runs asynchronously and only stores a match on
     * an OK result.
     */
    fun queryProductById() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add("full_package")
        //Add item id which you set in admin site or developers console
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            Log.e("TAG", "Process the result. size" + skuDetailsList)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        val product = skuDetails.sku
                        val price = skuDetails.price
                        Log.e("TAG", price)
                        if ("full_package" == product) {
                            skuDetailsV1 = skuDetails
                        }
                        Log.e("TAG", "Item Price $price")
                    }
                }
            }
        }
    }

    /**
     * A purchased item sets the flag at once, before acknowledgement. Unacknowledged purchases are
     * then acknowledged, and the flag is set again on OK. A pending purchase clears the flag, and
     * any other state leaves it unchanged.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            PrefManager.setPurchased(true)
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        // Grant entitlement to the user.
                        PrefManager.setPurchased(true)
                        Log.e("TAG", " purchase successful ...")
                    }
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Payment is pending on backend
            Log.e("TAG", " purchase PENDING ...")
            PrefManager.setPurchased(false)
        }
    }

    fun updateUserToken(){
        // SimpleDateFormat uses the device's default time zone, and Locale.US keeps the digits
        // ASCII. The local date part D becomes "DT00:00:00.0000Z", which labels local midnight as
        // UTC.
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val currentDate = dateFormat.format(
            Date()
        )
        val fcmRequest = FcmTokenRequest(
            PrefManager.getToken()!!,
            "${currentDate}T00:00:00.0000Z", Integer.valueOf(PrefManager.fetchUserDetails().user_id),
            PrefManager.fetchUserDetails().shop_id
        )

        val call: Call<FcmResponse> =
            ApiClient.getService().saveFcmToken(fcmRequest)
        call.enqueue(object : Callback<FcmResponse> {
            override fun onResponse(
                call: Call<FcmResponse>,
                response: Response<FcmResponse>
            ) {
                // Only a successful reply clears the flag. A failed or unsuccessful call leaves it
                // set, so the next view creation sends the token again.
                if (response.isSuccessful) PrefManager.setNewToken(false)
            }

            override fun onFailure(
                call: Call<FcmResponse>,
                t: Throwable
            ) {

            }
        })
    }

    /**
     * Refetching on each resume refreshes the list after returning from AddStockActivity or
     * SellActivity. It is also the first load, since onCreateView does not fetch.
     */
    override fun onResume() {
        fetchAllStock()
        super.onResume()
    }

}
