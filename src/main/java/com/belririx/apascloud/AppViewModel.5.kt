package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState())
    /**
     * Read-only view of mutableState; all updates happen inside this class.
     */
    val state: StateFlow<AppState> = mutableState
    // Owner-only actions; each reloads the affected list once the change is made.
    fun cancelFieldWorkerInvitation(invitationId: String) = execute {
        val account = mutableState.value.account
        // A null account or any non-owner role makes this a silent no-op, with no request and no
        // notice.
        if (account?.role != AccountRole.OWNER) return@execute
        authenticated { api.cancelFieldWorkerInvitation(it, invitationId) }
        // The list is reloaded only after the change call returns, so it shows the server's result
        // rather than a local edit.
        val existing = mutableState.value
        val freshFieldWorkers = authenticated { api.fieldWorkers(it) }
        mutableState.value = existing.copy(fieldWorkers = freshFieldWorkers, notice = "Pending Field Worker invitation cancelled.")
    }
    /**
     * Unlike the other owner actions, this sets no notice, so any earlier notice stays.
     */
    fun refreshElectricians() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val existing = mutableState.value
        val freshElectricians = authenticated { api.electricians(it) }
        mutableState.value = existing.copy(electricians = freshElectricians)
    }
    fun inviteElectrician(deviceId: String, email: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.inviteElectrician(it, deviceId, email) }
        val existing = mutableState.value
        val freshElectricians = authenticated { api.electricians(it) }
        // The 48-hour figure is fixed text here, not read from the server response.
        mutableState.value = existing.copy(electricians = freshElectricians, notice = "Electrician invitation sent. The link expires after 48 hours.")
    }
    fun removeElectrician(assignmentId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.removeElectrician(it, assignmentId) }
        val existing = mutableState.value
        val freshElectricians = authenticated { api.electricians(it) }
        mutableState.value = existing.copy(electricians = freshElectricians, notice = "Electrician responsibility removed.")
    }
    fun cancelElectricianInvitation(invitationId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.cancelElectricianInvitation(it, invitationId) }
        val existing = mutableState.value
        val freshElectricians = authenticated { api.electricians(it) }
        mutableState.value = existing.copy(electricians = freshElectricians, notice = "Pending Electrician invitation cancelled.")
    }
    /**
     * This has no role check and no list reload, and the create call's result is discarded.
     */
    fun createDeviceGroup(name: String) = execute {
        authenticated { api.createDeviceGroup(it, name) }
    }
}
