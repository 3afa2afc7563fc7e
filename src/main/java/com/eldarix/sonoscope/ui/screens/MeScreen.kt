/*
 * Shows the "Me" screen as either a hub of two tappable cards or a single sub-page (account or
 * settings), chosen by one saveable destination value. It collects the VIP token and the account
 * from the view model as lifecycle-aware state, and derives the account card's subtitle from the
 * two together. Callers steer it with resetKey, which sends it back to the hub, and openAccount,
 * which jumps to the account page and is acknowledged through onAccountOpened. From a sub-page,
 * both system back and the top text button return to the hub.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.ui.i18n.LocalStrings

/**
 * 「我的」——个人中心入口页。
 *
 * 账号 / VIP / 设置等功能收拢在这里。
 *
 * 内部用一个子 destination 切换（个人信息 = [AccountScreen]、设置 = [SettingsScreen]），
 * 切换后顶部带「← 我的」返回条。
 */
@Composable
fun MeScreen(
    /** 变化时强制回到「我的」首页（清掉子 destination 状态）。 */
    resetKey: Int = 0,
    /** 为 true 时直接落到「个人信息」；落定后回调 [onAccountOpened]。 */
    openAccount: Boolean = false,
    onAccountOpened: () -> Unit = {},
    model: AccountViewModel = viewModel(),
) {
    val str = LocalStrings.current
    // rememberSaveable keeps the current page across configuration changes, so a rotation does not
    // drop the user back to the hub.
    var dest by rememberSaveable { mutableStateOf(MeDest.HUB) }
    val token by model.settings.vipToken.collectAsStateWithLifecycle()
    val account by model.account.collectAsStateWithLifecycle()

    // resetKey 变化时重置子 destination。
    // The key last acted on is saved with dest, so a recreation (rotation) keeps the sub-page.
    var seenReset by rememberSaveable { mutableStateOf(resetKey) }
    // Example: seenReset starts equal to the first resetKey (say 0), so entering the screen never
    // resets. When resetKey becomes 1, the screen goes to the hub and seenReset becomes 1. After a
    // rotation the effect relaunches with key 1, finds it equal to the saved value, and leaves
    // dest alone.
    LaunchedEffect(resetKey) { if (resetKey != seenReset) { seenReset = resetKey; dest = MeDest.HUB } }
    // 请求打开个人信息时直接定格到 ACCOUNT，并通知调用方。
    LaunchedEffect(openAccount) {
        // The effect runs when the screen enters composition and on every change of openAccount.
        // If the flag is still true on re-entry, the screen jumps to ACCOUNT again and calls
        // onAccountOpened again.
        if (openAccount) { dest = MeDest.ACCOUNT; onAccountOpened() }
    }
    // token 非空时拉一次权益。
    LaunchedEffect(token) { if (token.isNotBlank()) model.refresh() }

    // 子页面的系统返回键 → 回到「我的」首页（而不是退出「我的」）。
    BackHandler(enabled = dest != MeDest.HUB) { dest = MeDest.HUB }

    if (dest == MeDest.HUB) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(str.meTitle, style = MaterialTheme.typography.headlineSmall)
            Text(
                str.meSubtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
            Spacer(Modifier.height(16.dp))

            // 「个人信息」卡片：副文按会员状态显示（体验版 / 会员生效 / 邮箱 / 免费版）。
            val accountSub = when {
                // Order matters here: a blank token wins over any cached account. "vip" is split
                // by hero, so hero == true gives heroStatusActive, while false or null gives
                // vipStatusActive. An unknown plan such as "free" falls through to the email, or
                // to accountDesc when the email is null.
                token.isBlank() -> str.vipStatusFree
                account?.plan == "vip" ->
                    if (account?.hero == true) str.heroStatusActive else str.vipStatusActive
                account?.plan == "svip" -> str.svipStatusActive
                account?.plan == "trial" -> str.trialStatus
                else -> account?.email ?: str.accountDesc     // 已登录但无已知权益
            }
            // Each card only changes dest; the next recomposition swaps the hub for the chosen
            // sub-page.
            MeCard(Icons.Filled.AccountCircle, str.accountTitle, accountSub) { dest = MeDest.ACCOUNT }
            MeCard(Icons.Filled.Settings, str.toolSettingsTitle, str.toolSettingsDesc) { dest = MeDest.SETTINGS }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            // 子页面顶部返回条 —— 回到「我的」首页。
            TextButton(onClick = { dest = MeDest.HUB }) { Text("← ${str.meTitle}") }
            // The when covers every MeDest value, so HUB needs its own branch even though the if
            // above never lets it reach here.
            when (dest) {
                // The same model instance is passed down, so the account page and this hub read
                // the same token and account state.
                MeDest.ACCOUNT -> AccountScreen(model)
                MeDest.SETTINGS -> SettingsScreen()
                MeDest.HUB -> Unit // 上面 if 已处理
            }
        }
    }
}

@Composable
private fun MeCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onClick),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text all the width left over, which pins the chevron to the
            // right edge. maxLines = 1 keeps every card the same height, even with a long email.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1,
                )
            }
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
