/*
 * Asks the backend to email a code; the result is non-null only when the response includes a
 * devCode field.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 发送邮箱验证码（响应中带 devCode 时返回它，否则返回 null）。 */
internal class BackendClientSendCodeClosure(
    private val baseUrl: String,
    private val email: String,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        val body = JSONObject().put("email", email)
        val res = BackendClient.post(baseUrl, "/api/auth/send-code", null, body)
        return if (res.has("devCode")) res.getString("devCode") else null
    }
}
