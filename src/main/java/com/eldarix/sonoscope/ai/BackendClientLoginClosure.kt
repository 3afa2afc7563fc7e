/*
 * Posts the email and password without a token and builds an AuthResult from the response; a
 * missing token or account throws JSONException.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 登录：提交邮箱与密码，返回 token 与账户信息。 */
internal class BackendClientLoginClosure(
    private val baseUrl: String,
    private val email: String,
    private val password: String,
) : suspend (CoroutineScope) -> BackendClient.AuthResult {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.AuthResult {
        val body = JSONObject().put("email", email).put("password", password)
        val res = BackendClient.post(baseUrl, "/api/auth/login", null, body)
        return BackendClient.AuthResult(res.getString("token"), BackendClient.parseAccount(res.getJSONObject("account")))
    }
}
