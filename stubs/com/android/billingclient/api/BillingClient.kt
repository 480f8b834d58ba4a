// Stand-in for Play Billing's client types (the library is useless without the Play Store's billing
// service, which cannot be had here), over the in-memory PlayStore. It answers unpaid: no products,
// no purchases and cancelled checkouts, unless a test's own call says otherwise. Like Play, it
// calls back asynchronously on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

private fun onMain(action: () -> Unit) {
  Handler(Looper.getMainLooper()).post(action)
}

/** The store behind the stand-in. Only a test's own call adds to it or makes a checkout pay. */
object PlayStore {
  val products = CopyOnWriteArrayList<ProductDetails>()
  val owned = CopyOnWriteArrayList<Purchase>()
  internal val clients = CopyOnWriteArrayList<BillingClient>()
  @Volatile var payNextCheckout = false

  /** A purchase update outside any checkout, as Play sends one to every connected client. */
  fun deliverUpdate(purchase: Purchase) =
    clients.forEach { client -> onMain { client.listener?.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase)) } }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor() {
  internal var listener: PurchasesUpdatedListener? = null
  @Volatile var isReady = false
    private set

  fun startConnection(listener: BillingClientStateListener) = onMain {
    isReady = true
    PlayStore.clients += this
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  fun endConnection() {
    isReady = false
    PlayStore.clients -= this
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = onMain {
    val ids = params.productList.map { it.productId }
    listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(PlayStore.products.filter { it.productId in ids }))
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = onMain {
    listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.owned.toList())
  }

  /** Opens the checkout; it ends cancelled unless the store was told that the next one pays. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val paid = PlayStore.payNextCheckout
    PlayStore.payNextCheckout = false
    onMain {
      if (!paid) {
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return@onMain
      }
      val productId = params.productDetailsParamsList.first().productDetails!!.productId
      val token = UUID.randomUUID().toString()
      val purchase = Purchase(token, "GPA.$token", System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, false, true, listOf(productId))
      PlayStore.owned.removeIf { it.purchaseToken == params.subscriptionUpdateParams?.oldPurchaseToken }
      PlayStore.owned += purchase
      listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
    }
    return BillingResult(BillingResponseCode.OK)
  }

  class Builder internal constructor() {
    private val client = BillingClient()

    fun setListener(listener: PurchasesUpdatedListener) = apply { client.listener = listener }

    /**
     * Ignores the params, whereas Play's builder records pending-purchase support.
     */
    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    fun enableAutoServiceReconnection() = this

    fun build() = client
  }

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
  }

  object ProductType {
    const val SUBS = "subs"
  }

  companion object {
    @JvmStatic fun newBuilder(context: Context) = Builder()
  }
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, queryResult: QueryProductDetailsResult)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class ProductDetails(
  val productId: String,
  val name: String,
  val description: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val billingPeriod: String,
    val billingCycleCount: Int,
    val recurrenceMode: Int,
  )
}

class Purchase(
  val purchaseToken: String,
  val orderId: String?,
  val purchaseTime: Long,
  val purchaseState: Int,
  val isAcknowledged: Boolean,
  val isAutoRenewing: Boolean,
  val products: List<String>,
) {
  object PurchaseState {
    const val PURCHASED = 1
  }
}

// The parameter types are their own builders: newBuilder() and build() hand back the same object.

class PendingPurchasesParams private constructor() {
  fun enableOneTimeProducts() = this

  fun enablePrepaidPlans() = this

  fun build() = this

  companion object {
    @JvmStatic fun newBuilder() = PendingPurchasesParams()
  }
}

class QueryPurchasesParams private constructor() {
  /**
   * The type is ignored, so every owned purchase comes back, whereas Play returns only purchases
   * of the requested type.
   */
  fun setProductType(type: String) = this

  fun build() = this

  companion object {
    @JvmStatic fun newBuilder() = QueryPurchasesParams()
  }
}

class QueryProductDetailsParams private constructor() {
  var productList: List<Product> = emptyList()
    private set

  fun setProductList(list: List<Product>) = apply { productList = list }

  fun build() = this

  class Product private constructor() {
    var productId: String? = null
      private set

    fun setProductId(id: String) = apply { productId = id }

    fun setProductType(type: String) = this

    fun build() = this

    companion object {
      @JvmStatic fun newBuilder() = Product()
    }
  }

  companion object {
    @JvmStatic fun newBuilder() = QueryProductDetailsParams()
  }
}

class BillingFlowParams private constructor() {
  var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
    private set
  var subscriptionUpdateParams: SubscriptionUpdateParams? = null
    private set

  fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

  /**
   * Drops the id, whereas Play keeps it and reports it back with the purchase.
   */
  fun setObfuscatedAccountId(id: String) = this

  fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }

  fun build() = this

  class ProductDetailsParams private constructor() {
    var productDetails: ProductDetails? = null
      private set

    fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

    /**
     * Drops the token, whereas Play's params keep it to choose the offer being bought.
     */
    fun setOfferToken(token: String) = this

    fun build() = this

    companion object {
      @JvmStatic fun newBuilder() = ProductDetailsParams()
    }
  }

  class SubscriptionUpdateParams private constructor() {
    var oldPurchaseToken: String? = null
      private set

    fun setOldPurchaseToken(token: String) = apply { oldPurchaseToken = token }

    fun setSubscriptionReplacementMode(mode: Int) = this

    fun build() = this

    object ReplacementMode {
      const val CHARGE_FULL_PRICE = 5
    }

    companion object {
      @JvmStatic fun newBuilder() = SubscriptionUpdateParams()
    }
  }

  companion object {
    @JvmStatic fun newBuilder() = BillingFlowParams()
  }
}
