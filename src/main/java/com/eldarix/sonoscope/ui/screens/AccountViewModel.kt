package com.eldarix.sonoscope.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.data.SettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the email+password account flow plus the account screen's actions
 * (redeem code, nickname, logout). Auth is one step: password (+ one email
 * code at registration, or in forgot-password mode to set a new one). A
 * successful sign-in stores the vip session in SettingsStore and flips the
 * assistant to provider="vip".
 */
class AccountViewModel(app: Application) : AndroidViewModel(app) {
    val settings = SettingsStore.get(app)

    val account = MutableStateFlow(cachedAccount())
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val codeInfo = MutableStateFlow<CodeState?>(null)
    val offline = MutableStateFlow(false)
    val redeemOk = MutableStateFlow(false)

    // Resend cooldown (seconds left) for the email-code buttons.
    val codeCooldown = MutableStateFlow(0)
    private var cooldownJob: Job? = null

    /**
     * Cancelling the previous countdown first keeps two loops from decrementing the shared value
     * at once, which would halve its speed. With the default 60 it ticks down to 0 in roughly
     * one-second steps.
     */
    private fun startCooldown(seconds: Int = 60) {
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            codeCooldown.value = seconds
            while (codeCooldown.value > 0) {
                delay(1000)
                codeCooldown.value = codeCooldown.value - 1
            }
        }
    }

    /** Set once changePassword succeeds. */
    val passwordChanged = MutableStateFlow(false)

    // Payment catalog from the backend; loaded once.
    val catalog = MutableStateFlow<BackendClient.Catalog?>(null)
    private var catalogLoading = false

    // Last known account from the local stash, or null when signed out or
    // the stash can't be parsed.
    private fun cachedAccount(): BackendClient.Account? {
        // A blank token means signed out, so any leftover stash is ignored.
        if (settings.vipToken.value.isBlank()) return null
        val stash = settings.cachedAccountJson.value
        if (stash.isBlank()) return null
        // Any parse failure, including malformed JSON, yields null rather than crashing the
        // initial state.
        return try { BackendClient.parseAccount(JSONObject(stash)) } catch (_: Throwable) { null }
    }

    // [epoch] is the session epoch the account was fetched under; defaults
    // to the current one.
    private fun applyAccount(newAccount: BackendClient.Account, epoch: Int = settings.currentSessionEpoch()) {
        account.value = newAccount
        offline.value = false
        settings.setCachedAccount(
            BackendClient.accountToJson(newAccount).toString(),
            newAccount.features,
            newAccount.svip || newAccount.hero,
            epoch,
        )
    }

    fun loadCatalog(product: String) {
        // A failed fetch leaves catalog null and clears the flag, so the next call retries;
        // concurrent calls while loading are ignored.
        if (catalog.value != null || catalogLoading) return
        catalogLoading = true
        viewModelScope.launch {
            runCatching { BackendClient.catalog(settings.backendUrl.value, product) }
                .onSuccess { catalog.value = it }
            catalogLoading = false
        }
    }

    fun refresh() {
        val token = settings.vipToken.value
        // With no token there is nothing to fetch, so no request is made.
        if (token.isBlank()) {
            account.value = null
            return
        }
        viewModelScope.launch {
            // The epoch is captured before the request, so the stash is tagged with the session
            // that was current when the fetch started, not with whatever session exists when it
            // returns.
            val epoch = settings.currentSessionEpoch()
            runCatching { BackendClient.me(settings.backendUrl.value, token) }
                .onSuccess { applyAccount(it, epoch) }
                .onFailure { e ->
                    val code = (e as? BackendClient.BackendException)?.code
                    if (BackendClient.isAuthError(code)) {
                        // Token dead/revoked: drop the session.
                        settings.markVipAuthFailed()
                        account.value = null
                    } else {
                        // Any other failure: keep the logged-in view from
                        // the stash instead of wiping it and flag offline.
                        account.value = cachedAccount()
                        offline.value = true
                    }
                }
        }
    }

    sealed interface CodeState {
        data class Dev(val code: String) : CodeState
        data object Sent : CodeState
    }

    fun sendCode(email: String) {
        // Only one action runs at a time across the whole screen; a call while busy is dropped
        // without setting an error.
        if (busy.value) return
        busy.value = true
        error.value = null
        // Cleared up front so a code shown from an earlier send never sits beside a new request's
        // outcome.
        codeInfo.value = null
        viewModelScope.launch {
            try {
                val code = BackendClient.sendCode(settings.backendUrl.value, email)
                // A non-null code from the backend is shown directly as Dev; null means it was
                // only emailed.
                codeInfo.value = if (code != null) CodeState.Dev(code) else CodeState.Sent
                startCooldown()
            } catch (e: Exception) {
                val code = (e as? BackendClient.BackendException)?.code
                // The backend refusing because of its own cooldown still starts the local
                // countdown, so the button disables instead of being retried.
                if (code == "code_cooldown") startCooldown()
                // The backend error code wins over the exception message; "error" is only the last
                // fallback.
                error.value = code ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }

    /** Password auth: login (password only) or register (password + the one
     *  email code). Success → vip_token stored, provider flips to "vip". */
    fun authenticate(email: String, password: String, isRegister: Boolean, code: String = "") {
        if (busy.value) return
        busy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                val acc = if (isRegister) {
                    BackendClient.register(settings.backendUrl.value, email, password, code)
                } else {
                    BackendClient.login(settings.backendUrl.value, email, password)
                }
                // setVipSession runs before applyAccount, so applyAccount's default epoch is read
                // only after the new session is stored.
                settings.setVipSession(email, acc.token)
                settings.setAiProvider("vip")
                applyAccount(acc.account)
            } catch (e: Exception) {
                error.value = (e as? BackendClient.BackendException)?.code ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }

    /** Forgot-password flow (logged-out): email code + NEW password resets a
     *  forgotten password. Success signs in. */
    fun resetPassword(email: String, code: String, password: String) {
        if (busy.value) return
        busy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                val acc = BackendClient.resetPassword(settings.backendUrl.value, email, code, password)
                settings.setVipSession(email, acc.token)
                settings.setAiProvider("vip")
                applyAccount(acc.account)
            } catch (e: Exception) {
                error.value = (e as? BackendClient.BackendException)?.code ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }

    /** Change-password flow (LOGGED-IN, from the account screen): email code +
     *  NEW password sets a new password through the reset-password call, then
     *  swaps in the fresh token to keep THIS device signed in. Does NOT flip
     *  the AI provider; sets [passwordChanged] and clears [codeInfo] on
     *  success. */
    fun changePassword(code: String, newPassword: String) {
        // When no account is loaded, such as offline with no stash, the stored email is used; if
        // both are blank this is a no-op.
        val email = account.value?.email ?: settings.vipEmail.value
        if (email.isBlank() || busy.value) return
        busy.value = true
        error.value = null
        passwordChanged.value = false
        viewModelScope.launch {
            try {
                val acc = BackendClient.resetPassword(settings.backendUrl.value, email, code, newPassword)
                settings.setVipSession(email, acc.token)
                applyAccount(acc.account)
                passwordChanged.value = true
                codeInfo.value = null
            } catch (e: Exception) {
                error.value = (e as? BackendClient.BackendException)?.code ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }

    /** Save (or clear, with blank) the server-side display nickname. Success
     *  swaps in the fresh account so the screen shows it immediately. */
    val nicknameSaved = MutableStateFlow(false)

    fun updateNickname(nickname: String) {
        val token = settings.vipToken.value
        if (token.isBlank() || busy.value) return
        busy.value = true
        error.value = null
        nicknameSaved.value = false
        viewModelScope.launch {
            try {
                val acc = BackendClient.updateProfile(settings.backendUrl.value, token, nickname)
                applyAccount(acc)
                nicknameSaved.value = true
            } catch (e: Exception) {
                val code = (e as? BackendClient.BackendException)?.code
                // An auth failure ends the session, but the code is still surfaced in error.
                if (BackendClient.isAuthError(code)) {
                    settings.markVipAuthFailed()
                    account.value = null
                }
                error.value = code ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }

    fun logout() {
        settings.clearVipSession()
        account.value = null
        // Reset so a later sign-in doesn't inherit an old success flag.
        passwordChanged.value = false
    }

    fun redeem(code: String) {
        val token = settings.vipToken.value
        if (token.isBlank() || busy.value) return
        busy.value = true
        error.value = null
        redeemOk.value = false
        viewModelScope.launch {
            try {
                val acc = BackendClient.redeem(settings.backendUrl.value, token, code)
                applyAccount(acc)
                redeemOk.value = true
            } catch (e: Exception) {
                val ecode = (e as? BackendClient.BackendException)?.code
                if (BackendClient.isAuthError(ecode)) {
                    settings.markVipAuthFailed()
                    account.value = null
                }
                error.value = ecode ?: e.message ?: "error"
            } finally {
                busy.value = false
            }
        }
    }
}
