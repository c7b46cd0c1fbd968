/*
 * Checks that an expired trial drops the licence to FREE, locks Pro screens and tones, and that an
 * update server offering the app's own version raises no update banner. HostRule backdates the
 * trial start, recomputes the status and points the update check at a local StubServer, all before
 * the activity launches at order 1.
 */
package com.zalvilin.player432

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class LockTest {
    /**
     * Local HTTP stub; its url is handed to the app through a system property.
     */
    private val server = StubServer()
    @get:Rule(order = 0) val host = HostRule {
        // Eight days after the trial began; the update server offers this same version.
        app.getSharedPreferences("player432_license", 0).edit()
            .putLong("trial_start", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        // commit() writes synchronously, so this recompute reads the backdated start (8 ×
        // 86,400,000 ms, eight days ago) before the activity queries the status.
        LicenseManager.recompute()
        System.setProperty("player432.update_url", "${server.url}/432/version.json")
        // The served versionCode is the version the app already has, so no update is offered.
        server.serve("/432/version.json", """{"versionCode":32,"versionName":"3.2"}""".toByteArray())
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun anExpiredTrialLocksSessionsAndDownloadsAndTheSameVersionIsNotOffered() {
        assertEquals(LicenseStatus.FREE, LicenseManager.status)
        rule.onNodeWithText("Update available").assertDoesNotExist()
        rule.onNodeWithText("Sessions").performClick()
        rule.onNodeWithText("Sessions is locked").assertExists()
        rule.onNodeWithText("Downloads").performClick()
        rule.onNodeWithText("YouTube Downloads is locked").assertExists()
        rule.onNodeWithText("Frequencies").performClick()
        // Tapping a Pro tone shows a lock message instead of starting anything.
        rule.onNodeWithText("528").performClick()
        rule.onNodeWithText("Solfeggio tones is Pro").assertExists()
        // Nothing was started, so no tone config is active.
        assertEquals(null, ToneController.activeConfig)
    }
}
