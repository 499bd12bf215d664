/*
 * Launches MainActivity without the cloud rule and checks the starting state: once Compose is
 * idle, the screen's AppViewModel has finished restoring, and no push settings are shown while no
 * one is signed in.
 */
package com.belririx.apascloud

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutAndShowsNoPushSettings() {
        compose.waitForIdle()
        // The activity's provider returns the same model the screen uses.
        val model = androidx.lifecycle.ViewModelProvider(compose.activity)[AppViewModel::class.java]
        assertFalse(model.state.value.restoring)
        compose.onNodeWithText(compose.activity.getString(R.string.push_settings)).assertDoesNotExist()
    }
}
