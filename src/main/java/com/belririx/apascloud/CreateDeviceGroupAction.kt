/*
 * Creates a device group via the authenticated API, then publishes the reloaded fleet with a
 * notice.
 */
package com.belririx.apascloud

internal class CreateDeviceGroupAction(private val name: String, private val model: AppViewModel) {
    suspend operator fun invoke() {
            // Blank names throw IllegalArgumentException before any request is sent.
            require(name.isNotBlank())
            model.authenticated { token -> model.api.createDeviceGroup(token, name) }
            model.mutableState.value = model.mutableState.value.copy(notice = "Device group created.", fleet = model.authenticated { token -> model.api.ownerFleet(token) })
    }
}
