/*
 * Mutable chat record holding messages, an optional project id and attached ids.
 */
package com.eldarix.sonoscope.data

class ChatProject(
    val id: String,
    var name: String,
    val timestamp: Long,
    val messages: MutableList<StoredMessage>,
    var projectId: String? = null,
    val attachedIds: MutableSet<String> = linkedSetOf(),
)
