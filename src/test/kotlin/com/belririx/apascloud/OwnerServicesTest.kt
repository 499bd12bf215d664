/*
 * Drives the owner-only account services of AppViewModel against the test cloud: field worker and
 * electrician invitations, removals and cancellations; subscription start, payment authorization,
 * cancellation and plan change; referrals; and claiming a new controller. Each step waits for the
 * job the model returns, then checks the notice or error text and the lists kept in state. When
 * another role signs in, it uses a fresh model, so the owner's model is left as it was.
 */
package com.belririx.apascloud

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnerServicesTest : CloudTest() {
    @Test
    fun fieldWorkersAreInvitedRemovedAndCancelled() {
        val model = owner()
        // A blank contact phone is stored as null, and the invitation becomes the single pending
        // entry.
        finish(model.inviteFieldWorker("dev-2", "helper@apas.test", " "))
        assertEquals("Field Worker invitation sent. The link expires after 24 hours.", model.notice)
        val pending = model.state.value.fieldWorkers.pending.single()
        assertEquals("helper@apas.test" to null, pending.email to pending.contactPhone)
        finish(model.cancelFieldWorkerInvitation(pending.id))
        assertEquals("Pending Field Worker invitation cancelled.", model.notice)
        assertTrue(model.state.value.fieldWorkers.pending.isEmpty())
        // u-worker is the field worker seeded on dev-1; removing that person empties the active
        // list.
        finish(model.removeFieldWorker("dev-1", "u-worker"))
        assertEquals("Field Worker access removed from this device.", model.notice)
        assertTrue(model.state.value.fieldWorkers.active.isEmpty())
        // An address without the form of an e-mail is refused with a validation error.
        finish(model.inviteFieldWorker("dev-2", "not-an-address", "+919000000009"))
        assertEquals("Enter a valid e-mail address.", model.error)
        // Owners only: a field worker's request is not sent.
        val worker = signIn("worker@apas.test", "worker-pass")
        finish(worker.inviteFieldWorker("dev-1", "friend@apas.test", ""))
        // The refusal is silent: there is neither a notice nor an error, and the cloud's
        // invitation list stays empty.
        assertNull(worker.notice ?: worker.error)
        assertTrue(cloud.services.fieldWorkerInvitations.isEmpty())
    }

    @Test
    fun electriciansAreInvitedRemovedAndCancelled() {
        val model = owner()
        finish(model.inviteElectrician("dev-1", "sparks@apas.test"))
        assertEquals("Electrician invitation sent. The link expires after 48 hours.", model.notice)
        val pending = model.state.value.electricians.pending.single()
        finish(model.cancelElectricianInvitation(pending.id))
        assertEquals("Pending Electrician invitation cancelled.", model.notice)
        // ea-1 is the seeded electrician assignment.
        finish(model.removeElectrician("ea-1"))
        assertEquals("Electrician responsibility removed.", model.notice)
        // An assignment added on the cloud appears only after refreshElectricians; removing ea-1 a
        // second time returns the server's error.
        cloud.services.electricians += standin.ElectricianAssignment("ea-2", "dev-3", "u-electrician")
        finish(model.refreshElectricians())
        assertEquals(listOf("ea-2"), model.state.value.electricians.active.map { it.assignmentId })
        finish(model.removeElectrician("ea-1"))
        assertEquals("No such Electrician responsibility.", model.error)
    }

    @Test
    fun subscriptionsStartActivateCancelAndChangePlan() {
        val model = owner()
        finish(model.refreshSubscriptions())
        // The cloud offers two plans, taken in order as basic and plus, and two commercial models.
        val (basic, plus) = model.state.value.commercialPlans
        assertEquals(2, model.state.value.commercialModels.size)
        finish(model.startSubscription("dev-2", basic))
        assertEquals("APAS BASIC started for Farm Well. Authorize the recurring payment to activate it.", model.notice)
        val subscription = model.state.value.subscriptions.single()
        val opened = mutableListOf<Pair<String, Boolean>>()
        // The opener records each URL and whether it ran on the main looper, so the browser must
        // be opened from the main thread.
        val opener = { url: String -> opened += url to (Looper.myLooper() == Looper.getMainLooper()) }
        finish(model.activateSubscription(subscription.id, opener))
        // The URL is the cloud base URL, then billing/authorize/, then the subscription id; the
        // state stays AUTHORIZATION_REQUIRED after opening it.
        assertEquals(listOf("${cloud.url}billing/authorize/${subscription.id}" to true), opened)
        assertEquals("Secure payment authorization opened in your browser.", model.notice)
        assertEquals("AUTHORIZATION_REQUIRED", model.state.value.subscriptions.single().state)
        // A cancellation request sets CANCELLATION_REQUESTED; withdrawing it clears
        // cancellationEffectiveAt.
        finish(model.cancelSubscription(subscription.id, "Selling the farm"))
        assertEquals("CANCELLATION_REQUESTED", model.state.value.subscriptions.single().state)
        finish(model.withdrawSubscriptionCancellation(subscription.id))
        assertEquals("Cancellation withdrawn. The subscription continues.", model.notice)
        assertNull(model.state.value.subscriptions.single().cancellationEffectiveAt)
        // An unpaid subscription changes plan without a new authorization.
        finish(model.changeSubscriptionPlan(subscription.id, plus, "WELCOME10", opener))
        assertEquals("Plan changed to APAS PLUS.", model.notice)
        assertEquals(1, opened.size)
        // Once the subscription is marked paid, a plan change opens a new authorization, so the
        // opener runs a second time.
        cloud.services.markPaid(subscription.id)
        finish(model.changeSubscriptionPlan(subscription.id, basic, "", opener))
        assertEquals(2, opened.size)
        assertEquals("BASIC", model.state.value.subscriptions.single().planCode)
        // FREE is refused as an offer code, while WELCOME10 was accepted above.
        finish(model.changeSubscriptionPlan(subscription.id, plus, "FREE", opener))
        assertEquals("The offer code is not valid.", model.error)
        // A second subscription for a device that already has one is refused.
        finish(model.startSubscription("dev-2", plus))
        assertEquals("This device already has a subscription.", model.error)
    }

    @Test
    fun referralsAreCreatedAndListed() {
        val model = owner()
        // The created referral's code appears in the notice, and a refresh returns the same single
        // referral.
        finish(model.createReferral())
        val referral = model.state.value.referrals.single()
        assertEquals("Referral ${referral.code} created. Share it from the Owner portal or website link.", model.notice)
        finish(model.refreshReferrals())
        assertEquals(listOf(referral), model.state.value.referrals)
    }

    @Test
    fun ownerClaimsADeviceWithItsClaimCode() {
        val model = owner()
        // A claim code that does not match the controller is refused; the matching code adds
        // dev-9, which a fleet refresh then lists.
        finish(model.submitDeviceClaim("APAS-DEV-9", "CLAIM-WRONG"))
        assertEquals("The claim code does not match this controller.", model.error)
        finish(model.submitDeviceClaim("APAS-DEV-9", "CLAIM-DEV-9"))
        assertEquals("New Controller (APAS-DEV-9) was added to your account.", model.notice)
        finish(model.refreshFleet())
        assertTrue(model.state.value.fleet!!.allDevices.any { it.id == "dev-9" })
    }
}
