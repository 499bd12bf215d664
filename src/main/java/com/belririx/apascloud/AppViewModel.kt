/*
 * Holds the whole app state in one StateFlow and turns each user action into server calls, which
 * it makes through ApasApi and whose results it folds back into that state. Most public actions go
 * through execute, which sets the busy flag, clears old messages and turns any exception into an
 * error string. Every server call goes through authenticated, which reads the shared session
 * tokens, renews them once on a 401 and moves the blocking call to the IO dispatcher. A session
 * starts in acceptSession, which loads only the data the account's role may see, then stores the
 * refresh token, activates push preferences and publishes a fresh AppState. Controller commands
 * (fuel reset, credentials, feed, configuration) are sent and then confirmed by polling a status
 * endpoint with fixed delays until the controller answers or the attempts run out.
 */
package com.belririx.apascloud

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.CommercialPlan
import com.belririx.apascloud.data.DeviceHistory
import com.belririx.apascloud.data.DeviceStatus
import com.belririx.apascloud.data.ElectricianList
import com.belririx.apascloud.data.FieldWorkerList
import com.belririx.apascloud.data.HistoryRange
import com.belririx.apascloud.data.OutputSchedule
import com.belririx.apascloud.data.OwnerDevice
import com.belririx.apascloud.data.OwnerFleet
import com.belririx.apascloud.data.ScheduleExpiryWarning
import com.belririx.apascloud.data.ScheduleWindow
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.data.SessionTokens
import com.belririx.apascloud.data.SitePlanDraft
import com.belririx.apascloud.push.PushPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The Android ViewModel scope owns every coroutine launched here, so pending polls and server
 * calls are cancelled when the ViewModel is cleared.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal so that helper actions given this@AppViewModel (CreateDeviceGroupAction,
     * SetControlModeAction, SwitchRequest) can reach the same API client, state and authenticated
     * helper.
     */
    internal val api = ApasApi()
    /**
     * Persists only the refresh token: acceptSession and authenticated save issued.refreshToken
     * here, and restoreSession and logout read it back.
     */
    private val store = SecureTokenStore(application)
    private val pushPreferences = PushPreferences(application)
    /**
     * Every update reads the current value and writes back a copy, so fields not named in copy
     * keep their earlier values; replacing it with a new AppState, as acceptSession and logout do,
     * drops everything.
     */
    internal val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    /**
     * In-memory access and refresh tokens for the current session. They stay null until
     * acceptSession succeeds and become null again on logout; authenticated fails through
     * requireNotNull while they are null.
     */
    private var tokens: SessionTokens? = null

    init {
        // Starts the session restore as soon as the ViewModel is created; every path in
        // restoreSession ends with restoring set to false.
        restoreSession()
    }

    /**
     * Only owners and field workers can change push, and any request is ignored while a push
     * change is still in progress. Turning push off is done locally first: the preference is
     * saved, posted notifications are cancelled and the state shows push as off before the server
     * is told. Turning it on goes through registerPush with explicit consent.
     */
    fun setPushEnabled(enabled: Boolean): Job = viewModelScope.launch {
        val account = mutableState.value.account ?: return@launch
        if (mutableState.value.pushBusy || account.role !in setOf(AccountRole.OWNER, AccountRole.FIELD_WORKER)) return@launch
        if (!enabled) {
            pushPreferences.setEnabled(account.id, false)
            // cancelAll removes every notification this app has posted, so alerts from before the
            // opt-out do not stay in the tray.
            getApplication<Application>().getSystemService(NotificationManager::class.java)!!.cancelAll()
            mutableState.value = mutableState.value.copy(pushEnabled = false, pushBusy = true, pushMessage = null)
            // A failed unregister is ignored on purpose, so the switch still ends up off and
            // pushBusy is cleared even when the server cannot be reached.
            runCatching { authenticated { api.unregisterPush(it, pushPreferences.installationId) } }
            mutableState.value = mutableState.value.copy(
                pushBusy = false,
                pushMessage = getApplication<Application>().getString(R.string.push_disabled),
            )
            return@launch
        }
        registerPush(account.id, explicitConsent = true)
    }

    /**
     * Runs after each session is accepted. It re-registers the device only for a user who opted in
     * earlier, and it passes explicitConsent as false, so registerPush checks the preference again
     * after the token fetch.
     */
    fun syncPushRegistration(): Job = viewModelScope.launch {
        val account = mutableState.value.account ?: return@launch
        if (pushPreferences.enabled(account.id) && !mutableState.value.pushBusy) registerPush(account.id, false)
    }

    /**
     * Fetches the Firebase messaging token and registers it with the server for userId. Several
     * early returns sit inside try, so the finally block still clears pushBusy on each of them.
     * Any exception, including a failed configuration check or a failed token fetch, shows
     * push_failed, but only while the same user is still signed in.
     */
    private suspend fun registerPush(userId: String, explicitConsent: Boolean) {
        val application = getApplication<Application>()
        // When notifications are off for the app at system level, the method returns before
        // touching the state, so pushBusy is never set and no message is shown, even after an
        // explicit request.
        if (!application.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()) return
        mutableState.value = mutableState.value.copy(pushBusy = true, pushMessage = null)
        try {
            // check throws IllegalStateException when initializeApp returns null. The catch below
            // turns that into the push_failed message.
            check(FirebaseApp.initializeApp(application) != null) { "Firebase not configured" }
            // Suspends until the Firebase Task finishes, resuming with the token on success or
            // throwing the Task's exception on failure.
            val token = suspendCancellableCoroutine<String> { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener(continuation::resume)
                    .addOnFailureListener(continuation::resumeWithException)
            }
            // The signed-in user may have changed while the token was being fetched.
            if (mutableState.value.account?.id != userId || pushPreferences.activeUser != userId) return
            // For a background sync, stops here if the user switched push off while the token was
            // being fetched, so the device is not registered against their choice.
            if (!explicitConsent && !pushPreferences.enabled(userId)) {
                return
            }
            authenticated { api.registerPush(it, pushPreferences.installationId, token) }
            // The server call can take a while, so the active push user is checked again before
            // the enabled preference is written for userId.
            if (pushPreferences.activeUser != userId) return
            pushPreferences.setEnabled(userId, true)
            mutableState.value = mutableState.value.copy(
                pushEnabled = true,
                pushMessage = application.getString(R.string.push_active),
            )
        } catch (e: Exception) {
            if (mutableState.value.account?.id == userId) {
                mutableState.value = mutableState.value.copy(
                    pushMessage = application.getString(R.string.push_failed),
                )
            }
        } finally {
            mutableState.value = mutableState.value.copy(pushBusy = false)
        }
    }

    /**
     * Errors such as wrong credentials or throttling reach execute as ApiException and are shown
     * through userMessage; on success acceptSession replaces the whole state.
     */
    fun login(identifier: String, password: String) = execute {
        val issued = io { api.login(identifier, password) }
        acceptSession(issued)
    }

    /**
     * Owners and field workers only. Schedule warnings are rebuilt in their own coroutine, so busy
     * can return to false before scheduleWarningsLoading does.
     */
    fun refreshFleet() = execute {
        val account = mutableState.value.account ?: return@execute
        if (account.role != AccountRole.OWNER && account.role != AccountRole.FIELD_WORKER) return@execute
        val fleet = authenticated { token -> api.ownerFleet(token) }
        mutableState.value = mutableState.value.copy(fleet = fleet)
        refreshScheduleWarnings(fleet)
    }

    /**
     * Electricians and technicians only. After the bank details are submitted, the service
     * provider account is fetched again so the state shows the server's current view of it.
     */
    fun submitProviderBank(accountHolder: String, bankName: String, accountNumber: String, ifsc: String, branch: String, accountType: String) = execute {
        val role = mutableState.value.account?.role
        if (role != AccountRole.ELECTRICIAN && role != AccountRole.TECHNICIAN) return@execute
        authenticated { token ->
            api.submitProviderBank(token, accountHolder, bankName, accountNumber, ifsc, branch, accountType)
        }
        mutableState.value = mutableState.value.copy(
            serviceProviderAccount = authenticated { token -> api.serviceProviderAccount(token) },
            notice = "Bank details submitted for IoT Admin approval.",
        )
    }

    /**
     * Owners only. For any other role the call returns at once and the state is left unchanged.
     */
    fun refreshFieldWorkers() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        mutableState.value = mutableState.value.copy(fieldWorkers = authenticated { token -> api.fieldWorkers(token) })
    }

    /**
     * The plan catalogue is fetched first; both the plans and the models of one catalogue response
     * are stored together with the refreshed subscription list.
     */
    fun refreshSubscriptions() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val catalogue = authenticated { token -> api.subscriptionPlans(token) }
        mutableState.value = mutableState.value.copy(
            subscriptions = authenticated { token -> api.subscriptions(token) },
            commercialPlans = catalogue.plans,
            commercialModels = catalogue.models,
        )
    }

    // Referral and subscription actions run through execute and only act for owner accounts.
    fun refreshReferrals() =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            mutableState.value =
                mutableState.value.copy(referrals = authenticated { api.referrals(it) })
        }

    /**
     * The new referral's code goes into the notice, and the referral list is reloaded so it
     * includes the new entry.
     */
    fun createReferral() =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val referral = authenticated { api.createReferral(it) }
            mutableState.value =
                mutableState.value.copy(
                    referrals = authenticated { api.referrals(it) },
                    notice = "Referral ${referral.code} created. Share it from the Owner portal or website link."
                )
        }

    /**
     * The text the server returns becomes the notice, and the subscription list is reloaded
     * afterwards.
     */
    fun startSubscription(deviceId: String, plan: CommercialPlan) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val message = authenticated { api.startSubscription(it, deviceId, plan) }
            mutableState.value =
                mutableState.value.copy(
                    subscriptions = authenticated { api.subscriptions(it) },
                    notice = message
                )
        }

    /**
     * The authorization URL from the server is handed to the caller's callback on the main
     * dispatcher before the notice is set; if the callback throws, execute reports it as the
     * generic connection error.
     */
    fun activateSubscription(id: String, openSecureUrl: (String) -> Unit) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val authorizationUrl = authenticated { api.activateSubscription(it, id) }
            withContext(Dispatchers.Main) { openSecureUrl(authorizationUrl) }
            mutableState.value =
                mutableState.value.copy(notice = "Secure payment authorization opened in your browser.")
        }

    /**
     * Sends the reason together with the cancellation, shows the server's reply as the notice and
     * reloads the subscription list.
     */
    fun cancelSubscription(id: String, reason: String) =
        execute {
            if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
            val message = authenticated { api.cancelSubscription(it, id, reason) }
            mutableState.value =
                mutableState.value.copy(
                    subscriptions = authenticated { api.subscriptions(it) },
                    notice = message
                )
        }

    fun withdrawSubscriptionCancellation(id: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val message = authenticated { token -> api.withdrawSubscriptionCancellation(token, id) }
        mutableState.value = mutableState.value.copy(subscriptions = authenticated { token -> api.subscriptions(token) }, notice = message)
    }

    /**
     * A plan change may or may not need payment authorization. The URL is opened only when the
     * response holds a real value, and the server's message, or a default text, becomes the
     * notice.
     */
    fun changeSubscriptionPlan(id: String, plan: CommercialPlan, offerCode: String, openSecureUrl: (String) -> Unit) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        val effect = authenticated { token -> api.changeSubscriptionPlan(token, id, plan, offerCode) }
        // optString gives an empty string for a missing key and the text "null" for a JSON null,
        // so both cases are filtered out before the URL is opened.
        effect.optString("authorizationUrl").takeIf { it.isNotBlank() && it != "null" }?.let { url ->
            withContext(Dispatchers.Main) { openSecureUrl(url) }
        }
        mutableState.value = mutableState.value.copy(
            subscriptions = authenticated { token -> api.subscriptions(token) },
            notice = effect.optString("message", "Plan change submitted."),
        )
    }

    /**
     * A blank phone number is sent as null rather than as an empty string; the field worker list
     * is reloaded so the pending invitation appears.
     */
    fun inviteFieldWorker(deviceId: String, email: String, phone: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { token -> api.inviteFieldWorker(token, deviceId, email, phone.ifBlank { null }) }
        mutableState.value = mutableState.value.copy(
            fieldWorkers = authenticated { token -> api.fieldWorkers(token) },
            notice = "Field Worker invitation sent. The link expires after 24 hours.",
        )
    }

    /**
     * Removes the user's access to the one device named by deviceId, then reloads the field worker
     * list.
     */
    fun removeFieldWorker(deviceId: String, userId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { token -> api.removeFieldWorker(token, deviceId, userId) }
        mutableState.value = mutableState.value.copy(
            fieldWorkers = authenticated { token -> api.fieldWorkers(token) },
            notice = "Field Worker access removed from this device.",
        )
    }

    // Owner-only actions; each reloads the affected list once the change is made.
    fun cancelFieldWorkerInvitation(invitationId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.cancelFieldWorkerInvitation(it, invitationId) }
        mutableState.value = mutableState.value.copy(fieldWorkers = authenticated { api.fieldWorkers(it) }, notice = "Pending Field Worker invitation cancelled.")
    }
    /**
     * Owners only. The electrician list replaces the stored one in a single step.
     */
    fun refreshElectricians() = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        mutableState.value = mutableState.value.copy(electricians = authenticated { api.electricians(it) })
    }
    /**
     * Same flow as the field worker invitation, but without a phone number, and the electrician
     * list is reloaded afterwards.
     */
    fun inviteElectrician(deviceId: String, email: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.inviteElectrician(it, deviceId, email) }
        mutableState.value = mutableState.value.copy(electricians = authenticated { api.electricians(it) }, notice = "Electrician invitation sent. The link expires after 48 hours.")
    }
    /**
     * Works on an assignment id, not on a device and user pair as removeFieldWorker does.
     */
    fun removeElectrician(assignmentId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.removeElectrician(it, assignmentId) }
        mutableState.value = mutableState.value.copy(electricians = authenticated { api.electricians(it) }, notice = "Electrician responsibility removed.")
    }
    fun cancelElectricianInvitation(invitationId: String) = execute {
        if (mutableState.value.account?.role != AccountRole.OWNER) return@execute
        authenticated { api.cancelElectricianInvitation(it, invitationId) }
        mutableState.value = mutableState.value.copy(electricians = authenticated { api.electricians(it) }, notice = "Pending Electrician invitation cancelled.")
    }
    /**
     * Runs CreateDeviceGroupAction: a blank name is refused, and the fleet is reloaded after the
     * group is created.
     */
    fun createDeviceGroup(name: String) = execute {
        CreateDeviceGroupAction(name, this@AppViewModel)()
    }

    /**
     * No role is checked before the call. Afterwards the fleet is reloaded, which also reloads the
     * group membership shown for each device.
     */
    fun deleteDeviceGroup(groupId: String): Job = execute {
        authenticated { token -> api.deleteDeviceGroup(token, groupId) }
        mutableState.value = mutableState.value.copy(
            fleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device group removed. Devices remain on your account.",
        )
    }

    /**
     * Reloads the whole fleet after the change, so the group lists in the state match the server.
     */
    fun addDeviceToGroup(groupId: String, deviceId: String): Job = execute {
        authenticated { token -> api.addDeviceToGroup(token, groupId, deviceId) }
        mutableState.value = mutableState.value.copy(
            fleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device added to the group.",
        )
    }

    /**
     * Reloads the whole fleet after the change, so the group lists in the state match the server.
     */
    fun removeDeviceFromGroup(groupId: String, deviceId: String): Job = execute {
        authenticated { token -> api.removeDeviceFromGroup(token, groupId, deviceId) }
        mutableState.value = mutableState.value.copy(
            fleet = authenticated { token -> api.ownerFleet(token) },
            notice = "Device removed from the group.",
        )
    }

    /**
     * The search text is passed to the server unchanged; the default empty string is sent the same
     * way.
     */
    fun refreshAdministrativeDevices(search: String = ""): Job = execute {
        val accountRole = mutableState.value.account?.role ?: return@execute
        // Only administrative roles may list devices; others are silently ignored.
        if (
            accountRole != AccountRole.DATA_ADMIN && accountRole != AccountRole.IOT_ADMIN && accountRole != AccountRole.ADMIN
        ) return@execute
        mutableState.value = mutableState.value.copy(
            administrativeDevices = authenticated { token -> api.administrativeDevices(token, search) },
        )
    }

    fun refreshAdministrativeUsers(): Job = execute {
        val accountRole = mutableState.value.account?.role ?: return@execute
        // Only administrative roles may list users; others are silently ignored.
        if (
            accountRole != AccountRole.DATA_ADMIN && accountRole != AccountRole.IOT_ADMIN && accountRole != AccountRole.ADMIN
        ) return@execute
        mutableState.value = mutableState.value.copy(
            administrativeUsers = authenticated { token -> api.administrativeUsers(token) },
        )
    }

    /**
     * Data, IoT and general admins only. The notice is worded the same whether or not the account
     * qualified, because it depends on nothing the server returns.
     */
    fun sendPasswordReset(userId: String) = execute {
        val role = mutableState.value.account?.role ?: return@execute
        if (role !in setOf(AccountRole.DATA_ADMIN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) return@execute
        authenticated { token -> api.sendPasswordReset(token, userId) }
        mutableState.value = mutableState.value.copy(notice = "If the account is eligible, a one-use password reset link has been sent.")
    }

    /**
     * Empty actor and action filters are sent as empty strings; the server response replaces the
     * stored audit list.
     */
    fun refreshAdministrativeAudit(actor: String = "", action: String = "") = execute {
        val role = mutableState.value.account?.role ?: return@execute
        if (role !in setOf(AccountRole.DATA_ADMIN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) return@execute
        mutableState.value = mutableState.value.copy(
            administrativeAudit = authenticated { token -> api.administrativeAudit(token, actor, action) }
        )
    }

    /**
     * Loads calibration data for one device into administrativeCalibration, which authorizeNvmCall
     * and updateAdministrativeCalibration then use as the open device.
     */
    fun openAdministrativeCalibration(deviceId: String) = execute {
        mutableState.value = mutableState.value.copy(
            administrativeCalibration = authenticated { token -> api.administrativeCalibration(token, deviceId) }
        )
    }

    /**
     * The call authorization is cleared along with the panel, so an authorization obtained while
     * one device was open is not carried over to the next one.
     */
    fun closeAdministrativeCalibration() {
        mutableState.value = mutableState.value.copy(administrativeCalibration = null, nvmCallAuthorization = null)
    }

    /**
     * Works only while a calibration panel is open. It records the caller's phone number and
     * recording reference with the server and keeps the returned authorization for the next NVM
     * update.
     */
    fun authorizeNvmCall(callerPhone: String, recordingReference: String) = execute {
        val device = mutableState.value.administrativeCalibration ?: return@execute
        val authorization = authenticated { token ->
            api.authorizeNvmCall(token, device.deviceId, callerPhone, recordingReference)
        }
        mutableState.value = mutableState.value.copy(
            nvmCallAuthorization = authorization,
            notice = "Caller verified. One NVM update is unlocked for 30 minutes."
        )
    }

    /**
     * Needs both an open calibration panel and a call authorization. Without an authorization it
     * throws a 409 whose code has no entry in userMessage, so the message given here is what the
     * user sees.
     */
    fun updateAdministrativeCalibration(parameter: String, value: String, reason: String) = execute {
        val device = mutableState.value.administrativeCalibration ?: return@execute
        val authorization = mutableState.value.nvmCallAuthorization
            ?: throw ApiException(409, "NVM_CALL_AUTHORIZATION_REQUIRED", "Verify the recorded customer call first.")
        authenticated { token ->
            api.updateAdministrativeCalibration(
                token,
                device.deviceId,
                parameter,
                value,
                reason,
                authorization.id
            )
        }
        // The call authorization is single-use, so it is cleared once the update has been sent.
        mutableState.value = mutableState.value.copy(
            administrativeCalibration = authenticated { token ->
                api.administrativeCalibration(token, device.deviceId)
            },
            nvmCallAuthorization = null,
            notice = "Calibration request sent through the secure controller command path."
        )
    }

    /**
     * Sets the selected device with a null status first, so an earlier device's status is never
     * shown under the new one. If loading the status fails, the device stays selected with no
     * status.
     */
    fun openDevice(device: OwnerDevice) = execute {
        mutableState.value = mutableState.value.copy(
            selectedDevice = device,
            deviceStatus = null,
        )
        mutableState.value = mutableState.value.copy(
            deviceStatus = enrichedDeviceStatus(device),
        )
    }

    /**
     * Fetches both the device status and its configuration again through enrichedDeviceStatus.
     */
    fun refreshDeviceStatus() = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(
            deviceStatus = enrichedDeviceStatus(selectedDevice),
        )
    }

    /**
     * Limited to 24 hours. For example, a 25-hour range is 90,000,000 ms, which exceeds 24 ×
     * 3,600,000 = 86,400,000 ms, so require fails and execute shows the generic connection error.
     */
    fun loadElectricalHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 24)
        val telemetry = authenticated { token ->
            api.telemetryHistory(token, selectedDevice.id, fromText, toText)
        }
        // Only the telemetry part of the history is replaced; event and communication results
        // loaded earlier are kept.
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                telemetryRange = HistoryRange(fromText, toText),
                telemetry = telemetry,
            ),
        )
    }

    /**
     * Faults and presence are fetched one after the other. If the presence call fails, neither
     * result is stored, because the state is written only after both calls have returned.
     */
    fun loadEventHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 31 * 24)
        val faults = authenticated { token ->
            api.faultHistory(token, selectedDevice.id, fromText, toText)
        }
        val presence = authenticated { token ->
            api.presenceHistory(token, selectedDevice.id, fromText, toText)
        }
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                eventRange = HistoryRange(fromText, toText),
                faults = faults,
                presence = presence,
            ),
        )
    }

    /**
     * Same 744-hour limit as event history; only the communication range and records are replaced.
     */
    fun loadCommunicationHistory(fromText: String, toText: String) = execute {
        val selectedDevice = mutableState.value.selectedDevice ?: return@execute
        validateHistoryRange(fromText, toText, maximumHours = 31 * 24)
        val communications = authenticated { token ->
            api.communicationHistory(token, selectedDevice.id, fromText, toText)
        }
        val current = mutableState.value.deviceHistory ?: DeviceHistory()
        mutableState.value = mutableState.value.copy(
            deviceHistory = current.copy(
                communicationRange = HistoryRange(fromText, toText),
                communications = communications,
            ),
        )
    }

    // The range must be strictly increasing and span at most maximumHours.
    private fun validateHistoryRange(fromText: String, toText: String, maximumHours: Int) {
        // Instant.parse needs ISO-8601 instants in UTC. A parse failure, or a failed require, is
        // not an ApiException, so it reaches the user as the generic connection message. With 744
        // hours the limit is 2,678,400,000 ms.
        val from = Instant.parse(fromText)
        val to = Instant.parse(toText)
        require(
            to.isAfter(from) &&
                to.toEpochMilli() - from.toEpochMilli() <= maximumHours * 60L * 60L * 1000
        )
    }

    /**
     * Shows the saved configuration straight away, then, when needed, asks the controller for a
     * readback of block 0. Passing requiredKeys as null means any report newer than the saved one
     * ends the wait.
     */
    fun openConfiguration(): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        val initial = authenticated { token -> api.configurationStatus(token, device.id) }
        mutableState.value = mutableState.value.copy(configuration = initial, showingConfiguration = true)
        // Only ask the controller for a full readback when none has completed yet and it can answer.
        if (initial.fullReadbackComplete || !device.online) return@execute
        mutableState.value = mutableState.value.copy(
            notice = "Requesting initial controller configuration readback\u2026",
        )
        authenticated { token -> api.requestConfigurationReadback(token, device.id, 0) }
        waitForConfigurationReadback(
            device = device,
            previousReportedAt = initial.reportedAt,
            requiredKeys = null,
            completeMessage = "Initial controller configuration readback received.",
        )
    }

    /**
     * Clears notice and error as well, so readback or save messages do not remain on the device
     * screen.
     */
    fun closeConfiguration() {
        mutableState.value = mutableState.value.copy(showingConfiguration = false, notice = null, error = null)
    }

    fun refreshConfiguration(): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(
            configuration = authenticated { token -> api.configurationStatus(token, device.id) },
            notice = "Saved controller configuration refreshed.",
        )
    }

    /**
     * Fails at once for an offline device. The reportedAt of the stored configuration, or of a
     * freshly fetched one, is the baseline that the readback must move past.
     */
    fun readConfigurationBlock(blockId: Int, title: String): Job? = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        if (!device.online) {
            throw ApiException(409, "DEVICE_OFFLINE", "The controller must be online to read this block.")
        }
        val before = mutableState.value.configuration
            ?: authenticated { token -> api.configurationStatus(token, device.id) }
        mutableState.value = mutableState.value.copy(
            notice = "Requesting $title from controller NVM…",
        )
        authenticated { token -> api.requestConfigurationReadback(token, device.id, blockId) }
        waitForConfigurationReadback(
            device = device,
            previousReportedAt = before.reportedAt,
            requiredKeys = configurationKeysForBlock(blockId),
            completeMessage = "$title readback received from controller NVM.",
        )
    }

    /**
     * configurationSaveResult is cleared at once, before the coroutine starts, so an earlier
     * result is never shown during a new save. It is set again only when the server finds nothing
     * to change or when the controller has confirmed.
     */
    fun saveConfiguration(changes: Map<String, Any?>) {
        mutableState.value = mutableState.value.copy(configurationSaveResult = null)
        execute {
            val device = mutableState.value.selectedDevice ?: return@execute
            // An empty change map ends silently, leaving the save result null and sending nothing
            // to the server.
            if (changes.isEmpty()) return@execute
            mutableState.value = mutableState.value.copy(
                notice = "Saving ${changes.size} setting${if (changes.size == 1) "" else "s"} in the controller…",
            )
            val result = authenticated { token -> api.updateConfiguration(token, device.id, changes) }
            // When the server finds nothing to change, the method stops here without polling,
            // because no command went to the controller.
            if (result.noChanges) {
                mutableState.value = mutableState.value.copy(
                    configurationSaveResult = result,
                    notice = "No changes detected. Controller NVM was not written.",
                )
                return@execute
            }
            val completeMessage = "Controller configuration applied."
            waitForConfiguration(
                device = device,
                completeMessage = completeMessage,
            )
            // After a confirmed save, the device status is reloaded so the screen reflects the
            // applied values; the notice left by waitForConfiguration is kept.
            refreshSelectedDevice(device = device, notice = mutableState.value.notice ?: completeMessage)
            mutableState.value = mutableState.value.copy(configurationSaveResult = result)
        }
    }

    /**
     * The fuelResetAt value from before the reset is the baseline, so a reset that happened
     * earlier cannot count as confirmation of this one.
     */
    fun resetFuel(): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        val baseline = mutableState.value.deviceStatus?.fuelResetAt
        mutableState.value = mutableState.value.copy(
            notice = "Sending Fuel reset using controller-confirmed values…"
        )
        val reset = authenticated { token -> api.resetFuel(token, device.id) }
        // Poll until the controller reports a new reset with the requested fuel level.
        repeat(24) {
            delay(750)
            val status = authenticated { token -> api.deviceStatus(token, device.id) }
            mutableState.value = mutableState.value.copy(deviceStatus = status)
            val confirmed = status.fuelResetAt != null &&
                status.fuelResetAt != baseline &&
                status.fuelRemainingPercent
                    ?.let { kotlin.math.abs(it - reset.fuelPercent) <= 0.2 } == true
            if (confirmed) {
                mutableState.value = mutableState.value.copy(notice = "Fuel reset confirmed at ${reset.fuelPercent}%.")
                return@execute
            }
        }
        throw ApiException(408, "ACK_TIMEOUT", "Fuel reset was sent, but the controller did not confirm the new remaining value.")
    }

    /**
     * Unlike the owner-only actions that return silently, a non-owner gets an error here, so the
     * reason is visible.
     */
    fun updateCredentials(
        wifiSsid: String?,
        wifiPassword: String?,
        blaName: String?,
        blaPassword: String?
    ): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        if (mutableState.value.account?.role != AccountRole.OWNER) {
            throw ApiException(403, "OWNER_REQUIRED", "Only the Owner can update credentials.")
        }
        mutableState.value = mutableState.value.copy(notice = "Sending credentials securely to the controller…")
        val command = authenticated { token ->
            api.updateCredentials(token, device.id, wifiSsid, wifiPassword, blaName, blaPassword)
        }
        // Poll the command until the controller acknowledges or rejects it.
        repeat(24) {
            delay(500)
            val status = authenticated { token ->
                api.credentialCommandStatus(token, device.id, command.commandId)
            }
            when (status.state) {
                "ACK_ACCEPTED" -> {
                    mutableState.value = mutableState.value.copy(
                        notice = "Controller verified the selected credentials in NVM. Active connections remain unchanged until the next normal restart."
                    )
                    return@execute
                }
                "ACK_REJECTED" -> throw ApiException(
                    409,
                    "CREDENTIAL_UPDATE_REJECTED",
                    "Controller rejected the credential update (error ${status.errorCode ?: 0})."
                )
                "EXPIRED" -> throw ApiException(
                    408,
                    "ACK_TIMEOUT",
                    "Credential update timed out before acknowledgement."
                )
            }
        }
        throw ApiException(
            408,
            "ACK_TIMEOUT",
            "Credential update is still awaiting controller acknowledgement."
        )
    }

    fun setControlMode(output: Int, mode: String): Job = execute {
        SetControlModeAction(output, mode, this@AppViewModel).run()
    }

    /**
     * After saving, the whole selected device status is reloaded, and the notice is set together
     * with it.
     */
    fun updateOutputLabels(
        sw1Label: String,
        sw2Label: String
    ): Job = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        authenticated { token ->
            api.updateOutputLabels(token, device.id, sw1Label, sw2Label)
        }
        refreshSelectedDevice(device, "Output display names saved.")
    }

    /**
     * For edits made from the fleet list: the fleet is reloaded instead of a single device status,
     * and no device needs to be selected.
     */
    fun updateFleetOutputLabels(deviceId: String, sw1Label: String, sw2Label: String) = execute {
        authenticated { api.updateOutputLabels(it, deviceId, sw1Label, sw2Label) }
        mutableState.value = mutableState.value.copy(
            fleet = authenticated { api.ownerFleet(it) },
            notice = "Output display names saved.",
        )
    }

    fun requestSwitch(output: Int, on: Boolean) = execute {
        SwitchRequest(output, this@AppViewModel, on)()
    }

    /**
     * The feed command must reach the PUBLISHED state before any polling starts, otherwise it
     * fails at once with a 409.
     */
    fun requestFeed(active: Boolean) = execute {
        val device = mutableState.value.selectedDevice ?: return@execute
        mutableState.value = mutableState.value.copy(notice = "Waiting for Feed ${if (active) "Start" else "Stop"} acknowledgement…")
        val command = authenticated { api.requestFeed(it, device.id, active) }
        if (command.state != "PUBLISHED") throw ApiException(409, "COMMAND_NOT_PUBLISHED", "Feed command could not be published securely.")
        // Poll once a second for the controller's acknowledgement.
        repeat(32) {
            delay(1000)
            val status = authenticated { api.feedCommandStatus(it, device.id, command.commandId) }
            when (status.state) {
                "ACK_ACCEPTED" -> {
                    refreshSelectedDevice(device, "Feed confirmed ${if (status.actualActive == true) "Running" else "Inactive"}.")
                    return@execute
                }
                "ACK_REJECTED", "EXPIRED" -> throw ApiException(
                    409,
                    "COMMAND_NOT_CONFIRMED",
                    if (status.errorCode == 5)
                        "Set Feed Time above 0 minutes in Feed Settings, then retry."
                    else
                        "Feed command was not confirmed by the controller.",
                )
                else -> Unit
            }
        }
        throw ApiException(408, "ACK_TIMEOUT", "Feed acknowledgement timed out.")
    }

    /**
     * Configuration and showingConfiguration are left untouched; only the device, its status, its
     * history and the messages are cleared.
     */
    fun closeDevice() {
        mutableState.value = mutableState.value.copy(
            selectedDevice = null,
            deviceStatus = null,
            deviceHistory = null,
            notice = null,
            error = null,
        )
    }

    /**
     * Technicians only. The invitation the server returns is stored in state for display.
     */
    fun inviteOwner(email: String) = execute {
        if (mutableState.value.account?.role != AccountRole.TECHNICIAN) return@execute
        mutableState.value = mutableState.value.copy(invitation = authenticated { api.inviteOwner(it, email) })
    }

    // Site plan and device claim actions: each one runs a server call under the
    // signed-in account and then publishes the updated state.
    /** Reloads site plans; only technicians and admins may see them. */
    fun refreshSitePlans(): Job = execute {
        val role = mutableState.value.account?.role ?: return@execute
        if (role !in setOf(AccountRole.TECHNICIAN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) {
            return@execute
        }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
        )
    }

    /**
     * No role is checked here; the notice includes the plan number the server assigned.
     */
    fun createSitePlan(draft: SitePlanDraft): Job = execute {
        val created = authenticated { api.createSitePlan(it, draft) }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
            notice = "Site plan " + created.planNumber + " sent to IoT Admin.",
        )
    }

    fun reviewSitePlan(id: String): Job = execute {
        authenticated { api.reviewSitePlan(it, id) }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
            notice = "Site plan marked reviewed.",
        )
    }

    /**
     * Items, the tax value, the validity date and the notes are passed to the server unchanged;
     * afterwards the site plan list is reloaded.
     */
    fun sendSitePlanQuotation(
        id: String,
        items: List<Triple<String, Int, Int>>,
        taxBasisPoints: Int,
        validUntil: String,
        notes: String,
    ): Job = execute {
        authenticated { api.sendSitePlanQuotation(it, id, items, taxBasisPoints, validUntil, notes) }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
            notice = "Quotation sent to the customer email.",
        )
    }

    /** Claims a device; only owners may do so. The server's reply is shown as the message. */
    fun submitDeviceClaim(deviceId: String, claimCode: String): Job = execute {
        // The fleet is not reloaded after a claim; only the server's reply is published.
        val account = mutableState.value.account ?: return@execute
        if (account.role != AccountRole.OWNER) {
            return@execute
        }
        mutableState.value = mutableState.value.copy(
            notice = authenticated { api.submitDeviceClaim(it, deviceId, claimCode) },
        )
    }

    /**
     * Clears only the notice; an error message stays until execute resets it or the device is
     * closed.
     */
    fun clearMessage() {
        mutableState.value = mutableState.value.copy(
            notice = null,
        )
    }

    /**
     * Internal so that the helper action classes can reuse it. It fetches the enriched status and
     * sets the notice in one state update.
     */
    internal suspend fun refreshSelectedDevice(device: OwnerDevice, notice: String) {
        mutableState.value = mutableState.value.copy(
            deviceStatus = enrichedDeviceStatus(device),
            notice = notice,
        )
    }

    // Fills app-control gates, control modes and schedules that the server status lacks
    // from the values the controller reported in its configuration.
    private suspend fun enrichedDeviceStatus(device: OwnerDevice): DeviceStatus {
        val status = authenticated { token -> api.deviceStatus(token, device.id) }
        val configuration = authenticated { token -> api.configurationStatus(token, device.id) }
        val reported = configuration.reported

        // A safe cast yields null both for a missing key and for a value of another type, and
        // callers then fall back to the server value.
        fun reportedBool(key: String): Boolean? = reported[key] as? Boolean
        fun reportedString(key: String): String? = reported[key] as? String

        // The server schedule wins as soon as any window has an on or off time; otherwise all four
        // slots and the date fields are rebuilt from the controller's report.
        fun reportedSchedule(output: Int, serverValue: OutputSchedule): OutputSchedule {
            val hasWindowValues = serverValue.windows.any {
                !it.on.isNullOrBlank() || !it.off.isNullOrBlank()
            }
            if (hasWindowValues) return serverValue
            return OutputSchedule(
                dateMode = reportedString("sw${output}SwtMode"),
                fromDate = reportedString("sw${output}FromDate"),
                toDate = reportedString("sw${output}ToDate"),
                windows = (1..4).map { window ->
                    ScheduleWindow(
                        slot = window,
                        on = reportedString("onTime${output}_$window"),
                        off = reportedString("offTime${output}_$window"),
                    )
                },
            )
        }

        // For the app-control gates the controller's reported value takes precedence, and the
        // server value is used only when nothing was reported. The control modes below work the
        // other way round.
        val sw1AppControlEnabled = reportedBool("appSystemCtrl") ?: status.sw1AppControlEnabled
        val sw2AppControlEnabled = reportedBool("appSchSwtCtrl") ?: status.sw2AppControlEnabled
        // Example for SW1: when the server mode is null and appSystemCtrl is false, an SW1_MODE of
        // NORMAL gives ALWAYS_ON; any other unmatched value gives null. For SW2, a false gate
        // gives SCHEDULE.
        return status.copy(
            sw1AppControlEnabled = sw1AppControlEnabled,
            sw2AppControlEnabled = sw2AppControlEnabled,
            sw1ControlMode = status.sw1ControlMode
                ?: if (sw1AppControlEnabled == true) "MANUAL_APP"
                else if (reportedString("SW1_MODE") == "SCHEDULE") "SCHEDULE"
                else if (reportedString("SW1_MODE") == "NORMAL") "ALWAYS_ON" else null,
            sw2ControlMode = status.sw2ControlMode ?: when (sw2AppControlEnabled) {
                true -> "MANUAL_APP"
                false -> "SCHEDULE"
                null -> null
            },
            sw1Schedule = reportedSchedule(1, status.sw1Schedule),
            sw2Schedule = reportedSchedule(2, status.sw2Schedule),
        )
    }

    // Polls the configuration status once a second, up to 32 times, until the controller answers.
    private suspend fun waitForConfiguration(device: OwnerDevice, completeMessage: String) {
        repeat(32) {
            delay(1_000)
            val configuration = authenticated { token -> api.configurationStatus(token, device.id) }
            mutableState.value = mutableState.value.copy(configuration = configuration)
            // Once the request is no longer pending, APPLIED is accepted, and so is NEVER_REPORTED
            // when a full readback has completed. Any other result raises a 409 carrying the
            // server's error text when there is one.
            if (!configuration.pending) {
                val configurationConfirmed = configuration.result == "APPLIED" ||
                    (configuration.result == "NEVER_REPORTED" && configuration.fullReadbackComplete)
                if (!configurationConfirmed) {
                    throw ApiException(
                        409,
                        "CONFIGURATION_NOT_CONFIRMED",
                        configuration.error ?: "Controller did not confirm the configuration request.",
                    )
                }
                mutableState.value = mutableState.value.copy(
                    configuration = configuration,
                    notice = completeMessage,
                )
                return
            }
        }
        throw ApiException(408, "ACK_TIMEOUT", "Controller configuration acknowledgement timed out.")
    }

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
            mutableState.value = mutableState.value.copy(configuration = status)
            // A null reportedAt never counts as a change, so a controller that has not yet
            // reported keeps the loop polling.
            val readbackChanged = status.reportedAt != null && status.reportedAt != previousReportedAt
            // With an empty set, all() returns true, so an unlisted block id finishes on the first
            // newer report.
            val requiredKeysPresent = requiredKeys?.all { status.reported.containsKey(it) } ?: true
            if (readbackChanged && requiredKeysPresent) {
                mutableState.value = mutableState.value.copy(notice = completeMessage)
                return
            }
        }
        throw ApiException(408, "ACK_TIMEOUT", "Controller configuration readback timed out.")
    }

    /**
     * Maps each readable block id to the reported keys that must be present before
     * readConfigurationBlock accepts the readback. Ids outside 1..17 map to an empty set.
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

    /**
     * Runs outside execute, so busy is never set. The in-memory refresh token is preferred over
     * the stored one, a failed server logout is ignored, and local tokens and state are cleared
     * either way.
     */
    fun logout() = viewModelScope.launch {
        pushPreferences.clearSession()
        val refreshToken = tokens?.refreshToken ?: store.read()
        runCatching {
            if (refreshToken != null) {
                io { api.logout(refreshToken) }
            }
        }
        tokens = null
        store.clear()
        // Replaces the whole state, dropping notice, error and every loaded list.
        mutableState.value = AppState(restoring = false)
    }

    // Refreshes the stored session; a failed refresh or load drops the stored session.
    private fun restoreSession(): Job = viewModelScope.launch {
        val saved = store.read()
        if (saved == null) {
            mutableState.value = AppState(restoring = false)
            return@launch
        }

        // mapCatching runs acceptSession inside the same result chain, so an exception there
        // reaches onFailure in the same way as a failed refresh.
        runCatching { io { api.refresh(saved) } }
            .mapCatching { acceptSession(it) }
            .onFailure {
                // Any refresh or account load error lands here, not only a rejected token, so push
                // session data and stored tokens are both dropped and the user starts signed out.
                pushPreferences.clearSession()
                store.clear()
                mutableState.value = AppState(restoring = false)
            }
    }

    // Loads the account and the data its role may see, then stores the session and publishes the state.
    private suspend fun acceptSession(issued: SessionTokens) {
        // These loads use issued.accessToken directly rather than authenticated, because tokens is
        // set only after all of them succeed. Any failure therefore leaves no session stored and
        // gets no 401 retry.
        val loadedAccount = io { api.account(issued.accessToken) }
        // Fleet data for owners and field workers; the other roles get null, which also skips
        // schedule warnings at the end.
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
        val catalogue = if (loadedAccount.role == AccountRole.OWNER) {
            io { api.subscriptionPlans(issued.accessToken) }
        } else {
            null
        }
        val serviceProviderAccount = if (
            loadedAccount.role == AccountRole.ELECTRICIAN ||
            loadedAccount.role == AccountRole.TECHNICIAN
        ) {
            io { api.serviceProviderAccount(issued.accessToken) }
        } else {
            null
        }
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
        // Reached only when every load has succeeded. From here the new tokens are used by
        // authenticated, and the refresh token survives a restart.
        tokens = issued
        store.save(issued.refreshToken)
        // The user is activated before their preference is read, and registerPush compares
        // activeUser against this id after its token fetch.
        pushPreferences.activate(loadedAccount.id)
        val pushEnabled = pushPreferences.enabled(loadedAccount.id)
        mutableState.value =
            AppState(
                pushEnabled = pushEnabled,
                restoring = false,
                account = loadedAccount,
                fleet = fleet,
                fieldWorkers = fieldWorkers,
                electricians = electricians,
                subscriptions = subscriptions,
                commercialPlans = catalogue?.plans ?: emptyList(),
                commercialModels = catalogue?.models ?: emptyList(),
                administrativeDevices = administrativeDevices,
                administrativeUsers = administrativeUsers,
                administrativeAudit = administrativeAudit,
                serviceProviderAccount = serviceProviderAccount,
            )
        // syncPushRegistration starts its own coroutine, which reads the state just published
        // above, so the account it checks is the new one.
        syncPushRegistration()
        fleet?.let(::refreshScheduleWarnings)
    }

    /**
     * Builds the list of SEASON schedules that end within two days. Devices are handled one at a
     * time, and an online device with no pending change can add up to 8 × 750 ms = 6 s of polling.
     */
    private fun refreshScheduleWarnings(fleet: OwnerFleet): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(scheduleWarningsLoading = true)
        val warnings = mutableListOf<ScheduleExpiryWarning>()
        for (device in fleet.allDevices) {
            // A failure for one device, whether in the status fetch or in a poll, skips that
            // device through getOrNull, and the other devices are still checked.
            val status = runCatching {
                val current = authenticated { api.configurationStatus(it, device.id) }
                if (!device.online || current.pending) {
                    current
                } else {
                    // Ask the device to report its configuration again and poll until a newer report arrives.
                    val previousReportedAt = current.reportedAt
                    // A failed readback request is ignored; the loop still polls and falls back to
                    // the last status it fetched.
                    runCatching {
                        authenticated { api.requestConfigurationReadback(it, device.id, 0) }
                    }
                    var latest = current
                    var attempt = 0
                    while (attempt < 8) {
                        delay(750L)
                        latest = authenticated { api.configurationStatus(it, device.id) }
                        if (latest.reportedAt != null && latest.reportedAt != previousReportedAt) break
                        attempt++
                    }
                    latest
                }
            }.getOrNull() ?: continue

            val reported = status.reported
            // A device in several groups lists all their names, separated by commas; a device in
            // none is labelled Ungrouped Devices.
            val groupNames = fleet.groups
                .filter { group -> group.devices.any { it.id == device.id } }
                .map { it.name }
                .ifEmpty { listOf("Ungrouped Devices") }
                .joinToString(", ")

            for ((number, switchName) in listOf(1 to "SW1", 2 to "SW2")) {
                // Locale.ROOT makes the upper-casing independent of the device locale, so a
                // reported value of season matches SEASON.
                val mode = reported["sw${number}SwtMode"]?.toString()?.uppercase(Locale.ROOT)
                val toDate = reported["sw${number}ToDate"]?.toString() ?: ""
                if (mode == "SEASON" && toDate.isNotBlank()) {
                    // An unparseable date skips only this switch; continue moves on to the next
                    // switch of the same device.
                    val date = runCatching { LocalDate.parse(toDate) }.getOrNull() ?: continue
                    val daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), date)
                    // The check counts today and past dates too. For example, a schedule ending
                    // tomorrow gives 1 and a warning, one ending yesterday gives -1 and a warning,
                    // and one three days ahead gives 3 and none.
                    if (daysLeft <= 2L) {
                        warnings.add(
                            ScheduleExpiryWarning(
                                device.id,
                                device.displayName,
                                groupNames,
                                switchName,
                                toDate,
                                daysLeft
                            )
                        )
                    }
                }
            }
        }
        // The previous warning list is replaced in one step, ordered by
        // ScheduleWarningDaysComparator, and the loading flag is cleared in the same update.
        mutableState.value = mutableState.value.copy(
            scheduleWarnings = warnings.sortedWith(ScheduleWarningDaysComparator()),
            scheduleWarningsLoading = false
        )
    }

    // Runs the action with the current access token; on a 401 the session is
    // renewed once with the refresh token and the action is retried.
    internal suspend fun <T> authenticated(action: (String) -> T): T {
        try {
            return io { action(requireNotNull(tokens).accessToken) }
        } catch (error: ApiException) {
            if (error.status != 401) throw error
        }
        val refreshed = io { api.refresh(requireNotNull(tokens).refreshToken) }
        tokens = refreshed
        // The rotated refresh token is saved at once, so a later restoreSession uses the newest
        // one.
        store.save(refreshed.refreshToken)
        return io { action(refreshed.accessToken) }
    }

    /**
     * Resets notice and error before running, so each action starts with a clean message. An
     * ApiException becomes a mapped message, and every other exception becomes the generic
     * connection text.
     */
    private fun execute(action: suspend () -> Unit): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(busy = true, notice = null, error = null)
        try {
            action()
        } catch (error: ApiException) {
            mutableState.value = mutableState.value.copy(notice = null, error = userMessage(error))
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(notice = null, error = "Unable to reach APAS Cloud. Check the connection and try again.")
        } finally {
            // Runs after both success and failure, so the busy flag never stays set.
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    /**
     * Maps the known login and session codes to fixed text; ROLE_NOT_SUPPORTED and any unknown
     * code show the server's own message.
     */
    private fun userMessage(error: ApiException): String = when (error.code) {
        "INVALID_CREDENTIALS" -> "Email, phone number or password is incorrect."
        "SESSION_LIMIT_REACHED" -> "This account already has three active sessions. Sign out elsewhere or ask an Administrator to revoke old sessions."
        "ROLE_NOT_SUPPORTED" -> error.message
        "LOGIN_THROTTLED" -> "Too many attempts. Wait briefly and try again."
        else -> error.message
    }

    /**
     * Moves the blocking API call off the main thread and returns its result, or rethrows its
     * exception, in the calling coroutine.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
