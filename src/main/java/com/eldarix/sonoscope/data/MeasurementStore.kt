/*
 * Stores each analysis result as one JSON file in a measurements folder, plus a small .meta
 * sidecar that holds only the scalar and label fields, so listing can skip the curve arrays. save
 * builds the JSON with resultJson, writes the full file, then writes its sidecar; list reads
 * sidecars and backfills any missing one from the full file; get parses the full file back through
 * read. rename and assignProject go through updateJson, which rewrites both files together. A
 * separate single draft file outside that folder holds the latest unsaved result: saveDraft writes
 * it, loadDraft restores it and clearDraft removes it. Parse and write failures are caught and
 * become null, a skipped entry or a silent no-op.
 */
package com.eldarix.sonoscope.data

import android.content.Context
import com.eldarix.sonoscope.dsp.AnalysisResult
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists measurements on-device as small JSON files under
 * filesDir/measurements/<id>.json. Survives app restarts.
 */
class MeasurementStore(context: Context) {

    /**
     * Created at construction so later writes in save and writeMeta can assume the folder exists;
     * mkdirs returning false for an existing folder is ignored.
     */
    private val dir = File(context.filesDir, "measurements").apply { mkdirs() }
    // In-progress measurement autosave (singular) so a crash doesn't lose the run.
    private val draftFile = File(context.filesDir, "measurement_draft.json")

    /** Metadata-only list (no heavy arrays), newest first. */
    fun list(): List<SavedMeasurement> = (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
        .mapNotNull { f ->
            val meta = File(dir, "${f.name}.meta")
            // The sidecar name is the full file name plus .meta, e.g. m123-ab.json.meta. Its
            // extension is meta, so the listFiles filter never returns sidecars themselves. Any
            // failure drops that one entry instead of failing the whole list.
            runCatching {
                // With no sidecar, the full file is parsed and a sidecar is written from it, so
                // later calls take the cheaper readMeta path. Entries built by readMeta carry
                // empty curve arrays.
                if (meta.exists()) readMeta(f.name, meta)
                else read(f).also { writeMeta(it.id, JSONObject(f.readText())) } // one-time backfill
            }.getOrNull()
        }
        .sortedByDescending { it.timestamp }

    /** Full measurement (with curves), or null if missing/corrupt. */
    fun get(id: String): SavedMeasurement? {
        // id is the whole file name including .json, as produced by save, so it is used as-is.
        val f = File(dir, id)
        if (!f.exists()) return null
        // A file that exists but cannot be parsed, or lacks name, timestamp, freqs or magsDb,
        // yields null instead of an exception.
        return runCatching { read(f) }.getOrNull()
    }

    /**
     * Returns a measurement built straight from result's fields, not re-read from disk.
     */
    fun save(name: String, result: AnalysisResult, projectId: String? = null): SavedMeasurement {
        val ts = System.currentTimeMillis()
        // The id is m, the millisecond timestamp, a dash, randomSuffix and .json, e.g.
        // m123-ab.json. The .json ending is what list() filters on.
        val id = "m$ts-${randomSuffix()}.json"
        val json = resultJson(name, ts, result, projectId)
        File(dir, id).writeTextAtomic(json.toString())
        // The full file is written before the sidecar. writeMeta swallows its own errors, and if
        // it fails, list() later rebuilds the sidecar from the full file.
        writeMeta(id, json)
        return SavedMeasurement(
            id, name, ts, result.freqs, result.magsDb, result.thdFreqs, result.thdPercent,
            result.flatnessDb, result.bassExtensionHz, result.trebleExtensionHz, projectId,
            result.mode, result.sourceLabel, result.calibrated,
            result.csdTimesMs, result.csdSlices,
            result.coherence, result.excessPhaseDeg, result.groupDelayMs, result.rt60Seconds, result.rt60Method,
            result.linkLatencyMs, result.clockDriftPpm, result.probeSnrDb, result.sweepCount,
            result.humDetected, result.humFundamentalHz, result.gatedCurve, result.gateMs, result.gateValidHz,
            result.micLabel, result.micKind,
        )
    }

    /**
     * Removes both the full file and its sidecar. Return values are ignored, so an unknown id does
     * nothing.
     */
    fun delete(id: String) { File(dir, id).delete(); File(dir, "$id.meta").delete() }

    /** Rename a measurement. */
    fun rename(id: String, newName: String) = updateJson(id) { it.put("name", newName.ifBlank { "Measurement" }) }

    /** Assign a measurement to a sweep project, or null to clear. */
    fun assignProject(id: String, projectId: String?) = updateJson(id) {
        // Removing the key makes read and readMeta, which test has(), return a null projectId.
        if (projectId == null) it.remove("projectId") else it.put("projectId", projectId)
    }

    // --- measurement autosave / recovery (singular draft) ---
    fun saveDraft(result: AnalysisResult) {
        // Every failure is swallowed, so a failed autosave never throws into the caller.
        runCatching {
            // Name and timestamp are left empty and zero, and loadDraft does not read them.
            // clipped, lowSignal and sampleRate are added here because resultJson does not write
            // them but loadDraft restores them.
            val j = resultJson("", 0L, result, null).put("clipped", result.clipped)
                .put("lowSignal", result.lowSignal).put("sampleRate", result.sampleRate)
            draftFile.writeTextAtomic(j.toString())
        }
    }

    fun loadDraft(): AnalysisResult? {
        if (!draftFile.exists()) return null
        // Returns null if the draft fails to parse, e.g. when freqs or magsDb is missing or an
        // array holds a non-number.
        return runCatching {
            val j = JSONObject(draftFile.readText())
            // Arguments follow AnalysisResult's positional order up to clockDriftPpm, then switch
            // to named ones. Missing keys fall back to defaults such as 20 and 20000 Hz
            // extensions, sweep mode and a 48000 sample rate. The fourteenth positional argument
            // is passed as null and is not restored from the draft.
            AnalysisResult(
                floatArray(j.getJSONArray("freqs")), floatArray(j.getJSONArray("magsDb")),
                floatArray(j.optJSONArray("thdFreqs") ?: JSONArray()),
                floatArray(j.optJSONArray("thdPercent") ?: JSONArray()),
                j.optDouble("flatnessDb", 0.0).toFloat(), j.optDouble("bassExtensionHz", 20.0).toFloat(),
                j.optDouble("trebleExtensionHz", 20000.0).toFloat(),
                j.optBoolean("clipped", false), j.optBoolean("lowSignal", false),
                j.optString("mode", "sweep"),
                if (j.has("sourceLabel")) j.getString("sourceLabel") else null,
                j.optJSONArray("csdTimesMs")?.let { floatArray(it) },
                j.optJSONArray("csdSlices")?.let { a -> Array(a.length()) { floatArray(a.getJSONArray(it)) } },
                null,
                j.optInt("sampleRate", 48000), j.optBoolean("calibrated", false),
                if (j.has("micLabel")) j.getString("micLabel") else null,
                if (j.has("micKind")) j.getString("micKind") else null,
                j.optJSONArray("coherence")?.let { floatArray(it) },
                j.optJSONArray("excessPhaseDeg")?.let { floatArray(it) },
                j.optJSONArray("groupDelayMs")?.let { floatArray(it) },
                if (j.has("rt60Seconds")) j.optDouble("rt60Seconds").toFloat() else null,
                if (j.has("rt60Method")) j.getString("rt60Method") else null,
                if (j.has("linkLatencyMs")) j.optDouble("linkLatencyMs").toFloat() else null,
                if (j.has("clockDriftPpm")) j.optDouble("clockDriftPpm").toFloat() else null,
                probeSnrDb = if (j.has("probeSnrDb")) j.optDouble("probeSnrDb").toFloat() else null,
                sweepCount = if (j.has("sweepCount")) j.optInt("sweepCount") else null,
                humDetected = if (j.has("humDetected")) j.optBoolean("humDetected") else null,
                humFundamentalHz = if (j.has("humFundamentalHz")) j.optDouble("humFundamentalHz").toFloat() else null,
                bandSnrDb = j.optJSONArray("bandSnrDb")?.let { floatArray(it) },
                gatedCurve = j.optJSONArray("gatedCurve")?.let { floatArray(it) },
                gateMs = if (j.has("gateMs")) j.optDouble("gateMs").toFloat() else null,
                gateValidHz = if (j.has("gateValidHz")) j.optDouble("gateValidHz").toFloat() else null,
            )
        }.getOrNull()
    }

    /**
     * Once the file is gone, loadDraft returns null.
     */
    fun clearDraft() { draftFile.delete() }

    /**
     * Shared by save and saveDraft. Nullable fields are written only when set, so a missing key on
     * disk is how read() and loadDraft recover null through has() and optJSONArray.
     */
    private fun resultJson(name: String, ts: Long, result: AnalysisResult, projectId: String?) = JSONObject().apply {
        put("name", name); put("timestamp", ts)
        put("freqs", jsonArray(result.freqs)); put("magsDb", jsonArray(result.magsDb))
        put("thdFreqs", jsonArray(result.thdFreqs)); put("thdPercent", jsonArray(result.thdPercent))
        put("flatnessDb", result.flatnessDb); put("bassExtensionHz", result.bassExtensionHz)
        put("trebleExtensionHz", result.trebleExtensionHz)
        if (projectId != null) put("projectId", projectId)
        put("mode", result.mode)
        result.sourceLabel?.let { put("sourceLabel", it) }
        put("calibrated", result.calibrated)
        result.csdTimesMs?.let { put("csdTimesMs", jsonArray(it)) }
        // Each CSD slice becomes its own nested array. read() rebuilds them slice by slice with
        // getJSONArray(i) into an array of FloatArray.
        result.csdSlices?.let { s -> put("csdSlices", JSONArray().also { a -> for (sl in s) a.put(jsonArray(sl)) }) }
        result.coherence?.let { put("coherence", jsonArray(it)) }
        result.excessPhaseDeg?.let { put("excessPhaseDeg", jsonArray(it)) }
        result.groupDelayMs?.let { put("groupDelayMs", jsonArray(it)) }
        result.rt60Seconds?.let { put("rt60Seconds", it) }
        result.rt60Method?.let { put("rt60Method", it) }
        result.linkLatencyMs?.let { put("linkLatencyMs", it) }
        result.clockDriftPpm?.let { put("clockDriftPpm", it) }
        result.probeSnrDb?.let { put("probeSnrDb", it) }
        result.sweepCount?.let { put("sweepCount", it) }
        result.humDetected?.let { put("humDetected", it) }
        result.humFundamentalHz?.let { put("humFundamentalHz", it) }
        result.bandSnrDb?.let { put("bandSnrDb", jsonArray(it)) }
        result.gatedCurve?.let { put("gatedCurve", jsonArray(it)) }
        result.gateMs?.let { put("gateMs", it) }
        result.gateValidHz?.let { put("gateValidHz", it) }
        result.micLabel?.let { put("micLabel", it) }
        result.micKind?.let { put("micKind", it) }
    }

    /**
     * Does nothing for a missing file, and any parse, mutate or write error is swallowed. On
     * success, the sidecar is rewritten from the same mutated object so list() shows the new name
     * or project.
     */
    private fun updateJson(id: String, mutate: (JSONObject) -> Unit) {
        val f = File(dir, id); if (!f.exists()) return
        runCatching { val j = JSONObject(f.readText()); mutate(j); f.writeTextAtomic(j.toString()); writeMeta(id, j) }
    }

    /** Write a sidecar metadata file so list() never parses the heavy
     *  curve arrays. */
    private fun writeMeta(id: String, full: JSONObject) {
        // Errors are swallowed; a missing sidecar is rebuilt by list() on its next call.
        runCatching {
            val mj = JSONObject().apply {
                // optString and optLong do not throw on absent keys, so name and timestamp are
                // always present for readMeta's getString and getLong.
                put("name", full.optString("name")); put("timestamp", full.optLong("timestamp"))
                put("flatnessDb", full.optDouble("flatnessDb", 0.0))
                put("bassExtensionHz", full.optDouble("bassExtensionHz", 20.0))
                put("trebleExtensionHz", full.optDouble("trebleExtensionHz", 20000.0))
                if (full.has("projectId")) put("projectId", full.getString("projectId"))
                if (full.has("mode")) put("mode", full.getString("mode"))
                if (full.has("sourceLabel")) put("sourceLabel", full.getString("sourceLabel"))
                put("calibrated", full.optBoolean("calibrated", false))
                if (full.has("micLabel")) put("micLabel", full.getString("micLabel"))
                if (full.has("micKind")) put("micKind", full.getString("micKind"))
            }
            // The sidecar sits next to the full file as id plus .meta, the name that list() and
            // delete() look for.
            File(dir, "$id.meta").writeTextAtomic(mj.toString())
        }
    }

    /** Parse the small metadata sidecar (the listing hot path). */
    private fun readMeta(id: String, f: File): SavedMeasurement {
        // One zero-length array is shared by all four curve slots; callers that need curves must
        // use get(id).
        val j = JSONObject(f.readText()); val empty = FloatArray(0)
        return SavedMeasurement(
            id, j.getString("name"), j.getLong("timestamp"), empty, empty, empty, empty,
            j.optDouble("flatnessDb", 0.0).toFloat(), j.optDouble("bassExtensionHz", 20.0).toFloat(),
            j.optDouble("trebleExtensionHz", 20000.0).toFloat(),
            projectId = if (j.has("projectId")) j.getString("projectId") else null,
            mode = if (j.has("mode")) j.getString("mode") else null,
            sourceLabel = if (j.has("sourceLabel")) j.getString("sourceLabel") else null,
            calibrated = j.optBoolean("calibrated", false),
            micLabel = if (j.has("micLabel")) j.getString("micLabel") else null,
            micKind = if (j.has("micKind")) j.getString("micKind") else null,
        )
    }

    /**
     * getString, getLong and getJSONArray throw on missing required keys, and get() and list()
     * catch that. Optional fields use has() or optJSONArray, so files without them load with null
     * or default values.
     */
    private fun read(f: File): SavedMeasurement {
        val j = JSONObject(f.readText())
        return SavedMeasurement(
            id = f.name,
            name = j.getString("name"),
            timestamp = j.getLong("timestamp"),
            freqs = floatArray(j.getJSONArray("freqs")),
            magsDb = floatArray(j.getJSONArray("magsDb")),
            thdFreqs = floatArray(j.optJSONArray("thdFreqs") ?: JSONArray()),
            thdPercent = floatArray(j.optJSONArray("thdPercent") ?: JSONArray()),
            flatnessDb = j.optDouble("flatnessDb", 0.0).toFloat(),
            bassExtensionHz = j.optDouble("bassExtensionHz", 20.0).toFloat(),
            trebleExtensionHz = j.optDouble("trebleExtensionHz", 20000.0).toFloat(),
            projectId = if (j.has("projectId")) j.getString("projectId") else null,
            mode = if (j.has("mode")) j.getString("mode") else null,
            sourceLabel = if (j.has("sourceLabel")) j.getString("sourceLabel") else null,
            calibrated = j.optBoolean("calibrated", false),
            csdTimesMs = j.optJSONArray("csdTimesMs")?.let { floatArray(it) },
            csdSlices = j.optJSONArray("csdSlices")?.let { a -> Array(a.length()) { i -> floatArray(a.getJSONArray(i)) } },
            coherence = j.optJSONArray("coherence")?.let { floatArray(it) },
            excessPhaseDeg = j.optJSONArray("excessPhaseDeg")?.let { floatArray(it) },
            groupDelayMs = j.optJSONArray("groupDelayMs")?.let { floatArray(it) },
            rt60Seconds = if (j.has("rt60Seconds")) j.optDouble("rt60Seconds").toFloat() else null,
            rt60Method = if (j.has("rt60Method")) j.getString("rt60Method") else null,
            linkLatencyMs = if (j.has("linkLatencyMs")) j.optDouble("linkLatencyMs").toFloat() else null,
            clockDriftPpm = if (j.has("clockDriftPpm")) j.optDouble("clockDriftPpm").toFloat() else null,
            probeSnrDb = if (j.has("probeSnrDb")) j.optDouble("probeSnrDb").toFloat() else null,
            sweepCount = if (j.has("sweepCount")) j.optInt("sweepCount") else null,
            humDetected = if (j.has("humDetected")) j.optBoolean("humDetected") else null,
            humFundamentalHz = if (j.has("humFundamentalHz")) j.optDouble("humFundamentalHz").toFloat() else null,
            gatedCurve = j.optJSONArray("gatedCurve")?.let { floatArray(it) },
            gateMs = if (j.has("gateMs")) j.optDouble("gateMs").toFloat() else null,
            gateValidHz = if (j.has("gateValidHz")) j.optDouble("gateValidHz").toFloat() else null,
            micLabel = if (j.has("micLabel")) j.getString("micLabel") else null,
            micKind = if (j.has("micKind")) j.getString("micKind") else null,
        )
    }

    /**
     * Floats are widened to Double for JSONArray.put, and floatArray narrows them back on read.
     */
    private fun jsonArray(x: FloatArray) = JSONArray().also { for (v in x) it.put(v.toDouble()) }

    /**
     * getDouble throws on a non-numeric element, and the calling runCatching turns that into null.
     */
    private fun floatArray(a: JSONArray): FloatArray =
        FloatArray(a.length()) { a.getDouble(it).toFloat() }
}
