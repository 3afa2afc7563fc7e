/*
 * Keeps chat sessions as JSON files in a "chats" folder under the app's files directory, and each
 * file name is also that chat's id. create builds an id from the current time plus a random suffix
 * and saves it at once. save writes the name, timestamp, optional projectId, attached ids and
 * role/content messages, and read rebuilds the same fields. list and get pass every file through
 * read and drop any that fail to parse.
 */
package com.eldarix.sonoscope.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persists chat sessions, one JSON file per chat. A chat can belong to a
 * project and carry a set of attached ids.
 */
class ChatStore(context: Context) {
    /**
     * The folder is created once, at construction, so that later writes and listings find it in
     * place.
     */
    private val dir = File(context.filesDir, "chats").apply { mkdirs() }

    /**
     * Files that throw while parsing are skipped without error, and the rest are ordered newest
     * first by their stored timestamp.
     */
    fun list(): List<ChatProject> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .sortedByDescending { it.timestamp }

    /**
     * Returns null both when no file has this id and when the file exists but cannot be parsed.
     */
    fun get(id: String): ChatProject? =
        File(dir, id).takeIf { it.exists() }?.let { runCatching { read(it) }.getOrNull() }

    /** Create and save a new chat, optionally in a project and/or attached to items. */
    fun create(name: String, projectId: String? = null,
               attachedIds: Set<String> = emptySet()): ChatProject {
        val now = System.currentTimeMillis()
        val p = ChatProject(
            id = "c$now-${randomSuffix()}.json",
            name = name,
            timestamp = now,
            messages = mutableListOf(),
            projectId = projectId,
            attachedIds = attachedIds.toMutableSet())
        save(p)
        return p
    }

    fun save(project: ChatProject) {
        val o = JSONObject()
            .put("name", project.name)
            .put("timestamp", project.timestamp)
        // projectId is written only when set, and read treats a missing key as null.
        project.projectId?.let { o.put("projectId", it) }
        o.put("attachedIds", JSONArray().apply { project.attachedIds.forEach { put(it) } })
        o.put("messages", JSONArray().apply {
            project.messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
        })
        File(dir, project.id).writeTextAtomic(o.toString())
    }

    fun delete(id: String) { File(dir, id).delete() }

    /**
     * Missing "messages" or "attachedIds" arrays become empty collections. A missing name or
     * timestamp throws, and list and get catch that.
     */
    private fun read(file: File): ChatProject {
        val o = JSONObject(file.readText())
        val msgs = mutableListOf<StoredMessage>()
        val a = o.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until a.length()) {
            val m = a.getJSONObject(i)
            msgs.add(StoredMessage(m.getString("role"), m.getString("content")))
        }
        val att = mutableSetOf<String>()
        val attArr = o.optJSONArray("attachedIds") ?: JSONArray()
        for (i in 0 until attArr.length()) att.add(attArr.getString(i))
        return ChatProject(
            id = file.name,
            name = o.getString("name"),
            timestamp = o.getLong("timestamp"),
            messages = msgs,
            projectId = if (o.has("projectId")) o.getString("projectId") else null,
            attachedIds = att)
    }
}
