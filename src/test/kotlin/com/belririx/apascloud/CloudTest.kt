package com.belririx.apascloud

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.belririx.apascloud.data.SecureTokenStore
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.Job
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import standin.CloudStandIn

/** Starts the cloud stand-in for each test and points the app at it. */
abstract class CloudTest {
    lateinit var cloud: CloudStandIn

    val application: Application get() = ApplicationProvider.getApplicationContext()

    /** Ordered first, so the stand-in runs before an activity rule creates the app's model. */
    @get:Rule(order = 0)
    val cloudRule = object : ExternalResource() {
        override fun before() {
            // The shared AndroidViewModelFactory keeps the first test's Application; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            cloud = CloudStandIn()
            System.setProperty("apas.api.url", cloud.url)
        }

        override fun after() {
            cloud.close()
            System.clearProperty("apas.api.url")
        }
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    fun await(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in time")
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(2)
        }
    }

    fun finish(job: Job?) = await { job == null || job.isCompleted }

    /**
     * Signs in with a seeded account: in the given model, or in a new AppViewModel as PushSettings
     * creates it, which stands for another phone and so restores no session stored before.
     */
    fun signIn(email: String, password: String, model: AppViewModel? = null): AppViewModel {
        val signedIn = model ?: SecureTokenStore(application).clear().let { AppViewModel(application) }
        await { !signedIn.state.value.restoring }
        finish(signedIn.login(email, password))
        // Sign-in goes on to check the fleet's schedules, which polls the controllers; wait for it.
        await { !signedIn.state.value.scheduleWarningsLoading }
        return signedIn
    }

    fun owner() = signIn("owner@apas.test", "owner-pass")

    /** Opens a device of the signed-in account's fleet, as the fleet screen would. */
    fun open(model: AppViewModel, deviceId: String) = finish(model.openDevice(model.state.value.fleet!!.allDevices.first { it.id == deviceId }))

    fun device(id: String) = cloud.fleet.devices.first { it.id == id }

    val AppViewModel.notice get() = state.value.notice
    val AppViewModel.error get() = state.value.error
}
