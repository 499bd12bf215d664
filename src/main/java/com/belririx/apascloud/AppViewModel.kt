package com.belririx.apascloud

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import com.belririx.apascloud.push.PushPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val store = SecureTokenStore(application)
    private val pushPreferences = PushPreferences(application)
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    private var tokens: SessionTokens? = null

    init {
        restoreSession()
    }

    fun setPushEnabled(enabled: Boolean): Job = viewModelScope.launch {
        val account = mutableState.value.account ?: return@launch
        // The pushBusy check keeps two push changes from running at once.
        if (mutableState.value.pushBusy || account.role !in setOf(AccountRole.OWNER, AccountRole.FIELD_WORKER)) return@launch
        if (!enabled) {
            pushPreferences.setEnabled(account.id, false)
            getApplication<Application>().getSystemService(NotificationManager::class.java).cancelAll()
            mutableState.value = mutableState.value.copy(pushEnabled = false, pushBusy = true, pushMessage = null)
            // Push is already off locally, so a failed unregister call is ignored.
            runCatching { authenticated { api.unregisterPush(it, pushPreferences.installationId) } }
            mutableState.value = mutableState.value.copy(
                pushBusy = false,
                pushMessage = getApplication<Application>().getString(R.string.push_disabled),
            )
            return@launch
        }
        registerPush(account.id, explicitConsent = true)
    }

    fun syncPushRegistration(): Job = viewModelScope.launch {
        val account = mutableState.value.account ?: return@launch
        val id = account.id ?: return@launch
        if (pushPreferences.enabled(id) && !mutableState.value.pushBusy) registerPush(id, false)
    }

    private suspend fun registerPush(userId: String, explicitConsent: Boolean) {
        val application = getApplication<Application>()
        // If notifications are blocked, this returns without setting pushBusy or a message.
        if (!application.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) return
        mutableState.value = mutableState.value.copy(pushBusy = true, pushMessage = null)
        try {
            // initializeApp returns null when no Firebase configuration is found; check then
            // throws, and the catch reports push_failed.
            check(FirebaseApp.initializeApp(application) != null) { "Firebase not configured" }
            val token = suspendCancellableCoroutine<String> { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener(continuation::resume)
                    .addOnFailureListener(continuation::resumeWithException)
            }
            // The signed-in user may have changed while the token was being fetched.
            if (mutableState.value.account?.id != userId || pushPreferences.activeUser != userId) return
            // An automatic sync stops here if push was turned off while the token was being
            // fetched; an explicit request goes ahead anyway.
            if (!explicitConsent && !pushPreferences.enabled(userId)) {
                return
            }
            authenticated { api.registerPush(it, pushPreferences.installationId, token) }
            // The user may have switched during the server call, so push is only marked enabled
            // for an account that is still active.
            if (pushPreferences.activeUser != userId) return
            pushPreferences.setEnabled(userId, true)
            mutableState.value = mutableState.value.copy(
                pushEnabled = true,
                pushMessage = application.getString(R.string.push_active),
            )
        } catch (e: Exception) {
            // A failure is only shown if the same account is still signed in.
            if (mutableState.value.account?.id == userId) {
                mutableState.value = mutableState.value.copy(
                    pushMessage = application.getString(R.string.push_failed),
                )
            }
        } finally {
            // This runs on every early return and on failure, so pushBusy never stays set.
            mutableState.value = mutableState.value.copy(pushBusy = false)
        }
    }
}
