/*
 * Checks that MainActivity, launched in a fresh app with no company paired, opens on the pairing
 * screen with its connect button.
 */
package com.brinenia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun withNoCompanyTheStartShowsThePairingScreen() {
        compose.onNodeWithText("Подключение компании").assertIsDisplayed()
        compose.onNodeWithText("Подключить").assertIsDisplayed()
    }
}
