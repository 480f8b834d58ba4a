/*
 * Bridges Google Play subscriptions to React Native through promise-returning methods: reading a
 * product's offers, opening checkout and listing owned subscriptions. Each method runs its work
 * inside withConnected, which waits for the lazily built BillingClient to be ready; queryProduct
 * then fetches the product details that querying and purchasing both need. A purchase parks its
 * promise and product ID in fields until onPurchasesUpdated settles them, so only one checkout can
 * be open at a time. Purchase updates with no waiting promise go to JavaScript as
 * B2HPlayPurchaseUpdated events. Results cross the bridge as plain maps.
 */
package us.fenmevan.back2home

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean

class PlayBillingModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener {
  /**
   * Set while startConnection is outstanding, so a concurrent caller is rejected instead of
   * starting a second connection; either listener callback clears it.
   */
  private val connecting = AtomicBoolean(false)
  /**
   * Promise of the one open checkout; non-null means a purchase is in progress, and it is consumed
   * by onPurchasesUpdated or invalidate.
   */
  private var purchasePromise: Promise? = null
  /**
   * Product ID of the open checkout, used by onPurchasesUpdated to pick the matching purchase from
   * the returned list.
   */
  private var purchaseProductId: String? = null
  /**
   * Created on first use with this module as purchase listener; pending purchases are enabled for
   * one-time products and prepaid plans, and the client reconnects on its own after a disconnect.
   */
  private val billingClient: BillingClient by lazy {
    BillingClient.newBuilder(reactContext.applicationContext)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .enablePrepaidPlans()
          .build(),
      )
      .enableAutoServiceReconnection()
      .build()
  }

  /**
   * Name under which JavaScript finds this module.
   */
  override fun getName(): String = "B2HPlayBilling"

  /**
   * Required by React Native's NativeEventEmitter; events are emitted by emitPurchaseUpdate
   * whether or not anything is listening.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun querySubscription(productId: String, promise: Promise) {
    // Whitespace-only IDs trim to empty and are rejected before any billing connection is
    // attempted.
    val normalizedProductId = productId.trim()
    if (normalizedProductId.isEmpty()) {
      promise.reject("E_PRODUCT_ID", "Google Play product ID is missing")
      return
    }
    withConnected(promise) {
      queryProduct(normalizedProductId, promise) { product ->
        promise.resolve(productToMap(product))
      }
    }
  }

  @ReactMethod
  fun purchaseSubscription(
    productId: String,
    basePlanId: String,
    offerToken: String,
    obfuscatedAccountId: String,
    oldPurchaseToken: String?,
    promise: Promise,
  ) {
    // Only one checkout at a time, because onPurchasesUpdated can settle only the single stored
    // promise.
    if (purchasePromise != null) {
      promise.reject("E_PURCHASE_IN_PROGRESS", "Another Google Play purchase is already open")
      return
    }
    val normalizedProductId = productId.trim()
    val normalizedPlanId = basePlanId.trim()
    val normalizedOfferToken = offerToken.trim()
    val normalizedAccountId = obfuscatedAccountId.trim()
    // Every field must be nonblank after trimming and the account ID 1 to 64 characters long; a
    // 65-character ID is rejected here before reaching Play.
    if (normalizedProductId.isEmpty() || normalizedPlanId.isEmpty() || normalizedOfferToken.isEmpty() || normalizedAccountId.isEmpty() || normalizedAccountId.length >= 65) {
      promise.reject("E_PURCHASE_INPUT", "Google Play purchase configuration is invalid")
      return
    }
    withConnected(promise) {
      // The offer must match both base plan and offer token, so a token that no longer belongs to
      // this product and plan is reported as unavailable.
      queryProduct(normalizedProductId, promise) { product ->
        val offer =
          product.subscriptionOfferDetails
            ?.find { it.basePlanId == normalizedPlanId && it.offerToken == normalizedOfferToken }
        if (offer == null) {
          promise.reject("E_OFFER_UNAVAILABLE", "This subscription period is not available for this account")
          return@queryProduct
        }
        // Checkout needs a foreground activity, and the current one is null when none is attached.
        val activity = reactContext.currentActivity
        if (activity == null) {
          promise.reject("E_NO_ACTIVITY", "Google Play checkout cannot open right now")
          return@queryProduct
        }
        val productParams =
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offer.offerToken)
            .build()
        val billingParams =
          BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(normalizedAccountId)
        // A nonblank old token turns this into a change of that existing subscription, charged at
        // full price; null or blank starts a new subscription.
        val normalizedOldToken = oldPurchaseToken?.trim().orEmpty()
        if (normalizedOldToken.isNotEmpty()) {
          val updateParams =
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
              .setOldPurchaseToken(normalizedOldToken)
              .setSubscriptionReplacementMode(
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE,
              )
              .build()
          billingParams.setSubscriptionUpdateParams(updateParams)
        }
        // Stored before launching so onPurchasesUpdated can find them; if the launch itself fails
        // they are cleared and the promise rejected, leaving no checkout open.
        purchasePromise = promise
        purchaseProductId = normalizedProductId
        val result = billingClient.launchBillingFlow(activity, billingParams.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          purchasePromise = null
          purchaseProductId = null
          rejectBilling(promise, "E_PURCHASE_LAUNCH", result)
        }
      }
    }
  }

  @ReactMethod
  fun restoreSubscriptions(promise: Promise) {
    withConnected(promise) {
      // An empty purchase list still resolves, as an empty array.
      val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
      billingClient.queryPurchasesAsync(params) { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          rejectBilling(promise, "E_RESTORE", result)
          return@queryPurchasesAsync
        }
        val array = Arguments.createArray()
        purchases.forEach { purchase -> array.pushMap(purchaseToMap(purchase)) }
        promise.resolve(array)
      }
    }
  }

  /**
   * With no open checkout, successful updates are forwarded as events and failed ones are dropped;
   * otherwise the stored promise is settled exactly once.
   */
  override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
    val promise = purchasePromise
    if (promise == null) {
      if (result.responseCode == BillingClient.BillingResponseCode.OK) {
        purchases.orEmpty().forEach { purchase -> emitPurchaseUpdate(purchase) }
      }
      return
    }
    // Cleared before settling so purchaseSubscription accepts a new checkout straight away.
    purchasePromise = null
    val expectedProductId = purchaseProductId
    purchaseProductId = null
    when (result.responseCode) {
      BillingClient.BillingResponseCode.USER_CANCELED ->
        promise.reject("E_USER_CANCELED", "Google Play checkout was cancelled")
      BillingClient.BillingResponseCode.OK -> {
        // Takes the first purchase listing the expected product; if no ID was stored, the first
        // purchase of any product is accepted.
        val purchase = purchases?.find { expectedProductId == null || it.products.contains(expectedProductId) }
        if (purchase == null) {
          promise.reject("E_PURCHASE_EMPTY", "Google Play returned no matching purchase")
        } else {
          promise.resolve(purchaseToMap(purchase))
        }
      }
      else -> rejectBilling(promise, "E_PURCHASE", result)
    }
  }

  /**
   * Rejects any open checkout so JavaScript is not left waiting, then closes a connected client;
   * reading isReady builds the lazy client if no method had used it yet.
   */
  override fun invalidate() {
    purchasePromise?.reject("E_BILLING_CLOSED", "Google Play billing was closed")
    purchasePromise = null
    if (billingClient.isReady) {
      billingClient.endConnection()
    }
    super.invalidate()
  }

  private fun emitPurchaseUpdate(purchase: Purchase) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("B2HPlayPurchaseUpdated", purchaseToMap(purchase))
  }

  /**
   * Runs action at once if the client is ready; otherwise starts a single connection and runs
   * action from onBillingSetupFinished, or rejects with the setup result. A caller arriving while
   * that connection is pending is rejected, not queued, so JavaScript has to retry.
   */
  private fun withConnected(promise: Promise, action: () -> Unit) {
    if (billingClient.isReady) {
      action()
      return
    }
    if (!connecting.compareAndSet(false, true)) {
      promise.reject("E_BILLING_CONNECTING", "Google Play billing is connecting. Please try again.")
      return
    }
    billingClient.startConnection(
      object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          connecting.set(false)
          if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            action()
          } else {
            rejectBilling(promise, "E_BILLING_SETUP", result)
          }
        }

        // Only clears the flag; an action still waiting on setup is neither run nor rejected here.
        override fun onBillingServiceDisconnected() {
          connecting.set(false)
        }
      },
    )
  }

  /**
   * Asks for a single SUBS product and calls onSuccess only with the entry whose ID matches; query
   * errors and absent products reject the promise, so onSuccess never has to.
   */
  private fun queryProduct(productId: String, promise: Promise, onSuccess: (ProductDetails) -> Unit) {
    val params =
      QueryProductDetailsParams.newBuilder()
        .setProductList(
          listOf(
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(BillingClient.ProductType.SUBS)
              .build(),
          ),
        )
        .build()
    billingClient.queryProductDetailsAsync(params) { result, queryResult ->
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        rejectBilling(promise, "E_PRODUCT_QUERY", result)
        return@queryProductDetailsAsync
      }
      val product = queryResult.productDetailsList.find { it.productId == productId }
      if (product == null) {
        promise.reject("E_PRODUCT_UNAVAILABLE", "Google Play subscription is not available")
      } else {
        onSuccess(product)
      }
    }
  }

  /**
   * A product with no subscription offers yields an empty offers array rather than a missing key.
   */
  private fun productToMap(product: ProductDetails): WritableMap {
    val map = Arguments.createMap()
    map.putString("productId", product.productId)
    map.putString("name", product.name)
    map.putString("description", product.description)
    val offers = Arguments.createArray()
    product.subscriptionOfferDetails.orEmpty().forEach { offer ->
      val offerMap = Arguments.createMap()
      offerMap.putString("basePlanId", offer.basePlanId)
      offerMap.putString("offerId", offer.offerId)
      offerMap.putString("offerToken", offer.offerToken)
      val phases = Arguments.createArray()
      offer.pricingPhases.pricingPhaseList.forEach { phase ->
        val phaseMap = Arguments.createMap()
        phaseMap.putString("formattedPrice", phase.formattedPrice)
        // The bridge map has no long type, so micros go as a double; 4990000 micros is 4.99 in
        // priceCurrencyCode.
        phaseMap.putDouble("priceAmountMicros", phase.priceAmountMicros.toDouble())
        phaseMap.putString("priceCurrencyCode", phase.priceCurrencyCode)
        phaseMap.putString("billingPeriod", phase.billingPeriod)
        phaseMap.putInt("billingCycleCount", phase.billingCycleCount)
        phaseMap.putInt("recurrenceMode", phase.recurrenceMode)
        phases.pushMap(phaseMap)
      }
      offerMap.putArray("pricingPhases", phases)
      offers.pushMap(offerMap)
    }
    map.putArray("offers", offers)
    return map
  }

  private fun purchaseToMap(purchase: Purchase): WritableMap {
    val map = Arguments.createMap()
    map.putString("purchaseToken", purchase.purchaseToken)
    map.putString("orderId", purchase.orderId)
    // Epoch milliseconds as a double, which stays exact for any realistic timestamp.
    map.putDouble("purchaseTime", purchase.purchaseTime.toDouble())
    map.putInt("purchaseState", purchase.purchaseState)
    map.putBoolean("acknowledged", purchase.isAcknowledged)
    map.putBoolean("autoRenewing", purchase.isAutoRenewing)
    val products = Arguments.createArray()
    purchase.products.forEach { products.pushString(it) }
    map.putArray("products", products)
    return map
  }

  /**
   * Folds the numeric response code and Play's debug text into one message under the given error
   * code, which JavaScript can match on.
   */
  private fun rejectBilling(promise: Promise, code: String, result: BillingResult) {
    promise.reject(code, "Google Play billing error ${result.responseCode}: ${result.debugMessage}")
  }
}
