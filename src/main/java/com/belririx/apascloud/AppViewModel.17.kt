package com.belririx.apascloud

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belririx.apascloud.data.ApasApi
import com.belririx.apascloud.data.OwnerFleet
import com.belririx.apascloud.data.ScheduleExpiryWarning
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApasApi()
    private val preferences = application.getSharedPreferences("apas_session", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(
        AppState(
            email = preferences.getString("remembered_email", "") ?: "",
            password = ""
        )
    )

    private fun refreshScheduleWarnings(fleet: OwnerFleet): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(scheduleWarningsLoading = true)
        val warnings = mutableListOf<ScheduleExpiryWarning>()
        for (device in fleet.allDevices) {
            // Any failure while reading or polling a device's status skips that device entirely,
            // so it adds no warnings.
            val status = runCatching {
                val current = authenticated { api.configurationStatus(it, device.id) }
                if (!device.online || current.pending) {
                    current
                } else {
                    // Ask the device to report its configuration again and poll until a newer report arrives.
                    val previousReportedAt = current.reportedAt
                    // A failed readback request is ignored; polling still runs and may simply
                    // return the current status.
                    runCatching {
                        authenticated { api.requestConfigurationReadback(it, device.id, 0) }
                    }
                    var latest = current
                    var attempt = 0
                    // At most 8 polls 750 ms apart, about 6 seconds per online device, and devices
                    // are handled one after another. If no newer report arrives, the last fetched
                    // status is used.
                    while (attempt < 8) {
                        delay(750L)
                        latest = authenticated { api.configurationStatus(it, device.id) }
                        // A null reportedAt never counts as a new report.
                        if (latest.reportedAt != null && latest.reportedAt != previousReportedAt) break
                        attempt++
                    }
                    latest
                }
            }.getOrNull() ?: continue

            val reported = status.reported
            // A device in several groups lists every group name; a device in none gets the
            // fallback label.
            val groupNames = fleet.groups
                .filter { group -> group.devices.any { it.id == device.id } }
                .map { it.name }
                .ifEmpty { listOf("Ungrouped Devices") }
                .joinToString(", ")

            for ((number, switchName) in listOf(1 to "SW1", 2 to "SW2")) {
                val mode = reported["sw${number}SwtMode"]?.toString()?.uppercase(Locale.ROOT)
                val toDate = reported["sw${number}ToDate"]?.toString() ?: ""
                if (mode == "SEASON" && toDate.isNotBlank()) {
                    // An unparseable date skips only this switch.
                    val date = runCatching { LocalDate.parse(toDate) }.getOrNull() ?: continue
                    // Past dates give negative values, so schedules that have already expired also
                    // warn. A date two days ahead gives 2, which still warns.
                    val daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), date)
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
        // Ascending order puts expired and soonest-expiring schedules first.
        mutableState.value = mutableState.value.copy(
            scheduleWarnings = warnings.sortedBy { it.daysUntilExpiry },
            scheduleWarningsLoading = false
        )
    }

}
