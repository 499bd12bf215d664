/*
 * Exercises the app's sign-in, session restore, token renewal and sign-out through AppViewModel
 * against the seeded cloud that CloudTest provides. Each test signs in or seeds a stored refresh
 * token, waits for the model's state to settle, then checks three things: the state, the token
 * kept by SecureTokenStore, and the active user in PushPreferences. One test swaps in its own HTTP
 * server to produce a failure the shared cloud does not give.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.AccountRole
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.ApiException
import com.belririx.apascloud.data.SecureTokenStore
import com.belririx.apascloud.push.PushPreferences
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : CloudTest() {
    @Test
    fun signInLoadsTheAccountAndStoresTheSession() {
        val state = owner().state.value
        assertEquals(AccountRole.OWNER, state.account?.role)
        // The owner's single group holds one device, so the display names come out as a one-item
        // list.
        assertEquals(listOf("Pump House"), state.fleet?.groups?.single()?.devices?.map { it.displayName })
        assertEquals(1, state.fieldWorkers.active.size)
        assertEquals(2, state.commercialPlans.size)
        assertNull(state.error)
        assertNotNull(SecureTokenStore(application).read())
        assertEquals("u-owner", PushPreferences(application).activeUser)
    }

    @Test
    fun wrongPasswordShowsTheMappedMessage() {
        // The server refuses with its own text, but the state carries the app's message, so this
        // checks how the app maps the refusal.
        val state = signIn("owner@apas.test", "wrong").state.value
        assertNull(state.account)
        assertEquals("Email, phone number or password is incorrect.", state.error)
        assertNull(SecureTokenStore(application).read())
    }

    @Test
    fun eachRoleLoadsOnlyWhatItMaySee() {
        val electrician = signIn("electrician@apas.test", "electrician-pass").state.value
        assertNull(electrician.fleet)
        assertEquals(listOf("dev-2"), electrician.serviceProviderAccount?.assignments?.map { it.deviceId })
        // The owner signs in by phone number here, so the identifier may be an email address or a
        // phone number.
        val ownerByPhone = signIn("+919000000001", "owner-pass").state.value
        assertEquals(AccountRole.OWNER, ownerByPhone.account?.role)
        assertTrue(ownerByPhone.administrativeUsers.isEmpty())
        val dataAdmin = signIn("data.admin@apas.test", "data-admin-pass").state.value
        assertNull(dataAdmin.fleet)
        assertNull(dataAdmin.serviceProviderAccount)
        assertEquals(7, dataAdmin.administrativeUsers.size)
        assertEquals(4, dataAdmin.administrativeDevices.size)
        val worker = signIn("worker@apas.test", "worker-pass").state.value
        assertEquals(listOf("dev-1"), worker.fleet?.allDevices?.map { it.id })
        assertTrue(worker.commercialPlans.isEmpty())
    }

    @Test
    fun savedSessionIsRestoredByANewModel() {
        owner()
        val restored = AppViewModel(application)
        // A new model restores on its own from the token that owner() left in storage, so the test
        // waits until restoring turns false.
        await { !restored.state.value.restoring }
        assertEquals("u-owner", restored.state.value.account?.id)
        assertNotNull(restored.state.value.fleet)
    }

    @Test
    fun rejectedRefreshTokenStartsSignedOut() {
        // This value matches no session on the cloud, so renewal is refused with 401 and the model
        // must clear it.
        SecureTokenStore(application).save("revoked")
        val model = AppViewModel(application)
        await { !model.state.value.restoring }
        assertNull(model.state.value.account)
        assertNull(SecureTokenStore(application).read())
    }

    @Test
    fun savedSessionWhoseAccountCannotBeLoadedStartsSignedOut() {
        // A cloud that renews the stored session, then answers the account load with 503.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        failing.createContext("/api/v1/") { exchange ->
            val renewed = """{"accessToken":"access","refreshToken":"renewed"}""".toByteArray()
            val refresh = exchange.requestURI.path.endsWith("auth/refresh")
            // With a length of -1, HttpServer sends no body, so every call other than renewal gets
            // an empty 503.
            exchange.sendResponseHeaders(if (refresh) 200 else 503, if (refresh) renewed.size.toLong() else -1)
            exchange.responseBody.use { if (refresh) it.write(renewed) }
        }
        failing.start()
        // Port 0 let the server pick a free port, and this property sends the app's API calls to
        // it instead of the shared cloud.
        System.setProperty("apas.api.url", "http://127.0.0.1:${failing.address.port}/api/v1/")
        SecureTokenStore(application).save("stored")
        val model = AppViewModel(application)
        await { !model.state.value.restoring }
        // The server is stopped only after restoring ends, so the model has already received both
        // the renewal and the 503.
        failing.stop(0)
        assertNull(model.state.value.account)
        assertNull(SecureTokenStore(application).read())
    }

    @Test
    fun expiredAccessTokenIsRenewedOnceAndTheCallRetried() {
        val model = owner()
        val before = SecureTokenStore(application).read()
        // With the groups emptied, an empty fleet can only come from a call that reached the cloud
        // after renewal.
        cloud.fleet.groups.clear()
        // Sixteen minutes passes the 15-minute access lifetime, so the next call is refused as
        // expired and the app renews.
        cloud.advanceClock(Duration.ofMinutes(16))
        finish(model.refreshFleet())
        await { !model.state.value.scheduleWarningsLoading }
        assertNull(model.state.value.error)
        assertTrue(model.state.value.fleet!!.groups.isEmpty())
        // Each renewal replaces the refresh token as well, so the stored value changes.
        assertNotEquals(before, SecureTokenStore(application).read())
        // The renewed token expires as well; with no session left a second renewal fails.
        cloud.advanceClock(Duration.ofMinutes(16))
        // Logging out on the server removes the session for this refresh token, while the app
        // still holds it, so the next renewal fails.
        ApasApi().logout(SecureTokenStore(application).read()!!)
        finish(model.refreshFleet())
        // The state carries the cloud's refusal text as is.
        assertEquals("The session has ended. Sign in again.", model.state.value.error)
    }

    @Test
    fun signOutEndsTheServerSessionAndStartsOver() {
        val model = owner()
        val refreshToken = SecureTokenStore(application).read()!!
        finish(model.logout())
        // After sign-out, the whole state equals a fresh AppState that is not restoring, so
        // nothing of the old account remains.
        assertEquals(AppState(restoring = false), model.state.value)
        assertNull(SecureTokenStore(application).read())
        assertNull(PushPreferences(application).activeUser)
        // The refresh token taken before sign-out is refused, which shows the server session ended
        // too, not just the local copy.
        val refused = assertThrows(ApiException::class.java) { ApasApi().refresh(refreshToken) }
        assertEquals(401, refused.status)
    }
}
