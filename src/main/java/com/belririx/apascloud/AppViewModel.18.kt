package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val store = SecureTokenStore(application)
    private var tokens: SessionTokens? = null
    private val mutableState = MutableStateFlow(AppState())

    // Runs the action with the current access token; on a 401 the session is
    // renewed once with the refresh token and the action is retried.
    private suspend fun <T> authenticated(action: (String) -> T): T {
        try {
            return io { val current = requireNotNull(tokens); action(current.accessToken) }
        } catch (error: ApiException) {
            // Only a 401 triggers renewal; every other ApiException reaches the caller unchanged.
            if (error.status != 401) throw error
        }
        // A missing session throws IllegalArgumentException here, which execute reports with the
        // generic connection message. If the retried action also gets a 401, that error
        // propagates; there is no second refresh.
        val refreshed = io { api.refresh(requireNotNull(tokens).refreshToken) }
        tokens = refreshed
        // Only the refresh token is persisted; the access token lives in memory.
        store.save(refreshed.refreshToken)
        return io { action(refreshed.accessToken) }
    }

    private fun execute(action: suspend () -> Unit): Job = viewModelScope.launch {
        // Stale notice and error are cleared first, so a finished action only shows its own
        // outcome.
        mutableState.value = mutableState.value.copy(isLoading = true, notice = null, error = null)
        try {
            action()
        } catch (error: ApiException) {
            mutableState.value = mutableState.value.copy(notice = null, error = userMessage(error))
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(notice = null, error = "Unable to reach APAS Cloud. Check the connection and try again.")
        } finally {
            // Runs after both success and failure, so the loading flags never stay set.
            mutableState.value = mutableState.value.copy(isRefreshing = false, isLoading = false)
        }
    }

    /**
     * Codes without a mapping fall back to the server's message.
     */
    private fun userMessage(error: ApiException): String = when (error.code) {
        "INVALID_CREDENTIALS" -> "Email, phone number or password is incorrect."
        "SESSION_LIMIT_REACHED" -> "This account already has three active sessions. Sign out elsewhere or ask an Administrator to revoke old sessions."
        "ROLE_NOT_SUPPORTED" -> error.message
        "LOGIN_THROTTLED" -> "Too many attempts. Wait briefly and try again."
        else -> error.message
    }

    /**
     * Actions are plain blocking calls, so they are moved off the main thread here.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
