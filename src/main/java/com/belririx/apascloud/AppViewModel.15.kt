package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import com.belririx.apascloud.push.PushPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var tokens: SessionTokens? = null
    private val api = ApasApi()
    private val store = SecureTokenStore(application)
    private val pushPreferences = PushPreferences(application)
    private val mutableState = MutableStateFlow(AppState())

    // Refreshes the stored session; a failed refresh drops the stored session.
    private fun restoreSession(): Job = viewModelScope.launch {
        val saved = store.read()
        if (saved == null) {
            // With nothing saved, restoring ends at once and every other field keeps its default.
            mutableState.value = AppState(isRestoring = false)
            return@launch
        }

        val refreshed = runCatching { io { api.refresh(saved) } }
        refreshed
            .onSuccess { acceptSession(it) }
            .onFailure {
                // Any refresh error lands here, not only a rejected token, so push session data
                // and stored tokens are both dropped and the user starts signed out.
                pushPreferences.clearSession()
                store.clear()
                mutableState.value = AppState(isRestoring = false)
            }
    }
}
