package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.DeviceStatus
import com.belririx.apascloud.data.OutputSchedule
import com.belririx.apascloud.data.OwnerDevice
import com.belririx.apascloud.data.ScheduleWindow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState(loading = true))

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(
            messageTitle = null,
            message = null,
            messageAction = null,
        )
    }

    private suspend fun refreshSelectedDevice(device: OwnerDevice, notice: String) {
        mutableState.value = mutableState.value.copy(
            selectedDevice = enrichedDeviceStatus(device),
            message = notice,
            messageAction = null,
        )
    }

    // Fills app-control gates, control modes and schedules that the server status lacks
    // from the values the controller reported in its configuration.
    private suspend fun enrichedDeviceStatus(device: OwnerDevice): DeviceStatus {
        // Status and configuration are fetched one after the other; a failure in either propagates
        // to the caller.
        val status = authenticated { token -> api.deviceStatus(token, device.id) }
        val configuration = authenticated { token -> api.configurationStatus(token, device.id) }
        val reported = configuration.reported

        fun reportedBool(key: String): Boolean? = reported[key] as? Boolean
        fun reportedString(key: String): String? = reported[key] as? String

        fun reportedSchedule(output: Int, serverValue: OutputSchedule): OutputSchedule {
            val hasWindowValues = serverValue.windows.any {
                !it.on.isNullOrBlank() || !it.off.isNullOrBlank()
            }
            // Server windows are kept if any one of them has a non-blank on or off time; only when
            // all are blank are the four reported windows used instead.
            if (hasWindowValues) return serverValue
            return OutputSchedule(
                mode = reportedString("sw${output}SwtMode"),
                fromDate = reportedString("sw${output}FromDate"),
                toDate = reportedString("sw${output}ToDate"),
                windows = (1..4).map { window ->
                    ScheduleWindow(
                        index = window,
                        on = reportedString("onTime${output}_$window"),
                        off = reportedString("offTime${output}_$window"),
                    )
                },
            )
        }

        // A reported value that is missing or not a Boolean falls back to the server's gate.
        val sw1AppControlEnabled = reportedBool("appSystemCtrl") ?: status.sw1AppControlEnabled
        val sw2AppControlEnabled = reportedBool("appSchSwtCtrl") ?: status.sw2AppControlEnabled
        return status.copy(
            sw1AppControlEnabled = sw1AppControlEnabled,
            sw2AppControlEnabled = sw2AppControlEnabled,
            sw1ControlMode = status.sw1ControlMode
                ?: if (sw1AppControlEnabled == true) "MANUAL_APP"
                else if (reportedString("SW1_MODE") == "SCHEDULE") "SCHEDULE"
                else if (reportedString("SW1_MODE") == "NORMAL") "ALWAYS_ON" else null,
            sw2ControlMode = status.sw2ControlMode ?: when (sw2AppControlEnabled) {
                // The server's sw2 mode wins when non-null; otherwise the gate decides, and an
                // unknown gate leaves the mode null.
                true -> "MANUAL_APP"
                false -> "SCHEDULE"
                null -> null
            },
            sw1Schedule = reportedSchedule(1, status.sw1Schedule),
            sw2Schedule = reportedSchedule(2, status.sw2Schedule),
        )
    }

    // Polls the configuration status once a second, up to 32 times, until the controller answers.
    private suspend fun waitForConfiguration(device: OwnerDevice, completeMessage: String) {
        // Each poll waits one second first, so the timeout comes after at least 32 seconds plus
        // request time.
        repeat(32) {
            delay(1_000)
            val configuration = authenticated { token -> api.configurationStatus(token, device.id) }
            // Stored on every poll, so a pending status is visible before the final outcome.
            mutableState.value = mutableState.value.copy(configurationStatus = configuration)
            if (!configuration.pending) {
                // NEVER_REPORTED counts as confirmed only once a full readback has completed; any
                // other finished result throws 409.
                val configurationConfirmed = configuration.result == "APPLIED" ||
                    (configuration.result == "NEVER_REPORTED" && configuration.fullReadbackComplete)
                if (!configurationConfirmed) {
                    throw ApiException(
                        409,
                        "CONFIGURATION_NOT_CONFIRMED",
                        configuration.error ?: "Controller did not confirm the configuration request.",
                    )
                }
                mutableState.value = mutableState.value.copy(
                    configurationStatus = configuration,
                    message = completeMessage,
                )
                return
            }
        }
        // Reached only when all 32 polls still reported pending.
        throw ApiException(408, "ACK_TIMEOUT", "Controller configuration acknowledgement timed out.")
    }
}
