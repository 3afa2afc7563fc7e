package com.eldarix.sonoscope.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * SharedPreferences-backed settings store with flow-based live updates.
 * Singleton pattern for easy access from any Activity/ViewModel.
 *
 * The AI API key and the session token are secrets, so they're held in an
 * EncryptedSharedPreferences file (AES-256-GCM, keys in the Android Keystore)
 * instead of plain prefs; everything else stays in the plain file.
 */
class SettingsStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    // Pipeline-settings persistence. Shares this same prefs file.
    val pipeline = PipelineSettings(prefs)

    /** Encrypted-at-rest store for the secrets (API key, session token), with a plain fallback. */
    private val securePrefs: SharedPreferences =
        runCatching {
            // Constructing the Keystore master key or opening the encrypted file can throw;
            // runCatching turns any such failure into the plain-file fallback below.
            EncryptedSharedPreferences.create(
                context,
                "secure_settings",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse { // e.g. Keystore unavailable/corrupt — degrade rather than crash
            Log.w("SettingsStore", "keystore unavailable — secrets fall back to plain prefs", it)
            // The fallback is the plain file object itself, so the secret keys are then read from
            // and written to "settings" under their usual names.
            prefs
        }

    /**
     * This block must stay above the _aiApiKey and _vipToken declarations. Initializers run in
     * declaration order, so those flows are seeded only after the migration. apply() updates the
     * in-memory map at once, so they see the moved values.
     */
    init {
        // Move secrets still sitting in the plain file over to the encrypted store.
        if (securePrefs !== prefs && (prefs.contains(KEY_AI_API_KEY) || prefs.contains(KEY_VIP_TOKEN))) {
            // The identity check skips the move on the fallback path. There both handles are the
            // same file, and the removal below would delete the secrets it just copied.
            val editor = securePrefs.edit()
            prefs.getString(KEY_AI_API_KEY, null)?.let { editor.putString(KEY_AI_API_KEY, it) }
            prefs.getString(KEY_VIP_TOKEN, null)?.let { editor.putString(KEY_VIP_TOKEN, it) }
            editor.apply()
            // The removal is queued after the copy, so the plain values go only once the encrypted
            // writes are already staged.
            prefs.edit().remove(KEY_AI_API_KEY).remove(KEY_VIP_TOKEN).apply()
        }
    }

    // ── Preference flows ──────────────────────────────────────
    // Each is a StateFlow held by a PrefFlow: seeded from prefs at construction
    // and updated on every write made through this store.

    private val _language = stringPref(KEY_LANGUAGE, "system")
    val language: StateFlow<String> = _language.flow
    fun setLanguage(value: String) { _language.value = value }

    private val _theme = stringPref(KEY_THEME, "system")
    val theme: StateFlow<String> = _theme.flow
    fun setTheme(value: String) { _theme.value = value }

    private val _splOffset = floatPref(KEY_SPL_OFFSET, 90f)
    val splOffset: StateFlow<Float> = _splOffset.flow
    fun setSplOffset(value: Float) { _splOffset.value = value }

    private val _mainsFreq = stringPref(KEY_MAINS_FREQ, "auto")
    val mainsFreq: StateFlow<String> = _mainsFreq.flow
    fun setMainsFreq(value: String) { _mainsFreq.value = value }

    private val _humIndicator = boolPref(KEY_HUM_INDICATOR, true)
    val humIndicator: StateFlow<Boolean> = _humIndicator.flow
    fun setHumIndicator(value: Boolean) { _humIndicator.value = value }

    /** SPL auto-sensitivity ΔdB: NaN = "needs calibration" sentinel. */
    private val _splAutoSens = floatPref(KEY_SPL_AUTO_SENS, Float.NaN)
    val splAutoSens: StateFlow<Float> = _splAutoSens.flow
    fun setSplAutoSens(value: Float) { _splAutoSens.value = value }

    /** Fixed stimulus level (dBFS) for measurements. */
    private val _measureLevelDb = floatPref(KEY_MEASURE_LEVEL_DB, -6f)
    val measureLevelDb: StateFlow<Float> = _measureLevelDb.flow
    fun setMeasureLevelDb(value: Float) { _measureLevelDb.value = value }

    private val _volumeCheck = boolPref(KEY_VOLUME_CHECK, true)
    val volumeCheck: StateFlow<Boolean> = _volumeCheck.flow
    fun setVolumeCheck(value: Boolean) { _volumeCheck.value = value }

    /** Persisted audio device pins: empty string = unpinned/AUTO. */
    private val _preferredMicKey = stringPref(KEY_PREFERRED_MIC_KEY, "")
    val preferredMicKey: StateFlow<String> = _preferredMicKey.flow
    fun setPreferredMicKey(value: String) { _preferredMicKey.value = value }

    private val _preferredOutputKey = stringPref(KEY_PREFERRED_OUTPUT_KEY, "")
    val preferredOutputKey: StateFlow<String> = _preferredOutputKey.flow
    fun setPreferredOutputKey(value: String) { _preferredOutputKey.value = value }

    private val _aiProvider = stringPref(KEY_AI_PROVIDER, "vip")
    val aiProvider: StateFlow<String> = _aiProvider.flow

    private val _aiBaseUrl = stringPref(KEY_AI_BASE_URL, "")
    val aiBaseUrl: StateFlow<String> = _aiBaseUrl.flow

    private val _aiModel = stringPref(KEY_AI_MODEL, "")
    val aiModel: StateFlow<String> = _aiModel.flow

    private val _aiApiKey = stringPref(KEY_AI_API_KEY, "", source = securePrefs)
    val aiApiKey: StateFlow<String> = _aiApiKey.flow

    /** Backend base URL for the VIP proxy and login. */
    private val _backendUrl = stringPref(KEY_BACKEND_URL, "https://api.backend.example")
    val backendUrl: StateFlow<String> = _backendUrl.flow

    /** Session JWT — secret, so it lives in the encrypted store. Empty = signed out. */
    private val _vipToken = stringPref(KEY_VIP_TOKEN, "", source = securePrefs)
    val vipToken: StateFlow<String> = _vipToken.flow

    /** Signed-in account email (display only; token is the credential). Empty = signed out. */
    private val _vipEmail = stringPref(KEY_VIP_EMAIL, "")
    val vipEmail: StateFlow<String> = _vipEmail.flow

    /** Signal: the backend rejected our session token. UI observes this to show a
     *  re-login prompt; not persisted. Cleared by [setVipSession] (a fresh login);
     *  only set via [markVipAuthFailed]. */
    private val _vipAuthFailed = MutableStateFlow(false)
    val vipAuthFailed: StateFlow<Boolean> = _vipAuthFailed

    /** Last known account snapshot (JSON). Not a secret on its own (plain prefs;
     *  the token guarding it is in the encrypted store). Empty = never fetched. */
    private val _cachedAccountJson = stringPref(KEY_CACHED_ACCOUNT, "")
    val cachedAccountJson: StateFlow<String> = _cachedAccountJson.flow

    /** Offline hint from the last account read: features unlocked (false when
     *  signed out / never fetched). Written together with [cachedAccountJson]. */
    private val _featuresUnlocked = boolPref(KEY_FEATURES_UNLOCKED, false)
    val featuresUnlocked: StateFlow<Boolean> = _featuresUnlocked.flow

    /** Offline hint from the last account read: SVIP unlocked (false when signed
     *  out / never fetched). Same write path as [featuresUnlocked]. */
    private val _svipUnlocked = boolPref(KEY_SVIP_UNLOCKED, false)
    val svipUnlocked: StateFlow<Boolean> = _svipUnlocked.flow

    /** Monotonic epoch bumped on every sign-out so that an in-flight account
     *  fetch started under an old session can't overwrite the current state.
     *  Snapshot writers pass the epoch captured when THEY started; mismatch =>
     *  they discard. */
    @Volatile private var sessionEpoch = 0

    // Per-device cached SNR/latency measurement. Stored as ONE JSON object
    // (device key -> {lat,snr,at}) in the same plain prefs file, and degrades to
    // "no cached measurement" whenever the JSON store is missing/corrupt.
    class CachedProbe(val latencySamples: Int, val snrDb: Float, val atMillis: Long)

    /** Singleton access; holds the application context. */
    companion object {
        private const val PREFS_FILE = "settings"

        // Preference keys
        private const val KEY_LANGUAGE = "language"
        private const val KEY_THEME = "theme"
        private const val KEY_SPL_OFFSET = "spl_offset"       // dB calibration offset
        private const val KEY_MAINS_FREQ = "mains_freq"
        private const val KEY_HUM_INDICATOR = "hum_indicator"
        private const val KEY_SPL_AUTO_SENS = "spl_auto_sens" // auto sensitivity ΔdB (NaN = needs calibration)
        private const val KEY_MEASURE_LEVEL_DB = "measure_level_db" // fixed test-tone level (dBFS)
        private const val KEY_VOLUME_CHECK = "volume_check"
        private const val KEY_PREFERRED_MIC_KEY = "preferred_mic"       // device key, "" = unpinned
        private const val KEY_PREFERRED_OUTPUT_KEY = "preferred_output" // device key, "" = AUTO
        private const val KEY_AI_PROVIDER = "ai_provider"
        private const val KEY_AI_BASE_URL = "ai_base_url"
        private const val KEY_AI_MODEL = "ai_model"
        private const val KEY_AI_API_KEY = "ai_api_key"       // secret — kept in securePrefs
        private const val KEY_BACKEND_URL = "backend_url"
        private const val KEY_VIP_TOKEN = "vip_token"         // secret — kept in securePrefs
        private const val KEY_VIP_EMAIL = "vip_email"
        private const val KEY_CACHED_ACCOUNT = "cached_account"
        private const val KEY_FEATURES_UNLOCKED = "features_unlocked"
        private const val KEY_SVIP_UNLOCKED = "svip_unlocked"
        private const val KEY_PROBE_CACHE = "probe_cache"

        @Volatile
        private var instance: SettingsStore? = null

        fun get(context: Context): SettingsStore {
            // Double-checked locking: the @Volatile read skips the lock once built. Only the first
            // caller's context is used; later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: SettingsStore(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // ── Preference plumbing ───────────────────────────────────

    /**
     * One preference = one StateFlow. [value]'s setter updates the flow and
     * persists; [stage] updates the flow and writes into a CALLER-owned editor
     * so setAiConfig/clearVipSession can batch several keys into one apply().
     */
    private class PrefFlow<T>(
        private val prefs: SharedPreferences,
        private val key: String,
        read: (SharedPreferences, String) -> T,
        private val write: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
    ) {
        /**
         * Read once at construction. Later changes made to the file other than through this
         * PrefFlow are not reflected in the flow.
         */
        private val state = MutableStateFlow(read(prefs, key))
        val flow: StateFlow<T> = state
        var value: T
            get() = state.value
            set(v) { stage(prefs.edit(), v).apply() }

        /**
         * The flow changes immediately, but nothing reaches disk until the caller applies the
         * editor. An editor that is never applied leaves the flow ahead of the stored value.
         */
        fun stage(editor: SharedPreferences.Editor, v: T): SharedPreferences.Editor {
            state.value = v
            return write(editor, key, v)
        }

        /** clearVipSession: drops the key + resets the flow to its empty value
         *  in the caller's editor. */
        fun clearIn(editor: SharedPreferences.Editor, blank: T): SharedPreferences.Editor {
            state.value = blank
            return editor.remove(key)
        }
    }

    /**
     * Only strings can target securePrefs; float and boolean prefs always live in the plain file.
     */
    private fun stringPref(key: String, default: String, source: SharedPreferences = prefs) =
        PrefFlow(source, key, { p, k -> p.getString(k, default) ?: default },
            { e, k, v -> e.putString(k, v) })

    private fun floatPref(key: String, default: Float) =
        PrefFlow(prefs, key, { p, k -> p.getFloat(k, default) },
            { e, k, v -> e.putFloat(k, v) })

    private fun boolPref(key: String, default: Boolean) =
        PrefFlow(prefs, key, { p, k -> p.getBoolean(k, default) },
            { e, k, v -> e.putBoolean(k, v) })

    // ── Probe cache (per-device SNR/latency) ──────────────────

    fun probeCache(device: String): CachedProbe? {
        val json = prefs.getString(KEY_PROBE_CACHE, null) ?: return null
        return runCatching {
            // A device with no entry makes getJSONObject throw, which yields null here, the same
            // as a corrupt or absent cache.
            val e = JSONObject(json).getJSONObject(device)
            CachedProbe(e.getInt("lat"), e.getDouble("snr").toFloat(), e.getLong("at"))
        }.getOrNull()
    }

    /**
     * Merge a {device: {lat,snr,at}} entry into the cache JSON. Any error (corrupt
     * store, write failure) is swallowed — a missing cache only costs a re-probe
     * next time, so this must not throw into the probe flow.
     */
    fun setProbeCache(device: String, latencySamples: Int, snrDb: Float) {
        runCatching {
            // A corrupt stored string makes this constructor throw, so the whole write is skipped
            // and the stored cache is left as it was.
            val root = JSONObject(prefs.getString(KEY_PROBE_CACHE, null) ?: "{}")
            root.put(device, JSONObject()
                .put("lat", latencySamples)
                .put("snr", snrDb.toDouble())
                .put("at", System.currentTimeMillis())
            )
            prefs.edit().putString(KEY_PROBE_CACHE, root.toString()).apply()
        }
    }

    /** Drop ONE device's cache entry. setProbeCache merges rather than replaces,
     *  so a stale entry stays until it is cleared here. */
    fun clearProbeCache(device: String) {
        runCatching {
            // With no cache stored there is nothing to remove, so no write is made.
            val root = JSONObject(prefs.getString(KEY_PROBE_CACHE, null) ?: return@runCatching)
            root.remove(device)
            prefs.edit().putString(KEY_PROBE_CACHE, root.toString()).apply()
        }
    }

    /** Persist an AI provider/base-url/model/key quadruple. The three ordinary
     *  keys stage into one editor and land in one apply(); the key is secret so
     *  it stages into a [securePrefs] editor and applies to that file separately. */
    fun setAiConfig(provider: String, baseUrl: String, model: String, apiKey: String) {
        val ordinary = prefs.edit()
        _aiProvider.stage(ordinary, provider)
        _aiBaseUrl.stage(ordinary, baseUrl)
        _aiModel.stage(ordinary, model)
        val secure = _aiApiKey.stage(securePrefs.edit(), apiKey)
        ordinary.apply()
        secure.apply()
    }

    /** Persist just the provider, leaving the rest of the AI config untouched. */
    fun setAiProvider(provider: String) { _aiProvider.value = provider }

    fun setBackendUrl(url: String) { _backendUrl.value = url }

    /** Persist a fresh login session: email (display) + JWT (credential). */
    fun setVipSession(email: String, token: String) {
        // Two separate apply() calls: an observer of both flows sees the new email before the new
        // token.
        _vipEmail.value = email
        _vipToken.value = token
        _vipAuthFailed.value = false // a fresh login clears any past rejection
    }

    /** Drop the session. Bumps the session epoch and clears email/token, the
     *  cached account snapshot and the tier flags. The plain keys go out in one
     *  apply(); the token is removed from the secure store separately. */
    fun clearVipSession() {
        // The bump comes first, so a setCachedAccount racing with this sign-out compares against
        // the new epoch and drops its snapshot.
        sessionEpoch++
        val ordinary = prefs.edit()
        // Removed keys read back as their defaults on the next start, matching the blank value set
        // in the flow now.
        _vipEmail.clearIn(ordinary, "")
        _cachedAccountJson.clearIn(ordinary, "")
        // The tier flags are written as false rather than removed; both read the same since false
        // is their default.
        _featuresUnlocked.stage(ordinary, false)
        _svipUnlocked.stage(ordinary, false)
        val secure = _vipToken.clearIn(securePrefs.edit(), "")
        ordinary.apply(); secure.apply()
    }

    /** The backend rejected our JWT on the current session (see [vipAuthFailed]):
     *  raise the signal and drop the dead session. */
    fun markVipAuthFailed() {
        // The flag is raised first, and clearVipSession never touches it, so it stays true after
        // the clear until setVipSession resets it.
        _vipAuthFailed.value = true
        clearVipSession()
    }

    /** The current session generation — capture BEFORE an account fetch and hand
     *  it to [setCachedAccount]; a sign-out in between makes the write drop. */
    fun currentSessionEpoch(): Int = sessionEpoch

    /** Cache the identity snapshot + derived tier flags in ONE prefs write.
     *  Epoch-guarded: a snapshot whose [epoch] no longer matches the live
     *  session is silently dropped. */
    fun setCachedAccount(json: String, features: Boolean, svip: Boolean, epoch: Int = sessionEpoch) {
        // With the default argument, epoch is read at call time and always matches. The guard only
        // works when the caller passes a value captured earlier: captured 3, sign-out makes it 4,
        // the write is dropped.
        if (epoch != sessionEpoch) return
        val e = prefs.edit()
        _cachedAccountJson.stage(e, json)
        _featuresUnlocked.stage(e, features)
        _svipUnlocked.stage(e, svip)
        // All three keys land in a single apply(), so the snapshot and its tier flags are stored
        // together.
        e.apply()
    }
}
