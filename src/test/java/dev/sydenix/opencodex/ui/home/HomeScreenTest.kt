package dev.sydenix.opencodex.ui.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import dev.sydenix.opencodex.ui.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns()).around(compose)

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aProjectCreatedOnHomeOpensTheEditorWithItsFileInATab() {
        compose.onNodeWithTag("home_new_project").performClick()
        compose.onNodeWithTag("new_project_name").performTextInput("Demo")
        compose.onNodeWithTag("new_project_create").performClick()
        waitFor(hasTestTag("editor_screen"))

        compose.onNodeWithTag("explorer_new_file_button").performClick()
        compose.onNodeWithTag("explorer_name_input").performTextInput("main.py")
        compose.onNodeWithTag("explorer_name_confirm").performClick()
        waitFor(hasTestTag("explorer_item_main.py"))
        compose.onNodeWithTag("explorer_item_main.py").performClick()
        waitFor(hasText("main.py") and hasAnyChild(hasContentDescription("Close tab")))
    }
}
