/*
 * Keeps a home-screen widget in step with a snapshot read from BallWidgetStore, showing upcoming
 * match recommendations or a status message. Lifecycle callbacks and broadcasts all lead into
 * refresh. It filters and sorts the matches, builds a standard and an expanded layout for each
 * widget through render, and schedules one alarm for the next kickoff or expiry. That alarm
 * broadcasts REDRAW_ACTION back to onReceive, so the cycle repeats until no widgets or future
 * events remain, and the alarm is then cancelled. Taps go through open, which passes on only paths
 * matching safePath.
 */
package com.beltaren.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.SizeF
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class BallHomeWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    options: Bundle,
  ) = refresh(context)

  /**
   * Refreshing after deletion lets refresh see the remaining ids; once the last widget is gone it
   * cancels the alarm instead of drawing.
   */
  override fun onDeleted(context: Context, appWidgetIds: IntArray) = refresh(context)

  override fun onDisabled(context: Context) = cancelAlarm(context)

  override fun onReceive(context: Context, intent: Intent) {
    // The base class first dispatches the standard widget broadcasts to onUpdate and the other
    // callbacks, before the extra actions below are checked.
    super.onReceive(context, intent)
    if (
      intent.action in
        listOf(
          REDRAW_ACTION,
          Intent.ACTION_BOOT_COMPLETED,
          Intent.ACTION_TIME_CHANGED,
          Intent.ACTION_TIMEZONE_CHANGED,
        )
    ) {
      refresh(context)
    }
  }

  companion object {
    private const val REDRAW_ACTION = "com.beltaren.app.WIDGET_REDRAW"
    // Only model deep links of this shape are opened; anything else falls back to the prediction page.
    private val safePath = Regex("^/model/[a-zA-Z0-9%._~-]+\\?sport=(football|basketball)$")

    /**
     * Ids of every placed instance of this provider; the array is empty when none are on the home
     * screen.
     */
    fun ids(context: Context): IntArray =
      AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, BallHomeWidgetProvider::class.java))

    fun refresh(context: Context) {
      val ids = ids(context)
      if (ids.isEmpty()) return cancelAlarm(context)

      val snapshot = BallWidgetStore.read(context)
      val now = System.currentTimeMillis()
      val expiresAt = snapshot.optLong("expiresAt")
      // A missing expiresAt reads as 0, so such a snapshot is never fresh.
      val fresh = snapshot.optString("state") == "ready" && expiresAt > now
      // A stale snapshot yields no matches at all, and matches whose kickoff is missing (read as
      // 0) or already past are dropped. The rest are ordered earliest first, which render relies
      // on for the first row.
      val matches = buildList {
        val array = snapshot.optJSONArray("matches")
        for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)?.let(::add)
      }
        .filter { fresh && it.optLong("kickoffMs") > now }
        .sortedBy { it.optLong("kickoffMs") }

      val manager = AppWidgetManager.getInstance(context)
      // The height threshold grows with the font scale but never drops below 174: a scale of 1.3
      // gives 226.2, while a scale of 0.85 stays at 174.
      val minHeight = 174f * context.resources.configuration.fontScale.coerceAtLeast(1f)
      ids.forEach { id ->
        val standard = render(context, snapshot, matches, expanded = false, fresh = fresh)
        val expanded = render(context, snapshot, matches, expanded = true, fresh = fresh)
        val views =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViews(
              mapOf(
                SizeF(150f, 150f) to standard,
                SizeF(280f, minHeight) to expanded,
              ),
            )
          } else {
            val options = manager.getAppWidgetOptions(id)
            if (
              options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) >= 280 &&
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) >= minHeight
            ) {
              expanded
            } else {
              standard
            }
          }
        manager.updateAppWidget(id, views)
      }

      // Redraw at the next kickoff or when the snapshot expires, whichever comes first.
      val nextEvents = matches.map { it.optLong("kickoffMs") } + expiresAt
      val nextEvent = nextEvents.filter { it > now }.minOrNull()
      val alarms = context.getSystemService(AlarmManager::class.java)
      if (nextEvent != null) {
        // RTC does not wake the device, though the alarm may still fire while idle. Because the
        // PendingIntent matches every time, a new call replaces the previous alarm.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC, nextEvent, alarmIntent(context))
      } else {
        cancelAlarm(context)
      }
    }

    /**
     * Request code, component and action are fixed, so every call yields a matching PendingIntent;
     * this is what lets cancelAlarm remove the alarm set in refresh.
     */
    private fun alarmIntent(context: Context): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        8101,
        Intent(context, BallHomeWidgetProvider::class.java).setAction(REDRAW_ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    private fun cancelAlarm(context: Context) {
      context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context))
    }

    private fun open(context: Context, path: String): PendingIntent {
      // The data URI differs per target, so each distinct path gets its own PendingIntent even
      // though all of them share request code 0.
      val target = path.takeIf { safePath.matches(it) } ?: "/prediction"
      val intent =
        Intent(context, MainActivity::class.java)
          .setAction(Intent.ACTION_VIEW)
          .setData(Uri.parse("ball-prophet://$target"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      return PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    /**
     * The expanded variant adds a second match row, extra model names and a separator. The
     * standard one can switch to a compact form under large fonts.
     */
    private fun render(
      context: Context,
      snapshot: JSONObject,
      matches: List<JSONObject>,
      expanded: Boolean,
      fresh: Boolean,
    ): RemoteViews {
      val modelArray = snapshot.optJSONArray("models")
      val models = buildList {
        for (index in 0 until (modelArray?.length() ?: 0)) modelArray?.optJSONObject(index)?.optString("name")?.let(::add)
      }
      val ready = snapshot.optString("state") == "ready"
      // Compact mode applies only to the standard layout at font scale 1.5 or more; it hides the
      // summary, hint, portrait and source lines.
      val compact = !expanded && context.resources.configuration.fontScale >= 1.5f
      val empty = matches.isEmpty()
      val motionScale =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
      // Any enabled accessibility service counts as reduced motion here.
      val reduceMotion =
        context.getSystemService(AccessibilityManager::class.java).let { it?.isEnabled == true }
      // The pulse needs upcoming matches, the stored breathing flag, animations not switched off
      // system-wide and no accessibility service running; otherwise a static layout is chosen.
      val breathing = !empty && BallWidgetStore.breathing(context) && motionScale > 0f && !reduceMotion
      val layoutResource =
        when {
          expanded && breathing -> R.layout.ball_home_widget_expanded_active
          expanded -> R.layout.ball_home_widget_expanded
          breathing -> R.layout.ball_home_widget_active
          else -> R.layout.ball_home_widget
        }
      val views = RemoteViews(context.packageName, layoutResource)
      views.setTextViewText(R.id.widget_heading, if (empty) "桌面先知" else "赛事推荐")
      views.setViewVisibility(R.id.widget_pulse, if (breathing) View.VISIBLE else View.GONE)
      // Pulse and dot are never shown together, and with no matches neither appears.
      views.setViewVisibility(R.id.widget_dot, if (empty || breathing) View.GONE else View.VISIBLE)
      // Unlike the ready check above, a missing state falls back to "signed-out" here, so a blank
      // snapshot reads as signed out.
      val status = snapshot.optString("state", "signed-out")
      val summary =
        when {
          !empty -> "${matches.size} 场"
          ready -> "${models.size} 个" + if (expanded) "可用模型" else ""
          status == "signed-out" -> "未登录"
          else -> "待更新"
        }
      views.setTextViewText(R.id.widget_models, summary)
      views.setContentDescription(
        R.id.widget_models,
        when {
          !empty -> "${matches.size} 场待开赛推荐"
          ready -> "${models.size} 个可用先知模型"
          else -> summary
        },
      )
      views.setViewVisibility(R.id.widget_models, if (compact) View.GONE else View.VISIBLE)
      views.setOnClickPendingIntent(R.id.widget_root, open(context, "/prediction"))

      val emptyText =
        when {
          // Checked in order: a missing or signed-out state shows the login prompt, any other
          // non-ready state asks for an update, and a ready snapshot is split by expiry and then
          // by model count.
          snapshot.optString("state", "signed-out") == "signed-out" -> "登录查看你的先知"
          !ready -> "打开球先知更新推荐"
          !fresh -> "推荐待更新，请打开球先知"
          models.isEmpty() -> "暂无可用模型"
          else -> "等待新的赛事推荐"
        }
      // The name slot shows the first model name when one exists; otherwise it repeats the status
      // message.
      views.setTextViewText(R.id.widget_name, if (ready && models.isNotEmpty()) models.first() else emptyText)
      views.setTextViewText(R.id.widget_empty, emptyText)
      views.setViewVisibility(R.id.widget_empty, if (!ready || models.isEmpty() || compact) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.widget_identity, if (empty) View.VISIBLE else View.GONE)
      views.setViewVisibility(R.id.widget_alerts, if (empty) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.widget_match_separator, if (expanded && matches.size > 1) View.VISIBLE else View.GONE)
      // At most the second and third model names appear, since the first is already in the name
      // slot.
      views.setTextViewText(R.id.widget_extra_models, models.drop(1).take(2).joinToString("、"))
      views.setViewVisibility(R.id.widget_extra_models, if (expanded && models.size > 1) View.VISIBLE else View.GONE)
      // The portrait follows the first model's avatar and falls back to the brand image when that
      // is absent.
      val portraitId = portrait(modelArray?.optJSONObject(0)?.optString("avatar", ""))
      views.setImageViewResource(R.id.widget_portrait, portraitId)
      views.setViewVisibility(R.id.widget_portrait, if (compact) View.GONE else View.VISIBLE)
      listOf(
        Triple(R.id.widget_match_1, R.id.widget_title_1, R.id.widget_meta_1),
        Triple(R.id.widget_match_2, R.id.widget_title_2, R.id.widget_meta_2),
      ).forEachIndexed { index, ids ->
        val match = matches.getOrNull(index)?.takeIf { expanded || index == 0 }
        views.setViewVisibility(ids.first, if (match == null) View.GONE else View.VISIBLE)
        if (match != null) {
          views.setTextViewText(ids.second, match.optString("title"))
          views.setTextViewText(ids.third, time(match.optLong("kickoffMs")))
          val array = match.optJSONArray("models")
          val predictors = buildList {
            for (modelIndex in 0 until (array?.length() ?: 0)) array?.optString(modelIndex)?.let(::add)
          }.joinToString("、")
          val sourceId = if (index == 0) R.id.widget_source_1 else R.id.widget_source_2
          // League and predictor names are joined with blank parts skipped, so a match without a
          // league shows only its predictors.
          views.setTextViewText(
            sourceId,
            listOf(match.optString("league"), predictors).filter(String::isNotBlank).joinToString(" · "),
          )
          views.setViewVisibility(sourceId, if (compact) View.GONE else View.VISIBLE)
          // Each row opens its own model path, and a path failing safePath opens the prediction
          // page instead.
          views.setOnClickPendingIntent(ids.first, open(context, match.optString("path")))
          views.setContentDescription(
            ids.first,
            "${match.optString("title")}，${time(match.optLong("kickoffMs"))}，${predictors}，查看模型推荐",
          )
        }
      }
      // A missing or 0 value means no update yet, which shows an invitation instead of a time.
      val updatedAt = snapshot.optLong("updatedAt")
      views.setTextViewText(
        R.id.widget_updated,
        if (updatedAt > 0) "${time(updatedAt, "HH:mm")} 更新 · 北京时间" else "打开球先知，查看赛事推荐",
      )
      return views
    }

    // Avatars look like "football07"; the two trailing digits pick the 1-based portrait.
    private fun portrait(avatar: String?): Int {
      // A null avatar, or one whose prefix is neither sport (an empty string included), returns
      // the brand image before any digits are read.
      val resources =
        when (avatar?.dropLast(2)) {
          "football" ->
            listOf(
              R.drawable.ball_widget_football01, R.drawable.ball_widget_football02, R.drawable.ball_widget_football03,
              R.drawable.ball_widget_football04, R.drawable.ball_widget_football05, R.drawable.ball_widget_football06,
              R.drawable.ball_widget_football07, R.drawable.ball_widget_football08, R.drawable.ball_widget_football09,
              R.drawable.ball_widget_football10,
            )
          "basketball" ->
            listOf(
              R.drawable.ball_widget_basketball01, R.drawable.ball_widget_basketball02, R.drawable.ball_widget_basketball03,
              R.drawable.ball_widget_basketball04, R.drawable.ball_widget_basketball05, R.drawable.ball_widget_basketball06,
              R.drawable.ball_widget_basketball07, R.drawable.ball_widget_basketball08, R.drawable.ball_widget_basketball09,
              R.drawable.ball_widget_basketball10,
            )
          else -> return R.drawable.ball_widget_brand
        }
      // toIntOrNull rejects non-digit suffixes, and getOrNull turns indexes outside 1 to 10 into
      // the brand image: "football00" gives -1 and "football11" gives 10.
      val index = avatar?.takeLast(2)?.toIntOrNull() ?: return R.drawable.ball_widget_brand
      return resources.getOrNull(index - 1) ?: R.drawable.ball_widget_brand
    }

    /**
     * Times are always shown in the Asia/Shanghai zone, whatever the device zone, and a new
     * formatter is built on each call.
     */
    private fun time(value: Long, pattern: String = "MM/dd HH:mm"): String =
      SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        .format(Date(value))
  }
}
