/*
 * Sends the nickname with a PUT, not a POST, and parses the returned account; a response without
 * an "account" object throws JSONException.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 更新昵称，返回更新后的账户信息。 */
internal class BackendClientUpdateProfileClosure(
    private val baseUrl: String,
    private val token: String,
    private val nickname: String,
) : suspend (CoroutineScope) -> BackendClient.Account {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.Account {
        val body = JSONObject().put("nickname", nickname)
        val res = BackendClient.put(baseUrl, "/api/auth/profile", token, body)
        return BackendClient.parseAccount(res.getJSONObject("account"))
    }
}
