/*
 * Launches MainActivity and checks that the bottom bar moves from Home to Output and Settings, and
 * that a back press returns to Home each time. Screens are found only by their test tags.
 */
package dev.sydenix.opencodex.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs first, so the keystore provider and server are up before the compose
     * rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns()).around(compose)

    /**
     * The back dispatcher is called on the UI thread, as the activity's own back handling would
     * be.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsHomeAndTheBottomBarMovesBetweenScreens() {
        compose.onNodeWithTag("home_screen").assertExists()
        compose.onNodeWithTag("nav_output_tab").performClick()
        compose.onNodeWithTag("output_screen").assertExists()
        back()
        compose.onNodeWithTag("home_screen").assertExists()
        compose.onNodeWithTag("nav_settings_tab").performClick()
        compose.onNodeWithTag("settings_screen").assertExists()
        back()
        compose.onNodeWithTag("home_screen").assertExists()
    }
}
