/*
 * Wraps the Play Billing client for one in-app product, the premium upgrade SKU. initialize must
 * run first: it builds the client with this object as purchase listener, connects, and on success
 * loads the SKU details and owned-purchase state. purchasePremium needs those details to launch
 * the flow, and results come back through onPurchasesUpdated, which acknowledges completed
 * purchases. isPremiumPurchased is the shared flag, read by isPremiumAppPurchased and set by the
 * purchase query, an already-owned response and acknowledgement.
 */
package `in`.miriren.tvusage.purchase

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import `in`.miriren.tvusage.showLongToast

import timber.log.Timber

class PurchaseManager(private val appContext: Context) : PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient

    private var skuDetailList: List<SkuDetails>? = null
    /**
     * Stays null until the purchase query or a purchase sets it. isPremiumAppPurchased reads null
     * as false.
     */
    private var isPremiumPurchased: Boolean? = null

    companion object {
        const val PREMIUM_UPGRADE_SKU_NAME = "premium_upgrade_2020"
    }

    fun initialize() {
        billingClient = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Both queries run only from this callback, after setup reports OK. On failure the
                // details stay null, so purchasePremium does nothing.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    queryInAppProducts()
                    queryPurchasedProducts()
                } else {
                    Timber.d("Start Connection Error - ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    fun purchasePremium(activity: Activity) {
        // Does nothing if the SKU details have not loaded yet or the premium SKU is absent from
        // them.
        skuDetailList?.find { it.sku == PREMIUM_UPGRADE_SKU_NAME }?.apply {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(this).build()
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            // The launch result only reports whether the flow started. The purchase outcome
            // arrives later in onPurchasesUpdated.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                isPremiumPurchased = true
                showLongToast(appContext, "Please restart the app to enjoy the premium features.")
            } else if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                showLongToast(appContext, "Error while launching purchase flow - ${billingResult.debugMessage}.")
            }
        }
    }

    fun isPremiumAppPurchased() = isPremiumPurchased ?: false

    private fun queryInAppProducts() {
        val skuDetailParams = SkuDetailsParams.newBuilder().apply {
            setSkusList(listOf(PREMIUM_UPGRADE_SKU_NAME)).setType(BillingClient.SkuType.INAPP)
        }.build()

        billingClient.querySkuDetailsAsync(skuDetailParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailList = skuDetailsList
            } else {
                Timber.d("Query In App Products Error - ${billingResult.debugMessage}")
            }
        }
    }

    private fun queryPurchasedProducts() {
        // Reads the cached purchases synchronously. A null list gives null != null, which is
        // false, and a purchase listing the premium SKU among its skus gives true.
        isPremiumPurchased = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            ?.find { it.skus.contains(PREMIUM_UPGRADE_SKU_NAME) } != null
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        // An OK result with a null list falls through to the generic cancellation toast.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (purchase in purchaseList) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            showLongToast(appContext, "Purchase cancelled by user.")
        } else {
            showLongToast(appContext, "Purchase cancelled - ${billingResult.debugMessage}.")
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED is acknowledged. Other states, such as the pending ones enabled in
        // initialize, only show a toast with the numeric state.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                acknowledgePurchase(purchase)
            }
            else -> {
                showLongToast(appContext, "Unknown purchase state - ${purchase.purchaseState}.")
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // The flag is set up front, so it is true whether or not acknowledgement is needed or
        // succeeds. The callback sets it again regardless of its result.
        isPremiumPurchased = true
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().apply {
                setPurchaseToken(purchase.purchaseToken)
            }.build()
            billingClient.acknowledgePurchase(params) {
                isPremiumPurchased = true
            }
        }
    }
}
