// Stand-in for the app's backend, which cannot be had here: a small working server on the JDK's
// HttpServer (127.0.0.1, a port of its own), serving from stubs/channels.json the paths that the
// app's Api files call:
//   POST api/auth/register, api/auth/login, api/auth/logout, api/auth/heartbeat, api/auth/password,
//        api/auth/devices/{id}/remove
//   GET  api/auth/me, api/auth/devices
//   GET  api/pricing; POST api/pay/start, api/pay/otp; GET api/pay/status/{id}
//   GET  api/facets, api/home, api/channels (a page, or ?ids= a list), api/channels/{id}/mirrors
//   POST api/geo/report, api/report, api/channels/{id}/feedback, api/events/watch
//   GET  api/me/profile; DELETE api/me/profile
//   POST api/matches/follow; GET api/matches/follows
//   POST api/assistant; GET api/bulletin
//   POST api/live/start; GET api/live/poll
//   GET  api/app/version, /apk, /stream/{id}, /voice/{sid}/{seq}
// Media are generated tones in WAV (16-bit PCM), which ExoPlayer extracts and plays with no decoder:
// a channel's stream is a 10 s tone, and a translation's voice is a short tone in place of speech
// (there is no speech engine here).
// Payments are billing: this stand-in never confirms one (an OTP is refused).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class Backend(dataFile: File = File(System.getProperty("m3u.stub.data", "stubs/channels.json"))) {
    class HttpError(val status: Int, message: String, val code: String = "") : Exception(message)
    class Device(val id: Int, val deviceId: String, var name: String, var token: String, var seen: Long)
    class Watch(val channel: Int, val seconds: Int, val hour: Int)
    class Account(val id: Int, var name: String, val phone: String, var salt: ByteArray, var hash: String, val created: Long) {
        var plan = ""
        var until = 0L
        val devices = mutableListOf<Device>()
        val follows = linkedSetOf<Int>()
        val watched = mutableListOf<Watch>()
    }
    class Payment(val id: Int, val account: Account, val plan: String, val months: Int, val amount: Int) {
        var state = "pending"
        var error = ""
    }
    class Live(val channel: JSONObject, val started: Long, val voice: Boolean)

    private val data = JSONObject(dataFile.readText())
    val channels: List<JSONObject> = data.getJSONArray("channels").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val fixtures = data.getJSONArray("fixtures").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val born = System.currentTimeMillis()          // EPG and kickoff offsets count from here
    var trialDays = data.optInt("trial_days", 7)
    var deviceLimit = data.optInt("device_limit", 2)
    /** Largest page the channel search returns, whatever the client asks. */
    var pageMax = 12
    var versionCode = System.getProperty("m3u.stub.version", "8").toInt()
    var versionName = "7.${versionCode - 7}"
    var apk: ByteArray = ByteArray(64 * 1024) { (it * 31 + 7).toByte() }
    var apkSha = sha256(apk)

    val accounts = mutableListOf<Account>()
    val payments = mutableListOf<Payment>()
    private val replaced = mutableSetOf<String>()
    private val sessions = mutableMapOf<Int, Live>()
    val geoReports = mutableMapOf<String, MutableSet<Int>>()
    val reports = mutableListOf<JSONObject>()
    val feedback = mutableListOf<JSONObject>()
    private val random = SecureRandom()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { ex -> handle(ex) }
    }
    /** While set, every API path answers 503, as a backend that is down would. */
    var down = false

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): Backend { server.start(); return this }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            val path = ex.requestURI.rawPath.trim('/')
            when {
                path == "apk" -> { type = "application/vnd.android.package-archive"; apk }
                path.startsWith("stream/") -> { type = "audio/wav"; stream(path.substringAfter("stream/").toInt()) }
                path.startsWith("voice/") -> { type = "audio/wav"; tone(1500, 660) }
                else -> synchronized(this) { route(ex.requestMethod, path, query(ex), body(ex), bearer(ex)) }.toString().toByteArray()
            }
        } catch (e: HttpError) {
            status = e.status
            JSONObject().put("error", e.message).put("code", e.code).toString().toByteArray()
        } catch (e: Exception) {
            status = 400
            JSONObject().put("error", "Requête invalide : ${e.message}").toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&")
        .filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun body(ex: HttpExchange): JSONObject =
        ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject, token: String): Any {
        val seg = path.split("/")
        if (down) throw HttpError(503, "Service indisponible")
        return when {
            path == "api/auth/register" -> register(b)
            path == "api/auth/login" -> login(b)
            path == "api/pricing" -> JSONObject().put("prices", data.getJSONObject("prices")).put("trial_days", trialDays)
            path == "api/app/version" -> JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("notes", "Version $versionName : corrections et améliorations.").put("apk_url", "/apk")
                .put("size", apk.size).put("sha256", apkSha)
            else -> {
                val (account, device) = auth(token)
                device.seen = now()
                val access = access(account)
                when {
                    path == "api/auth/me" -> JSONObject().put("user", user(account)).put("support", data.optString("support"))
                    path == "api/auth/heartbeat" -> JSONObject().put("user", user(account))
                    path == "api/auth/logout" -> { account.devices.remove(device); JSONObject() }
                    path == "api/auth/password" -> password(account, b)
                    path == "api/auth/devices" -> devices(account, device)
                    seg.size == 5 && path.startsWith("api/auth/devices/") && seg[4] == "remove" -> {
                        account.devices.removeAll { it.id == seg[3].toInt() }; JSONObject()
                    }
                    path == "api/pay/start" -> payStart(account, b)
                    path == "api/pay/otp" -> payOtp(account, b)
                    path.startsWith("api/pay/status/") -> payment(account, seg[3].toInt()).let { p ->
                        JSONObject().put("payment", payJson(p)).put("user", user(account))
                    }
                    path == "api/facets" -> facets()
                    path == "api/home" -> home(account, access, q)
                    path == "api/channels" && q.containsKey("ids") -> JSONArray(q.getValue("ids").split(",")
                        .mapNotNull { id -> channels.find { it.getInt("id") == id.trim().toIntOrNull() } }.map { ch(it, access) })
                    path == "api/channels" -> page(access, q)
                    seg.size == 4 && seg[1] == "channels" && seg[3] == "mirrors" -> mirrors(seg[2].toInt(), access)
                    seg.size == 4 && seg[1] == "channels" && seg[3] == "feedback" -> {
                        feedback.add(JSONObject(b.toString()).put("channel_id", seg[2].toInt()).put("account", account.id)); JSONObject()
                    }
                    path == "api/report" -> { reports.add(b); JSONObject() }
                    path == "api/geo/report" -> geoReport(b)
                    path == "api/events/watch" -> {
                        account.watched.add(Watch(b.getInt("channel_id"), b.getInt("seconds"), b.optInt("hour"))); JSONObject()
                    }
                    path == "api/me/profile" && method == "DELETE" -> { account.watched.clear(); JSONObject() }
                    path == "api/me/profile" -> profile(account)
                    path == "api/matches/follow" -> {
                        val id = b.getInt("fixture_id")
                        if (b.optBoolean("on")) account.follows.add(id) else account.follows.remove(id); JSONObject()
                    }
                    path == "api/matches/follows" -> JSONObject().put("follows", JSONArray(account.follows.mapNotNull { id ->
                        fixtures.find { it.getInt("id") == id }?.let { follow(it) } }))
                    path == "api/assistant" -> assistant(access, b)
                    path == "api/bulletin" -> bulletin(access, q)
                    path == "api/live/start" -> liveStart(access, b)
                    path == "api/live/poll" -> livePoll(q)
                    else -> throw HttpError(404, "Introuvable : $path")
                }
            }
        }
    }

    // --- Accounts, devices, access ---

    private fun now() = System.currentTimeMillis()

    private fun hash(pw: String, salt: ByteArray): String = Base64.getEncoder().encodeToString(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw.toCharArray(), salt, 10_000, 256)).encoded)

    private fun newToken() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun register(b: JSONObject): JSONObject {
        val phone = b.optString("phone").trim()
        val pw = b.optString("password")
        if (phone.isEmpty() || pw.isEmpty()) throw HttpError(400, "Téléphone et mot de passe obligatoires")
        if (accounts.any { it.phone == phone }) throw HttpError(409, "Ce numéro a déjà un compte. Connectez-vous.")
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val a = Account(accounts.size + 1, b.optString("name").trim(), phone, salt, hash(pw, salt), now())
        accounts.add(a)
        return signIn(a, b)
    }

    private fun login(b: JSONObject): JSONObject {
        val a = accounts.find { it.phone == b.optString("phone").trim() }
        if (a == null || hash(b.optString("password"), a.salt) != a.hash) throw HttpError(401, "Numéro ou mot de passe incorrect")
        return signIn(a, b)
    }

    /** Opens the device's session; past the limit, the device seen least recently is replaced. */
    private fun signIn(a: Account, b: JSONObject): JSONObject {
        val token = newToken()
        val deviceId = b.optString("device_id")
        val known = a.devices.find { it.deviceId == deviceId }
        if (known != null) { known.token = token; known.seen = now() }
        else {
            while (a.devices.size >= deviceLimit) a.devices.minBy { it.seen }.let { replaced.add(it.token); a.devices.remove(it) }
            a.devices.add(Device((a.devices.maxOfOrNull { it.id } ?: 0) + 1, deviceId, b.optString("device_name"), token, now()))
        }
        return JSONObject().put("token", token).put("user", user(a))
    }

    private fun auth(token: String): Pair<Account, Device> {
        if (token in replaced) throw HttpError(401, "Votre compte a été ouvert sur un autre appareil", "device_replaced")
        for (a in accounts) a.devices.find { it.token == token && token.isNotEmpty() }?.let { return a to it }
        throw HttpError(401, "Session expirée", "unauthorized")
    }

    private fun password(a: Account, b: JSONObject): JSONObject {
        if (hash(b.optString("old"), a.salt) != a.hash) throw HttpError(403, "Ancien mot de passe incorrect")
        if (b.optString("new").isEmpty()) throw HttpError(400, "Nouveau mot de passe vide")
        a.hash = hash(b.optString("new"), a.salt)
        return JSONObject()
    }

    private fun devices(a: Account, current: Device) = JSONObject().put("limit", deviceLimit).put("devices", JSONArray(a.devices.map {
        JSONObject().put("id", it.id).put("name", it.name).put("ago_min", (now() - it.seen) / 60_000)
            .put("current", it === current).put("active", now() - it.seen < 10 * 60_000)
    }))

    private val plans = listOf("simple", "traduction", "proplus")

    fun access(a: Account): JSONObject {
        val trialEnd = a.created + trialDays * DAY
        val rank = if (a.until > now()) plans.indexOf(a.plan) else -1
        val mode = when { rank >= 0 -> "paid"; now() < trialEnd -> "trial"; else -> "expired" }
        val until = if (rank >= 0) a.until else trialEnd
        return JSONObject().put("mode", mode).put("plan", if (rank >= 0) a.plan else "")
            .put("watch", mode != "expired").put("translation", rank >= 1)
            .put("assistant", mode == "trial" || rank >= 2).put("presenter", rank >= 2)
            .put("until", until / 1000).put("days_left", ceil((until - now()).coerceAtLeast(0) / DAY.toDouble()).toInt())
    }

    private fun user(a: Account) = JSONObject().put("id", a.id).put("name", a.name).put("phone", a.phone)
        .put("access", access(a)).put("code", "M3U-${1000 + a.id}")

    // --- Payments (billing: never confirmed here) ---

    private fun payStart(a: Account, b: JSONObject): JSONObject {
        val plan = b.optString("plan")
        val months = b.optInt("months")
        val price = data.getJSONObject("prices").optInt(plan, -1)
        if (price < 0) throw HttpError(400, "Formule inconnue")
        if (months !in 1..12) throw HttpError(400, "Durée invalide")
        if (b.optString("phone").isBlank()) throw HttpError(400, "Numéro Mobile Money obligatoire")
        val p = Payment(payments.size + 1, a, plan, months, price * months)
        payments.add(p)
        return JSONObject().put("payment", payJson(p))
    }

    private fun payOtp(a: Account, b: JSONObject): JSONObject {
        val p = payment(a, b.getInt("payment_id"))
        if (p.state == "pending") { p.state = "failed"; p.error = "Paiement refusé par l'opérateur : code non validé." }
        return JSONObject().put("payment", payJson(p)).put("user", user(a))
    }

    private fun payment(a: Account, id: Int) = payments.find { it.id == id && it.account === a } ?: throw HttpError(404, "Paiement introuvable")

    private fun payJson(p: Payment) = JSONObject().put("id", p.id).put("plan", p.plan).put("months", p.months)
        .put("amount", p.amount).put("state", p.state).put("ussd", "").put("error", p.error)

    // --- Channels ---

    private fun prog(p: JSONArray?) = p?.let {
        JSONObject().put("title", it.getString(0)).put("start", (born + it.getLong(1) * 60_000) / 1000).put("stop", (born + it.getLong(2) * 60_000) / 1000)
    }

    private fun onAir(c: JSONObject): Boolean = c.optJSONArray("now")?.let { born + it.getLong(2) * 60_000 > now() } == true

    fun ch(c: JSONObject, access: JSONObject): JSONObject {
        val watch = access.optBoolean("watch")
        return JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("logo", "").put("grp", c.getString("category"))
            .put("url", if (watch) "$url/stream/${c.getInt("id")}" else "").put("country", c.getString("country")).put("cc", c.getString("cc"))
            .put("language", c.getString("language")).put("category", c.getString("category"))
            .put("now", if (onAir(c)) prog(c.optJSONArray("now")) else null).put("next", prog(c.optJSONArray("next")))
            .put("geo", c.optBoolean("geo")).put("locked", !watch).put("unverified", c.optBoolean("unverified"))
            .put("football_score", c.optDouble("football_score", -1.0)).put("works_here", !c.optBoolean("geo"))
    }

    /** Score order, with the viewer's language and country first. */
    private fun ranked(lang: String?, cc: String?) = channels.sortedWith(compareByDescending<JSONObject> {
        it.getDouble("score") + (if (it.getString("language") == lang) 1.0 else 0.0) + (if (it.getString("cc") == cc) 0.5 else 0.0)
    }.thenBy { it.getInt("id") })

    private fun facetList(key: String, code: String? = null) = JSONArray(channels.groupBy { it.getString(key) }.entries
        .sortedWith(compareByDescending<Map.Entry<String, List<JSONObject>>> { it.value.size }.thenBy { it.key }).map { (name, list) ->
            JSONObject().put("name", name).put("count", list.size).put("code", code?.let { list[0].getString(it) } ?: "")
        })

    private fun facets() = JSONObject().put("countries", facetList("country", "cc")).put("languages", facetList("language"))
        .put("categories", facetList("category"))

    private fun page(access: JSONObject, q: Map<String, String>): JSONObject {
        val text = q["q"].orEmpty().trim().lowercase()
        val found = ranked(q["lang"], q["cc"]).filter { c ->
            (text.isEmpty() || listOf("name", "category", "country").any { c.getString(it).lowercase().contains(text) } ||
                c.optJSONArray("now")?.getString(0)?.lowercase()?.contains(text) == true) &&
                (q["category"] == null || c.getString("category") == q["category"]) &&
                (q["language"] == null || c.getString("language") == q["language"]) &&
                (q["country"] == null || c.getString("cc") == q["country"])
        }
        val offset = q["offset"]?.toInt() ?: 0
        val limit = minOf(q["limit"]?.toInt() ?: pageMax, pageMax)
        val items = found.drop(offset).take(limit)
        return JSONObject().put("items", JSONArray(items.map { ch(it, access) })).put("total", found.size)
            .put("has_more", offset + items.size < found.size)
    }

    /** Other channels showing the same programme now, the geo-blocked ones left out. */
    private fun mirrors(id: Int, access: JSONObject): JSONArray {
        val title = channels.find { it.getInt("id") == id }?.optJSONArray("now")?.getString(0) ?: return JSONArray()
        return JSONArray(channels.filter { it.getInt("id") != id && !it.optBoolean("geo") && it.optJSONArray("now")?.getString(0) == title }
            .map { ch(it, access) })
    }

    private fun geoReport(b: JSONObject): JSONObject {
        val hidden = geoReports.getOrPut(b.optString("cc")) { mutableSetOf() }
        val results = b.optJSONArray("results") ?: JSONArray()
        for (i in 0 until results.length()) results.getJSONObject(i).let {
            if (it.optBoolean("ok")) hidden.remove(it.getInt("id")) else hidden.add(it.getInt("id"))
        }
        return JSONObject().put("hidden", JSONArray(hidden.toList()))
    }

    private fun stream(id: Int): ByteArray {
        val c = channels.find { it.getInt("id") == id } ?: throw HttpError(404, "Chaîne inconnue")
        if (c.optBoolean("geo")) throw HttpError(403, "Non disponible dans votre pays")
        return tone(10_000, 220 + 20 * id)
    }

    /** A sine tone of [ms] at [hz] as a WAV: 16-bit mono PCM at 8 kHz. */
    private fun tone(ms: Int, hz: Int): ByteArray {
        val n = 8 * ms
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        repeat(n) { b.putShort((sin(2 * PI * hz * it / 8000) * 8000).toInt().toShort()) }
        return b.array()
    }

    // --- Home, matches ---

    private fun match(f: JSONObject, a: Account, access: JSONObject): JSONObject {
        val kickoff = born + f.getLong("kickoff") * 60_000
        val live = now() in kickoff until kickoff + 115 * 60_000
        val finished = now() >= kickoff + 115 * 60_000
        val chs = f.getJSONArray("channels").let { ids -> List(ids.length()) { ids.getInt(it) } }
        return JSONObject().put("id", f.getInt("id")).put("league", f.getString("league")).put("home", f.getString("home"))
            .put("away", f.getString("away")).put("home_logo", "").put("away_logo", "").put("kickoff", kickoff / 1000)
            .put("live", live).put("finished", finished).put("confirmed", chs.isNotEmpty())
            .put("alertable", !live && !finished).put("followed", f.getInt("id") in a.follows)
            .put("channels", JSONArray(chs.mapNotNull { id -> channels.find { it.getInt("id") == id } }.map { ch(it, access) }))
    }

    private fun follow(f: JSONObject): JSONObject {
        val first = f.getJSONArray("channels").optInt(0, 0)
        return JSONObject().put("id", f.getInt("id")).put("league", f.getString("league")).put("home", f.getString("home"))
            .put("away", f.getString("away")).put("kickoff", (born + f.getLong("kickoff") * 60_000) / 1000)
            .put("confirmed", first > 0).put("channel_id", first)
            .put("channel", channels.find { it.getInt("id") == first }?.getString("name") ?: "")
    }

    private fun home(a: Account, access: JSONObject, q: Map<String, String>): JSONObject {
        val ranked = ranked(q["lang"], q["country"])
        val sections = JSONArray()
        sections.put(JSONObject().put("id", "hero").put("title", "À la une").put("style", "hero")
            .put("channels", JSONArray(ranked.filter { onAir(it) }.take(5).map { ch(it, access) })))
        sections.put(JSONObject().put("id", "matches").put("title", "Matchs du jour").put("subtitle", "Touchez un match : chaînes et alerte")
            .put("style", "matches").put("matches", JSONArray(fixtures.map { match(it, a, access) })))
        ranked.groupBy { it.getString("category") }.entries.sortedByDescending { it.value.size }.forEach { (cat, list) ->
            sections.put(JSONObject().put("id", "cat-$cat").put("title", cat).put("style", "row").put("category", cat)
                .put("channels", JSONArray(list.take(4).map { ch(it, access) })))
        }
        return JSONObject().put("sections", sections)
    }

    // --- Viewing profile ---

    private fun profile(a: Account): JSONObject {
        val total = a.watched.sumOf { it.seconds }
        fun shares(key: String) = JSONArray(a.watched.groupBy { w -> channels.first { it.getInt("id") == w.channel }.getString(key) }
            .mapValues { (_, l) -> l.sumOf { it.seconds } }.entries.sortedByDescending { it.value }
            .map { JSONObject().put("name", it.key).put("pct", if (total == 0) 0 else it.value * 100 / total) })
        val top = a.watched.groupBy { it.channel }.mapValues { (_, l) -> l.sumOf { it.seconds } }.entries.sortedByDescending { it.value }
            .take(5).map { e -> JSONObject().put("name", channels.first { it.getInt("id") == e.key }.getString("name")) }
        val hour = a.watched.groupBy { it.hour }.maxByOrNull { (_, l) -> l.sumOf { it.seconds } }?.key
        val time = when (hour) { null -> ""; in 5..11 -> "le matin"; in 12..17 -> "l'après-midi"; in 18..22 -> "le soir"; else -> "la nuit" }
        return JSONObject().put("minutes", (total + 59) / 60).put("categories", shares("category")).put("languages", shares("language"))
            .put("channels", JSONArray(top)).put("favorite_time", time)
    }

    // --- Assistant, bulletin, live translation (no language or speech engine here) ---

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }

    private fun assistant(access: JSONObject, b: JSONObject): JSONObject {
        val asked = words(b.optString("message"))
        fun hits(c: JSONObject) = words(listOf("name", "category", "language", "country").joinToString(" ") { c.getString(it) } + " " +
            (c.optJSONArray("now")?.getString(0) ?: "") + " " + (c.optJSONArray("next")?.getString(0) ?: ""))
            .let { w -> asked.filter { a -> w.any { it.startsWith(a) || a.startsWith(it) } } }
        val found = ranked(null, b.optString("country")).map { it to hits(it) }.filter { it.second.isNotEmpty() }
            .sortedByDescending { it.second.size }.take(6)
        val reply = if (found.isEmpty()) "Je n'ai trouvé aucune chaîne pour « ${b.optString("message")} ». Essayez un sport, un genre ou un nom de chaîne."
        else "Pour « ${found.flatMap { it.second }.distinct().joinToString(", ")} », je vous propose : " +
            found.joinToString(", ") { it.first.getString("name") } + "."
        return JSONObject().put("reply", reply).put("channels", JSONArray(found.map { ch(it.first, access) }))
    }

    private fun hhmm(ms: Long, tzMin: Int): String = ((ms / 60_000 + tzMin) % (24 * 60)).let { "%02d:%02d".format(it / 60, it % 60) }

    private fun bulletin(access: JSONObject, q: Map<String, String>): JSONObject {
        val tz = q["tz"]?.toIntOrNull() ?: 0
        val segs = ranked(q["lang"], q["country"]).filter { onAir(it) }.take(5).map { c ->
            val now = c.getJSONArray("now").getString(0)
            val next = c.optJSONArray("next")
            val text = "Sur ${c.getString("name")}, en ce moment : $now." +
                (next?.let { " Puis à ${hhmm(born + it.getLong(1) * 60_000, tz)} : ${it.getString(0)}." } ?: "")
            JSONObject().put("id", "b${c.getInt("id")}").put("tag", c.getString("category")).put("title", now)
                .put("text", text).put("channel", ch(c, access)).put("image", "")
        }
        return JSONObject().put("segments", JSONArray(segs))
    }

    private fun liveStart(access: JSONObject, b: JSONObject): JSONObject {
        if (!access.optBoolean("translation")) throw HttpError(403, "La traduction n'est pas comprise dans votre formule")
        val c = channels.find { it.getInt("id") == b.getInt("channel_id") } ?: throw HttpError(404, "Chaîne inconnue")
        val sid = sessions.size + 1
        sessions[sid] = Live(c, now(), b.optBoolean("audio"))
        return JSONObject().put("sid", sid).put("src_lang", c.getString("language")).put("voice", b.optBoolean("audio"))
    }

    /** Segments come from the channel's EPG text, one every 2.5 s since the session started. */
    private fun livePoll(q: Map<String, String>): JSONObject {
        val live = sessions[q["sid"]?.toIntOrNull()] ?: return JSONObject().put("status", "gone").put("server_ms", now())
        val c = live.channel
        val lines = listOfNotNull(c.optJSONArray("now")?.getString(0), c.optJSONArray("next")?.let { "Ensuite : ${it.getString(0)}" },
            "${c.getString("name")}, ${c.getString("category")}")
        val after = q["after"]?.toIntOrNull() ?: 0
        val due = ((now() - live.started) / 2500 + 1).toInt()
        val segs = (after + 1..due).map { n ->
            JSONObject().put("seq", n).put("t", live.started + (n - 1) * 2500L).put("dur", 2500).put("src", c.getString("language"))
                .put("text", lines[(n - 1) % lines.size]).put("gender", "").put("spk", 0)
                .put("audio", if (live.voice) "/voice/${q["sid"]}/$n" else JSONObject.NULL)
        }
        return JSONObject().put("status", "live").put("error", "").put("server_ms", now()).put("segments", JSONArray(segs))
    }

    companion object {
        const val DAY = 86_400_000L
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
