/*
 * Builds the React host lazily from the autolinked packages plus the update package. It sets the
 * release level, loads React Native on create, and forwards creation and configuration changes to
 * Expo modules.
 */
package com.beltaren.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    // ApkUpdatePackage is added by hand to the autolinked package list.
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, PackageList(this).packages.apply { add(ApkUpdatePackage()) })
  }
  override fun onCreate() {
    // "stable" maps to ReleaseLevel.STABLE, with STABLE as the fallback. The level is set before
    // React Native loads, and Expo is notified last.
    super.onCreate(); DefaultNewArchitectureEntryPoint.releaseLevel = try { ReleaseLevel.valueOf("stable".uppercase()) } catch (e: IllegalArgumentException) { ReleaseLevel.STABLE }; ReactNativeApplicationEntryPoint.loadReactNative(this); ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
  override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig) }
}
