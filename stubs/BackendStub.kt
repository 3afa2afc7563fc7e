// Stand-in for the maker's backend (api gateway): e-mail sign-in (send-code, register, login, reset, me, profile),
// plan catalog and checkout page, redeem, hosted AI chat (plain and SSE) and the app-update manifest and download.
// Accounts live in memory. New accounts are on the free plan and nothing here sells or unlocks one: redeem accepts
// no code and hosted AI refuses unpaid accounts. Only a test's own call to [BackendStub.grantPlan] gives a plan.
package com.eldarix.sonoscope.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub private constructor() {

    private class Account(val id: Int, val email: String, var password: String) {
        var nickname = ""
        var plan = "free"
        var until = 0L
        var monthlyUsed = 0
        var monthlyAllowance = 0
        var credits = 0
    }

    private class Release(
        val versionCode: Int, val versionName: String, val notes: String, val minSupported: Int, val bytes: ByteArray,
    ) {
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private var nextId = 1000
    @Volatile private var release: Release? = null
    @Volatile private var cutNextDownloadAt = -1L

    /** `Range` headers the download endpoint received, in order. */
    val rangeRequests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val server: HttpServer = startLoopbackServer(::route)

    /** Base URL to give the app through `SettingsStore.setBackendUrl`. */
    val baseUrl: String = server.loopbackUrl()

    fun stop() = server.stop(0)

    /** Test-only: puts the account of [email] on a paid [plan] ("vip" or "svip") for 30 days. */
    fun grantPlan(email: String, plan: String) = synchronized(this) {
        val a = accounts[email.trim().lowercase()] ?: error("no account $email")
        a.plan = plan
        a.until = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        a.monthlyAllowance = if (plan == "svip") 200 else 0
    }

    /** Offers [bytes] as the Android APK of [versionCode]; size and SHA-256 are computed here. */
    fun publishUpdate(versionCode: Int, versionName: String, bytes: ByteArray, minSupported: Int = 0, notes: String = "") {
        release = Release(versionCode, versionName, notes, minSupported, bytes)
    }

    /** The next download sends its headers for the whole body but drops the connection after [bytes] bytes. */
    fun cutNextDownloadAt(bytes: Long) { cutNextDownloadAt = bytes }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val m = ex.requestMethod
        when {
            m == "POST" && path == "/api/auth/send-code" -> sendCode(ex)
            m == "POST" && path == "/api/auth/register" -> register(ex, reset = false)
            m == "POST" && path == "/api/auth/reset" -> register(ex, reset = true)
            m == "POST" && path == "/api/auth/login" -> login(ex)
            m == "GET" && path == "/api/auth/me" -> withAccount(ex) { ex.sendJson(200, JSONObject().put("account", json(it))) }
            m == "PUT" && path == "/api/auth/profile" -> withAccount(ex) { profile(ex, it) }
            m == "GET" && path == "/api/catalog" -> catalog(ex)
            m == "GET" && path.startsWith("/checkout/") -> checkoutPage(ex)
            m == "POST" && path == "/api/redeem" -> withAccount(ex) { fail(ex, 400, "bad_code", it) }
            m == "POST" && path == "/api/ai/chat" -> withAccount(ex) { chat(ex, it) }
            m == "GET" && path == "/api/app/version" -> version(ex)
            m == "GET" && path == "/api/app/download" -> download(ex)
            else -> fail(ex, 404, "not_found")
        }
    }

    private fun fail(ex: HttpExchange, status: Int, code: String, account: Account? = null) {
        val body = JSONObject().put("error", code)
        if (account != null) body.put("account", json(account))
        ex.sendJson(status, body)
    }

    private fun json(a: Account) = JSONObject().apply {
        val paid = a.plan != "free" && a.until > System.currentTimeMillis()
        put("id", a.id)
        put("email", a.email)
        put("nickname", a.nickname)
        put("plan", if (paid) a.plan else "free")
        put("features", paid)
        put("svip", paid && a.plan == "svip")
        put("hero", false)
        put("paidTier", paid)
        put("vipUntil", if (paid) a.until else 0L)
        put("svipUntil", if (paid && a.plan == "svip") a.until else 0L)
        put("trialUntil", 0L)
        put("credits", a.credits)
        put("daily", JSONObject().put("used", 0).put("cap", 0))
        put("monthly", JSONObject().put("used", a.monthlyUsed).put("allowance", if (paid) a.monthlyAllowance else 0))
    }

    private fun validEmail(email: String) = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)

    private fun session(ex: HttpExchange, a: Account) {
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        ex.sendJson(200, JSONObject().put("token", token).put("account", json(a)))
    }

    private fun sendCode(ex: HttpExchange) {
        synchronized(this) {
            val email = ex.bodyJson().optString("email").trim().lowercase()
            if (!validEmail(email)) return fail(ex, 400, "invalid_email")
            val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
            codes[email] = code
            // No mail goes out from a stand-in: the code comes back as devCode, which the app shows.
            ex.sendJson(200, JSONObject().put("ok", true).put("devCode", code))
        }
    }

    private fun register(ex: HttpExchange, reset: Boolean) {
        synchronized(this) {
            val b = ex.bodyJson()
            val email = b.optString("email").trim().lowercase()
            val password = b.optString("password")
            if (!validEmail(email)) return fail(ex, 400, "invalid_email")
            val existing = accounts[email]
            if (reset && existing == null) return fail(ex, 404, "no_account")
            if (!reset && existing != null) return fail(ex, 409, "email_taken")
            if (codes[email] == null || codes[email] != b.optString("code")) return fail(ex, 400, "bad_code")
            if (password.length < 6) return fail(ex, 400, "weak_password")
            codes.remove(email)
            val a = existing?.also { it.password = password } ?: Account(nextId++, email, password).also { accounts[email] = it }
            session(ex, a)
        }
    }

    private fun login(ex: HttpExchange) {
        synchronized(this) {
            val b = ex.bodyJson()
            val a = accounts[b.optString("email").trim().lowercase()] ?: return fail(ex, 404, "no_account")
            if (a.password != b.optString("password")) return fail(ex, 401, "bad_credentials")
            session(ex, a)
        }
    }

    private fun withAccount(ex: HttpExchange, block: (Account) -> Unit) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val a = synchronized(this) { token?.let { tokens[it] } } ?: return fail(ex, 401, "invalid_token")
        block(a)
    }

    private fun profile(ex: HttpExchange, a: Account) {
        val nickname = ex.bodyJson().optString("nickname").trim()
        if (nickname.isEmpty() || nickname.length > 32) return fail(ex, 400, "bad_request")
        synchronized(this) { a.nickname = nickname }
        ex.sendJson(200, JSONObject().put("account", json(a)))
    }

    private fun catalog(ex: HttpExchange) {
        val product = query(ex)["product"].orEmpty()
        fun plan(tier: String, period: String, price: Int, recurring: Boolean, credits: Int) = JSONObject()
            .put("sku", "$product-$tier-$period").put("productId", "pdt_${product}_${tier}_$period").put("tier", tier)
            .put("period", period).put("price", price).put("recurring", recurring).put("credits", credits)
        val plans = JSONArray()
            .put(plan("vip", "month", 299, true, 0))
            .put(plan("svip", "month", 799, true, 0))
            .put(plan("credits", "lifetime", 499, false, 500))
        ex.sendJson(200, JSONObject().put("checkoutHost", "$baseUrl/checkout").put("plans", plans))
    }

    /** The checkout page a buy link opens; it names what was asked for and takes no payment. */
    private fun checkoutPage(ex: HttpExchange) {
        val q = query(ex)
        val html = "<html><body><h1>Checkout stand-in</h1><p>Product ${ex.requestURI.path.substringAfterLast('/')} " +
            "for account ${q["metadata_account_id"]}; no payment is taken here.</p>" +
            "<p><a href=\"${q["redirect_url"]}\">Return to the app</a></p></body></html>"
        val bytes = html.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun chat(ex: HttpExchange, a: Account) {
        val b = ex.bodyJson()
        val paid = json(a).getBoolean("paidTier")
        when {
            !paid -> return fail(ex, 403, "free_exhausted", a)
            a.plan != "svip" && a.credits <= 0 -> return fail(ex, 403, "vip_no_ai", a)
            a.monthlyUsed >= a.monthlyAllowance && a.credits <= 0 -> return fail(ex, 429, "monthly_quota_exceeded", a)
        }
        val msgs = b.optJSONArray("messages") ?: JSONArray()
        val lastUser = (msgs.length() - 1 downTo 0).map { msgs.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val reply = replyFor("SonoScope AI", "hosted", lastUser, b.optString("measurementContext"))
        synchronized(this) { if (a.monthlyUsed < a.monthlyAllowance) a.monthlyUsed++ else a.credits-- }
        if (!b.optBoolean("stream")) return ex.sendJson(200, JSONObject().put("reply", reply).put("account", json(a)))
        ex.sendSse { sse ->
            for (piece in streamPieces(reply)) sse.data(JSONObject().put("delta", piece).toString())
            sse.data(JSONObject().put("done", true).put("account", json(a)).toString())
        }
    }

    private fun version(ex: HttpExchange) {
        val current = query(ex)["version_code"]?.toIntOrNull() ?: 0
        val r = release
        val body = JSONObject().put("update_available", r != null && r.versionCode > current)
        if (r != null) body.put(
            "latest", JSONObject().put("version_code", r.versionCode).put("version_name", r.versionName)
                .put("notes", r.notes).put("size", r.bytes.size.toLong()).put("sha256", r.sha256)
                .put("min_supported", r.minSupported),
        )
        ex.sendJson(200, body)
    }

    private fun download(ex: HttpExchange) {
        val r = release ?: return fail(ex, 404, "no_release")
        val range = ex.requestHeaders.getFirst("Range")
        range?.let { rangeRequests.add(it) }
        val start = range?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: 0L
        if (start >= r.bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${r.bytes.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        ex.responseHeaders.set("ETag", "\"${r.sha256}\"")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        val length = r.bytes.size - start
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $start-${r.bytes.size - 1}/${r.bytes.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, length)
        val cut = cutNextDownloadAt.also { cutNextDownloadAt = -1L }
        val sent = if (cut in 0 until length) cut else length
        ex.responseBody.write(r.bytes, start.toInt(), sent.toInt())
        ex.responseBody.flush()
        // A cut leaves the declared length unmet; closing the exchange then drops the connection.
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        /** Starts a stand-in on 127.0.0.1 with a free port; point the app at [baseUrl]. */
        fun start(): BackendStub = BackendStub()
    }
}
