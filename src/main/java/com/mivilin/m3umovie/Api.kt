package com.mivilin.m3umovie

import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client HTTP de l'API M3U Movie. */
object Api {

    // Client par défaut (appels courts) et client "lent" (lecture jusqu'à 100 s) pour les
    // réponses longues.
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    private val slow: OkHttpClient = client.newBuilder().readTimeout(100, TimeUnit.SECONDS).build()
    private val JSON = "application/json".toMediaType()

    /** Construit une URL absolue sur le backend ; les paramètres vides sont ignorés. */
    private fun url(path: String, params: Map<String, String> = emptyMap()): HttpUrl {
        val b = "https://api.example".trimEnd('/').toHttpUrl().newBuilder().addPathSegments(path.trim('/'))
        params.forEach { (k, v) -> if (v.isNotEmpty()) b.addQueryParameter(k, v) }
        return b.build()
    }

    /** Appel REST générique (GET, POST JSON ou DELETE, avec jeton + identifiant d'appareil). */
    private fun call(
        path: String,
        params: Map<String, String> = emptyMap(),
        post: JSONObject? = null,
        slowRead: Boolean = false,
        delete: Boolean = false
    ): String {
        val b = Request.Builder().url(url(path, params))
        if (Session.token.isNotEmpty()) b.header("Authorization", "Bearer ${Session.token}")
        b.header("X-Device-Id", Prefs.deviceId)
        if (post != null) b.post(post.toString().toRequestBody(JSON))
        if (delete) b.delete()             // suppression d'une ressource
        (if (slowRead) slow else client).newCall(b.build()).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (resp.code == 401 && Session.token.isNotEmpty() &&
                path != "api/auth/login" && path != "api/auth/register") {
                // Jeton refusé : on déconnecte la session.
                val code = runCatching { JSONObject(body).optString("code") }.getOrDefault("")
                if (code == "device_replaced") {
                    Session.notice = "Votre compte vient d'être ouvert sur un autre appareil. " +
                        "Reconnectez-vous pour reprendre ici."
                }
                Session.logout()
                throw AuthException()
            }
            if (!resp.isSuccessful) {
                val o = runCatching { JSONObject(body) }.getOrNull()
                val msg = o?.optString("error").orEmpty().ifEmpty { "Erreur ${resp.code}" }
                throw ApiError(resp.code, msg, o?.optString("code").orEmpty())
            }
            return body
        }
    }

    // --- Mappeurs objet -> modèles ---
    private fun prog(o: JSONObject?): Prog? {
        if (o == null) return null
        val title = o.optString("title"); if (title.isEmpty()) return null
        return Prog(title, o.optLong("start"), o.optLong("stop"))
    }
    fun channelFrom(o: JSONObject) = Channel(
        id = o.getInt(""), name = o.optString("name"), logo = o.optString("logo"),
        group = o.optString(""), url = o.optString("url"), country = o.optString("country"),
        cc = o.optString("cc"), language = o.optString("language"),
        category = o.optString("category", "Autre"),
        now = prog(o.optJSONObject("now")), next = prog(o.optJSONObject("next")),
        working = o.optBoolean(""), locked = o.optBoolean("locked"),
        unverified = o.optBoolean("unverified"),
        footballScore = o.optDouble("football_score", -1.0),
        worksHere = o.optBoolean("works_here")
    )
    private fun channels(a: JSONArray): List<Channel> = (0 until a.length()).map { channelFrom(a.getJSONObject(it)) }
    private fun facetList(a: JSONArray?): List<Facet> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { val o = a.getJSONObject(it); Facet(o.getString("name"), o.optInt("count"), o.optString("code")) }
    }

    fun userFrom(o: JSONObject): User {
        val a = o.getJSONObject("access")
        val access = Access(a.optString("mode"), a.optString("plan"), a.optBoolean("watch"),
            a.optBoolean("translation"), a.optBoolean("assistant"), a.optBoolean("presenter"),
            a.optLong("until"), a.optInt("days_left"))
        return User(o.getInt(""), o.optString("name"), o.optString("phone"), access, o.optString("code"))
    }
    private fun payFrom(o: JSONObject) = Payment(o.getInt(""), o.optString("plan"), o.optInt("months"),
        o.optInt("amount"), o.optString("state"), o.optString("ussd"), o.optString("error"))

    // === COMPTE ===
    suspend fun register(name: String, phone: String, pw: String): User = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/auth/register", post = JSONObject().put("name", name).put("phone", phone).put("password", pw)))
        userFrom(o.getJSONObject("user")) }
    suspend fun login(phone: String, pw: String): User = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/auth/login", post = JSONObject().put("phone", phone).put("password", pw)))
        userFrom(o.getJSONObject("user")) }
    suspend fun me(): User = withContext(Dispatchers.IO) { userFrom(JSONObject(call("api/user/me")).getJSONObject("user")) }

    // --- Sécurité du compte ---
    /** Change le mot de passe. */
    suspend fun changePassword(old: String, newPassword: String) = withContext(Dispatchers.IO) {
        call("api/user/password", post = JSONObject().put("old_password", old)
            .put("new_password", newPassword))
        Unit
    }
    /** Battement de cœur. Lève AuthException si l'appareil a été remplacé. */
    suspend fun heartbeat() = withContext(Dispatchers.IO) { call("api/user/heartbeat", post = JSONObject()); Unit }
    /** Déconnecte cet appareil côté serveur. */
    suspend fun logoutDevice() = withContext(Dispatchers.IO) { call("api/auth/logout", post = JSONObject()); Unit }

    // --- Appareils où le compte est ouvert ---
    suspend fun devices(): Pair<Int, List<DeviceInfo>> = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/user/devices"))
        val a = o.optJSONArray("devices")
        val list = (0 until (a?.length() ?: 0)).map { i ->
            val d = a!!.getJSONObject(i)
            DeviceInfo(d.optInt("id"), d.optString("name"), d.optBoolean("current"),
                d.optInt("age_min", -1))
        }
        o.optInt("limit", 1) to list
    }
    /** Déconnecte un appareil précis. */
    suspend fun removeDevice(id: Int) = withContext(Dispatchers.IO) { call("api/user/devices/$id", delete = true); Unit }

    suspend fun pricing(): Prices = withContext(Dispatchers.IO) {
        val p = JSONObject(call("api/pricing")).getJSONObject("prices")
        Prices((1..12).map { m -> p.optInt(m.toString()) })
    }
    suspend fun support(): String = withContext(Dispatchers.IO) {
        JSONObject(call("api/support")).optString("whatsapp").ifEmpty { "237600000000" }
    }

    // --- Paiement Mobile Money ---
    suspend fun payStart(plan: String, months: Int, phone: String, first: String, last: String): Payment = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/pay/start", post = JSONObject().put("plan", plan).put("months", months)
            .put("phone", phone).put("first", first).put("last", last)))
        payFrom(o.getJSONObject("payment"))
    }
    suspend fun payOtp(id: Int, otp: String): Payment = withContext(Dispatchers.IO) {
        payFrom(JSONObject(call("api/pay/otp", post = JSONObject().put("id", id).put("otp", otp))).getJSONObject("payment"))
    }
    suspend fun payStatus(id: Int): Payment = withContext(Dispatchers.IO) { payFrom(JSONObject(call("api/pay/status", mapOf("id" to id.toString()))).getJSONObject("payment")) }

    // === CANAUX ===
    suspend fun facets(): Facets = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/facets")); Facets(facetList(o.optJSONArray("countries")), facetList(o.optJSONArray("languages")))
    }
    // === ACCUEIL ===

    /** Décalage du fuseau local par rapport à UTC, en minutes (ex. Gabon = 60). */
    private fun tzMin(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    fun matchFrom(o: JSONObject) = MatchItem(
        id = o.getInt(""), league = o.optString("league"),
        home = o.optString("home"), away = o.optString("away"),
        homeLogo = o.optString("home_logo"), awayLogo = o.optString("away_logo"),
        kickoff = o.optLong("kickoff"), live = o.optBoolean("live"),
        finished = o.optBoolean("finished"), confirmed = o.optBoolean("confirmed"),
        alertable = o.optBoolean("alertable"), followed = o.optBoolean("followed"),
        channels = channels(o.optJSONArray("channels") ?: JSONArray()))

    /** Toutes les sections d'accueil en un appel. [lang]/[cc] = langue et pays de
     *  l'appareil. */
    suspend fun home(lang: String, cc: String): List<Section> = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/home", mapOf("lang" to lang, "cc" to cc, "tz" to "${tzMin()}")))
        val a = o.optJSONArray("sections") ?: JSONArray()
        (0 until a.length()).map { i ->
            val s = a.getJSONObject(i)
            val arr = s.optJSONArray("items") ?: JSONArray()
            val items = (0 until arr.length()).map { j -> val it = arr.getJSONObject(j); channelFrom(it.optJSONObject("channel") ?: it) }
            Section(s.optString("id"), s.optString("title"), s.optString("layout", "list"), s.optString("cta"), items)
        }
    }

    // --- Matchs du jour & alertes ---
    suspend fun matchesToday(): List<MatchItem> = withContext(Dispatchers.IO) {
        val a = JSONObject(call("api/matches/today")).optJSONArray("matches") ?: JSONArray()
        (0 until a.length()).map { matchFrom(a.getJSONObject(it)) }
    }
    suspend fun followMatch(id: Int, on: Boolean) = withContext(Dispatchers.IO) { call("api/user/follow", post = JSONObject().put("id", id).put("on", on)); Unit }
    /** Matchs suivis. */
    suspend fun follows(): List<FollowInfo> = withContext(Dispatchers.IO) {
        val a = JSONObject(call("api/user/follows")).optJSONArray("matches") ?: JSONArray()
        (0 until a.length()).map { val o = a.getJSONObject(it); FollowInfo(o.optInt("id"), o.optString("home"), o.optString("away"), o.optLong("kickoff"), o.optString("league")) }
    }

    // --- Feedback & profil ---
    suspend fun feedback(channelId: Int, vote: Int) = withContext(Dispatchers.IO) { call("api/user/feedback", post = JSONObject().put("channel_id", channelId).put("vote", vote)); Unit }
    /** Crédite le temps de visionnage. */
    suspend fun watchEvent(channelId: Int, seconds: Int) = withContext(Dispatchers.IO) { call("api/user/watch-event", post = JSONObject().put("channel_id", channelId).put("seconds", seconds)); Unit }

    // === PROFIL ===
    /** Résumé du suivi : activités récentes + graine de parrainage. */
    suspend fun profile(): ProfileInfo = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/home/profile"))
        val acts = o.optJSONArray("activities") ?: JSONArray()
        val activities = (0 until acts.length()).map { i ->
            val a = acts.getJSONObject(i)
            Activity(
                id = a.optInt("id", -1),
                name = a.optString("name"),
                logo = a.optString("logo"), last = a.optLong("last"), kind = a.optString("kind"),
                matches = a.optInt("matches"), reactions = a.optInt("reactions"))
        }
        val s = o.optJSONObject("sprout")
        ProfileInfo(activities, Sprout(
            code = s?.optString("code").orEmpty(), part = s?.optInt("part", 4) ?: 4,
            seeds = s?.optInt("seeds") ?: 0, trees = s?.optInt("trees") ?: 0,
            maxParts = s?.optInt("max_parts", 4) ?: 4, maxTrees = s?.optInt("max_trees", 4) ?: 4))
    }
    /** Efface le profil de suivi côté serveur. */
    suspend fun eraseProfile() = withContext(Dispatchers.IO) { call("api/home/profile/erase", delete = true); Unit }

    // === RECHERCHE texte + facettes ===
    /** Page de chaînes filtrée (texte, catégorie, langue, pays). */
    suspend fun channelsPage(
        q: String, category: String, language: String, country: String,
        lang: String, cc: String, offset: Int, limit: Int = 40
    ): Page = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/channels", mapOf(
            "q" to q, "category" to category, "language" to language, "country" to country,
            "lang" to lang, "cc" to cc, "limit" to limit.toString(), "offset" to offset.toString())))
        Page(channels(o.optJSONArray("channels") ?: JSONArray()), o.optInt("total"))
    }

    /** Résout des chaînes par identifiant (mémoire de visionnage). */
    suspend fun byIds(ids: List<Int>): List<Channel> = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) emptyList()
        else channels(JSONObject(call("api/channels/by-ids", mapOf("ids" to ids.joinToString(",")))).optJSONArray("channels") ?: JSONArray())
    }

    /** Chaînes alternatives pour un même événement (mirror-fallback). */
    suspend fun mirrors(channelId: Int): List<Channel> = withContext(Dispatchers.IO) {
        channels(JSONObject(call("api/channels/mirrors", mapOf("id" to channelId.toString()))).optJSONArray("channels") ?: JSONArray())
    }

    /** Remonte les résultats de lecture testés sur cet appareil.
     *  Retourne [confiance, non fiables], ou une liste vide. */
    suspend fun geoReport(results: List<Triple<Int, Boolean, String>>): List<Int> = withContext(Dispatchers.IO) {
        if (results.isEmpty()) emptyList() else {
            val arr = JSONArray()
            for ((id, ok, hint) in results) arr.put(JSONObject().put("channel_id", id).put("works", ok).put("hint", hint))
            val r = JSONObject(call("api/geo/report", post = JSONObject().put("results", arr)))
            (r.optInt("confidence", -1) to r.optInt("untrusted", 0)).let { (c, u) ->
                if (c >= 0) listOf(c, u) else emptyList()
            }
        }
    }

    /** Signale une chaîne en panne. */
    suspend fun report(channelId: Int): Unit = withContext(Dispatchers.IO) { call("api/channels/report", post = JSONObject().put("id", channelId)); Unit }

    /** Assistant conversationnel : renvoie la réponse + les chaînes suggérées. */
    suspend fun assistant(message: String, lang: String, cc: String, history: List<ChatMsg>): ChatMsg = withContext(Dispatchers.IO) {
        val hist = JSONArray().apply {
            for (m in history) {
                // Aperçus des chaînes proposées (nom+id), si l'échange en contenait : pour que
                // le modèle reste cohérent d'un tour à l'autre sur « des détails ».
                val txt = if (m.suggestions.isEmpty()) m.text
                          else m.text + "\n(propositions: " +
                              m.suggestions.joinToString("; ") { "${it.name}|id:${it.id}" } + ")"
                put(JSONObject().put("role", m.role).put("text", txt))
            }
        }
        val q = JSONObject().put("query", message).put("lang", lang).put("cc", cc)
            .put("history", hist).put("tz", tzMin().toString())
        val o = JSONObject(call("api/assistant/query", post = q))
        val arr = o.optJSONArray("suggestions") ?: JSONArray()
        val sugg = (0 until arr.length()).map { val s = arr.getJSONObject(it)
            Suggestion(s.optInt("id", -1), s.optString("name")) }
        ChatMsg("assistant", o.optString("answer"), sugg, o.optBoolean("fallback", true))
    }
    /** Bulletin vocal. Synthèse dans [lang]. */
    suspend fun bulletin(lang: String, cc: String): List<Segment> = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/assistant/bulletin", mapOf("cc" to cc, "lang" to lang)))
        val a = o.optJSONArray("sections") ?: JSONArray()
        (0 until a.length()).map { Segment(a.getJSONObject(it).optString("voice")) }
    }

    /** Démarre une session de direct ; retourne session, URL, plan et état. */
    suspend fun liveStart(channelId: Int, lang: String, audio: Boolean): LiveInfo = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/live/start", post = JSONObject().put("channel_id", channelId)
            .put("lang", lang).put("tts", audio)))
        val arr = o.optJSONArray("plan") ?: JSONArray()
        LiveInfo(
            session = o.optInt("session"),
            url = o.optString("url"),
            plan = (0 until arr.length()).map { arr.getString(it) },
            live = o.optBoolean("live"))
    }
    /** Interroge la session de direct [sid] à partir du segment [after]. */
    suspend fun livePoll(sid: Int, after: Int, lang: String, audio: Boolean): LivePoll = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/live/poll", mapOf(
            "session" to sid.toString(), "n" to after.toString(),
            "lang" to lang, "tts" to if (audio) "1" else "")))
        LivePoll(
            live = o.optBoolean("live"), n = o.optInt("n"),
            available = if (o.isNull("available")) null else o.optInt("available"),
            sub = o.optString("sub").ifEmpty { null }, url = o.optString("url").ifEmpty { null },
            mime = o.optString("mime"), data = o.optString("data"),
            lang = o.optString("lang"), src = o.optString("src"))
    }

    /** Vérifie la présence d'une mise à jour de l'app. */
    suspend fun version(): AppVersion = withContext(Dispatchers.IO) {
        val o = JSONObject(call("api/app/version"))
        AppVersion(o.optInt("code"), o.optString("name"), o.optString("url"))
    }

    /** Client pour télécharger un fichier volumineux (lecture jusqu'à 120 s). */
    fun downloadClient(): OkHttpClient = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

    fun absolute(path: String) = "https://api.example".trimEnd('/') + path // URL relative -> absolue
}
