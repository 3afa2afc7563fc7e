/*
 * Posts the code with the token and parses the returned account; a response without an "account"
 * object throws JSONException.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 兑换码：提交兑换码，返回更新后的账户信息。 */
internal class BackendClientRedeemClosure(
    private val baseUrl: String,
    private val token: String,
    private val code: String,
) : suspend (CoroutineScope) -> BackendClient.Account {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.Account {
        val body = JSONObject().put("code", code)
        val res = BackendClient.post(baseUrl, "/api/redeem", token, body)
        return BackendClient.parseAccount(res.getJSONObject("account"))
    }
}
