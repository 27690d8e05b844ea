// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (Expo ships it only as sources
// built by Gradle): a React Native activity delegate for the wrapped delegate's component, with
// the New Architecture flag it was given.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Unlike Expo's wrapper, no call is forwarded to the wrapped delegate.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun isFabricEnabled() = isNewArchitectureEnabled
}
