/*
 * Tests push notification settings through MainActivity's Compose screen with the cloud running:
 * enabling and disabling registration for this phone, a refused notification permission, a failing
 * push service, registering again at sign-in, and the fault sound kept per account. The owner
 * signs in inside the screen's own model, so the screen shows the session. awaitText pumps the
 * main looper while it polls the semantics tree, giving asynchronous results time to reach the
 * screen.
 */
package com.belririx.apascloud

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belririx.apascloud.push.FaultNotificationMode
import com.belririx.apascloud.push.PushPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : CloudTest() {
    /**
     * Order 1 puts this rule after the cloud rule, so the activity's model is created once the
     * cloud address is set.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity's provider on each access, so it is the same model the screen
     * shows.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * Signs in with the screen's model rather than a fresh one, so the screen reflects the
     * signed-in owner.
     */
    private fun signedInOwner(): AppViewModel = signIn("owner@apas.test", "owner-pass", model).also { compose.waitForIdle() }

    /**
     * Lets Compose settle on each poll and succeeds once any node carries the text.
     */
    private fun awaitText(text: String) = await {
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun pushButtonRegistersAndUnregistersThisPhone() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedInOwner()
        compose.onNodeWithText(text(R.string.push_enable)).performClick()
        awaitText(text(R.string.push_active))
        // The cloud keys the registration by this phone's installation id, with the user id as its
        // first value.
        val installation = PushPreferences(application).installationId
        assertEquals("u-owner", cloud.pushRegistrations[installation]?.first)
        assertTrue(model.state.value.pushEnabled)
        compose.onNodeWithText(text(R.string.push_disable)).performClick()
        awaitText(text(R.string.push_disabled))
        // Disabling removes the cloud registration and clears the enabled flag for this user.
        assertFalse(installation in cloud.pushRegistrations)
        assertFalse(PushPreferences(application).enabled("u-owner"))
    }

    @Test
    fun refusedPermissionShowsTheDenialText() {
        signedInOwner()
        compose.onNodeWithText(text(R.string.push_enable)).performClick()
        compose.waitForIdle()
        // With no grant, the click requests the permission, and the test answers that request as
        // denied through the activity callback.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitText(text(R.string.push_permission_denied))
        assertTrue(cloud.pushRegistrations.isEmpty())
    }

    @Test
    fun refusedRegistrationShowsPushFailed() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The cloud refuses registration, so the click ends in the failure text and push stays
        // off.
        cloud.pushServiceAvailable = false
        signedInOwner()
        compose.onNodeWithText(text(R.string.push_enable)).performClick()
        awaitText(text(R.string.push_failed))
        assertFalse(model.state.value.pushEnabled)
    }

    @Test
    fun signInWithPushEnabledRegistersAgain() {
        // A stored enabled flag for u-owner makes sign-in register without a click; the wait also
        // covers pushBusy, so the state read afterwards is final.
        PushPreferences(application).setEnabled("u-owner", true)
        signedInOwner()
        await { cloud.pushRegistrations.isNotEmpty() && !model.state.value.pushBusy }
        assertEquals("u-owner", cloud.pushRegistrations[PushPreferences(application).installationId]?.first)
        assertTrue(model.state.value.pushEnabled)
    }

    @Test
    fun faultSoundIsKeptPerAccount() {
        signedInOwner()
        // Fault sound buttons show the label, two spaces and a ▾ marker; index 0 picks the first
        // such button.
        val beep = "${FaultNotificationMode.SMALL_BEEP.label}  ▾"
        val alarm = "${FaultNotificationMode.ALARM.label}  ▾"
        compose.onAllNodesWithText(beep)[0].performClick()
        compose.onNodeWithText(FaultNotificationMode.ALARM.label).performClick()
        awaitText(alarm)
        // Recreating the activity shows the choice is read back from storage, and afterwards
        // exactly one button shows Alarm.
        compose.activityRule.scenario.recreate()
        awaitText(alarm)
        assertEquals(1, compose.onAllNodesWithText(alarm).fetchSemanticsNodes().size)
        // The choice is stored for u-owner and POWER_LOST only; u-worker keeps the small beep.
        assertEquals(FaultNotificationMode.ALARM, PushPreferences(application).mode("u-owner", "POWER_LOST"))
        assertEquals(FaultNotificationMode.SMALL_BEEP, PushPreferences(application).mode("u-worker", "POWER_LOST"))
    }
}
