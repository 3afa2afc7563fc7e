/*
 * Posts the email, password and code without a token and returns the new token and account; a
 * missing field in the response throws JSONException.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 注册：提交邮箱、密码与验证码，返回 token 与账户信息。 */
internal class BackendClientRegisterClosure(
    private val baseUrl: String,
    private val email: String,
    private val password: String,
    private val code: String,
) : suspend (CoroutineScope) -> BackendClient.AuthResult {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.AuthResult {
        val body = JSONObject().put("email", email).put("password", password).put("code", code)
        val res = BackendClient.post(baseUrl, "/api/auth/register", null, body)
        return BackendClient.AuthResult(res.getString("token"), BackendClient.parseAccount(res.getJSONObject("account")))
    }
}
