package com.eldarix.sonoscope.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * CRUD over projects, persisted as small JSON files in `filesDir/projects/` — one file per project,
 * named by its id. Files that fail to parse are skipped when listing.
 */
class ProjectStore(context: Context) {

    private val dir = File(context.filesDir, "projects").apply { mkdirs() }

    fun list(): List<Project> =
        dir.listFiles { f -> f.extension == "json" }
            ?.mapNotNull { runCatching { read(it) }.getOrNull() }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()

    /**
     * The id is the file name, including its .json extension.
     */
    fun get(id: String): Project? =
        File(dir, id).takeIf { it.exists() }?.let { runCatching { read(it) }.getOrNull() }

    /** Creates a new project and returns it. */
    fun create(name: String): Project {
        val ts = System.currentTimeMillis()
        // The id ends in .json so that list() picks the file up.
        val p = Project(id = "p$ts-${randomSuffix()}.json", name = name.ifBlank { "Project" }, timestamp = ts)
        write(p)
        return p
    }

    fun rename(id: String, newName: String) {
        // Unknown ids are ignored; a blank new name keeps the old one, and the creation time is
        // kept.
        val p = get(id) ?: return
        write(Project(id, newName.ifBlank { p.name }, p.timestamp))
    }

    /** Deletes only the project record. */
    fun delete(id: String) {
        File(dir, id).delete()
    }

    private fun write(p: Project) {
        val json = JSONObject().put("name", p.name).put("timestamp", p.timestamp)
        File(dir, p.id).writeTextAtomic(json.toString())
    }

    private fun read(file: File): Project {
        val o = JSONObject(file.readText())
        // The id comes from the file name, not from the JSON.
        return Project(file.name, o.getString("name"), o.getLong("timestamp"))
    }
}
