package com.eldarix.sonoscope.data

/**
 * A project — a named folder that groups related [SavedMeasurement]s. Just an id, a human name,
 * and a creation time. Persisted by [ProjectStore] as small JSON files in `filesDir/projects/`,
 * one per project.
 */
class Project(
    val id: String,
    val name: String,
    val timestamp: Long,
)
