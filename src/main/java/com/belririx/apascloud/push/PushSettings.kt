/*
 * Draws a settings section that lets owners and field workers turn push notifications on or off
 * and pick an alert mode for each configurable fault. Push state comes from the shared
 * AppViewModel's state flow, and toggling goes through setPushEnabled. On Android 13 and later, a
 * runtime notification permission request is inserted first when that permission is not yet
 * granted. Per-fault modes are read from PushPreferences, keyed by account id, into a local state
 * map. Each dropdown choice writes both to the preferences and to that map, so the button label
 * updates without rereading storage.
 */
package com.belririx.apascloud.push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belririx.apascloud.AppViewModel
import com.belririx.apascloud.R
import com.belririx.apascloud.data.AccountRole

@Composable
fun PushSettings() {
    val model: AppViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    // A missing account gives a null role, which is also not in the set, so nothing is drawn for
    // other roles or when no account is loaded.
    if (state.account?.role !in setOf(AccountRole.OWNER, AccountRole.FIELD_WORKER)) return
    val context = LocalContext.current
    // True only after the most recent permission request was refused; every press of the toggle
    // button clears it again.
    var denied by remember { mutableStateOf(false) }
    // Holds the single fault whose dropdown is open, so at most one menu is expanded at a time;
    // null means all are closed.
    var expandedFault by remember { mutableStateOf<String?>(null) }
    val preferences = remember { PushPreferences(context) }
    // Keyed on the account id, so switching accounts rebuilds the map from that account's stored
    // modes. With no account the map stays empty and every row falls back to the default mode.
    val selectedModes = remember(state.account?.id) {
        mutableStateMapOf<String, FaultNotificationMode>().apply {
            state.account?.id?.let { accountId ->
                configurableFaults.forEach { fault ->
                    this[fault] = preferences.mode(accountId, fault)
                }
            }
        }
    }
    // A grant enables push at once, while a refusal leaves push off and shows the denied message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) model.setPushEnabled(true)
    }
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.push_settings), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.push_explanation))
        // Disabled while pushBusy so a second toggle cannot start before the model finishes the
        // previous one.
        OutlinedButton(enabled = !state.pushBusy, onClick = {
            denied = false
            if (state.pushEnabled) {
                model.setPushEnabled(false)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                model.setPushEnabled(true)
            }
        }) {
            Text(stringResource(if (state.pushEnabled) R.string.push_disable else R.string.push_enable))
        }
        if (denied) Text(stringResource(R.string.push_permission_denied))
        state.pushMessage?.let { Text(it) }
        Text(
            text = "Fault notification sounds",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Choose how this Android phone alerts for each new fault. Cleared events are silent.",
            style = MaterialTheme.typography.bodySmall,
        )
        configurableFaults.forEach { fault ->
            val mode = selectedModes[fault] ?: FaultNotificationMode.SMALL_BEEP
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = fault.replace('_', ' '),
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                Box {
                    OutlinedButton(onClick = { expandedFault = fault }) {
                        Text("${mode.label}  ▾")
                    }
                    DropdownMenu(
                        expanded = expandedFault == fault,
                        onDismissRequest = { expandedFault = null },
                    ) {
                        // Offers every FaultNotificationMode value, in declaration order.
                        FaultNotificationMode.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    state.account?.id?.let { accountId ->
                                        preferences.setMode(accountId, fault, option)
                                    }
                                    selectedModes[fault] = option
                                    expandedFault = null
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
