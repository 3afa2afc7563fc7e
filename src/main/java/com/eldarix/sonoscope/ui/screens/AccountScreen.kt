/*
 * Renders the account screen. It picks between a sign-in form and a signed-in view based on
 * whether the stored VIP token is blank. AccountViewModel holds all the shared state: busy, error,
 * account, catalog, code info and cooldown, and several one-shot success flags. The composables
 * collect these with collectAsStateWithLifecycle and start work by calling model methods. The UI
 * also writes some flags back through .value (error, codeInfo, nicknameSaved, passwordChanged) to
 * clear stale messages or re-arm a flag after it has been shown. A change of token triggers a
 * refresh, which fills the account that the signed-in view reads.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.i18n.backendErrorText
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by sign-in and change-password: a password of 1 to 5 characters marks the field as an
 * error, and submit needs at least 6, so "abcde" fails and "abcdef" passes.
 */
private const val MIN_PASSWORD = 6

/**
 * VIP Account — sign up / log in, account status, reset password & send-codes.
 */
@Composable
fun AccountScreen(model: AccountViewModel = viewModel()) {
    val s = LocalStrings.current
    val token by model.settings.vipToken.collectAsStateWithLifecycle()
    // The effect is keyed on the token, so it reruns each time the token changes; a blank token
    // skips refresh, so only a non-blank token loads account data.
    LaunchedEffect(token) { if (token.isNotBlank()) model.refresh() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        ScreenHeader(s.accountTitle, s.vipAccount, helpText = s.ext.helpAccount)
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // Switching branches removes the other section from composition, so the remembered
                // form fields of SignInSection are discarded once the token becomes non-blank.
                if (token.isBlank()) SignInSection(model) else SignedInSection(model)
            }
        }
    }
}

/**
 * LOGIN needs only email and password; REGISTER and RECOVER also need an emailed code and a
 * matching confirmation field, which is what needCode tests below.
 */
private enum class AuthMode { LOGIN, REGISTER, RECOVER }

@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
private fun SignInSection(model: AccountViewModel) {
    val s = LocalStrings.current
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()

    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    // The email is seeded once from the stored vipEmail value; because remember has no key, later
    // changes to that value do not overwrite what the user typed.
    var email by remember { mutableStateOf(model.settings.vipEmail.value) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    val needCode = mode != AuthMode.LOGIN
    // Both flags are recomputed on every recomposition; an empty password is not flagged, so the
    // error only appears once typing starts, e.g. "abc" is too short while "" is not.
    val passwordTooShort = password.isNotEmpty() && password.length < MIN_PASSWORD
    // Mismatch is only checked in the code modes and only after something is typed in confirm, so
    // LOGIN never shows it.
    val passwordMismatch =
        needCode && confirmPassword.isNotEmpty() && confirmPassword != password

    Text(s.vipNotSignedIn, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(10.dp))

    // Login | Register | Reset toggle.
    val modes = listOf(
        AuthMode.LOGIN to s.logIn,
        AuthMode.REGISTER to s.register,
        AuthMode.RECOVER to s.recover,
    )
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // The index feeds itemShape so the first and last segments get the rounded outer corners
        // for a row of modes.size buttons.
        modes.forEachIndexed { i, (m, label) ->
            SegmentedButton(
                selected = mode == m,
                onClick = { mode = m; password = ""; confirmPassword = ""; code = ""; model.error.value = null
                    model.codeInfo.value = null },
                shape = SegmentedButtonDefaults.itemShape(i, modes.size),
            ) { Text(label) }
        }
    }
    Spacer(Modifier.height(10.dp))

    OutlinedTextField(
        value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(s.email) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )

    if (needCode) {
        Spacer(Modifier.height(8.dp))
        // The raw email is passed here; CodeRow trims it only when sending.
        CodeRow(model, email, code) { code = it }
    }

    Spacer(Modifier.height(8.dp))
    PasswordField(
        value = password, onValueChange = { password = it },
        label = if (mode == AuthMode.RECOVER) s.newPassword else s.password,
        modifier = Modifier.fillMaxWidth(), isError = passwordTooShort,
    )
    if (needCode) {
        Spacer(Modifier.height(8.dp))
        PasswordField(
            value = confirmPassword, onValueChange = { confirmPassword = it },
            label = s.ext.confirmPassword, modifier = Modifier.fillMaxWidth(),
            isError = passwordMismatch,
        )
    }

    // Inline password/confirm hint.
    val pwIssue = when {
        // The order gives the length hint priority: password "abc" with confirm "abd" shows only
        // the minimum-length hint.
        passwordTooShort -> s.ext.passwordMinHint
        passwordMismatch -> s.ext.errPasswordMismatch
        else -> null
    }
    if (pwIssue != null) {
        Spacer(Modifier.height(6.dp))
        Text(pwIssue, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    if (mode == AuthMode.RECOVER) {
        Spacer(Modifier.height(6.dp))
        Text(
            s.ext.resetSignsOutHint,
            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall,
        )
    }

    // backendErrorText maps an error to localized text; when it returns null, the raw error string
    // is shown after the authFailed prefix.
    error?.let {
        Spacer(Modifier.height(6.dp))
        Text(
            "${s.authFailed}: ${s.backendErrorText(it) ?: it}",
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
        )
    }

    Spacer(Modifier.height(12.dp))
    // In LOGIN the code and confirm are ignored; in REGISTER with email "a@b", password and
    // confirm "secret1" but a blank code, this stays false until a code is typed. Busy disables
    // submit while a request runs.
    val canSubmit = !busy && email.isNotBlank() && password.length >= MIN_PASSWORD &&
        (!needCode || (code.isNotBlank() && confirmPassword == password))
    Button(
        onClick = {
            when (mode) {
                // Email and code are trimmed before sending, but the password is passed as typed,
                // so leading or trailing spaces stay part of it.
                AuthMode.LOGIN -> model.authenticate(email.trim(), password, isRegister = false)
                AuthMode.REGISTER -> model.authenticate(email.trim(), password, isRegister = true, code = code.trim())
                AuthMode.RECOVER -> model.resetPassword(email.trim(), code.trim(), password)
            }
        },
        enabled = canSubmit,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            when (mode) {
                AuthMode.LOGIN -> s.logIn
                AuthMode.REGISTER -> s.register
                AuthMode.RECOVER -> s.resetPassword
            },
        )
    }
}

/** Email verify-code row: code field + countdown Send button + sent/dev hint. */
@Composable
private fun CodeRow(model: AccountViewModel, email: String, code: String, onCode: (String) -> Unit) {
    val s = LocalStrings.current
    val busy by model.busy.collectAsStateWithLifecycle()
    val codeState by model.codeInfo.collectAsStateWithLifecycle()
    val cooldown by model.codeCooldown.collectAsStateWithLifecycle()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = code, onValueChange = onCode, modifier = Modifier.weight(1f),
            label = { Text(s.emailCode) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // Sending is blocked while busy, during a nonzero cooldown, or with a blank email.
        OutlinedButton(
            onClick = { model.sendCode(email.trim()) },
            enabled = !busy && cooldown == 0 && email.isNotBlank(),
        ) {
            // While counting down, the cooldown number is formatted into the localized template
            // with the default locale; e.g. cooldown 42 fills the placeholder with 42.
            Text(if (cooldown > 0) String.format(s.ext.resendCodeInFmt, cooldown) else s.sendCode)
        }
    }
    // The when has no else, so it compiles only while Sent and Dev are the only CodeState cases.
    // Sent shows a generic hint, while Dev shows the code value it carries.
    codeState?.let { st ->
        val line = when (st) {
            is AccountViewModel.CodeState.Sent -> "${s.codeSent} ${s.ext.codeValidityHint}"
            is AccountViewModel.CodeState.Dev -> "${s.ext.devCodePrefix}: ${st.code}"
        }
        Text(line, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Password field with a show/hide eye toggle. */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
) {
    val s = LocalStrings.current
    // Visibility is remembered per field instance and starts hidden; the trailing button flips
    // both the visual transformation and the icon.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                Icon(
                    if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = s.ext.showPassword,
                )
            }
        },
    )
}

@Suppress("LongMethod")
@Composable
private fun SignedInSection(model: AccountViewModel) {
    val s = LocalStrings.current
    val account by model.account.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val offline by model.offline.collectAsStateWithLifecycle()
    val redeemOk by model.redeemOk.collectAsStateWithLifecycle()
    // The formatter is created once per composition with the locale current at that time; it
    // prints year-month-day.
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    var redeemText by remember { mutableStateOf("") }

    // The delegated property cannot be smart-cast, so it is copied to a local val so that the null
    // check further down can narrow it.
    val acc = account
    // Until the account loads, the plan falls back to "free", hero to false, the email to the
    // stored setting and the nickname to empty, so the header still renders.
    val plan = acc?.plan ?: "free"
    val hero = acc?.hero == true
    val shownEmail = acc?.email ?: model.settings.vipEmail.value
    val shownNick = acc?.nickname ?: ""

    // Identity: nickname (prominent) over email, or "signed in as email".
    if (shownNick.isNotEmpty()) {
        Text(shownNick, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(shownEmail, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    } else {
        Text("${s.vipSignedInAs}: $shownEmail", style = MaterialTheme.typography.bodyMedium)
    }
    if (offline) {
        Text(
            s.ext.offlineHint,
            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall,
        )
    }
    Spacer(Modifier.height(8.dp))

    // Plan badge + status.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        TierBadge(plan, hero)
        Spacer(Modifier.width(8.dp))
        // hero must be tested before plain vip or heroes would get the ordinary VIP status; any
        // unrecognized plan string falls to the free status.
        val status = when {
            plan == "svip" -> s.svipStatusActive
            plan == "vip" && hero -> s.heroStatusActive
            plan == "vip" -> s.vipStatusActive
            plan == "trial" -> s.trialStatus
            else -> s.vipStatusFree
        }
        Text(
            status,
            color = if (plan != "free") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Spacer(Modifier.height(6.dp))

    // The per-tier lines need loaded account numbers, so the whole block is skipped while the
    // account is null.
    if (acc != null) {
        // Per-tier quota / expiry block.
        when {
            plan == "trial" -> {
                // The timestamp goes to Date(long), so it is read as epoch milliseconds; a value
                // of 0 or less hides the line.
                if (acc.trialUntil > 0) Line("${s.trialEnds}: ${fmt.format(Date(acc.trialUntil))}")
                Line("${s.quotaDaily}: ${acc.dailyUsed}/${acc.dailyCap}")
                Line(s.ext.dailyResetNote)
            }
            plan == "svip" -> {
                if (acc.svipUntil > 0) Line("${s.vipUntil}: ${fmt.format(Date(acc.svipUntil))}")
                Line("${s.quotaMonthly}: ${acc.monthlyUsed}/${acc.monthlyAllowance}")
                Line(s.ext.monthlyResetNote)
                // SVIP shows a daily quota line only when a positive daily cap is set.
                if (acc.dailyCap > 0) Line("${s.quotaDaily}: ${acc.dailyUsed}/${acc.dailyCap}")
            }
            plan == "vip" -> {
                // Hero VIP shows only the AI note; ordinary VIP shows expiry, a no-AI note and an
                // upgrade prompt.
                if (acc.hero) {
                    Line(s.heroAiNote, highlight = true)
                } else {
                    if (acc.vipUntil > 0) Line("${s.vipUntil}: ${fmt.format(Date(acc.vipUntil))}")
                    Line(s.vipNoAiNote)
                    Line(s.upgradeToSvip, highlight = true)
                }
            }
            else -> {
                // This branch covers "free" and any unrecognized plan, which both show the daily
                // quota.
                Line("${s.quotaDaily}: ${acc.dailyUsed}/${acc.dailyCap}")
                Line(s.ext.dailyResetNote)
            }
        }
        // Credits + top-up note, shown for every tier.
        if (acc.credits > 0) {
            // Credits appear for every plan, but only when the count is positive.
            Line("${s.aiCreditsLabel}: ${acc.credits}", highlight = true)
            Line(s.ext.topupNote)
        }
    }

    // PlansSection draws nothing until both the account and the catalog have loaded.
    PlansSection(model)

    // Redeem code.
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = redeemText, onValueChange = { redeemText = it }, modifier = Modifier.weight(1f),
            label = { Text(s.redeemCode) }, singleLine = true,
        )
        Button(
            onClick = { model.redeem(redeemText.trim()); redeemText = "" },
            enabled = !busy && redeemText.isNotBlank(),
        ) { Text(s.redeem) }
    }
    if (redeemOk) {
        Spacer(Modifier.height(6.dp))
        Text(s.redeemSuccess, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
    // Unlike the sign-in form, errors here have no authFailed prefix.
    error?.let {
        Spacer(Modifier.height(6.dp))
        Text(
            s.backendErrorText(it) ?: it,
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
        )
    }

    Spacer(Modifier.height(4.dp))
    // The current nickname is passed as a remember key, so NicknameSection resets its edit buffer
    // when the value from the server changes.
    NicknameSection(model, shownNick)
    ChangePasswordSection(model)
    TextButton(onClick = { model.logout() }) { Text(s.logOut) }
}

/** Editable nickname (≤24, not an email) + save. */
@Suppress("AssignedValueIsNeverRead")
@Composable
private fun NicknameSection(model: AccountViewModel, currentNick: String) {
    val s = LocalStrings.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val busy by model.busy.collectAsStateWithLifecycle()
    val saved by model.nicknameSaved.collectAsStateWithLifecycle()
    // Keyed on currentNick, so after a save is followed by a refresh, the field resyncs to the new
    // server value.
    var nick by remember(currentNick) { mutableStateOf(currentNick) }
    val trimmed = nick.trim()
    // The name is valid if its trimmed length is 1 to 24 with no '@': "  Ann  " trims to "Ann" and
    // is valid, "a@b" is rejected, and 25 characters are rejected.
    val valid = trimmed.length in 1..24 && '@' !in trimmed

    // Confirm a successful save with a toast, then reset the flag so it can fire again.
    LaunchedEffect(saved) {
        if (saved) {
            android.widget.Toast.makeText(context, s.ext.nicknameSaved, android.widget.Toast.LENGTH_SHORT).show()
            model.nicknameSaved.value = false
        }
    }

    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = nick, onValueChange = { nick = it }, modifier = Modifier.weight(1f),
            label = { Text(s.ext.nickname) }, isError = nick.isNotEmpty() && !valid, singleLine = true,
        )
        // The trimmed value is sent, and saving is disabled when it equals the current nickname,
        // so a no-op save cannot be submitted.
        Button(onClick = { model.updateNickname(trimmed) }, enabled = !busy && valid && trimmed != currentNick) {
            Text(s.ext.nicknameSave)
        }
    }
    Text(
        s.ext.nicknameHint,
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 2.dp),
    )
}

/** Expandable "Change password" — verify the emailed code and set a new password. */
@Suppress("LongMethod", "AssignedValueIsNeverRead")
@Composable
private fun ChangePasswordSection(model: AccountViewModel) {
    val s = LocalStrings.current
    val busy by model.busy.collectAsStateWithLifecycle()
    val changed by model.passwordChanged.collectAsStateWithLifecycle()
    var open by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Send the code to the logged-in account email.
    val email = model.account.value?.email ?: model.settings.vipEmail.value

    // Close + clear once the password has been changed successfully.
    LaunchedEffect(changed) {
        // A successful change collapses the panel and wipes the code and both passwords.
        if (changed) {
            open = false; code = ""; password = ""; confirmPassword = ""
        }
    }

    TextButton(onClick = {
        open = !open; model.error.value = null; model.passwordChanged.value = false
    }) {
        Text(s.ext.changePassword)
        Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
    }
    if (changed) {
        Text(s.ext.passwordChanged, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
    // Returning early keeps the form out of composition while collapsed; the remember state above
    // survives because it is declared before the return.
    if (!open) return

    val tooShort = password.isNotEmpty() && password.length < MIN_PASSWORD
    // Unlike sign-in, mismatch here is not gated on a mode; it only needs a non-empty
    // confirmation.
    val mismatch = confirmPassword.isNotEmpty() && confirmPassword != password

    Text(s.ext.changePasswordHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    CodeRow(model, email, code) { code = it }
    Spacer(Modifier.height(8.dp))
    PasswordField(value = password, onValueChange = { password = it }, label = s.newPassword, modifier = Modifier.fillMaxWidth(), isError = tooShort)
    Spacer(Modifier.height(8.dp))
    PasswordField(value = confirmPassword, onValueChange = { confirmPassword = it }, label = s.ext.confirmPassword, modifier = Modifier.fillMaxWidth(), isError = mismatch)

    val hint = when {
        tooShort -> s.ext.passwordMinHint
        mismatch -> s.ext.errPasswordMismatch
        else -> null
    }
    if (hint != null) {
        Spacer(Modifier.height(6.dp))
        Text(hint, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(6.dp))
    Text(s.ext.resetSignsOutHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(10.dp))
    // Submit needs a code, at least MIN_PASSWORD characters and an exact confirmation, and is
    // disabled while busy.
    val canSubmit = !busy && code.isNotBlank() && password.length >= MIN_PASSWORD && confirmPassword == password
    // The code is trimmed but the password is sent as typed; no email is passed to this call.
    Button(onClick = { model.changePassword(code.trim(), password) }, enabled = canSubmit, modifier = Modifier.fillMaxWidth()) {
        Text(s.ext.changePassword)
    }
    Spacer(Modifier.height(8.dp))
}

/** Plan purchase rows (VIP / SVIP / AI packs) from the catalogue. */
@Suppress("LongMethod", "CognitiveComplexMethod")
@Composable
private fun PlansSection(model: AccountViewModel) {
    val s = LocalStrings.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val accountState = model.account.collectAsStateWithLifecycle()
    val catalogState = model.catalog.collectAsStateWithLifecycle()
    // Returning here while the account is null also skips the LaunchedEffect below, so catalog
    // loading starts only once an account exists.
    val acc = accountState.value ?: return
    // The effect is keyed on Unit, so it runs once per entry into composition; when the catalog
    // arrives and this recomposes, it is not relaunched.
    androidx.compose.runtime.LaunchedEffect(Unit) { model.loadCatalog("sonoscope") }
    val catalog = catalogState.value ?: return

    Spacer(Modifier.height(14.dp))
    Text(s.ext.plansTitle, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(2.dp))
    Text(
        s.ext.plansSubtitle,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(6.dp))

    for (p in catalog.plans) {
        // The price is divided by 100 and printed with two decimals using Locale.US, so 1999
        // becomes "19.99" with a dot whatever the device locale.
        val price = String.format(java.util.Locale.US, "%.2f", p.price / 100.0)
        // A recurring year uses the per-year suffix and a one-off year uses the one-year text with
        // a leading space; unknown periods add nothing.
        val period = when (p.period) {
            "month" -> s.ext.perMonth
            "year" -> if (p.recurring) s.ext.perYear else " " + s.ext.oneYear
            "quarter" -> s.ext.perQuarter
            "lifetime" -> " " + s.ext.lifetime
            else -> ""
        }
        // Tiers other than svip and vip are labelled as credit packs with their credit count, e.g.
        // credits 500 gives "AI 500".
        val headline = when (p.tier) {
            "svip" -> "SVIP"
            "vip" -> "VIP"
            else -> "AI ${p.credits}" // credits pack
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The escaped dollar gives a literal "$", e.g. "VIP · $19.99" followed by the period
            // suffix.
            Text("$headline · \$$price$period", modifier = Modifier.weight(1f))
            androidx.compose.material3.Button(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 2.dp),
                onClick = {
                    com.eldarix.sonoscope.checkout.DodoCheckout.launch(
                        context, catalog.checkoutHost, p, acc)
                },
            ) { Text(s.ext.buy) }
        }
    }
}

/**
 * Small text line for the quota block, drawn in the primary colour when highlighted and the
 * secondary colour otherwise.
 */
@Composable
private fun Line(text: String, highlight: Boolean = false) {
    Text(
        text,
        color = if (highlight) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 2.dp),
    )
}

/** Plan badge label, colour-coded by tier. */
@Composable
fun TierBadge(plan: String, hero: Boolean) {
    val s = LocalStrings.current
    // The cases follow the same order as the status text: hero is tested before plain vip, and
    // unknown plans get the grey free badge.
    val (label, color) = when {
        plan == "svip" -> "SVIP" to Color(0xFFC07800)
        plan == "vip" && hero -> s.badgeHero to Color(0xFF6A5AE0)
        plan == "vip" -> "VIP" to Color(0xFF2A78D6)     // blue
        plan == "trial" -> s.badgeTrial to Color(0xFF158A63)
        else -> s.badgeFree to Color(0xFF6E6E68)        // grey
    }
    // RoundedCornerShape(50) means 50 percent corners, giving a pill shape; text is white on the
    // tier colour.
    Surface(shape = RoundedCornerShape(50), color = color, contentColor = Color.White) {
        Text(
            label,
            Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}
