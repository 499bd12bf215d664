/*
 * Saves one output's control mode to the selected device's configuration. It then polls the
 * configuration status until it is no longer pending, and checks that the controller reports every
 * sent key with the sent value. Progress shows in the view model's notice, and success ends by
 * refreshing the selected device.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.ConfigurationStatus
import kotlinx.coroutines.delay

internal class SetControlModeAction(
    private val output: Int,
    private val mode: String,
    private val model: AppViewModel
) {
    suspend fun run() {
        require(output == 1 || output == 2)
        require(mode in setOf("ALWAYS_ON", "SCHEDULE", "MANUAL_APP"))
        // Only output 1 may use ALWAYS_ON.
        require(output == 1 || mode != "ALWAYS_ON")
        val device = model.mutableState.value.selectedDevice ?: return
        val label = when(mode){ "ALWAYS_ON"->"Always ON"; "SCHEDULE"->"Schedule"; else->"Manual/App" }
        // Output 1 writes appSystemCtrl and output 2 writes appSchSwtCtrl, and the flag is true
        // only for MANUAL_APP. For example, output 1 with SCHEDULE sends false plus SW1_MODE set
        // to SCHEDULE.
        val changes = mutableMapOf<String, Any>(
            (if (output==1) "appSystemCtrl" else "appSchSwtCtrl") to (mode == "MANUAL_APP")
        )
        if (output == 1 && mode != "MANUAL_APP") changes["SW1_MODE"] = if (mode == "ALWAYS_ON") "NORMAL" else "SCHEDULE"
        model.mutableState.value = model.mutableState.value.copy(notice="Saving SW$output $label control mode in the controller…")
        model.authenticated { token ->
            model.api.updateConfiguration(
                token,
                device.id,
                changes
            )
        }
        // Poll the controller until it no longer reports the change as pending.
        var status : ConfigurationStatus? = null
        // Up to 32 polls 400 ms apart, about 12.8 s in total, before the timeout error.
        for (attempt in 0 until 32) {
            delay(400)
            val next = model.authenticated { token ->
                model.api.configurationStatus(token, device.id)
            }
            if (!next.pending) {
                status = next
                break
            }
        }
        val final = status ?: throw ApiException(
            408,
            "ACK_TIMEOUT",
            "Control-mode confirmation timed out."
        )
        // Confirmed only when the result is APPLIED and each sent key is reported back with an
        // equal value.
        val confirmed = final.result == "APPLIED" &&
                changes.all { (key, value) -> final.reported[key] == value }
        if (!confirmed) throw ApiException(
            409,
            "CONFIGURATION_NOT_CONFIRMED",
            final.error ?: "Controller did not confirm the coordinated control mode."
        )
        val message = "SW$output control mode confirmed $label."
        model.refreshSelectedDevice(device, message)
    }
}
