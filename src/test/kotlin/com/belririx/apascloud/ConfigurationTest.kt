/*
 * Checks the controller configuration flow of AppViewModel against the test cloud: opening it with
 * a first readback, refreshing it, re-reading one NVM block, saving only changed keys, and
 * refusing a block read from an offline controller. Each test signs in as the owner through
 * CloudTest and opens a device. It then drives the model's configuration methods and waits for the
 * returned job, or for busy to clear, before reading state.
 */
package com.belririx.apascloud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest : CloudTest() {
    /**
     * Waits on the busy flag instead of a job, so the assertions that follow see the finished
     * save; if busy never clears, await fails after its 30 second default.
     */
    private fun save(model: AppViewModel, changes: Map<String, Any?>) {
        model.saveConfiguration(changes)
        await { !model.state.value.busy }
    }

    @Test
    fun openingConfigurationReadsTheControllerBackFirst() {
        val model = owner()
        // The schedule check at sign-in read the pump house back; start from one never read back.
        device("dev-1").fullReadbackComplete = false
        open(model, "dev-1")
        finish(model.openConfiguration())
        assertEquals("Initial controller configuration readback received.", model.notice)
        assertTrue(model.state.value.showingConfiguration)
        assertTrue(model.state.value.configuration!!.fullReadbackComplete)
        // 15 is dev-1's reported feed time before the cloud-side NVM change below.
        assertEquals(15, model.state.value.configuration!!.reported["feedTimeMin"])
        finish(model.refreshConfiguration())
        assertEquals("Saved controller configuration refreshed.", model.notice)
        // The value is changed only on the cloud after the refresh, so reported feedTimeMin can
        // move from 15 to 30 only through the block read that follows.
        device("dev-1").nvm["feedTimeMin"] = 30
        // The block label passed in is echoed in the notice.
        finish(model.readConfigurationBlock(8, "Feed settings"))
        assertEquals("Feed settings readback received from controller NVM.", model.notice)
        assertEquals(30, model.state.value.configuration!!.reported["feedTimeMin"])
        // closeConfiguration returns no job, so the flag is checked at once.
        model.closeConfiguration()
        assertFalse(model.state.value.showingConfiguration)
    }

    @Test
    fun savingConfigurationWritesOnlyChanges() {
        val model = owner()
        open(model, "dev-2")
        // One key is written: the result lists only feedTimeMin, and the cloud's NVM now holds 20.
        save(model, mapOf("feedTimeMin" to 20))
        assertEquals("Controller configuration applied.", model.notice)
        assertEquals(listOf("feedTimeMin"), model.state.value.configurationSaveResult!!.changedKeys)
        assertEquals(20, device("dev-2").nvm["feedTimeMin"])
        // feedTimeMin is already 20, so only the two history limits count as changes; they are
        // compared as a set because the order of changedKeys is not relied on.
        save(model, mapOf("historyUvVolt" to 170, "historyOvVolt" to 270, "feedTimeMin" to 20))
        assertEquals(setOf("historyUvVolt", "historyOvVolt"), model.state.value.configurationSaveResult!!.changedKeys.toSet())
        // The same value again gives a noChanges result, and the notice says NVM was not written.
        save(model, mapOf("feedTimeMin" to 20))
        assertEquals("No changes detected. Controller NVM was not written.", model.notice)
        assertTrue(model.state.value.configurationSaveResult!!.noChanges)
        // An empty map leaves no save result at all, unlike an unchanged map, which yields a
        // noChanges result.
        save(model, emptyMap())
        assertNull(model.state.value.configurationSaveResult)
        // A string where a number is expected reaches the controller, and its rejection surfaces
        // as a model error naming the key.
        save(model, mapOf("feedTimeMin" to "soon"))
        assertEquals("Controller rejected feedTimeMin: wrong value type.", model.error)
    }

    @Test
    fun offlineControllerCannotBeRead() {
        val model = owner()
        // dev-3 is offline: the configuration screen still opens, but no notice is posted.
        open(model, "dev-3")
        finish(model.openConfiguration())
        assertNull(model.notice)
        assertTrue(model.state.value.showingConfiguration)
        // A block read needs the controller online, so it ends in an error.
        finish(model.readConfigurationBlock(8, "Feed settings"))
        assertEquals("The controller must be online to read this block.", model.error)
    }
}
