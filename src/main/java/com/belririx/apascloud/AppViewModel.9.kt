package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(
        AppState(
        ),
    )

    fun openConfiguration(): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        val initial = authenticated { token -> api.configurationStatus(token, device.id) }
        // The panel opens with the saved configuration before any readback is requested.
        mutableState.value = mutableState.value.copy(configuration = initial, configurationOpen = true)
        // Only ask the controller for a full readback when none has completed yet and it can answer.
        if (initial.fullReadbackComplete || !device.online) return@execute
        mutableState.value = mutableState.value.copy(
            notice = "Requesting initial controller configuration readback\u2026",
        )
        authenticated { token -> api.requestConfigurationReadback(token, device.id, 0) }
        waitForConfigurationReadback(
            device = device,
            previousReportedAt = initial.reportedAt,
            requiredKeys = null,
            completeMessage = "Initial controller configuration readback received.",
        )
    }

    fun closeConfiguration() {
        mutableState.value = mutableState.value.copy(configurationOpen = false, notice = null, error = null)
    }

    fun refreshConfiguration(): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(
            configuration = authenticated { token -> api.configurationStatus(token, device.id) },
            notice = "Saved controller configuration refreshed.",
        )
    }

    fun readConfigurationBlock(blockId: Int, title: String): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        // Offline fails with an error here, unlike a missing device, which returns quietly.
        if (!device.online) {
            throw ApiException(409, "DEVICE_OFFLINE", "The controller must be online to read this block.")
        }
        // The cached configuration is reused when present; its reportedAt becomes the
        // previousReportedAt baseline for the wait.
        val before = mutableState.value.configuration
            ?: authenticated { token -> api.configurationStatus(token, device.id) }
        mutableState.value = mutableState.value.copy(
            notice = "Requesting $title from controller NVM…",
        )
        authenticated { token -> api.requestConfigurationReadback(token, device.id, blockId) }
        waitForConfigurationReadback(
            device = device,
            previousReportedAt = before.reportedAt,
            requiredKeys = configurationKeysForBlock(blockId),
            completeMessage = "$title readback received from controller NVM.",
        )
    }

    /**
     * saveResult is cleared synchronously, before execute runs, so a stale result is gone even
     * when no device is selected or the change map is empty.
     */
    fun saveConfiguration(changes: Map<String, Any?>) {
        mutableState.value = mutableState.value.copy(saveResult = null)
        execute {
            val device = mutableState.value.selectedDevice ?: return@execute
            // An empty map sends no request and sets no notice, so saveResult stays null.
            if (changes.isEmpty()) return@execute
            // One change reads "1 setting"; three read "3 settings".
            mutableState.value = mutableState.value.copy(
                notice = "Saving ${changes.size} setting${if (changes.size == 1) "" else "s"} in the controller…",
            )
            val result = authenticated { token -> api.updateConfiguration(token, device.id, changes) }
            // Nothing was written, so skip the wait and the device refresh.
            if (result.noChanges) {
                mutableState.value = mutableState.value.copy(
                    saveResult = result,
                    notice = "No changes detected. Controller NVM was not written.",
                )
                return@execute
            }
            val completeMessage = "Controller configuration applied."
            waitForConfiguration(
                device = device,
                completeMessage = completeMessage,
            )
            // The wait may have replaced the notice; completeMessage is only the fallback when it
            // is null.
            refreshSelectedDevice(device = device, notice = mutableState.value.notice ?: completeMessage)
            // saveResult is published only after the wait and the refresh have finished.
            mutableState.value = mutableState.value.copy(saveResult = result)
        }
    }

}
