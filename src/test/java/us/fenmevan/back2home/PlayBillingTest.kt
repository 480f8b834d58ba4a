/*
 * Robolectric tests of PlayBillingModule through its JS-facing methods, run against the in-memory
 * PlayStore. Before each test the store holds one product, pro, with one monthly offer, no owned
 * purchases and checkouts that end cancelled. A test opts into one paid checkout with
 * payNextCheckout. Every call goes through JsPromise.await, which idles the main looper so the
 * billing client's posted callbacks arrive.
 */
package us.fenmevan.back2home

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
  /**
   * Sixty-four characters. Padded with spaces, this id still passes the module's input check and
   * reaches checkout, while 65 characters give E_PURCHASE_INPUT.
   */
  private val account = "a".repeat(64)

  @Before
  fun emptyStore() {
    PlayStore.products.clear()
    PlayStore.owned.clear()
    PlayStore.payNextCheckout = false
    // 4,990,000 micros is 4.99 USD. The arguments are positional: formatted price, micros,
    // currency, billing period, cycle count and recurrence mode.
    val phase = PricingPhase("$4.99", 4_990_000, "USD", "P1M", 0, 1)
    val offer = SubscriptionOfferDetails("monthly", null, "offer-monthly", PricingPhases(listOf(phase)))
    PlayStore.products += ProductDetails("pro", "Pro", "All features", listOf(offer))
  }

  private fun Activity.billing() = module<PlayBillingModule>("B2HPlayBilling")

  /**
   * Hands a fresh promise to the call and blocks until it settles, failing after five seconds.
   */
  private fun call(action: (JsPromise) -> Unit) = JsPromise().also(action).await()

  private fun Activity.purchase(accountId: String = account, offerToken: String = "offer-monthly", oldToken: String? = null) =
    call { billing().purchaseSubscription("pro", "monthly", offerToken, accountId, oldToken, it) }

  /**
   * An acknowledged, auto-renewing pro purchase whose order id is built from the token, so t1
   * gives GPA.t1.
   */
  private fun owned(token: String) = Purchase(token, "GPA.$token", 1L, Purchase.PurchaseState.PURCHASED, true, true, listOf("pro"))

  @Suppress("UNCHECKED_CAST")
  private fun JsPromise.list() = (value as ReadableArray).toArrayList() as List<Map<String, Any?>>

  @Test
  fun queriesASubscriptionWithOffersAndPricingPhases() {
    // The padded id still finds pro, so the module trims it. The micros come back as the Double
    // 4990000.0.
    val product = call { launchApp().get().billing().querySubscription(" pro ", it) }.map
    assertEquals("Pro", product["name"])
    val offer = (product["offers"] as List<*>).single() as Map<*, *>
    assertEquals("offer-monthly", offer["offerToken"])
    val phase = (offer["pricingPhases"] as List<*>).single() as Map<*, *>
    assertEquals(4_990_000.0, phase["priceAmountMicros"])
    assertEquals("P1M", phase["billingPeriod"])
  }

  @Test
  fun paidCheckoutResolvesThePurchaseAndReplacesTheOldOne() {
    val app = launchApp().get()
    PlayStore.owned += owned("old")
    PlayStore.payNextCheckout = true
    // The module must trim the old token as well. Otherwise PlayStore's removeIf would not match
    // old, and both purchases would stay owned.
    val purchase = app.purchase(oldToken = " old ").map
    assertEquals(listOf("pro"), purchase["products"])
    assertEquals(Purchase.PurchaseState.PURCHASED, purchase["purchaseState"])
    // Only the new token remains: old was replaced and the paid purchase was added.
    assertEquals(listOf(purchase["purchaseToken"]), PlayStore.owned.map { it.purchaseToken })
  }

  @Test
  fun restoresOwnedSubscriptionsOrNone() {
    val app = launchApp().get()
    assertEquals(emptyList<Any>(), call { app.billing().restoreSubscriptions(it) }.list())
    PlayStore.owned += owned("t1")
    assertEquals(listOf("t1"), call { app.billing().restoreSubscriptions(it) }.list().map { it["purchaseToken"] })
  }

  @Test
  fun purchaseUpdatesOutsideACheckoutReachJs() {
    val app = launchApp().get()
    val events = app.subscribe("B2HPlayPurchaseUpdated")
    // Restoring first connects the billing client, which registers it in PlayStore.clients so
    // deliverUpdate has a client to reach.
    call { app.billing().restoreSubscriptions(it) }
    PlayStore.deliverUpdate(owned("renewed"))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("renewed"), events.map { it["purchaseToken"] })
  }

  @Test
  fun teardownRejectsTheOpenCheckoutAndEndsTheConnection() {
    val app = launchApp().get()
    val events = app.subscribe("B2HPlayPurchaseUpdated")
    call { app.billing().restoreSubscriptions(it) }
    val checkout = JsPromise().also { app.billing().purchaseSubscription("pro", "monthly", "offer-monthly", account, null, it) }
    // Runs just one posted task instead of idling, so the first checkout is still unsettled when
    // the second purchase arrives and gets E_PURCHASE_IN_PROGRESS.
    shadowOf(Looper.getMainLooper()).runOneTask()
    assertEquals("E_PURCHASE_IN_PROGRESS", app.purchase().code)
    (app.application as ReactApplication).reactNativeHost.clear()
    assertEquals("E_BILLING_CLOSED", checkout.await().code)
    PlayStore.deliverUpdate(owned("renewed"))
    shadowOf(Looper.getMainLooper()).idle()
    // JsPromise records any later reject, so the unchanged code and the empty event list show that
    // nothing reached JS after teardown, whether from this idle or from the delivered update.
    assertEquals("E_BILLING_CLOSED", checkout.code)
    assertEquals(emptyList<Any>(), events)
  }

  @Test
  fun badInputAndUnpaidCheckoutsReject() {
    val app = launchApp().get()
    assertEquals("E_PRODUCT_ID", call { app.billing().querySubscription("  ", it) }.code)
    assertEquals("E_PRODUCT_UNAVAILABLE", call { app.billing().querySubscription("gold", it) }.code)
    // Even after trimming, 65 characters is one more than the 64 accepted, so the call rejects
    // before any checkout opens.
    assertEquals("E_PURCHASE_INPUT", app.purchase(accountId = " " + "a".repeat(65)).code)
    // The trimmed id passes, and because payNextCheckout is false the checkout ends cancelled,
    // giving E_USER_CANCELED.
    assertEquals("E_USER_CANCELED", app.purchase(accountId = " $account ").code)
    // The seeded pro product has only offer-monthly, so any other token is unavailable.
    assertEquals("E_OFFER_UNAVAILABLE", app.purchase(offerToken = "offer-yearly").code)
  }

  @Test
  fun callsDuringConnectionSetupReject() {
    val app = launchApp().get()
    val first = JsPromise().also { app.billing().querySubscription("pro", it) }
    // Nothing has idled the looper yet, so the first call's connection setup is still pending when
    // this call arrives. The first call still completes once awaited.
    assertEquals("E_BILLING_CONNECTING", JsPromise().also { app.billing().restoreSubscriptions(it) }.code)
    assertNull(first.await().code)
  }

  @Test
  fun checkoutWithoutAnActivityRejects() {
    val controller = launchApp()
    // Pausing tells the React context that the host paused, which leaves no current activity for
    // the checkout to launch from.
    controller.pause()
    assertEquals("E_NO_ACTIVITY", controller.get().purchase().code)
  }
}
