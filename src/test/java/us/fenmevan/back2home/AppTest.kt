/*
 * Robolectric checks of MainActivity as Android launches it. They confirm that it runs under
 * MainApplication with AppTheme and that the host finds both modules by their JS names. On Back,
 * an API level above 30 finishes the activity, while 30 or below moves the task back and keeps the
 * activity alive.
 */
package us.fenmevan.back2home

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsTheAppsApplicationWithAppThemeAndItsModules() {
    val activity = launchApp().get()
    assertTrue(activity.application is MainApplication)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(activity.module<Any?>("B2HVpnBridge") is VpnBridgeModule)
    assertTrue(activity.module<Any?>("B2HPlayBilling") is PlayBillingModule)
  }

  @Test
  fun backFinishesAboveAndroid11() {
    val activity = launchApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToTheBackOnAndroid11AndBelow() {
    val activity = launchApp().get()
    // Forces the static SDK_INT to R, API 30, for this press only, and restores it in finally so a
    // failing press cannot leave the shared field changed for later code.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
