/*
 * Posts the email, new password and code without a token to the reset endpoint; the response must
 * carry a token and an account, otherwise JSONException is thrown.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 重置密码：提交邮箱、新密码与验证码，返回 token 与账户信息。 */
internal class BackendClientResetPasswordClosure(
    private val baseUrl: String,
    private val email: String,
    private val password: String,
    private val code: String,
) : suspend (CoroutineScope) -> BackendClient.AuthResult {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.AuthResult {
        val body = JSONObject().put("email", email).put("password", password).put("code", code)
        val res = BackendClient.post(baseUrl, "/api/auth/reset", null, body)
        return BackendClient.AuthResult(res.getString("token"), BackendClient.parseAccount(res.getJSONObject("account")))
    }
}
