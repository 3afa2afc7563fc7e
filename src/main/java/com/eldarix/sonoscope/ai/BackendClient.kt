/*
 * Talks to a JSON-over-HTTP gateway for accounts, plan catalog and chat, and returns parsed
 * objects or throws. Each public suspend call switches to Dispatchers.IO and hands its work to a
 * closure object. The internal get, post and put calls go through request, which tries candidate
 * base URLs in order and calls remember on the first base that answers, so candidates puts that
 * base first next time. The only shared mutable state is resolvedBase, which remember writes and
 * candidates reads. streamExchange reads a server-sent-event chat reply, and errorFor turns a
 * failed HTTP status into a BackendException.
 */
package com.eldarix.sonoscope.ai

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 市场网关客户端：账号、试用、订阅与受限托管 AI。所有网络跑在 IO 线程，
 * 调用方拿到的是已解析的领域对象或异常。
 */
object BackendClient {

    /**
     * Default gateway base; being in DEFAULT_BASES is what lets a caller's base URL take part in
     * fallback.
     */
    const val DEFAULT_BASE = "https://api.gateway.example"

    // 候选顺序：已知可达的端点优先，其余按列表顺序。这是跨域名的静默回退。
    private val DEFAULT_BASES = listOf(DEFAULT_BASE)

    /**
     * Last default base that completed an exchange, null until one succeeds; volatile so a write
     * from one IO thread is seen by candidates on another, with no locking, so concurrent
     * successes leave whichever wrote last.
     */
    @Volatile private var resolvedBase: String? = null

    /**
     * A base outside DEFAULT_BASES is returned alone, so it gets no fallback; a default base gives
     * the whole list with the remembered one moved first, e.g. list [A, B] with resolvedBase B
     * gives [B, A].
     */
    internal fun candidates(baseUrl: String): List<String> {
        // Trailing slashes are trimmed so that a base ending in "/" still matches its entry in
        // DEFAULT_BASES.
        val requested = baseUrl.trimEnd('/')
        if (requested !in DEFAULT_BASES) return listOf(requested)
        val resolved = resolvedBase
        return if (resolved == null) DEFAULT_BASES
        else listOf(resolved) + DEFAULT_BASES.filter { it != resolved }
    }

    /**
     * Only default bases are recorded, so a custom base never becomes the preferred fallback.
     */
    internal fun remember(base: String) {
        if (base in DEFAULT_BASES) resolvedBase = base
    }

    /** 这类错误表示请求没有送达服务器（连不上 / 没 DNS 记录 / 路由不可达 / TLS 握手失败）。
     *  唯有这类允许非 GET 请求换个域名重发；其余网络异常，请求可能已在途，POST 不重发。 */
    internal fun neverDelivered(e: IOException): Boolean =
        e is ConnectException ||
            e is UnknownHostException ||
            e is NoRouteToHostException ||
            e is SSLHandshakeException

    /**
     * 用户可见的账号快照（形状对应服务端 account 对象）。[features] 缺省时按 [plan] 是否为
     * "free" 推断。配额两组条独立:[dailyUsed] 跟 [dailyCap],[monthlyUsed] 跟 [monthlyAllowance]。
     */
    class Account(
        val id: Int,
        val email: String?,
        val nickname: String,
        val plan: String,
        val features: Boolean,
        val svip: Boolean,
        val hero: Boolean,
        val paidTier: Boolean,
        val vipUntil: Long,
        val svipUntil: Long,
        val trialUntil: Long,
        val credits: Int,
        val dailyUsed: Int,
        val dailyCap: Int,
        val monthlyUsed: Int,
        val monthlyAllowance: Int,
    )

    /**
     * Token and account come back together from the register, login and password-reset calls.
     */
    class AuthResult(val token: String, val account: Account)
    class Plan(
        val sku: String,
        val productId: String,
        val tier: String,
        val period: String,
        val price: Int,
        val recurring: Boolean,
        val credits: Int,
    )
    class Catalog(val checkoutHost: String, val plans: List<Plan>)
    /**
     * account is null when the final stream event carried no account object.
     */
    class ChatResult(val reply: String, val account: Account?)

    /** [code] 为错误码：服务端 error 字段，缺失时为 http_<状态码>。 */
    class BackendException(
        val code: String,
        message: String,
        val account: Account? = null,
    ) : Exception(message)

    /**
     * Exact match on three codes; null or any other code, including an http_<status> fallback,
     * gives false.
     */
    fun isAuthError(code: String?): Boolean =
        code == "invalid_token" || code == "user_not_found" || code == "suspended"

    /**
     * Each wrapper below runs its closure on the IO dispatcher; the result or the exception
     * reaches the caller after switching back.
     */
    suspend fun sendCode(baseUrl: String, email: String): String? =
        withContext(Dispatchers.IO, BackendClientSendCodeClosure(baseUrl, email))

    suspend fun register(baseUrl: String, email: String, password: String, code: String): AuthResult =
        withContext(Dispatchers.IO, BackendClientRegisterClosure(baseUrl, email, password, code))

    suspend fun login(baseUrl: String, email: String, password: String): AuthResult =
        withContext(Dispatchers.IO, BackendClientLoginClosure(baseUrl, email, password))

    suspend fun resetPassword(baseUrl: String, email: String, code: String, password: String): AuthResult =
        withContext(Dispatchers.IO, BackendClientResetPasswordClosure(baseUrl, email, password, code))

    suspend fun me(baseUrl: String, token: String): Account =
        withContext(Dispatchers.IO, BackendClientMeClosure(baseUrl, token))

    suspend fun catalog(baseUrl: String, product: String): Catalog =
        withContext(Dispatchers.IO, BackendClientCatalogClosure(baseUrl, product))

    suspend fun updateProfile(baseUrl: String, token: String, nickname: String): Account =
        withContext(Dispatchers.IO, BackendClientUpdateProfileClosure(baseUrl, token, nickname))

    suspend fun redeem(baseUrl: String, token: String, code: String): Account =
        withContext(Dispatchers.IO, BackendClientRedeemClosure(baseUrl, token, code))

    suspend fun chat(
        baseUrl: String, token: String, messages: List<ChatMessage>, measurementContext: String,
    ): ChatResult = withContext(Dispatchers.IO, BackendClientChatClosure(baseUrl, token, messages, measurementContext))

    suspend fun chatStream(
        baseUrl: String, token: String, messages: List<ChatMessage>, measurementContext: String,
        onDelta: (String) -> Unit,
    ): ChatResult = withContext(
        Dispatchers.IO,
        BackendClientChatStreamClosure(messages, measurementContext, baseUrl, token, onDelta),
    )

    /**
     * The "stream" key is written only when true and measurementContext only when non-empty, while
     * messages keep their list order; one message with empty context and stream false gives just
     * {"messages":[{"role":…,"content":…}]}.
     */
    internal fun chatBody(messages: List<ChatMessage>, measurementContext: String, stream: Boolean) = JSONObject().apply {
        if (stream) put("stream", true)
        put("messages", JSONArray().apply {
            for (m in messages) put(JSONObject().put("role", m.role).put("content", m.content))
        })
        if (measurementContext.isNotEmpty()) put("measurementContext", measurementContext)
    }

    /** 逐行读 SSE 的 data: 事件：delta 累积并回调 [onDelta],done 带回 account 收尾,error 直接抛出;
     *  没等到 done 就断流视为截断。 */
    internal fun streamExchange(
        conn: HttpURLConnection,
        token: String,
        body: JSONObject,
        onDelta: (String) -> Unit,
    ): ChatResult {
        conn.prepareJson("POST", authHeader(token), body, accept = "text/event-stream")
        // Reading responseCode sends the request and waits for the status; any status outside 2xx
        // ends up as a thrown BackendException.
        val code = conn.responseCode
        if (code !in 200..299) {
            // A missing error body becomes "", so errorFor falls back to http_<status>.
            val text = conn.errorStream?.let { stream ->
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.orEmpty()
            throw errorFor(code, text)
        }
        val reply = StringBuilder()
        var account: Account? = null
        var done = false
        // Reading stops at a done event, a [DONE] line or end of stream; a [DONE] line ends the
        // loop without setting done, so the call succeeds only if a done event came first.
        conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (!done) {
                val line = reader.readLine() ?: break
                // Lines that do not begin with "data:", such as event names, comments and blank
                // separators, are skipped.
                if (!line.startsWith("data:")) continue
                // Drops the five-character "data:" prefix; trim removes the optional space after
                // it.
                val data = line.substring(5).trim()
                if (data.isEmpty()) continue
                if (data == "[DONE]") break
                // Payloads that are not JSON objects are skipped silently, not treated as errors.
                val ev = runCatching { JSONObject(data) }.getOrNull() ?: continue
                // Branch order matters: an event that has a delta is handled as a delta even if it
                // also carries done or error.
                when {
                    ev.has("delta") -> {
                        val piece = ev.getString("delta")
                        reply.append(piece)
                        // The callback runs on the reading thread before the next line is read, so
                        // a slow callback slows reading.
                        onDelta(piece)
                    }
                    ev.optBoolean("done") -> {
                        account = ev.optJSONObject("account")?.let(::parseAccount)
                        done = true
                    }
                    ev.has("error") -> {
                        // {"error":"quota"} with no detail gives code and message both "quota"; an
                        // empty error string gives code "ai_error".
                        val errorCode = ev.optString("error").ifEmpty { "ai_error" }
                        val detail = ev.optString("detail").ifEmpty { ev.optString("error") }
                        throw BackendException(errorCode, detail)
                    }
                }
            }
        }
        if (!done) throw BackendException("stream_truncated", "stream ended before completion")
        return ChatResult(reply.toString(), account)
    }

    /**
     * Missing fields default to 0, false or "free", and a missing daily or monthly object yields
     * zero counters; org.json isNull is true for absent keys too, so a missing email gives null
     * and a missing nickname gives "".
     */
    fun parseAccount(o: JSONObject): Account {
        val daily = o.optJSONObject("daily") ?: JSONObject()
        val monthly = o.optJSONObject("monthly") ?: JSONObject()
        return Account(
            id = o.optInt("id", 0),
            email = if (o.isNull("email")) null else o.optString("email"),
            nickname = if (o.isNull("nickname")) "" else o.optString("nickname", ""),
            plan = o.optString("plan", "free"),
            features = o.optBoolean("features", o.optString("plan", "free") != "free"),
            svip = o.optBoolean("svip", false),
            hero = o.optBoolean("hero", false),
            paidTier = o.optBoolean("paidTier", false),
            vipUntil = o.optLong("vipUntil", 0L),
            svipUntil = o.optLong("svipUntil", 0L),
            trialUntil = o.optLong("trialUntil", 0L),
            credits = o.optInt("credits", 0),
            dailyUsed = daily.optInt("used", 0),
            dailyCap = daily.optInt("cap", 0),
            monthlyUsed = monthly.optInt("used", 0),
            monthlyAllowance = monthly.optInt("allowance", 0),
        )
    }

    /**
     * Writes the same shape parseAccount reads, with features stored explicitly, so parsing the
     * result gives back equal values instead of re-deriving features.
     */
    fun accountToJson(a: Account): JSONObject = JSONObject().apply {
        put("id", a.id)
        // A null email is written as JSONObject.NULL so the key stays present and parses back as
        // null.
        put("email", a.email ?: JSONObject.NULL)
        put("nickname", a.nickname)
        put("plan", a.plan)
        put("features", a.features)
        put("svip", a.svip)
        put("hero", a.hero)
        put("paidTier", a.paidTier)
        put("vipUntil", a.vipUntil)
        put("svipUntil", a.svipUntil)
        put("trialUntil", a.trialUntil)
        put("credits", a.credits)
        put("daily", JSONObject().put("used", a.dailyUsed).put("cap", a.dailyCap))
        put("monthly", JSONObject().put("used", a.monthlyUsed).put("allowance", a.monthlyAllowance))
    }

    /**
     * Only GET may move on to another base after any IOException; POST and PUT move on only for
     * failures neverDelivered accepts.
     */
    @Throws(IOException::class)
    internal suspend fun get(baseUrl: String, path: String, token: String?): JSONObject =
        request("GET", baseUrl, path, token, null)

    @Throws(IOException::class)
    internal suspend fun post(baseUrl: String, path: String, token: String?, body: JSONObject): JSONObject =
        request("POST", baseUrl, path, token, body)

    @Throws(IOException::class)
    internal suspend fun put(baseUrl: String, path: String, token: String?, body: JSONObject): JSONObject =
        request("PUT", baseUrl, path, token, body)

    /** 依次尝试候选基址;只有 GET 或未送达的失败才换下一个,继续回退时把前一次失败挂到本次异常的 suppressed 上。 */
    @Throws(IOException::class)
    private suspend fun request(
        method: String,
        baseUrl: String,
        path: String,
        token: String?,
        body: JSONObject?,
    ): JSONObject {
        val bases = candidates(baseUrl)
        var previous: IOException? = null
        for ((index, base) in bases.withIndex()) {
            try {
                // remember runs only after a full exchange, so a base that fails midway is never
                // preferred.
                val result = exchangeOn(base + path, method, token, body)
                remember(base)
                return result
            } catch (e: IOException) {
                // Throws CancellationException if the coroutine was cancelled, so a cancelled call
                // does not go on to the next base.
                coroutineContext.ensureActive()
                val retryable = method == "GET" || neverDelivered(e)
                // E.g. POST on [A, B] with a read timeout on A is thrown at once, since the body
                // may already have arrived, while a ConnectException on A moves on to B.
                if (index == bases.lastIndex || !retryable) throw e
                previous?.let { e.addSuppressed(it) }
                previous = e
            }
        }
        throw IllegalStateException("no candidate bases")
    }

    internal suspend fun exchangeOn(url: String, method: String, token: String?, body: JSONObject?): JSONObject =
        httpScope(url) { conn -> exchange(conn, method, token, body) }

    private fun exchange(conn: HttpURLConnection, method: String, token: String?, body: JSONObject?): JSONObject {
        // The connection is prepared with method, optional bearer header and body before readJson
        // reads the response.
        conn.prepareJson(method, authHeader(token), body)
        return conn.readJson(BackendClientExchangeClosure(this))
    }

    /**
     * A null token sends no Authorization header, for calls made before login.
     */
    private fun authHeader(token: String?): Map<String, String> =
        if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()

    /** 错误码与消息取自响应 JSON 的 error 字段;解析失败时退回 HTTP 状态码与原文前 200 字。 */
    internal fun errorFor(code: Int, text: String): BackendException {
        val json = runCatching { JSONObject(text) }.getOrNull()
        val error = json?.optString("error")?.takeIf { it.isNotEmpty() }
        // An account in the error body is attached when it parses; a parse failure just leaves it
        // null.
        val account = json?.optJSONObject("account")?.let { runCatching { parseAccount(it) }.getOrNull() }
        return BackendException(
            error ?: "http_$code",
            error ?: "HTTP $code: ${text.take(200)}",
            account,
        )
    }
}
