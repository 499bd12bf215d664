package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.OwnerDevice
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import com.belririx.apascloud.push.PushPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val store: SecureTokenStore,
    private val pushPreferences: PushPreferences,
) : AndroidViewModel(application) {
    private val api = ApasApi()
    private var tokens: SessionTokens? = null

    private val mutableState = MutableStateFlow(AppState())

    // Polls the controller once a second until it reports a new readback that
    // contains all required keys, or gives up after 32 attempts.
    private suspend fun waitForConfigurationReadback(
        device: OwnerDevice,
        previousReportedAt: String?,
        requiredKeys: Set<String>?,
        completeMessage: String,
    ) {
        repeat(32) {
            delay(1_000)
            val status = authenticated { token -> api.configurationStatus(token, device.id) }
            // Each poll's status is published even when incomplete.
            mutableState.value = mutableState.value.copy(configurationStatus = status)
            // A readback only counts if its timestamp is present and differs from the one seen
            // before the write, so a stale report never completes the wait.
            val readbackChanged = status.reportedAt != null && status.reportedAt != previousReportedAt
            // A null key set accepts any new readback; an empty set does too, since all() on
            // nothing is true.
            val requiredKeysPresent = requiredKeys?.all { status.reported.containsKey(it) } ?: true
            if (readbackChanged && requiredKeysPresent) {
                mutableState.value = mutableState.value.copy(notice = completeMessage)
                return
            }
        }
        // Reached only after all 32 polls, at least 32 seconds of delays.
        throw ApiException(408, "ACK_TIMEOUT", "Controller configuration readback timed out.")
    }

    /**
     * Unknown block ids get an empty set, so any fresh readback completes them.
     */
    private fun configurationKeysForBlock(blockId: Int): Set<String> =
        when (blockId) {
            1 -> setOf("appSystemCtrl", "appSchSwtCtrl")
            2 -> setOf("messagesEnabled", "callsEnabled")
            3 -> setOf("audioLang")
            4 -> setOf("motorCheckEnabled", "noOfMotorsRunning")
            5 -> setOf("powerLostCall", "scheduledSwtCall", "WifiStatusMess", "wifiLossCall", "capacitorFaultCall", "PFmessage")
            6 -> setOf("mobileNumber1", "mobileNumber2", "mobileNumber3")
            7 -> setOf("electricianNumber", "electricianCall", "elecMotStop", "elecLeak", "elecSense")
            8 -> setOf("feedTimeMin", "ownerNumber")
            9 -> setOf("onTime1_1", "offTime1_1", "onTime1_2", "offTime1_2", "onTime1_3", "offTime1_3", "onTime1_4", "offTime1_4", "sw1SwtMode", "sw1FromDate", "sw1ToDate")
            10 -> setOf("onTime2_1", "offTime2_1", "onTime2_2", "offTime2_2", "onTime2_3", "offTime2_3", "onTime2_4", "offTime2_4", "sw2SwtMode", "sw2FromDate", "sw2ToDate")
            11 -> setOf("pfCap5", "pfCap4", "pfCap3", "pfCap2", "pfCap1")
            12 -> setOf("meterId", "currentSensorAmps", "setupMode", "Fusefail_GenON")
            13 -> setOf("historyUvVolt", "historyOvVolt")
            14 -> setOf("buzzPwrLost", "buzzMotor", "buzzGenStart", "buzzGenStop", "buzzFuse", "buzzCap", "buzzWifi", "buzzGsm", "buzzLora", "buzzRtc")
            15 -> setOf("network", "tx_id", "rx_id")
            16 -> setOf("fuelTankPct", "fuelTankKwh")
            17 -> setOf("generatorAvailable")
            else -> emptySet()
        }

    fun logout() = viewModelScope.launch {
        pushPreferences.clearSession()
        mutableState.value = mutableState.value.copy(otpRequired = true, pendingChallenge = null)
        // Falls back to the stored refresh token when none is held in memory.
        val refreshToken = tokens?.refreshToken ?: store.read()
        // A failed server logout is ignored so the local session is still cleared below.
        runCatching {
            if (refreshToken != null) {
                io { api.logout(refreshToken) }
            }
        }
        tokens = null
        store.clear()
        // Replaces the whole state, dropping notice, challenge and status.
        mutableState.value = AppState(booting = false)
    }
}
