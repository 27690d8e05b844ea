// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher (Expo ships it only as sources
// built by Gradle): Expo forwards these calls to its modules' listeners, and this app has none.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
