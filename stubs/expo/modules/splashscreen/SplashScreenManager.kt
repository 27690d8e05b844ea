// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager (Expo ships it only as sources
// built by Gradle): the app's theme has no splash screen to keep, so registering does nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
