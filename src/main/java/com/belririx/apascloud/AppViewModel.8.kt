package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.DeviceHistory
import com.belririx.apascloud.data.HistoryRange
import com.belririx.apascloud.data.OwnerDevice
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState())

    fun openDevice(device: OwnerDevice) = execute {
        // Clearing deviceStatus first keeps the previous device's status from showing while the
        // new one loads.
        mutableState.value = mutableState.value.copy(
            selectedDevice = device,
            deviceStatus = null,
        )
        mutableState.value = mutableState.value.copy(
            deviceStatus = enrichedDeviceStatus(device),
        )
    }

    fun refreshDeviceStatus() = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(
            deviceStatus = enrichedDeviceStatus(selectedDevice),
        )
    }

    fun loadElectricalHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 24)
        val telemetry = authenticated { token ->
            api.telemetryHistory(token, selectedDevice.id, fromText, toText)
        }
        // Copying the existing history replaces only this section and keeps the others' data and
        // ranges.
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        // Any history reload drops the previous export.
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                electricalRange = HistoryRange(fromText, toText),
                telemetry = telemetry,
            ),
            historyExport = null,
        )
    }

    fun loadEventHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 31 * 24)
        // State is written only after both fetches return, so faults and presence always belong to
        // the same eventRange.
        val faults = authenticated { token ->
            api.faultHistory(token, selectedDevice.id, fromText, toText)
        }
        val presence = authenticated { token ->
            api.presenceHistory(token, selectedDevice.id, fromText, toText)
        }
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                eventRange = HistoryRange(fromText, toText),
                faults = faults,
                presence = presence,
            ),
            historyExport = null,
        )
    }

    fun loadCommunicationHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 31 * 24)
        val communications = authenticated { token ->
            api.communicationHistory(token, selectedDevice.id, fromText, toText)
        }
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                communicationRange = HistoryRange(fromText, toText),
                communications = communications,
            ),
            historyExport = null,
        )
    }

    // The range must be strictly increasing and span at most maximumHours.
    private fun validateHistoryRange(fromText: String, toText: String, maximumHours: Int) {
        // Instant.parse throws on text that is not an ISO-8601 instant such as
        // 2020-01-01T00:00:00Z, so bad input fails here, before any request.
        val from = Instant.parse(fromText)
        val to = Instant.parse(toText)
        // Both ends are inclusive of the limit, so a span of exactly maximumHours passes; 24 hours
        // is 86,400,000 ms. Equal instants fail. The 60L keeps the product in Long.
        require(
            to.isAfter(from) &&
                to.toEpochMilli() - from.toEpochMilli() <= maximumHours * 60L * 60L * 1000
        )
    }
}
