/*
 * Wraps a BackendClient so that a status code and response body become its errorFor exception.
 */
package com.eldarix.sonoscope.ai

/** 非 2xx 响应转为 [BackendClient.BackendException]（错误码取自响应 JSON）。 */
internal class BackendClientExchangeClosure(
    private val client: BackendClient,
) : (Int, String) -> Exception {

    override fun invoke(code: Int, body: String): Exception = client.errorFor(code, body)
}
