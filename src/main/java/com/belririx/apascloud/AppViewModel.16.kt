package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ElectricianList
import com.belririx.apascloud.data.FieldWorkerList
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import com.belririx.apascloud.push.PushPreferences
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private var tokens: SessionTokens? = null
    private val store = SecureTokenStore(application)
    private val pushPreferences = PushPreferences(application)
    private val mutableState = MutableStateFlow(AppState())

    // Loads the account and the data its role may see, then stores the session and publishes the state.
    private suspend fun acceptSession(issued: SessionTokens) {
        // Requests run one after another and use the issued access token, since the tokens field
        // is not set until all loads finish.
        val loadedAccount = io { api.account(issued.accessToken) }
        // Only OWNER and FIELD_WORKER get a fleet; a null fleet also skips the schedule warnings
        // at the end.
        val fleet = if (
            loadedAccount.role == AccountRole.OWNER ||
            loadedAccount.role == AccountRole.FIELD_WORKER
        ) {
            io { api.ownerFleet(issued.accessToken) }
        } else {
            null
        }
        val fieldWorkers = if (loadedAccount.role == AccountRole.OWNER) {
            io { api.fieldWorkers(issued.accessToken) }
        } else {
            FieldWorkerList()
        }
        val electricians = if (loadedAccount.role == AccountRole.OWNER) {
            io { api.electricians(issued.accessToken) }
        } else {
            ElectricianList()
        }
        val subscriptions = if (loadedAccount.role == AccountRole.OWNER) {
            io { api.subscriptions(issued.accessToken) }
        } else {
            emptyList()
        }
        // One response carries both the plans and the device models; for other roles both become
        // empty lists.
        val subscriptionPlans = if (loadedAccount.role == AccountRole.OWNER) {
            io { api.subscriptionPlans(issued.accessToken) }
        } else {
            null
        }
        val technicianAccount = if (
            loadedAccount.role == AccountRole.ELECTRICIAN ||
            loadedAccount.role == AccountRole.TECHNICIAN
        ) {
            io { api.serviceProviderAccount(issued.accessToken) }
        } else {
            null
        }
        // DATA_ADMIN, IOT_ADMIN and ADMIN each load the same three administrative lists; every
        // other role gets empty lists.
        val administrativeDevices = if (
            loadedAccount.role == AccountRole.DATA_ADMIN ||
            loadedAccount.role == AccountRole.IOT_ADMIN ||
            loadedAccount.role == AccountRole.ADMIN
        ) {
            io { api.administrativeDevices(issued.accessToken) }
        } else {
            emptyList()
        }
        val administrativeUsers = if (
            loadedAccount.role == AccountRole.DATA_ADMIN ||
            loadedAccount.role == AccountRole.IOT_ADMIN ||
            loadedAccount.role == AccountRole.ADMIN
        ) {
            io { api.administrativeUsers(issued.accessToken) }
        } else {
            emptyList()
        }
        val administrativeAudit = if (
            loadedAccount.role == AccountRole.DATA_ADMIN ||
            loadedAccount.role == AccountRole.IOT_ADMIN ||
            loadedAccount.role == AccountRole.ADMIN
        ) {
            io { api.administrativeAudit(issued.accessToken) }
        } else {
            emptyList()
        }
        // Session tokens, the stored refresh token and push activation are only written after
        // every load above has returned, so a failed request leaves the previous session and state
        // untouched.
        tokens = issued
        store.save(issued.refreshToken)
        // The push setting is read per account id, after that account is activated.
        pushPreferences.activate(loadedAccount.id)
        val pushEnabled = pushPreferences.enabled(loadedAccount.id)
        // The whole state is replaced, so nothing from a previous account carries over.
        mutableState.value =
            AppState(
                pushEnabled = pushEnabled,
                restored = false,
                account = loadedAccount,
                fleet = fleet,
                fieldWorkers = fieldWorkers,
                electricians = electricians,
                subscriptions = subscriptions,
                subscriptionPlans = subscriptionPlans?.plans ?: emptyList(),
                deviceModels = subscriptionPlans?.models ?: emptyList(),
                administrativeDevices = administrativeDevices,
                administrativeUsers = administrativeUsers,
                administrativeAudit = administrativeAudit,
                serviceProviderAccount = technicianAccount,
            )
        syncPushRegistration()
        fleet?.let(::refreshScheduleWarnings)
    }

}
