/*
 * Fetches the signed-in account with the token; a response without an "account" object throws
 * JSONException.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope

/** 读取当前登录账户的信息。 */
internal class BackendClientMeClosure(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> BackendClient.Account {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.Account {
        val res = BackendClient.get(baseUrl, "/api/auth/me", token)
        return BackendClient.parseAccount(res.getJSONObject("account"))
    }
}
