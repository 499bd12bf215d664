package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.SitePlanDraft
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Site plan and device claim actions: each one runs a server call under the
// signed-in account and then publishes the updated state.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()

    /** Reloads site plans; only technicians and admins may see them. */
    fun refreshSitePlans(): Job = execute {
        val role = mutableState.value.account?.role ?: return@execute
        // Accounts outside these roles get a silent no-op, so sitePlans and message keep their
        // previous values.
        if (role !in setOf(AccountRole.TECHNICIAN, AccountRole.IOT_ADMIN, AccountRole.ADMIN)) {
            return@execute
        }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
        )
    }

    fun createSitePlan(draft: SitePlanDraft): Job = execute {
        // The reload and message run only after the create call returns; the plan number shown
        // comes from the server's reply.
        val created = authenticated { api.createSitePlan(it, draft) }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
            message = "Site plan " + created.planNumber + " sent to IoT Admin.",
        )
    }

    fun reviewSitePlan(id: String): Job = execute {
        // The reply is ignored and the whole list is fetched again, so the shown status is the
        // server's, not a local edit.
        authenticated { api.reviewSitePlan(it, id) }
        mutableState.value = mutableState.value.copy(
            sitePlans = authenticated { api.sitePlans(it) },
            message = "Site plan marked reviewed.",
        )
    }

    /**
     * taxBasisPoints is in hundredths of a percent: 1800 means 18%.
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
            message = "Quotation sent to the customer email.",
        )
    }

    /** Claims a device; only owners may do so. The server's reply is shown as the message. */
    fun submitDeviceClaim(deviceId: String, claimCode: String): Job = execute {
        val account = mutableState.value.account ?: return@execute
        // Non-owners are ignored without a message, as is a signed-out state.
        if (account.role != AccountRole.OWNER) {
            return@execute
        }
        mutableState.value = mutableState.value.copy(
            message = authenticated { api.submitDeviceClaim(it, deviceId, claimCode) },
        )
    }
}
