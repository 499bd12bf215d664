/*
 * Tests the fleet view of AppViewModel: warnings for season schedules that end within two days,
 * which roles may load a fleet, the life cycle of device groups, and saving output labels from the
 * fleet list. Schedule warnings are filled after sign-in and again after refreshFleet, so the
 * tests wait on scheduleWarningsLoading before reading them. Group and label changes are checked
 * on the model's fleet or on the cloud's records.
 */
package com.belririx.apascloud

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetTest : CloudTest() {
    @Test
    fun fleetWarnsOfSeasonSchedulesEndingWithinTwoDays() {
        val model = owner()
        val warnings = model.state.value.scheduleWarnings
        // As seeded, Orchard's SW1 schedule ended a day ago and Pump House's ends tomorrow; the
        // expected order follows daysRemaining, -1 then 1, which also fixes the group order
        // checked next.
        assertEquals(listOf("Orchard" to -1L, "Pump House" to 1L), warnings.map { it.deviceName to it.daysRemaining })
        assertEquals(listOf("Ungrouped Devices", "North Field"), warnings.map { it.groupName })
        // Only the negative day count is marked expired.
        assertTrue(warnings.all { it.outputName == "SW1" } && warnings[0].expired && !warnings[1].expired)
        // Two days ahead still warns; the controller reports it only after a readback.
        device("dev-2").nvm["sw2ToDate"] = LocalDate.now().plusDays(2).toString()
        // The schedule check may still be running when refreshFleet's job completes, so the
        // loading flag is awaited as well.
        finish(model.refreshFleet())
        await { !model.state.value.scheduleWarningsLoading }
        // The new SW2 end date two days ahead adds a third warning, after the two existing ones.
        assertEquals(listOf(-1L, 1L, 2L), model.state.value.scheduleWarnings.map { it.daysRemaining })
        assertEquals("SW2", model.state.value.scheduleWarnings[2].outputName)
    }

    @Test
    fun fleetIsForOwnersAndFieldWorkersOnly() {
        // After the electrician's refresh the fleet stays null with no error, so the refusal is
        // silent.
        val electrician = signIn("electrician@apas.test", "electrician-pass")
        finish(electrician.refreshFleet())
        assertNull(electrician.state.value.fleet)
        assertNull(electrician.error)
    }

    @Test
    fun groupsAreCreatedFilledEmptiedAndDeleted() {
        val model = owner()
        // A blank name is refused with the generic message, and the cloud still has only its one
        // seeded group.
        finish(model.createDeviceGroup(" "))
        assertEquals("Unable to reach APAS Cloud. Check the connection and try again.", model.error)
        assertEquals(1, cloud.fleet.groups.size)
        finish(model.createDeviceGroup("South Field"))
        assertEquals("Device group created.", model.notice)
        val south = model.state.value.fleet!!.groups.first { it.name == "South Field" }
        finish(model.addDeviceToGroup(south.id, "dev-2"))
        assertEquals("Device added to the group.", model.notice)
        assertEquals(listOf("dev-2"), model.state.value.fleet!!.groups.first { it.id == south.id }.devices.map { it.id })
        finish(model.removeDeviceFromGroup(south.id, "dev-2"))
        assertEquals("Device removed from the group.", model.notice)
        assertTrue(model.state.value.fleet!!.groups.first { it.id == south.id }.devices.isEmpty())
        // Deleting the group leaves North Field as the only group, while all 3 devices stay on the
        // account.
        finish(model.deleteDeviceGroup(south.id))
        assertEquals("Device group removed. Devices remain on your account.", model.notice)
        assertEquals(listOf("North Field"), model.state.value.fleet!!.groups.map { it.name })
        assertEquals(3, model.state.value.fleet!!.allDevices.size)
        // Group names compare without case, so "north field" clashes with North Field.
        finish(model.createDeviceGroup("north field"))
        assertEquals("A group with this name exists.", model.error)
    }

    @Test
    fun fleetOutputNamesAreSaved() {
        val model = owner()
        // Labels are saved by device id without opening the device, and they reach the cloud's
        // record.
        finish(model.updateFleetOutputLabels("dev-2", "Main pump", "Sprinkler"))
        assertEquals("Output display names saved.", model.notice)
        assertEquals("Main pump" to "Sprinkler", device("dev-2").let { it.sw1Label to it.sw2Label })
        // An empty SW1 name falls outside the 1 to 24 characters allowed.
        finish(model.updateFleetOutputLabels("dev-2", "", "Sprinkler"))
        assertEquals("Output names need 1 to 24 characters.", model.error)
    }
}
