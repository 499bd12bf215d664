package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.DeviceStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()

    private val mutableState = MutableStateFlow(AppState(setupServerUrl = store.serverUrl()))

    fun resetFuel(): Job = execute {
        // No selected device means nothing is sent and no notice is shown.
        val device = mutableState.value.selectedDevice ?: return@execute
        // Captured before sending, so an earlier reset is not mistaken for this one.
        val baseline = mutableState.value.deviceStatus?.fuelResetAt
        mutableState.value = mutableState.value.copy(
            notice = "Sending Fuel reset using controller-confirmed values…"
        )
        val reset = authenticated { token -> api.resetFuel(token, device.id) }
        // Poll until the controller reports a new reset with the requested fuel level.
        repeat(24) {
            // 24 polls at 750 ms give roughly 18 seconds before timing out.
            delay(750)
            val status = authenticated { token -> api.deviceStatus(token, device.id) }
            // Each poll publishes the latest status, even if confirmation never arrives.
            mutableState.value = mutableState.value.copy(deviceStatus = status)
            // Confirmed only when the controller reports a reset timestamp other than the pre-send
            // one and the remaining fuel is within 0.2 points of the requested level. For a
            // requested 80.0, a reading of 79.9 confirms and 79.7 does not.
            val confirmed = status.fuelResetAt != null &&
                status.fuelResetAt != baseline &&
                status.fuelRemainingPercent
                    ?.let { kotlin.math.abs(it - reset.fuelPercent) <= 0.2 } == true
            if (confirmed) {
                mutableState.value = mutableState.value.copy(notice = "Fuel reset confirmed at ${reset.fuelPercent}%.")
                return@execute
            }
        }
        // The reset was already sent, so this reports a missing acknowledgement, not a failed
        // send.
        throw ApiException(408, "ACK_TIMEOUT", "Fuel reset was sent, but the controller did not confirm the new remaining value.")
    }

    fun updateCredentials(
        wifiSsid: String?,
        wifiPassword: String?,
        blaName: String?,
        blaPassword: String?
    ): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        val account = mutableState.value.account
        // A missing account is rejected too, before anything is sent.
        if (account?.role != AccountRole.OWNER) {
            throw ApiException(403, "OWNER_REQUIRED", "Only the Owner can update credentials.")
        }
        mutableState.value = mutableState.value.copy(notice = "Sending credentials securely to the controller…")
        val command = authenticated { token ->
            api.updateCredentials(token, device.id, wifiSsid, wifiPassword, blaName, blaPassword)
        }
        // Poll the command until the controller acknowledges or rejects it.
        repeat(24) {
            // 24 polls at 500 ms give roughly 12 seconds. Any state not handled below keeps
            // polling.
            delay(500)
            val status = authenticated { token ->
                api.credentialCommandStatus(token, device.id, command.commandId)
            }
            when (status.state) {
                "ACK_ACCEPTED" -> {
                    mutableState.value = mutableState.value.copy(
                        notice = "Controller verified the selected credentials in NVM. Active connections remain unchanged until the next normal restart."
                    )
                    return@execute
                }
                "ACK_REJECTED" -> throw ApiException(
                    409,
                    "CREDENTIAL_UPDATE_REJECTED",
                    "Controller rejected the credential update (error ${status.errorCode ?: 0})."
                )
                "EXPIRED" -> throw ApiException(
                    408,
                    "ACK_TIMEOUT",
                    "Credential update timed out before acknowledgement."
                )
            }
        }
        throw ApiException(
            408,
            "ACK_TIMEOUT",
            "Credential update is still awaiting controller acknowledgement."
        )
    }

    public fun setControlMode(output: Int, mode: String): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        // Snapshot taken before the command, used as the comparison point for confirmation.
        val baseline = mutableState.value.deviceStatus
        mutableState.value = mutableState.value.copy(
            notice = "Sending control mode"
        )
        val command = authenticated { token ->
            api.setControlMode(token, device.id, output, mode)
        }
        repeat(24) {
            delay(750)
            val status = authenticated { token -> api.deviceStatus(token, device.id) }
            mutableState.value = mutableState.value.copy(
                deviceStatus = status
            )
            if (controlModeMatches(baseline, status, output, mode)) {
                mutableState.value = mutableState.value.copy(
                    notice = "Control mode was confirmed by the controller."
                )
                return@execute
            }
        }
        throw ApiException(
            408,
            "ACK_TIMEOUT",
            "Control mode was sent, but the controller did not confirm the new state. Command ${command.commandId} remains pending."
        )
    }

    public fun updateOutputLabels(
        sw1Label: String,
        sw2Label: String
    ): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        authenticated { token ->
            api.updateOutputLabels(token, device.id, sw1Label, sw2Label)
        }
        refreshSelectedDevice(device, "Output display names saved.")
    }
}

private fun controlModeMatches(
    baseline: DeviceStatus?,
    status: DeviceStatus,
    output: Int,
    expectedMode: String
): Boolean {
    val previousMode = baseline
        ?.raw
        ?.mapping
        ?.get(CONTROL_SENSOR_ID[output])
        ?.raw
        ?.str
    // The mode must match, and the status must be strictly newer. A missing status time counts as
    // 0 and a missing baseline time as -1, so with no baseline any reported time passes. When the
    // previous mode is known, the new one must also differ from it.
    return status.controlMode(output) == expectedMode &&
        (status.fastTimeMs ?: 0L) > (baseline?.fastTimeMs ?: -1L) &&
        (baseline == null || previousMode == null || status.controlMode(output) != previousMode)
}
