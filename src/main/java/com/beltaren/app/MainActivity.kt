/*
 * Hosts the React component "main" in the app's activity through Expo's wrapper delegate and
 * registers the splash screen before creation.
 */
package com.beltaren.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * The saved state is dropped, so no old view state is restored before React rebuilds the UI.
   */
  override fun onCreate(savedInstanceState: Bundle?) { SplashScreenManager.registerOnActivity(this); super.onCreate(null) }
  override fun getMainComponentName(): String = "main"
  override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and lower, Back sends the task to the background instead of finishing the
    // activity; the default runs only if that fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed() } else super.invokeDefaultOnBackPressed()
  }
}
