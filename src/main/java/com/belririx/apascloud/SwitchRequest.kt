/*
 * Switches output 1 or 2 of the selected device and waits for the controller to confirm the
 * physical state. After a waiting notice, the command is published and its status polled;
 * acceptance refreshes the device with the confirmed state, and rejection, expiry or timeout throw
 * ApiException.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.ApiException
import kotlinx.coroutines.delay

internal class SwitchRequest(private val output: Int, private val model: AppViewModel, private val on: Boolean) {
    suspend operator fun invoke() {
            require(output == 1 || output == 2)
            // With no device selected the request does nothing, not even the notice.
            val device = model.mutableState.value.selectedDevice ?: return
            model.mutableState.value = model.mutableState.value.copy(
                notice = "Waiting for SW$output physical-state acknowledgement…")
            val published = model.authenticated { token ->
                model.api.requestSwitch(
                    token, device.id, output, on
                )
            }
            // Polling only starts once the server reports the command as PUBLISHED.
            if (published.state != "PUBLISHED") throw ApiException(
                409, "COMMAND_NOT_PUBLISHED",
                "Switch command could not be published securely."
            )
            // Poll the controller's acknowledgement once a second, up to 32 times.
            repeat(32) {
                delay(1_000)
                val status = model.authenticated { token ->
                    model.api.switchCommandStatus(
                        token, device.id, published.commandId
                    )
                }
                when (status.state) {
                    "ACK_ACCEPTED" -> {
                        // A null or false actualOn both read as OFF.
                        val message = "SW$output physical state confirmed " +
                                (if (status.actualOn == true) "ON" else "OFF") + "."
                        return model.refreshSelectedDevice(device, message)
                    }
                    "ACK_REJECTED", "EXPIRED" -> throw ApiException(
                        409, "COMMAND_NOT_CONFIRMED",
                        "SW$output was not confirmed by the controller."
                    )
                }
            }
            // Reached after about 32 seconds of polls without a final state.
            throw ApiException(
                408, "ACK_TIMEOUT",
                "SW$output acknowledgement timed out."
            )
    }
}
