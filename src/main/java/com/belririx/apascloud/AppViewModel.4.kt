package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.CommercialPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    val mutableState: MutableStateFlow<AppState> = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState

    fun withdrawSubscriptionCancellation(id: String) = execute {
        // Only owners may change subscriptions. Anyone else gets a silent return with no request
        // and no message.
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val message = authenticated { token -> api.withdrawSubscriptionCancellation(token, id) }
        // The list is fetched again after the change instead of being patched locally. If either
        // request throws, the state is not updated.
        mutableState.value = mutableState.value.copy(subscriptions = authenticated { token -> api.subscriptions(token) }, accountMutationMessage = message)
    }

    fun changeSubscriptionPlan(id: String, plan: CommercialPlan, offerCode: String, openSecureUrl: (String) -> Unit) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val effect = authenticated { token -> api.changeSubscriptionPlan(token, id, plan, offerCode) }
        // The server may return null or an empty value here, and optString can give back the text
        // "null" for a JSON null, so both are skipped. The callback runs on the main thread.
        effect.optString("authorizationUrl").takeIf { it.isNotBlank() && it != "null" }?.let { url ->
            withContext(Dispatchers.Main) { openSecureUrl(url) }
        }
        mutableState.value = mutableState.value.copy(
            subscriptions = authenticated { token -> api.subscriptions(token) },
            accountMutationMessage = effect.optString("message", "Plan change submitted."),
        )
    }

    fun inviteFieldWorker(deviceId: String, email: String, phone: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        // A blank phone number is sent as null, not as an empty string.
        authenticated { token -> api.inviteFieldWorker(token, deviceId, email, phone.ifBlank { null }) }
        mutableState.value = mutableState.value.copy(
            fieldWorkers = authenticated { token -> api.fieldWorkers(token) },
            accountMutationMessage = "Field Worker invitation sent. The link expires after 24 hours.",
        )
    }

    fun removeFieldWorker(deviceId: String, userId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { token -> api.removeFieldWorker(token, deviceId, userId) }
        mutableState.value = mutableState.value.copy(
            fieldWorkers = authenticated { token -> api.fieldWorkers(token) },
            accountMutationMessage = "Field Worker access removed from this device.",
        )
    }

}
