/*
 * Checks that bedtime and wake-up schedules arm AlarmManager alarms, that firing their receivers
 * starts the expected session and keeps one alarm armed, and that tone-notification actions reach
 * ToneController. alarmsFor reads Robolectric's scheduled alarms and keeps those whose
 * PendingIntent targets the given receiver class, so each count covers one receiver.
 */
package com.zalvilin.player432

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class SchedulesTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches on the component class name saved in each alarm's PendingIntent.
     */
    private fun alarmsFor(receiver: Class<*>) =
        shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /**
     * Scrolls the settings list first so the switch is on screen before it is clicked.
     */
    private fun switchBeside(title: String) {
        rule.scrollListTo(title)
        rule.clickSwitchBeside(title)
    }

    @Test
    fun bedtimeArmsItsAlarmAndFiringWindsDownIntoDeepSleepAndRearms() {
        rule.onNodeWithText("Settings").performClick()
        switchBeside("Bedtime handoff")
        assertTrue(Schedules.bedtimeEnabled)
        val alarm = alarmsFor(BedtimeReceiver::class.java).single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        // The default bedtime is 22:30 in the device's local time zone, which Calendar uses.
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        // The alarm is the next occurrence, always in the future.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())

        // Calls onReceive directly with an empty intent, as the alarm would.
        BedtimeReceiver().onReceive(host.app, Intent())
        host.waitFor { ToneController.activeConfig?.title == "Deep Sleep" }
        assertEquals("night", ToneController.ambienceName)
        // After firing, exactly one alarm remains, so re-arming does not stack a second one.
        assertEquals(1, alarmsFor(BedtimeReceiver::class.java).size)
    }

    @Test
    fun wakeUpArmsItsAlarmAndFiringStartsTheSwellingSession() {
        rule.onNodeWithText("Settings").performClick()
        switchBeside("Wake-up session")
        assertEquals(1, alarmsFor(WakeReceiver::class.java).size)

        WakeReceiver().onReceive(host.app, Intent())
        val cfg = ToneController.activeConfig!!
        assertEquals("Wake-Up Session", cfg.title)
        // The session starts at 0.04 gain and swells over 300 s.
        assertEquals(0.04f, cfg.gainStart)
        assertEquals(300L, cfg.gainRampSec)
        assertEquals(1, alarmsFor(WakeReceiver::class.java).size)
    }

    @Test
    fun theToneNotificationPausesStepsTheVolumeAndStops() {
        ToneController.startTone(host.app, BINAURAL_PRESETS[2])
        // Each press builds a fresh ToneService and delivers the action through startCommand with
        // flags 0 and startId 1.
        fun press(action: String) = Robolectric.buildService(ToneService::class.java, Intent(action)).create().startCommand(0, 1)
        press(ToneService.ACTION_TOGGLE)
        assertTrue(ToneController.isPaused)
        val before = ToneController.toneVolume
        press(ToneService.ACTION_VOL_DOWN)
        // Volume down steps by 0.1, for example 0.5 to 0.4.
        assertEquals(before - 0.1f, ToneController.toneVolume, 1e-4f)
        // The new volume is also pushed to the engine.
        assertEquals(ToneController.toneVolume, ToneController.engine.userVolume)
        press(ToneService.ACTION_STOP)
        assertEquals(null, ToneController.activeConfig)
    }
}
