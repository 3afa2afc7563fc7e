/*
 * Two pieces of the VIP upsell. A small lock button only reports taps to its caller. A dialog
 * describes the upgrade, and its confirm button first closes the dialog and then jumps to the
 * account through LocalOpenAccount.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/** Marks a VIP item as locked; a tap asks for the upgrade. */
@Composable
fun LockChip(onClick: () -> Unit) {
    // A 32 dp button around an 18 dp icon keeps the lock compact.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        // The upgrade title doubles as the icon's content description, so accessibility services
        // can announce what the lock is for.
        Icon(Icons.Filled.Lock, LocalStrings.current.ext.upgradeTitle, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.secondary)
    }
}

/** What VIP unlocks; its button opens the account, where the plans are. */
@Composable
fun UpgradeDialog(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // Read during composition. In the app root this switches to the Me tab and sets the flag that
    // asks it to open the account.
    val openAccount = LocalOpenAccount.current
    // onDismiss runs before openAccount, so the dialog is closed before the tab changes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); openAccount() }) { Text(s.ext.viewPlans) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
        title = { Text(s.ext.upgradeTitle) },
        text = { Text(s.ext.upgradeBody) },
    )
}
