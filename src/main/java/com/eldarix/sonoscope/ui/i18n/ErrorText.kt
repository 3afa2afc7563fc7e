package com.eldarix.sonoscope.ui.i18n

/**
 * Maps a backend error code to its translated string, or null when the code
 * is null or unknown.
 */
fun AppStrings.backendErrorText(code: String?): String? = when (code) {
    "bad_credentials" -> ext.errBadCredentials
    "no_account" -> ext.errNoAccount
    "email_taken" -> ext.errEmailTaken
    "weak_password" -> ext.errWeakPassword
    "invalid_email" -> ext.errInvalidEmail
    "disposable_email" -> ext.errDisposableEmail
    "rate_limited" -> ext.errRateLimited
    "bad_code" -> ext.errBadCode
    "code_daily_max" -> ext.errCodeDailyMax
    "code_cooldown" -> ext.errCodeCooldown
    "stream_truncated" -> ext.errStreamTruncated
    "ai_error" -> ext.errAiError
    "daily_cap" -> vipQuotaExceeded
    "vip_no_ai" -> "$vipNoAiNote\n$upgradeToSvip"
    "trial_daily_cap" -> vipQuotaExceeded
    "monthly_quota_exceeded" -> ext.errMonthlyQuota
    "free_exhausted" -> ext.errFreeExhausted
    // Reported when a nickname fails validation.
    "bad_request" -> ext.errNicknameInvalid
    "user_not_found", "invalid_token" -> ext.errSessionExpired
    "suspended" -> ext.errSuspended
    else -> null
}
