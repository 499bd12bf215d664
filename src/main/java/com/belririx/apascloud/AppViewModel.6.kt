package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the whole app state in one StateFlow. Each action replaces it with a copy, so observers
 * only ever see a complete AppState.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState

    fun deleteDeviceGroup(groupId: String): Job = execute {
        authenticated { token -> api.deleteDeviceGroup(token, groupId) }
        // The fleet is fetched again after the delete instead of being edited locally, so the
        // groups shown come from the server. The notice is set in the same copy, so it appears
        // together with the updated fleet.
        mutableState.value = mutableState.value.copy(
            ownerFleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device group removed. Devices remain on your account.",
        )
    }

    /**
     * Same order as the delete: change first, then reload the fleet with its notice.
     */
    fun addDeviceToGroup(groupId: String, deviceId: String): Job = execute {
        authenticated { token -> api.addDeviceToGroup(token, groupId, deviceId) }
        mutableState.value = mutableState.value.copy(
            ownerFleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device added to the group.",
        )
    }

    fun removeDeviceFromGroup(groupId: String, deviceId: String): Job = execute {
        authenticated { token -> api.removeDeviceFromGroup(token, groupId, deviceId) }
        mutableState.value = mutableState.value.copy(
            ownerFleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device removed from the group.",
        )
    }

    fun refreshAdministrativeDevices(search: String = ""): Job = execute {
        // With no account there is no role to check, so nothing is requested.
        val accountRole = mutableState.value.account?.role ?: return@execute
        // Only administrative roles may list devices; others are silently ignored.
        if (
            accountRole != AccountRole.DATA_ADMIN && accountRole != AccountRole.IOT_ADMIN && accountRole != AccountRole.ADMIN
        ) return@execute
        mutableState.value = mutableState.value.copy(
            devices = authenticated { token -> api.administrativeDevices(token, search) },
        )
    }

    fun refreshAdministrativeUsers(): Job = execute {
        val accountRole = mutableState.value.account?.role ?: return@execute
        // Only administrative roles may list users; others are silently ignored.
        if (
            accountRole != AccountRole.DATA_ADMIN && accountRole != AccountRole.IOT_ADMIN && accountRole != AccountRole.ADMIN
        ) return@execute
        mutableState.value = mutableState.value.copy(
            users = authenticated { token -> api.administrativeUsers(token) },
        )
    }

}
