/*
 * Registers BallHomeWidgetModule with React Native so JavaScript can call it, creating one module
 * per application context.
 */
package com.beltaren.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BallHomeWidgetPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(BallHomeWidgetModule(context))

  /**
   * Returns an empty list because the package provides no native views.
   */
  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
