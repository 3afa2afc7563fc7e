/*
 * Keeps a library of microphone calibration text files in a private folder, described by a JSON
 * index that stores each entry's metadata, an optional mic binding and a selected id. Every change
 * reads the whole index from disk, builds a new one and writes it back, so there is no in-memory
 * cache. On construction, an older single-file calibration and its two preference keys are moved
 * into this layout. The companion parse is shared by import, load and that migration, and resolve
 * plus activeGainsAt turn a mic key into its bound entry's gains.
 */
package com.eldarix.sonoscope.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CalibrationStore(context: Context) {

    /**
     * Only the migration reads these preferences, for the legacy name and enabled flag.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "mic_cals").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    private val legacyFile = File(context.filesDir, "mic_cal.txt")

    init {
        migrateLegacy()
    }

    fun list(): List<CalibrationEntry> = readIndex().entries

    fun get(id: String): CalibrationEntry? = list().firstOrNull { it.id == id }

    fun selectedId(): String? = readIndex().selectedId

    fun load(id: String): Calibration? {
        val entry = get(id) ?: return null
        // An unreadable or missing file gives null, the same as an unknown id.
        val text = runCatching { fileOf(id).readText() }.getOrNull() ?: return null
        return parse(entry.name, text)
    }

    fun `import`(name: String, text: String): CalibrationEntry? {
        val cal = parse(name, text) ?: return null
        val id = "cal-${System.currentTimeMillis()}-${randomSuffix()}"
        // The raw text is stored, not a reformatted copy, so load parses it again; parse only
        // succeeds with two or more points, so first and last below always exist.
        fileOf(id).writeTextAtomic(text)
        val entry = CalibrationEntry(
            id = id, name = name,
            micKey = null, micName = null,
            points = cal.freqs.size,
            minHz = cal.freqs.first(), maxHz = cal.freqs.last(),
            sensFactorDb = cal.sensFactorDb,
        )
        val idx = readIndex()
        // The new entry is appended and also becomes the selected one.
        writeIndex(Index(idx.entries + entry, id))
        return entry
    }

    fun importBound(name: String, text: String, micKey: String, micName: String?): CalibrationEntry? {
        // import selects the new entry, so the earlier selection is saved here and restored,
        // leaving the selection unchanged.
        val prevSel = selectedId()
        val entry = `import`(name, text) ?: return null
        setSelected(prevSel)
        setBinding(entry.id, micKey, micName)
        // Read back because setBinding rewrote the entry's mic fields.
        return get(entry.id)
    }

    fun remove(id: String) {
        fileOf(id).delete()
        val idx = readIndex()
        val entries = idx.entries.filter { it.id != id }
        val selected = if (idx.selectedId == id) null else idx.selectedId
        writeIndex(Index(entries, selected))
    }

    fun rename(id: String, name: String) = mutate(id) { it.copy(name = name.trim().ifEmpty { it.name }) }

    fun setBinding(id: String, micKey: String?, micName: String?) {
        val idx = readIndex()
        val entries = idx.entries.map {
            when {
                // Passing a null micKey removes this entry's binding.
                it.id == id -> it.copy(micKey = micKey, micName = micName, clearMic = micKey == null)
                // A mic key stays bound to at most one entry: if A holds "k" and B is bound to
                // "k", A loses both its key and its name.
                micKey != null && it.micKey == micKey -> it.copy(clearMic = true)
                else -> it
            }
        }
        writeIndex(Index(entries, idx.selectedId))
    }

    fun setSelected(id: String?) {
        val idx = readIndex()
        writeIndex(Index(idx.entries, id))
    }

    /**
     * Uses the first entry bound to the key and ignores selectedId.
     */
    fun resolve(micKey: String?): CalibrationEntry? =
        if (micKey == null) null else readIndex().entries.firstOrNull { it.micKey == micKey }

    fun isActive(entry: CalibrationEntry, micKey: String?): Boolean = resolve(micKey)?.id == entry.id

    fun activeGainsAt(targets: FloatArray, micKey: String?): FloatArray? {
        val entry = resolve(micKey) ?: return null
        val cal = load(entry.id) ?: return null
        return cal.gainsAt(targets)
    }

    private fun fileOf(id: String) = File(dir, "$id.txt")

    private class Index(val entries: List<CalibrationEntry>, val selectedId: String?)

    private fun readIndex(): Index {
        // Both a missing file and malformed JSON yield an empty index with no selection.
        val text = runCatching { indexFile.readText() }.getOrNull() ?: return Index(emptyList(), null)
        return runCatching {
            val root = JSONObject(text)
            val arr = root.optJSONArray("entries") ?: JSONArray()
            val out = ArrayList<CalibrationEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries without an id are skipped.
                if (o.optString("id").isEmpty()) continue
                out += CalibrationEntry(
                    id = o.optString("id"),
                    name = o.optString("name", "calibration"),
                    micKey = if (o.has("micKey")) o.getString("micKey") else null,
                    micName = if (o.has("micName")) o.getString("micName") else null,
                    points = o.optInt("points"),
                    minHz = o.optDouble("minHz", 20.0).toFloat(),
                    maxHz = o.optDouble("maxHz", 20000.0).toFloat(),
                    sensFactorDb = if (o.has("sens")) o.optDouble("sens").toFloat() else null,
                )
            }
            val sel = if (root.has("selectedId")) root.getString("selectedId") else null
            Index(out, sel)
        }.getOrElse { Index(emptyList(), null) }
    }

    private fun writeIndex(idx: Index) {
        val arr = JSONArray()
        for (e in idx.entries) {
            arr.put(JSONObject().apply {
                put("id", e.id); put("name", e.name)
                e.micKey?.let { put("micKey", it) }; e.micName?.let { put("micName", it) }
                put("points", e.points); put("minHz", e.minHz.toDouble()); put("maxHz", e.maxHz.toDouble())
                e.sensFactorDb?.let { put("sens", it.toDouble()) }
            })
        }
        // selectedId is left out when null, which readIndex reads back as null through its has
        // check.
        val root = JSONObject().apply { put("entries", arr); idx.selectedId?.let { put("selectedId", it) } }
        indexFile.writeTextAtomic(root.toString())
    }

    private fun mutate(id: String, transform: (CalibrationEntry) -> CalibrationEntry) {
        val idx = readIndex()
        writeIndex(Index(idx.entries.map { if (it.id == id) transform(it) else it }, idx.selectedId))
    }

    /**
     * clearMic wins over the given values and nulls both mic fields.
     */
    private fun CalibrationEntry.copy(
        name: String = this.name,
        micKey: String? = this.micKey,
        micName: String? = this.micName,
        clearMic: Boolean = false,
    ) = CalibrationEntry(id, name, if (clearMic) null else micKey, if (clearMic) null else micName,
        points, minHz, maxHz, sensFactorDb)

    private fun migrateLegacy() {
        // Runs only while the legacy file exists and no index has been written, so it completes
        // once.
        if (!legacyFile.exists() || indexFile.exists()) return
        runCatching {
            val name = prefs.getString("cal_name", "calibration") ?: "calibration"
            val text = legacyFile.readText()
            // This return leaves migrateLegacy, keeping the legacy file when it cannot be parsed.
            val cal = parse(name, text) ?: return
            val id = "cal-legacy-${randomSuffix()}"
            fileOf(id).writeTextAtomic(text)
            val entry = CalibrationEntry(id, name, null, null, cal.freqs.size,
                cal.freqs.first(), cal.freqs.last(), cal.sensFactorDb)
            // A missing flag counts as enabled, so the migrated entry starts selected.
            val active = prefs.getBoolean("cal_enabled", true)
            writeIndex(Index(listOf(entry), if (active) id else null))
            // The old file and keys are removed only after the new index is written.
            legacyFile.delete()
            prefs.edit().remove("cal_name").remove("cal_enabled").apply()
        }
    }

    companion object {
        /**
         * Matches text like "Sens Factor =-1.5dB" and captures -1.5.
         */
        private val SENS_RE = Regex("[Ss]ens\\s*Factor\\s*=?\\s*(-?\\d*\\.?\\d+)\\s*dB")

        fun parse(name: String, text: String): Calibration? {
            val pairs = ArrayList<Pair<Float, Float>>()
            var sens: Float? = null
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                // The sensitivity is taken from the first matching line, before the comment check,
                // so header lines can supply it.
                if (sens == null) SENS_RE.find(line)?.let { sens = it.groupValues[1].toFloatOrNull() }
                if (line.startsWith("*") || line.startsWith("#") || line.startsWith(";") ||
                    line.startsWith("\"") || line.startsWith("//")) continue
                // "100, -0.5" splits into 100 and -0.5; columns after the second are ignored.
                val cols = line.split(Regex("[\\s,;]+"))
                if (cols.size < 2) continue
                val f = cols[0].toFloatOrNull() ?: continue
                val g = cols[1].toFloatOrNull() ?: continue
                // Zero or negative frequencies are dropped.
                if (f > 0f) pairs += f to g
            }
            if (pairs.size < 2) return null
            // Sorting makes the frequency array ascending, so its first and last values give the
            // range stored in the index.
            pairs.sortBy { it.first }
            return Calibration(name, FloatArray(pairs.size) { pairs[it].first },
                FloatArray(pairs.size) { pairs[it].second }, sens)
        }
    }
}
