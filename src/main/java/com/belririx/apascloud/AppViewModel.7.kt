package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()

    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState

    fun sendPasswordReset(userId: String) = execute {
        val role = mutableState.value.account?.role ?: return@execute
        // Only these three roles may send resets. A missing account or any other role returns
        // without a request or message.
        if (role !in setOf(AccountRole.DATA_ADMIN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) return@execute
        authenticated { token -> api.sendPasswordReset(token, userId) }
        // The wording does not reveal whether the account was eligible.
        mutableState.value = mutableState.value.copy(message = "If the account is eligible, a one-use password reset link has been sent.")
    }

    fun refreshAdministrativeAudit(actor: String = "", action: String = "") = execute {
        val role = mutableState.value.account?.role ?: return@execute
        // Same role gate as sendPasswordReset.
        if (role !in setOf(AccountRole.DATA_ADMIN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) return@execute
        mutableState.value = mutableState.value.copy(
            administrativeAudit = authenticated { token -> api.administrativeAudit(token, actor, action) }
        )
    }

    fun openAdministrativeCalibration(deviceId: String) = execute {
        mutableState.value = mutableState.value.copy(
            administrativeCalibration = authenticated { token -> api.administrativeCalibration(token, deviceId) }
        )
    }

    fun closeAdministrativeCalibration() {
        // The call authorization is dropped with the device, so it cannot carry over to a
        // different device opened later.
        mutableState.value = mutableState.value.copy(administrativeCalibration = null, nvmCallAuthorization = null)
    }

    fun authorizeNvmCall(callerPhone: String, recordingReference: String) = execute {
        // With no device open there is no deviceId to authorize against, so the call does nothing.
        val device = mutableState.value.administrativeCalibration ?: return@execute
        val authorization = authenticated { token ->
            api.authorizeNvmCall(token, device.deviceId, callerPhone, recordingReference)
        }
        mutableState.value = mutableState.value.copy(
            nvmCallAuthorization = authorization,
            message = "Caller verified. One NVM update is unlocked for 30 minutes."
        )
    }

    fun updateAdministrativeCalibration(parameter: String, value: String, reason: String) = execute {
        val device = mutableState.value.administrativeCalibration ?: return@execute
        // Updates are refused locally with a 409 until authorizeNvmCall has stored an
        // authorization for the open device, so no update request is sent without one.
        val authorization = mutableState.value.nvmCallAuthorization
            ?: throw ApiException(409, "NVM_CALL_AUTHORIZATION_REQUIRED", "Verify the recorded customer call first.")
        authenticated { token ->
            api.updateAdministrativeCalibration(
                token,
                device.deviceId,
                parameter,
                value,
                reason,
                authorization.id
            )
        }
        // The call authorization is single-use, so it is cleared once the update has been sent.
        mutableState.value = mutableState.value.copy(
            administrativeCalibration = authenticated { token ->
                api.administrativeCalibration(token, device.deviceId)
            },
            nvmCallAuthorization = null,
            message = "Calibration request sent through the secure controller command path."
        )
    }

}
