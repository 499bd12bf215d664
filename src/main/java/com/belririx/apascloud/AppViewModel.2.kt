package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()

    fun login(identifier: String, password: String) = execute {
        val issued = io { api.login(identifier, password) }
        acceptSession(issued)
    }

    fun refreshFleet() = execute {
        val account = mutableState.value.account ?: return@execute
        // Fleet loads only for owners and field workers. Any other role leaves the state
        // unchanged.
        if (account.role != AccountRole.OWNER && account.role != AccountRole.FIELD_WORKER) return@execute
        val fleet = authenticated { token -> api.ownerFleet(token) }
        // The fleet is stored before schedule warnings are derived from the same list.
        mutableState.value = mutableState.value.copy(fleet = fleet)
        refreshScheduleWarnings(fleet)
    }

    fun submitProviderBank(accountHolder: String, bankName: String, accountNumber: String, ifsc: String, branch: String, accountType: String) = execute {
        val role = mutableState.value.account?.role
        // A missing account gives a null role, which matches neither provider role, so nothing is
        // submitted.
        if (role != AccountRole.ELECTRICIAN && role != AccountRole.TECHNICIAN) return@execute
        authenticated { token ->
            api.submitProviderBank(token, accountHolder, bankName, accountNumber, ifsc, branch, accountType)
        }
        // The provider account is fetched again after submission so the state holds the server's
        // record.
        mutableState.value = mutableState.value.copy(
            serviceProviderAccount = authenticated { token -> api.serviceProviderAccount(token) },
            message = "Bank details submitted for IoT Admin approval.",
        )
    }

    fun refreshFieldWorkers() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        mutableState.value = mutableState.value.copy(fieldWorkers = authenticated { token -> api.fieldWorkers(token) })
    }

    fun refreshSubscriptions() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val catalogue = authenticated { token -> api.subscriptionPlans(token) }
        // Subscriptions, plans and models are written in one copy, so observers never see the
        // catalogue without its subscriptions.
        mutableState.value = mutableState.value.copy(
            subscriptions = authenticated { token -> api.subscriptions(token) },
            plans = catalogue.plans,
            models = catalogue.models,
        )
    }

}
