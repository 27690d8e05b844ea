/*
 * Exposes home-screen widget operations to React Native JavaScript as the module "BallHomeWidget".
 * Each bridge method wraps its work in action, which resolves the promise with the block's value
 * or rejects it. Snapshot and breathing state are handed to BallWidgetStore, and hasWidgets asks
 * BallHomeWidgetProvider for placed widget ids. requestPin first tries a launcher-specific picker
 * on some devices, then falls back to the system pin request.
 */
package com.beltaren.app

import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BallHomeWidgetModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName() = "BallHomeWidget"

  @ReactMethod
  fun writeSnapshot(json: String, promise: Promise) = action(promise) {
    BallWidgetStore.write(context, json)
    null
  }

  @ReactMethod
  fun hasWidgets(promise: Promise) = action(promise) {
    BallHomeWidgetProvider.ids(context).isNotEmpty()
  }

  @ReactMethod
  fun getBreathing(promise: Promise) = action(promise) { BallWidgetStore.breathing(context) }

  @ReactMethod
  fun setBreathing(enabled: Boolean, promise: Promise) = action(promise) {
    BallWidgetStore.setBreathing(context, enabled)
    null
  }

  @ReactMethod
  fun requestPin(promise: Promise): Unit = action(promise) {
    // Lowercased so the manufacturer check below matches regardless of how the device reports its
    // name.
    val manufacturer = Build.MANUFACTURER.lowercase()
    val packageManager = context.packageManager
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val resolveHome = packageManager.resolveActivity(home, 0)
    // The picker shortcut runs only when all three hold: one of the three listed manufacturers,
    // plus that exact default home package and activity.
    if (
      (manufacturer in listOf("oppo", "oneplus", "realme")) &&
      resolveHome?.activityInfo?.packageName == "com.android.launcher" &&
      resolveHome?.activityInfo?.name == "com.android.launcher.Launcher"
    ) {
      try {
        val info = resolveHome.activityInfo
        val intent = Intent()
          .setComponent(ComponentName(info.packageName, info.name))
          .putExtra("state", "ToggleBar_widget")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Resolving "picker" rather than a Boolean tells the caller a launcher screen was opened
        // instead of the system pin dialog.
        return@action "picker"
      } catch (_: ActivityNotFoundException) {
      } catch (_: SecurityException) {
      }
    }
    // Reached when the shortcut does not apply or throws either caught exception; both catches are
    // empty, so they fall through to here.
    val manager = AppWidgetManager.getInstance(context)
    // requestPinAppWidget exists only from API 26, and its Boolean result is resolved; older or
    // unsupporting launchers resolve false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported) {
      manager.requestPinAppWidget(
        ComponentName(
          context,
          BallHomeWidgetProvider::class.java,
        ),
        null,
        null,
      )
    } else false
  }

  /**
   * Only Exception subclasses are caught and turned into a "widget_action" rejection; an Error
   * propagates and leaves the promise unsettled.
   */
  private fun action(promise: Promise, work: () -> Any?) {
    try {
      promise.resolve(work())
    } catch (error: Exception) {
      promise.reject("widget_action", "桌面先知暂时无法更新", error)
    }
  }
}
