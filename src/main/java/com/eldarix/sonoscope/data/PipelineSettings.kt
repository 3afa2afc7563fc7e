/*
 * Keeps each pipeline stage's mode and string parameters in SharedPreferences under keys built
 * from the stage key, and mirrors them in a StateFlow map loaded once at construction. Setters
 * update the in-memory map first and then write preferences, while mode and param read preferences
 * directly rather than the flow.
 */
package com.eldarix.sonoscope.data

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Persists a configuration for every measurement-pipeline stage: its mode and its string
 * parameters. Consulted via [mode]/[param]. Backed by SharedPreferences, exposed as a StateFlow
 * for the UI.
 */
class PipelineSettings(private val prefs: SharedPreferences) {

    private val _configs = MutableStateFlow(PipelineStage.entries.associateWith { load(it) })
    val configs: StateFlow<Map<PipelineStage, StageConfig>> = _configs

    private fun load(stage: PipelineStage): StageConfig {
        val mode = runCatching {
            // A missing or unrecognised stored name falls back to AUTO, because valueOf throws on
            // unknown names and runCatching absorbs that.
            StageMode.valueOf(prefs.getString("pipeline_mode_${stage.key}", null) ?: "AUTO")
        }.getOrDefault(StageMode.AUTO)
        val params = prefs.getString("pipeline_params_${stage.key}", null)?.let {
            runCatching {
                val o = JSONObject(it)
                // Stored JSON that fails to parse gives an empty parameter map.
                o.keys().asSequence().associateWith { k -> o.getString(k) }
            }.getOrNull()
        } ?: emptyMap()
        return StageConfig(mode, params)
    }

    fun mode(stage: PipelineStage): StageMode = load(stage).mode
    fun param(stage: PipelineStage, key: String): String? = load(stage).params[key]

    fun setMode(stage: PipelineStage, mode: StageMode) {
        update(stage) { it.copy(mode = mode) }
        prefs.edit().putString("pipeline_mode_${stage.key}", mode.name).apply()
    }

    fun setParam(stage: PipelineStage, key: String, value: String) {
        update(stage) { it.copy(params = it.params + (key to value)) }
        val o = JSONObject()
        // The whole merged map is serialised, so the saved JSON replaces the previous object
        // rather than adding one key.
        _configs.value.getValue(stage).params.forEach { (k, v) -> o.put(k, v) }
        prefs.edit().putString("pipeline_params_${stage.key}", o.toString()).apply()
    }

    /** Resets every stage to automatic. */
    fun resetAllAuto() {
        val e = prefs.edit()
        // Only modes are reset; stored parameters stay as they were.
        PipelineStage.entries.forEach { e.putString("pipeline_mode_${it.key}", StageMode.AUTO.name) }
        e.apply()
        _configs.value = _configs.value.mapValues { (_, c) -> c.copy(mode = StageMode.AUTO) }
    }

    private fun update(stage: PipelineStage, f: (StageConfig) -> StageConfig) {
        // The map is replaced rather than mutated, so the StateFlow emits a new value.
        _configs.value = _configs.value + (stage to f(_configs.value[stage] ?: StageConfig()))
    }
}
