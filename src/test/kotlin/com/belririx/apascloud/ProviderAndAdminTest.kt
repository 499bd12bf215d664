/*
 * Checks role-bound functions of AppViewModel beyond the owner's own services: provider bank
 * details, owner invitations by a technician, site plans from creation through review and
 * quotation, administrative device, user and audit lists with password resets, and calibration
 * gated by a verified customer call. Each test signs in the acting role, then an account without
 * the right, whose call is refused either silently or with an error. The calibration test also
 * calls ApasApi directly, showing that the server itself refuses a used authorization.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.SitePlanBoard
import com.belririx.apascloud.data.SitePlanDraft
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderAndAdminTest : CloudTest() {
    /**
     * A draft with a single board, used by the site plan test.
     */
    private val draft = SitePlanDraft(
        "Lakshmi Farms", "Guntur", "+919000000010", "lakshmi@apas.test", null,
        listOf(SitePlanBoard("Main board", 2, 5.0)), 1, false, "GSM", true, "MAINS", 40.0,
    )

    @Test
    fun providerSubmitsBankDetails() {
        val model = signIn("electrician@apas.test", "electrician-pass")
        // State keeps only the last four digits of the account number, 9012, with the bank state
        // PENDING_APPROVAL.
        finish(model.submitProviderBank("Anil", "State Bank", "123456789012", "SBIN0001234", "Guntur", "SAVINGS"))
        assertEquals("Bank details submitted for IoT Admin approval.", model.notice)
        assertEquals("PENDING_APPROVAL" to "9012", model.state.value.serviceProviderAccount!!.let { it.bankState to it.bankAccountLast4 })
        // An IFSC code that fails validation is refused.
        finish(model.submitProviderBank("Anil", "State Bank", "123456789012", "BAD", "Guntur", "SAVINGS"))
        assertEquals("The IFSC code is not valid.", model.error)
        val owner = owner()
        // For an owner the call leaves neither a notice nor an error.
        finish(owner.submitProviderBank("Ravi", "State Bank", "123456789012", "SBIN0001234", "Guntur", "SAVINGS"))
        assertNull(owner.notice ?: owner.error)
    }

    @Test
    fun technicianInvitesAnOwner() {
        val model = signIn("technician@apas.test", "technician-pass")
        // The invitation in state carries the invited address; an owner's attempt below leaves
        // invitation null.
        finish(model.inviteOwner("new.owner@apas.test"))
        assertEquals("new.owner@apas.test", model.state.value.invitation!!.email)
        val owner = owner()
        finish(owner.inviteOwner("new.owner@apas.test"))
        assertNull(owner.state.value.invitation)
    }

    @Test
    fun sitePlansAreCreatedReviewedAndQuoted() {
        val technician = signIn("technician@apas.test", "technician-pass")
        finish(technician.createSitePlan(draft))
        val plan = technician.state.value.sitePlans.single()
        assertEquals("Site plan ${plan.planNumber} sent to IoT Admin.", technician.notice)
        // Plan numbers are SP-, then four digits, then a sequence number, which is 0001 for this
        // first plan.
        assertTrue(plan.planNumber.matches(Regex("SP-\\d{4}-0001")))
        val admin = signIn("iot.admin@apas.test", "iot-admin-pass")
        finish(admin.refreshSitePlans())
        finish(admin.reviewSitePlan(plan.id))
        assertEquals("Site plan marked reviewed.", admin.notice)
        // The two lines sum to 1 × 1,500,000 plus 40 × 25,000, which is 2,500,000 minor units; the
        // expected total of 2,950,000 is 450,000 more, or 18% of that sum.
        finish(admin.sendSitePlanQuotation(plan.id, listOf(Triple("Controller", 1, 1_500_000), Triple("Cable (m)", 40, 25_000)), 1800, "2027-01-31", ""))
        assertEquals("Quotation sent to the customer email.", admin.notice)
        assertEquals("QUOTED" to 2_950_000L, admin.state.value.sitePlans.single().let { it.state to it.quotedTotalMinor })
        // Reviewing belongs to the admin, so the technician gets the role error.
        finish(technician.reviewSitePlan(plan.id))
        assertEquals("This account may not use this function.", technician.error)
        val owner = owner()
        finish(owner.refreshSitePlans())
        // An owner sees no site plans and gets no error.
        assertTrue(owner.state.value.sitePlans.isEmpty() && owner.error == null)
    }

    @Test
    fun administratorsListSearchAuditAndResetPasswords() {
        val model = signIn("admin@apas.test", "admin-pass")
        // The search "farm" matches only Farm Well among device names.
        finish(model.refreshAdministrativeDevices("farm"))
        assertEquals(listOf("Farm Well"), model.state.value.administrativeDevices.map { it.displayName })
        finish(model.refreshAdministrativeUsers())
        // All 7 seeded users are listed.
        assertEquals(7, model.state.value.administrativeUsers.size)
        finish(model.sendPasswordReset("u-owner"))
        assertEquals("If the account is eligible, a one-use password reset link has been sent.", model.notice)
        // A second reset, sent by the data admin for u-worker, gives the audit two entries.
        signIn("data.admin@apas.test", "data-admin-pass").let { finish(it.sendPasswordReset("u-worker")) }
        // Filtering by actor keeps only this admin's reset of u-owner; filtering by action shows
        // both, the later u-worker reset first.
        finish(model.refreshAdministrativeAudit(actor = "asha"))
        assertEquals(listOf("u-owner"), model.state.value.administrativeAudit.map { it.targetId })
        finish(model.refreshAdministrativeAudit(action = "PASSWORD_RESET_SENT"))
        assertEquals(listOf("u-worker", "u-owner"), model.state.value.administrativeAudit.map { it.targetId })
        val owner = owner()
        // The owner's reset and user list are refused silently, with no users and no notice.
        finish(owner.sendPasswordReset("u-worker"))
        finish(owner.refreshAdministrativeUsers())
        assertTrue(owner.state.value.administrativeUsers.isEmpty() && owner.notice == null)
    }

    @Test
    fun calibrationNeedsAFreshSingleUseCallAuthorization() {
        val model = signIn("iot.admin@apas.test", "iot-admin-pass")
        finish(model.openAdministrativeCalibration("dev-1"))
        assertEquals("1.000", model.state.value.administrativeCalibration!!.values["voltageGain"])
        // An update before any call authorization is refused.
        finish(model.updateAdministrativeCalibration("voltageGain", "1.020", "Meter drift"))
        assertEquals("Verify the recorded customer call first.", model.error)
        // This phone belongs to neither the device's owner nor an assigned field worker.
        finish(model.authorizeNvmCall("+919000000009", "REC-1"))
        assertEquals("The caller is not the Owner or an assigned Field Worker of this device.", model.error)
        // A matching phone unlocks one update for 30 minutes, and state keeps only the last four
        // digits of the number.
        finish(model.authorizeNvmCall("+919000000002", "REC-2"))
        assertEquals("Caller verified. One NVM update is unlocked for 30 minutes.", model.notice)
        val authorization = model.state.value.nvmCallAuthorization!!
        assertEquals("0002", authorization.callerPhoneLast4)
        finish(model.updateAdministrativeCalibration("voltageGain", "1.020", "Meter drift"))
        assertEquals("Calibration request sent through the secure controller command path.", model.notice)
        // The update consumes the authorization and clears it from state; the change records the
        // old value, the new value and SENT.
        assertNull(model.state.value.nvmCallAuthorization)
        val change = model.state.value.administrativeCalibration!!.changes.single()
        assertEquals(listOf("1.000", "1.020", "SENT"), listOf(change.oldValue, change.newValue, change.state))
        // The server refuses a used or an expired authorization.
        val token = ApasApi().login("iot.admin@apas.test", "iot-admin-pass").accessToken
        // The used authorization id goes straight to the server with a fresh token, bypassing the
        // model, and is answered with 409 and NVM_CALL_AUTHORIZATION_REQUIRED.
        val used = assertThrows(ApiException::class.java) { ApasApi().updateAdministrativeCalibration(token, "dev-1", "voltageGain", "1.1", "Again", authorization.id) }
        assertEquals(409 to "NVM_CALL_AUTHORIZATION_REQUIRED", used.status to used.code)
        // A new authorization is made, then the cloud clock moves 31 minutes, one past its window,
        // so the next update is refused as expired.
        finish(model.authorizeNvmCall("+919000000001", "REC-3"))
        cloud.advanceClock(Duration.ofMinutes(31))
        finish(model.updateAdministrativeCalibration("currentGain", "0.990", "Sensor swap"))
        assertTrue(model.error!!.startsWith("The call authorization is missing, used or expired."))
        // Closing calibration also drops any call authorization still held.
        model.closeAdministrativeCalibration()
        assertNull(model.state.value.administrativeCalibration)
        assertNull(model.state.value.nvmCallAuthorization)
    }
}
