package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ApasApi()
    internal val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState

    fun updateFleetOutputLabels(deviceId: String, sw1Label: String, sw2Label: String) = execute {
        authenticated { api.updateOutputLabels(it, deviceId, sw1Label, sw2Label) }
        // The fleet is reloaded after saving so the shown labels match what the server stored.
        mutableState.value = mutableState.value.copy(
            fleet = authenticated { api.ownerFleet(it) },
            noticeMessage = "Output display names saved.",
        )
    }

    fun requestSwitch(output: Int, on: Boolean) = execute {
        // With no device selected, this returns without showing a notice.
        val device = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(noticeMessage = "Waiting for acknowledgement…")
        val command = authenticated { api.requestSwitch(it, device.id, output, on) }
        // Only a PUBLISHED command is polled. Any other state fails with 409 straight away,
        // without waiting.
        if (command.state != "PUBLISHED") throw ApiException(409, "COMMAND_NOT_PUBLISHED", "Command could not be published securely.")
        // Polls up to 32 times, one second apart, so the wait lasts at least 32 s. Any state other
        // than accepted, rejected or expired keeps polling.
        repeat(32) {
            delay(1000)
            val status = authenticated { api.commandStatus(it, device.id, command.commandId) }
            when (status.state) {
                "ACK_ACCEPTED" -> {
                    refreshSelectedDevice(device, "Relay $output confirmed ${status.actualOn.onOff()}.")
                    return@execute
                }
                "ACK_REJECTED", "EXPIRED" -> throw ApiException(409, "COMMAND_NOT_CONFIRMED", "Command was not confirmed by the controller.")
                else -> Unit
            }
        }
        // Reached only when all 32 polls end without a final state.
        throw ApiException(408, "ACK_TIMEOUT", "Acknowledgement timed out.")
    }

    fun requestFeed(active: Boolean) = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(noticeMessage = "Waiting for Feed ${if (active) "Start" else "Stop"} acknowledgement…")
        val command = authenticated { api.requestFeed(it, device.id, active) }
        if (command.state != "PUBLISHED") throw ApiException(409, "COMMAND_NOT_PUBLISHED", "Feed command could not be published securely.")
        // Poll once a second for the controller's acknowledgement.
        repeat(32) {
            delay(1000)
            val status = authenticated { api.feedCommandStatus(it, device.id, command.commandId) }
            when (status.state) {
                "ACK_ACCEPTED" -> {
                    // A null actualActive is reported as Inactive.
                    refreshSelectedDevice(device, "Feed confirmed ${if (status.actualActive == true) "Running" else "Inactive"}.")
                    return@execute
                }
                "ACK_REJECTED", "EXPIRED" -> throw ApiException(
                    409,
                    "COMMAND_NOT_CONFIRMED",
                    if (status.errorCode == 5)
                        "Set Feed Time above 0 minutes in Feed Settings, then retry."
                    else
                        "Feed command was not confirmed by the controller.",
                )
                else -> Unit
            }
        }
        throw ApiException(408, "ACK_TIMEOUT", "Feed acknowledgement timed out.")
    }

    fun closeDevice() {
        // Clears the notice and error messages too, so none carry over to the next device.
        mutableState.value = mutableState.value.copy(
            selectedDevice = null,
            deviceTelemetry = null,
            deviceSettings = null,
            deviceLoading = false,
            deviceError = null,
            noticeMessage = null,
            errorMessage = null,
        )
    }

    fun inviteOwner(email: String) = execute {
        // Only technicians can invite. Other roles return without any message.
        if (mutableState.value.account?.role != AccountRole.TECHNICIAN) return@execute
        mutableState.value = mutableState.value.copy(invitation = authenticated { api.inviteOwner(it, email) })
    }

}
