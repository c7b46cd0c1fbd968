/*
 * Checks that the app opens on the Library tab's Songs view with all five navigation tabs showing.
 */
package com.zalvilin.player432

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 lets HostRule prepare the host before the order-1 rule launches MainActivity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLibraryWithTheNavigationBar() {
        for (tab in listOf("Library", "Frequencies", "Sessions", "Downloads", "Settings"))
            rule.onNodeWithText(tab).assertExists()
        rule.onNodeWithText("Songs").assertExists()
    }
}
