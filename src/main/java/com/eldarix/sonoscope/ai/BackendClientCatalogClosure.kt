/*
 * Fetches the plan catalog for one product and maps each JSON plan into a BackendClient.Plan,
 * returning it with the checkout host.
 */
package com.eldarix.sonoscope.ai

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/** 读取产品的套餐目录：结账域名与各套餐。 */
internal class BackendClientCatalogClosure(
    private val baseUrl: String,
    private val product: String,
) : suspend (CoroutineScope) -> BackendClient.Catalog {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.Catalog {
        // The product name is URL-encoded so spaces or ampersands cannot break the query string.
        val res = BackendClient.get(baseUrl, "/api/catalog?product=" + URLEncoder.encode(product, "UTF-8"), null)
        val arr = res.getJSONArray("plans")
        val plans = (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // Missing plan fields fall back to the org.json defaults: "" for strings, 0 for
            // numbers and false for recurring.
            BackendClient.Plan(
                sku = p.optString("sku"),
                productId = p.optString("productId"),
                tier = p.optString("tier"),
                period = p.optString("period"),
                price = p.optInt("price"),
                recurring = p.optBoolean("recurring"),
                credits = p.optInt("credits"),
            )
        }
        // A missing "plans" array or "checkoutHost" throws JSONException instead of producing an
        // empty catalog.
        return BackendClient.Catalog(res.getString("checkoutHost"), plans)
    }
}
