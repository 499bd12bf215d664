package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.CommercialPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Referral and subscription actions run through execute and only act for owner accounts.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState(busy = true))
    val state: StateFlow<AppState> = mutableState

    fun refreshReferrals() =
        execute {
            // A null account fails this check too, so signed-out users and non-owners return
            // silently, with no fetch and no message.
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            mutableState.value =
                mutableState.value.copy(referrals = authenticated { api.referrals(it) })
        }

    fun createReferral() =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val referral = authenticated { api.createReferral(it) }
            // The list is fetched again after creation so the new code shows in it, and the
            // message uses the created referral's code.
            mutableState.value =
                mutableState.value.copy(
                    referrals = authenticated { api.referrals(it) },
                    message = "Referral ${referral.code} created. Share it from the Owner portal or website link."
                )
        }

    fun startSubscription(deviceId: String, plan: CommercialPlan) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            // The server's reply becomes the message, and subscriptions are reloaded afterwards so
            // the list reflects the new one.
            val message = authenticated { api.startSubscription(it, deviceId, plan) }
            mutableState.value =
                mutableState.value.copy(
                    subscriptions = authenticated { api.subscriptions(it) },
                    message = message
                )
        }

    fun activateSubscription(id: String, openSecureUrl: (String) -> Unit) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val authorizationUrl = authenticated { api.activateSubscription(it, id) }
            // openSecureUrl always runs on the main dispatcher, whatever thread execute uses; the
            // status message is set only after it returns.
            withContext(Dispatchers.Main) { openSecureUrl(authorizationUrl) }
            mutableState.value =
                mutableState.value.copy(message = "Secure payment authorization opened in your browser.")
        }

    fun cancelSubscription(id: String, reason: String) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val message = authenticated { api.cancelSubscription(it, id, reason) }
            mutableState.value =
                mutableState.value.copy(
                    subscriptions = authenticated { api.subscriptions(it) },
                    message = message
                )
        }
}
