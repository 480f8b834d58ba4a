package us.fenmevan.back2home

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})
  }

  /**
   * Set the theme to AppTheme BEFORE onCreate.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so the window is built with AppTheme from the
    // first frame.
    setTheme(R.style.AppTheme);
    // Passing null means no saved view or fragment state is restored, so the activity always
    // starts fresh after recreation.
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below, move the task to the background instead of
    // finishing the activity; fall back to the default only if that fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Without this return, super would also run after a successful moveTaskToBack and finish the
      // activity.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
