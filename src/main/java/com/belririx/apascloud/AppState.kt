/*
 * Bundles the app's state into one immutable value: push flags and message, the account and fleet,
 * the selected device with its status and history, worker, commercial and administrative lists,
 * configuration data, and notice or error text. Every property is a val with a default, so a new
 * state is made with copy, naming only the fields that change.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.Account
import com.belririx.apascloud.data.AdministrativeAuditEntry
import com.belririx.apascloud.data.AdministrativeCalibration
import com.belririx.apascloud.data.AdministrativeDevice
import com.belririx.apascloud.data.AdministrativeUser
import com.belririx.apascloud.data.CommercialModel
import com.belririx.apascloud.data.CommercialPlan
import com.belririx.apascloud.data.CommercialSubscription
import com.belririx.apascloud.data.ConfigurationSaveResult
import com.belririx.apascloud.data.ConfigurationStatus
import com.belririx.apascloud.data.DeviceHistory
import com.belririx.apascloud.data.DeviceStatus
import com.belririx.apascloud.data.ElectricianList
import com.belririx.apascloud.data.FieldWorkerList
import com.belririx.apascloud.data.NvmCallAuthorization
import com.belririx.apascloud.data.OwnerDevice
import com.belririx.apascloud.data.OwnerFleet
import com.belririx.apascloud.data.OwnerReferral
import com.belririx.apascloud.data.ScheduleExpiryWarning
import com.belririx.apascloud.data.ServiceProviderAccount
import com.belririx.apascloud.data.SitePlan
import com.belririx.apascloud.data.TechnicianInvitation

/**
 * Every parameter has a default, so AppState() is a valid starting value in which restoring is the
 * only true flag and each nullable field is null. Lists default to emptyList(), and fieldWorkers
 * and electricians default to newly built FieldWorkerList() and ElectricianList(), so reading them
 * never needs a null check. For most lists, an empty value cannot be told apart from one that was
 * loaded empty; only scheduleWarnings has a matching loading flag.
 */
data class AppState(
    val pushEnabled: Boolean = false,
    val pushBusy: Boolean = false,
    val pushMessage: String? = null,
    val restoring: Boolean = true,
    val busy: Boolean = false,
    val account: Account? = null,
    val fleet: OwnerFleet? = null,
    val scheduleWarnings: List<ScheduleExpiryWarning> = emptyList(),
    val scheduleWarningsLoading: Boolean = false,
    val selectedDevice: OwnerDevice? = null,
    val deviceStatus: DeviceStatus? = null,
    val deviceHistory: DeviceHistory? = null,
    val fieldWorkers: FieldWorkerList = FieldWorkerList(),
    val electricians: ElectricianList = ElectricianList(),
    val subscriptions: List<CommercialSubscription> = emptyList(),
    val commercialPlans: List<CommercialPlan> = emptyList(),
    val commercialModels: List<CommercialModel> = emptyList(),
    val referrals: List<OwnerReferral> = emptyList(),
    val showingConfiguration: Boolean = false,
    val configuration: ConfigurationStatus? = null,
    val configurationSaveResult: ConfigurationSaveResult? = null,
    val invitation: TechnicianInvitation? = null,
    val administrativeDevices: List<AdministrativeDevice> = emptyList(),
    val administrativeUsers: List<AdministrativeUser> = emptyList(),
    val administrativeAudit: List<AdministrativeAuditEntry> = emptyList(),
    val administrativeCalibration: AdministrativeCalibration? = null,
    val nvmCallAuthorization: NvmCallAuthorization? = null,
    val sitePlans: List<SitePlan> = emptyList(),
    val serviceProviderAccount: ServiceProviderAccount? = null,
    val notice: String? = null,
    val error: String? = null
)
