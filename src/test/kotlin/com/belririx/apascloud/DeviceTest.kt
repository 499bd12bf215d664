/*
 * Exercises the device screen of AppViewModel against the test cloud: status derived from reported
 * configuration, control-mode gating, history loading within range limits, confirmed switch, feed,
 * control-mode and fuel commands, and owner-only credential updates. Each test signs in as the
 * owner and opens a device from the fleet. Where a case needs it, the test changes the cloud's
 * device record, then waits for the job a model method returns before checking state, notice or
 * error.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.HistoryRange
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTest : CloudTest() {
    /**
     * The message the model shows for several refused calls here, including history ranges
     * rejected before any request and a control mode the cloud refuses.
     */
    private val unreachable = "Unable to reach APAS Cloud. Check the connection and try again."

    @Test
    fun openDeviceFillsItsStatusFromTheReportedConfiguration() {
        val model = owner()
        open(model, "dev-2")
        val status = model.state.value.deviceStatus!!
        // As seeded, dev-2 reports app control on and MANUAL_APP mode for both outputs, plus a
        // daily SW1 schedule of four slots whose first runs from 06:00 to 09:30.
        assertEquals(true to true, status.sw1AppControlEnabled to status.sw2AppControlEnabled)
        assertEquals("MANUAL_APP" to "MANUAL_APP", status.sw1ControlMode to status.sw2ControlMode)
        assertEquals("DAILY", status.sw1Schedule.dateMode)
        assertEquals(listOf(1, 2, 3, 4), status.sw1Schedule.windows.map { it.slot })
        assertEquals("06:00" to "09:30", status.sw1Schedule.windows[0].let { it.on to it.off })
        // The label is changed only on the cloud, so it can reach the status only through
        // refreshDeviceStatus.
        device("dev-2").sw2Label = "Sprinkler"
        finish(model.refreshDeviceStatus())
        assertEquals("Sprinkler", model.state.value.deviceStatus!!.sw2Label)
        finish(model.updateOutputLabels("Main pump", "Sprinkler"))
        assertEquals("Output display names saved.", model.notice)
        model.clearMessage()
        assertNull(model.notice)
        // closeDevice clears both the selection and its status without a job.
        model.closeDevice()
        assertNull(model.state.value.selectedDevice)
        assertNull(model.state.value.deviceStatus)
    }

    @Test
    fun gatesDecideTheControlModesThatTheServerLeavesOpen() {
        val model = owner()
        // With appSystemCtrl false and SW1_MODE NORMAL, SW1 reads as ALWAYS_ON; with appSchSwtCtrl
        // false, SW2 reads as SCHEDULE.
        device("dev-2").reported.putAll(mapOf("appSystemCtrl" to false, "SW1_MODE" to "NORMAL", "appSchSwtCtrl" to false))
        open(model, "dev-2")
        assertEquals("ALWAYS_ON" to "SCHEDULE", model.state.value.deviceStatus!!.let { it.sw1ControlMode to it.sw2ControlMode })
        // SW1_MODE SCHEDULE gives SW1 the SCHEDULE mode, while dropping appSchSwtCtrl leaves SW2
        // with neither a mode nor an app-control value, so a missing gate yields null rather than
        // a default.
        device("dev-2").reported.apply { put("SW1_MODE", "SCHEDULE"); remove("appSchSwtCtrl") }
        finish(model.refreshDeviceStatus())
        assertEquals("SCHEDULE" to null, model.state.value.deviceStatus!!.let { it.sw1ControlMode to it.sw2ControlMode })
        assertNull(model.state.value.deviceStatus!!.sw2AppControlEnabled)
    }

    @Test
    fun historyIsLoadedWithinItsRangeLimits() {
        val model = owner()
        open(model, "dev-2")
        // Range ends are ISO-8601 strings from Instant.toString, and the stored range echoes them
        // exactly.
        val now = Instant.now()
        val from = now.minus(Duration.ofHours(2)).toString()
        // A two-hour window yields 8 telemetry points, all at or after the start.
        finish(model.loadElectricalHistory(from, now.toString()))
        val history = model.state.value.deviceHistory!!
        assertEquals(HistoryRange(from, now.toString()), history.telemetryRange)
        assertEquals(8, history.telemetry.size)
        assertTrue(history.telemetry.all { Instant.parse(it.observedAt) >= Instant.parse(from) })
        // 31 days of events and 5 days of communications are accepted; these loads leave the 8
        // telemetry points already loaded in place.
        finish(model.loadEventHistory(now.minus(Duration.ofDays(31)).toString(), now.toString()))
        assertEquals(5 to 5, model.state.value.deviceHistory!!.let { it.faults.size to it.presence.size })
        finish(model.loadCommunicationHistory(now.minus(Duration.ofDays(5)).toString(), now.toString()))
        assertEquals(2, model.state.value.deviceHistory!!.communications.size)
        assertEquals(8, model.state.value.deviceHistory!!.telemetry.size)
        // Too long, reversed or unreadable ranges are refused before any request.
        finish(model.loadElectricalHistory(now.minus(Duration.ofHours(25)).toString(), now.toString()))
        assertEquals(unreachable, model.error)
        // 32 days is one past the 31 accepted above, just as 25 hours exceeds the electrical
        // window.
        finish(model.loadEventHistory(now.minus(Duration.ofDays(32)).toString(), now.toString()))
        assertEquals(unreachable, model.error)
        // The range is reversed: it starts now and ends two hours earlier.
        finish(model.loadCommunicationHistory(now.toString(), from))
        assertEquals(unreachable, model.error)
        // None of the refused loads replaced the earlier telemetry range.
        assertEquals(HistoryRange(from, now.toString()), model.state.value.deviceHistory!!.telemetryRange)
    }

    @Test
    fun switchIsConfirmedByTheController() {
        val model = owner()
        open(model, "dev-2")
        // The job ends once the controller confirms, and the confirmed state is written into
        // sw1On.
        finish(model.requestSwitch(1, true))
        assertEquals("SW1 physical state confirmed ON.", model.notice)
        assertEquals(true, model.state.value.deviceStatus!!.sw1On)
    }

    @Test
    fun switchFailsWhenRejectedUnpublishedOrUnanswered() {
        val model = owner()
        open(model, "dev-2")
        // With appSchSwtCtrl false in the controller's NVM, an SW2 request is not confirmed.
        device("dev-2").nvm["appSchSwtCtrl"] = false
        finish(model.requestSwitch(2, true))
        assertEquals("SW2 was not confirmed by the controller.", model.error)
        // The job is kept rather than awaited, so the controller can go offline after this second
        // command reaches it; with no answer, the model reports a timeout.
        val job = model.requestSwitch(1, true)
        await { device("dev-2").commands.size == 2 }
        device("dev-2").online = false
        finish(job)
        assertEquals("SW1 acknowledgement timed out.", model.error)
        // With dev-3 open, publishing fails, which gives an error distinct from a timeout; output
        // 3 then gets the generic message.
        open(model, "dev-3")
        finish(model.requestSwitch(1, true))
        assertEquals("Switch command could not be published securely.", model.error)
        finish(model.requestSwitch(3, true))
        assertEquals(unreachable, model.error)
    }

    @Test
    fun feedStartsAndStopsWhenAFeedTimeIsSet() {
        val model = owner()
        open(model, "dev-2")
        // Start and stop are each confirmed, and the notice names the confirmed feed state.
        finish(model.requestFeed(true))
        assertEquals("Feed confirmed Running.", model.notice)
        finish(model.requestFeed(false))
        assertEquals("Feed confirmed Inactive.", model.notice)
        // A feed time of 0 in NVM turns a start request into advice to set it above 0.
        device("dev-2").nvm["feedTimeMin"] = 0
        finish(model.requestFeed(true))
        assertEquals("Set Feed Time above 0 minutes in Feed Settings, then retry.", model.error)
    }

    @Test
    fun controlModeIsWrittenAndConfirmed() {
        val model = owner()
        open(model, "dev-2")
        // ALWAYS_ON for SW1 is stored as appSystemCtrl false with SW1_MODE NORMAL, the same pair
        // the gating test reads back as ALWAYS_ON.
        finish(model.setControlMode(1, "ALWAYS_ON"))
        assertEquals("SW1 control mode confirmed Always ON.", model.notice)
        assertEquals(false to "NORMAL", device("dev-2").nvm.let { it["appSystemCtrl"] to it["SW1_MODE"] })
        assertEquals("ALWAYS_ON", model.state.value.deviceStatus!!.sw1ControlMode)
        // SW2 cannot take ALWAYS_ON: the request fails, and SW2's gate stays true in NVM.
        finish(model.setControlMode(2, "ALWAYS_ON"))
        assertEquals(unreachable, model.error)
        assertEquals(true, device("dev-2").nvm["appSchSwtCtrl"])
    }

    @Test
    fun fuelResetIsConfirmedAtTheControllersValue() {
        val model = owner()
        open(model, "dev-2")
        // The notice quotes the level the controller confirms, 80.0%, and the status holds the
        // same value; the 0.0 delta requires an exact match.
        finish(model.resetFuel())
        assertEquals("Fuel reset confirmed at 80.0%.", model.notice)
        assertEquals(80.0, model.state.value.deviceStatus!!.fuelRemainingPercent!!, 0.0)
    }

    @Test
    fun credentialsAreForOwnersAndCheckedByTheController() {
        val model = owner()
        open(model, "dev-2")
        // A long-enough password is verified by the controller, while "short" is rejected with
        // controller error 2.
        finish(model.updateCredentials("Farm", "long-enough", null, null))
        assertTrue(model.notice!!.startsWith("Controller verified the selected credentials in NVM."))
        finish(model.updateCredentials("Farm", "short", null, null))
        assertEquals("Controller rejected the credential update (error 2).", model.error)
        // The worker signs in on a fresh model, as another phone; even on dev-1, which that
        // account can open, the update is refused as owner-only.
        val worker = signIn("worker@apas.test", "worker-pass")
        open(worker, "dev-1")
        finish(worker.updateCredentials("Farm", "long-enough", null, null))
        assertEquals("Only the Owner can update credentials.", worker.error)
    }
}
