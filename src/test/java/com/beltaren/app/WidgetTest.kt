/*
 * Drives the home-screen widget module through Robolectric: snapshots written as JSON are rendered
 * into the placed widget's RemoteViews, which the test inflates at a compact and an expanded size
 * to read texts, visibility, portraits and layouts. Alarms, the breathing setting, the animator
 * scale, tap deep links, system broadcasts and pin requests are checked against what the module
 * and provider leave in the shadow managers. Each test places a widget first, because redraws
 * target placed widgets.
 */
package com.beltaren.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val module = modules()["BallHomeWidget"] as BallHomeWidgetModule
    private val manager = AppWidgetManager.getInstance(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val kickoff = 4_102_444_800_000 // 2100-01-01 00:00 UTC, 08:00 in Beijing

    /**
     * Returns the promise without waiting, so every method called through it must have settled its
     * promise before returning.
     */
    private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method)
    private fun place() = shadowOf(manager).createWidget(BallHomeWidgetProvider::class.java, R.layout.ball_home_widget)
    /**
     * Reads Robolectric's private widgetInfos map and the lastRemoteViews field by reflection,
     * giving the views last pushed for that widget id.
     */
    private fun remoteViews(id: Int): RemoteViews =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id], "lastRemoteViews")
    /**
     * 150 by 150 selects the compact variant and 280 by 300 the expanded one of size-mapped
     * RemoteViews.
     */
    private fun view(id: Int, expanded: Boolean = false) =
        remoteViews(id).apply(app, FrameLayout(app), null, if (expanded) SizeF(280f, 300f) else SizeF(150f, 150f))
    private fun layout(id: Int) = remoteViews(id).getRemoteViewsToApply(app, SizeF(150f, 150f)).layoutId
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The drawable resource the portrait was created from, compared against R.drawable ids.
     */
    private fun View.portrait() = shadowOf((findViewById<ImageView>(R.id.widget_portrait)).drawable).createdFromResId

    /**
     * The matches are listed out of order, C 对 D a day after kickoff and A 对 B at kickoff, so the
     * first row shown being A 对 B proves they are ordered by kickoff time; expiresAt defaults to
     * one hour after kickoff.
     */
    private fun snapshot(state: String = "ready", expiresAt: Long = kickoff + 3_600_000, avatar: String = "football07") = JSONObject()
        .put("version", 1).put("state", state).put("expiresAt", expiresAt).put("updatedAt", kickoff)
        .put("models", JSONArray().put(JSONObject().put("name", "先知A").put("avatar", avatar)).put(JSONObject().put("name", "先知B")).put(JSONObject().put("name", "先知C")))
        .put("matches", JSONArray()
            .put(JSONObject().put("title", "C 对 D").put("kickoffMs", kickoff + 86_400_000).put("path", "/model/x/../y?sport=tennis"))
            .put(JSONObject().put("title", "A 对 B").put("kickoffMs", kickoff).put("league", "英超").put("models", JSONArray().put("先知A").put("先知B"))
                .put("path", "/model/m-1?sport=football")))
    private fun write(snapshot: JSONObject) = call { module.writeSnapshot(snapshot.toString(), it) }

    @Test
    fun snapshotRedrawsThePlacedWidget() {
        val id = place()
        write(snapshot())
        val view = view(id)
        // Two matches give "2 场"; the source line joins the league and the match's models with " ·
        // " and "、".
        assertEquals(listOf("赛事推荐", "2 场", "A 对 B", "01/01 08:00", "英超 · 先知A、先知B", "先知A"),
            listOf(R.id.widget_heading, R.id.widget_models, R.id.widget_title_1, R.id.widget_meta_1, R.id.widget_source_1, R.id.widget_name).map { view.text(it) })
        // The compact size shows only the first match.
        assertEquals(R.drawable.ball_widget_football07 to false, view.portrait() to view.shown(R.id.widget_match_2))
        val expanded = view(id, expanded = true)
        assertEquals("C 对 D" to "先知B、先知C", expanded.text(R.id.widget_title_2) to expanded.text(R.id.widget_extra_models))
        assertEquals(true to true, expanded.shown(R.id.widget_match_2) to expanded.shown(R.id.widget_extra_models))
        // The alarm goes off at kickoff, which is earlier than expiresAt; with expiresAt moved to
        // one millisecond before kickoff the alarm follows it, so the earlier of the two times
        // wins.
        assertEquals(kickoff, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        write(snapshot(expiresAt = kickoff - 1))
        assertEquals(kickoff - 1, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun staleAndSignedOutSnapshotsShowPromptsAndBadOnesAreRefused() {
        val id = place()
        // A snapshot with only a version is treated as signed out.
        write(JSONObject().put("version", 1))
        assertEquals("登录查看你的先知" to "未登录", view(id).text(R.id.widget_name) to view(id).text(R.id.widget_models))
        write(snapshot(state = "loading"))
        assertEquals(true, view(id).text(R.id.widget_name).endsWith("更新推荐"))
        write(snapshot(expiresAt = 1))
        assertEquals(true, view(id).text(R.id.widget_empty).startsWith("推荐待更新"))
        assertEquals(false to "桌面先知", view(id).shown(R.id.widget_match_1) to view(id).text(R.id.widget_heading))
        // Both an unknown version and a snapshot over 256 KiB are refused with widget_action.
        assertEquals("widget_action", write(snapshot().put("version", 2)).code)
        assertEquals("widget_action", write(snapshot().put("pad", "x".repeat(256 * 1024))).code)
        // The refusals left the stored snapshot untouched: it still holds the expiresAt of 1
        // written at 193.
        assertEquals(1L, BallWidgetStore.read(app).getLong("expiresAt"))
    }

    @Test
    fun breathingFollowsTheSettingAndTheAnimatorScale() {
        // No widget is placed yet, so hasWidgets is false; breathing is on by default.
        assertEquals(false, call { module.hasWidgets(it) }.value)
        val id = place()
        assertEquals(true to true, call { module.hasWidgets(it) }.value to call { module.getBreathing(it) }.value)
        write(snapshot())
        assertEquals(R.layout.ball_home_widget_active, layout(id))
        call { module.setBreathing(false, it) }
        assertEquals(false to R.layout.ball_home_widget, call { module.getBreathing(it) }.value to layout(id))
        call { module.setBreathing(true, it) }
        // With animations scaled to zero the plain layout is used even though breathing is on.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        write(snapshot())
        assertEquals(R.layout.ball_home_widget, layout(id))
    }

    @Test
    fun tapsOpenSafeModelLinksOnly() {
        val id = place()
        write(snapshot())
        // Clicks a row of the expanded view and returns the activity the click started.
        fun tap(row: Int) = view(id, expanded = true).findViewById<View>(row).performClick().let { shadowOf(app).nextStartedActivity }
        val first = tap(R.id.widget_match_1)
        assertEquals(MainActivity::class.java.name to "ball-prophet:///model/m-1?sport=football", first.component!!.className to first.dataString)
        // The second match's path contains "/../", and its tap opens the prediction screen instead
        // of that path.
        assertEquals("ball-prophet:///prediction", tap(R.id.widget_match_2).dataString)
    }

    @Test
    fun portraitsFallBackToTheBrand() {
        val id = place()
        mapOf("basketball10" to R.drawable.ball_widget_basketball10, "football00" to R.drawable.ball_widget_brand,
            "football11" to R.drawable.ball_widget_brand, "tennis01" to R.drawable.ball_widget_brand, "" to R.drawable.ball_widget_brand,
        ).forEach { (avatar, drawable) -> write(snapshot(avatar = avatar)); assertEquals(avatar, drawable, view(id).portrait()) }
    }

    @Test
    fun systemBroadcastsRedrawAndTheLastRemovalCancelsTheAlarm() {
        place()
        write(snapshot())
        val provider = BallHomeWidgetProvider()
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED).forEach { action ->
            app.getSystemService(AlarmManager::class.java).cancel(alarms.peekNextScheduledAlarm()!!.operation)
            provider.onReceive(app, Intent(action))
            assertEquals(action, kickoff, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        }
        // Removing the last widget leaves no alarm scheduled.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun requestPinAnswersWhatTheLauncherSupports() {
        // Only true once the launcher reports pin support.
        assertEquals(false, call { module.requestPin(it) }.value)
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call { module.requestPin(it) }.value)
    }
}
