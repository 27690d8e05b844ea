// Stand-in for Expo's expo.modules.ExpoReactHostFactory (Expo ships it only as sources built by
// Gradle): hands on to React Native's own default React host with the given packages.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    DefaultReactHost.getDefaultReactHost(context, packages)
}
