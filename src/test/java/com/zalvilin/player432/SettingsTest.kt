/*
 * Drives MainActivity's settings screen under Robolectric, with a local StubServer standing in for
 * the licence and update servers. HostRule has order 0, so it is the outer rule around the compose
 * rule that starts the activity. Its block points the app's licence and update URLs at this server
 * and publishes a newer version there, so every launch opens with an update prompt. Each test
 * dismisses that prompt and opens Settings, then types and clicks. It then checks the text shown,
 * the intents started, the saved preferences, or the state of singletons such as LicenseManager
 * and YtDownloader.
 */
package com.zalvilin.player432

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own server on a fresh
     * loopback port.
     */
    private val server = StubServer()
    @get:Rule(order = 0) val host = HostRule {
        System.setProperty("player432.license_url", server.url)
        // The update URL names the same path that serve publishes below. Its versionCode 33, name
        // 3.3 and notes are what the first test expects the prompt to show.
        System.setProperty("player432.update_url", "${server.url}/432/version.json")
        server.serve("/432/version.json", """{"versionCode":33,"versionName":"3.3","apkUrl":"${server.url}/432.apk","notes":"Faster exports"}""".toByteArray())
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // The country field is the last text field of the list.
    private val countryField get() = rule.onAllNodes(hasSetTextAction()).onLast()
    /**
     * The served version triggers the update prompt on every launch, so it has to be closed with
     * Later before the Settings tab can be clicked.
     */
    private fun openSettings() {
        rule.onNodeWithText("Later").performClick() // the update prompt
        rule.onNodeWithText("Settings").performClick()
    }
    /**
     * Closes a shown message with its OK button; the tests call it after each message before
     * touching the screen again.
     */
    private fun dismissMessage() = rule.onNodeWithText("OK").performClick()

    @Test
    fun aNewerVersionOnTheUpdateServerIsOffered() {
        rule.onNodeWithText("Update available").assertExists()
        // The version name and the notes from version.json, separated by a blank line.
        rule.onNodeWithText("432 Player 3.3 is ready to download.\n\nFaster exports").assertExists()
    }

    @Test
    fun theLicenceServerRefusesCodesAndCheckNowFindsNoLicence() {
        openSettings()
        // Activate stays disabled while the code field is empty.
        rule.onNodeWithText("Activate").assertIsNotEnabled()
        rule.onNodeWithText("Enter activation code").performTextReplacement("P432-AAAA-BBBB-CCCC")
        rule.onNodeWithText("Activate").performClick()
        // The wording is the error field of the stub server's refusal on /activate, passed through
        // to the user unchanged.
        rule.shows("This licence server does not recognise that code.")
        dismissMessage()
        // Check Now reaches a licence endpoint other than /activate, which the stub answers with
        // {"ok":false}. So the device stays on TRIAL.
        rule.onNodeWithText("Check Now").performScrollTo().performClick()
        rule.shows("No license on this device.")
        dismissMessage()
        assertEquals(LicenseStatus.TRIAL, LicenseManager.status)

        // The licence card that the settings list joins in goes to the same server.
        rule.scrollListTo("License code")
        // A code written in lower case with spaces still goes to the server and gets the same
        // refusal.
        rule.onNodeWithText("License code").performTextReplacement("p432 zzzz yyyy xxxx")
        // Two Activate buttons exist at this point; index 1 is the licence card's, because the
        // settings one comes first in the tree.
        rule.onAllNodesWithText("Activate")[1].performScrollTo().performClick()
        rule.shows("This licence server does not recognise that code.")
    }

    @Test
    fun rdpFieldsSaveAndSurviveARestartAndLaunchBuildsTheLink() {
        openSettings()
        rule.scrollListTo("Launch .rdp Client")
        rule.onNodeWithText("Host IP").performTextReplacement("desk.example")
        rule.onNodeWithText("Port").performTextReplacement("3390")
        rule.onNodeWithText("Username").performTextReplacement("ana")
        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Saved RDP config").assertExists()
        dismissMessage()
        rule.onNodeWithText("Launch .rdp Client").performScrollTo().performClick()
        // Clicking Launch starts an activity on the application, and this takes the intent it
        // sent.
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Worked example: host desk.example and port 3390 join as desk.example:3390, the space in
        // "full address" becomes %20, and the username follows after &. The password never appears
        // in the link.
        assertEquals("rdp://full%20address=s:desk.example:3390&username=s:ana", intent.dataString)

        // Recreating the activity stands in for a restart, so the fields must come back from saved
        // storage rather than from memory.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Settings").performClick()
        rule.scrollListTo("Launch .rdp Client")
        // The saved host and port reappear as the fields' text.
        rule.onNodeWithText("desk.example").assertExists()
        rule.onNodeWithText("3390").assertExists()
    }

    @Test
    fun countriesAreAddedListedAndRemoved() {
        openSettings()
        rule.scrollListTo("Countries")
        // The placeholder shown while no country is saved.
        rule.onNodeWithText("None saved").assertExists()
        countryField.performTextReplacement("Portugal")
        rule.onNodeWithText("Add").performScrollTo().performClick()
        countryField.performTextReplacement("Chile")
        rule.onNodeWithText("Add").performScrollTo().performClick()
        rule.onNodeWithText("Portugal").assertExists()
        // Portugal was added first, so its Remove button is the first one.
        rule.onAllNodesWithText("Remove")[0].performScrollTo().performClick()
        rule.onNodeWithText("Portugal").assertDoesNotExist()
        rule.onAllNodesWithText("Chile").assertCountEquals(2) // the listed one and the field's text
        // After the removal, the "countries" preference holds only the remaining entry, so with
        // one country it is just its name.
        assertEquals("Chile", host.app.getSharedPreferences("player432", 0).getString("countries", null))
    }

    @Test
    fun theUsageCardsCountThePlaysThatTheHistoryRecords() {
        // Two plays are recorded before the settings screen is built, for tracks 5 and 6.
        AppStore.recordPlay(host.app, 5)
        AppStore.recordPlay(host.app, 6)
        openSettings()
        // The usage history card lists each recorded play as "Played track #N".
        rule.scrollListTo("Usage Details (last 64 events)")
        rule.onNodeWithText("Played track #5").assertExists()
        rule.onNodeWithText("Played track #6").assertExists()
        rule.scrollListTo("Total Opens")
        rule.onNodeWithText("Total Opens").assertExists()
    }

    @Test
    fun theDownloaderCardShowsItsSetupAndRetriesOneThatFailed() {
        // A start whose setup fails: a file stands where the extractor's folder goes.
        host.waitFor(30) { YtDownloader.initState != YtDownloader.InitState.WORKING }
        // The test first waits for the setup that started with the app to stop working, so it
        // cannot race what follows. Then deleteRecursively clears any installed extractor, and an
        // empty file takes the yt-dlp folder's place. The stub's init looks for an executable
        // yt-dlp inside that folder, so setup ends in ERROR.
        val blocker = File(host.app.noBackupFilesDir, "youtubedl-android/yt-dlp")
        blocker.deleteRecursively()
        blocker.parentFile!!.mkdirs()
        blocker.writeText("")
        // Set back to NOT_STARTED, so that the ERROR state waited for next comes from the run
        // started below.
        YtDownloader.initState = YtDownloader.InitState.NOT_STARTED
        YtDownloader.initAsync(host.app)
        host.waitFor(30) { YtDownloader.initState == YtDownloader.InitState.ERROR }

        openSettings()
        rule.scrollListTo("Retry downloader setup")
        rule.onNodeWithText("Downloader setup hit a snag — restart the app to try again.").assertExists()
        // With the blocker gone, the retry can install the extractor and reach READY.
        blocker.delete()
        rule.onNodeWithText("Retry downloader setup").performClick()
        // Up to 30 seconds, because the retry installs the extractor again before the card reports
        // Ready.
        rule.shows("Ready · yt-dlp ${YtDownloader.PINNED_YTDLP} (pinned)", seconds = 30)
        rule.onNodeWithText("Retry downloader setup").assertDoesNotExist()
        rule.onNodeWithText("About the extractor version").performClick()
        // A substring match, because the about text goes on past the pinned version.
        rule.shows("yt-dlp is pinned at ${YtDownloader.PINNED_YTDLP}", substring = true)
    }
}
