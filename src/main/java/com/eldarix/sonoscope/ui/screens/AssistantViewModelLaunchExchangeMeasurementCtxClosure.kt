/*
 * Produces the measurement context string for an exchange by handing the view model's currently
 * attached measurements to AiClient.measurementContext.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.ai.AiClient
import kotlinx.coroutines.CoroutineScope

internal class AssistantViewModelLaunchExchangeMeasurementCtxClosure(
    private val model: AssistantViewModel,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        AiClient.measurementContext(model.attachedMeasurements())
}
