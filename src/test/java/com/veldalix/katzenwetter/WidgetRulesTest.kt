/*
 * Robolectric tests that pin down the widget's timing rules: the 15-minute throttle after an
 * update, a forced update that gets past it, the polling of a page that never finishes loading,
 * and the values returned by setDelay and scheduleWidgetUpdate. Each test starts from synchronous
 * WorkManager execution and a freshly booted Device. DeviceWebView records every page created and
 * how often it was polled.
 */
package com.veldalix.katzenwetter

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** The rules that the jobs rest on: throttles, polling, delays. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.veldalix.katzenwetter", "unnamed"], shadows = [DeviceWebView::class])
class WidgetRulesTest {
    private val context get() = Device.context

    @Before
    fun boot() {
        // With a SynchronousExecutor, work enqueued by the widget runs on the calling thread, so
        // its effects are visible as soon as runUntil returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Device.boot()
    }

    @Test
    fun triggerSoonAfterAnAttemptIsRebookedAndAForcedOneLaterRenders() {
        shadowOf(Device.widgets).bindAppWidgetId(1, ComponentName(context, AppWidget::class.java))
        Device.widgets.updateAppWidgetOptions(1, Device.size(110, 110))
        val attempt = ShadowSystem.currentTimeMillis() - 5000
        // Both stamps are set 5 s back, so the update both counts as tried and falls inside the
        // throttle window of the last success.
        Device.prefs.edit().putLong("lastTriedUpdateWall", attempt).putLong("lastUpdateWall", attempt).apply()
        context.sendBroadcast(Intent(context, AppWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        Device.runUntil(1000)
        assertTrue(DeviceWebView.views.isEmpty())
        // re-booked for the rest of the 15 minutes since the last success
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.last()
        // The 900 s window, minus the 5 s since success and about 1 s of running, leaves about 894
        // s (±1 s).
        assertEquals(894.0, (alarm.triggerAtTime - ShadowSystem.currentTimeMillis()) / 1000.0, 1.0)

        Device.runUntil(10_000)
        context.sendBroadcast(Intent(context, AppWidget::class.java).setAction("forceUpdate"))
        assertTrue(Device.runUntil(10_000) { Device.showing(1).startsWith("render") })
    }

    @Test
    fun pageThatNeverLoadsShowsLoadwidgetAtTheThirdPollAndIsGivenUpAfterTheEighth() {
        DeviceWebView.doneLoading = false
        Device.place(AppWidget::class.java, 1)
        // runUntil returns true once the condition holds, and the page was polled three times by
        // then.
        assertTrue(Device.runUntil { Device.showing(1) == "loadwidget" })
        val page = DeviceWebView.views.first()
        assertEquals(3, page.polls)
        // The extra 120 s gives polling room to reach its limit. The count stopping at eight shows
        // the page was dropped.
        Device.runUntil(120_000)
        assertEquals(8, page.polls)
        // retries go on with new pages
        assertTrue(DeviceWebView.views.last().polls > 0 && DeviceWebView.views.last() != page)
    }

    @Test
    fun setDelayFollowsItsRules() {
        val widget = AppWidget()
        assertEquals(50L, widget.setDelay(true, true, "setContent", 1))
        assertEquals(4000L, widget.setDelay(false, false, "retry", 3))
        assertEquals(8000L, widget.setDelay(true, false, "retry", 3))
        assertEquals(12000L, widget.setDelay(false, false, "retry", 6))
        assertEquals(5000L, widget.setDelay(false, true, "retry", 6))
        assertEquals(500L, widget.setDelay(false, true, "setContent", 4))
    }

    @Test
    fun scheduleWidgetUpdateBooksTheRestOfTheWindowButAtLeast500ms() {
        val widget = AppWidget()
        val now = ShadowSystem.currentTimeMillis()
        val bookedAfter = { sinceSuccess: Long, delay: Long ->
            Device.prefs.edit().putLong("lastUpdateWall", now - sinceSuccess).apply()
            widget.scheduleWidgetUpdate(context, delay)
            Device.prefs.getLong("nextRefreshWall", 0) - now
        }
        // The expected values fit max(500, min(delay, 900 000 − sinceSuccess)): 600 000 here, 100
        // 000 when the delay is shorter, and the 500 ms floor once the window has passed.
        assertEquals(600_000L, bookedAfter(300_000, 900_000))
        assertEquals(100_000L, bookedAfter(300_000, 100_000))
        assertEquals(500L, bookedAfter(1_200_000, 900_000))
    }
}
