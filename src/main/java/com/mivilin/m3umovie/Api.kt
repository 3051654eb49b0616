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
    private fun url(path: String, params: Map<String, String?> = emptyMap()): HttpUrl {
        val b = BuildConfig.SERVER_URL.trimEnd('/').toHttpUrl().newBuilder().addPathSegments(path.trim('/'))
        params.forEach { (k, v) -> if (!v.isNullOrEmpty()) b.addQueryParameter(k, v) }
        return b.build()
    }

    /** Appel REST générique (GET, POST JSON ou DELETE, avec jeton + identifiant d'appareil). */
    fun call(
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: JSONObject? = null,
        slowRead: Boolean = false,
        delete: Boolean = false
    ): String {
        val b = Request.Builder().url(url(path, query))
        if (Session.token.isNotEmpty()) b.header("Authorization", "Bearer ${Session.token}")
        b.header("X-Device-Id", Prefs.deviceId)
        if (body != null) b.post(body.toString().toRequestBody(JSON))
        if (delete) b.delete()             // suppression d'une ressource
        (if (slowRead) slow else client).newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (resp.code == 401 && Session.token.isNotEmpty() &&
                path != "api/auth/login" && path != "api/auth/register") {
                // Jeton refusé : on déconnecte la session.
                val code = runCatching { JSONObject(text).optString("code") }.getOrDefault("")
                if (code == "device_replaced") {
                    Session.notice = "Votre compte vient d'être ouvert sur un autre appareil. " +
                        "Reconnectez-vous pour reprendre ici."
                }
                Session.logout()
                throw AuthException()
            }
            if (!resp.isSuccessful) {
                val o = runCatching { JSONObject(text) }.getOrNull()
                val msg = o?.optString("error").orEmpty().ifEmpty { "Erreur ${resp.code}" }
                throw ApiError(resp.code, msg, o?.optString("code").orEmpty())
            }
            return text
        }
    }

    // --- Mappeurs objet -> modèles ---
    private fun prog(o: JSONObject?): Prog? {
        if (o == null) return null
        val title = o.optString("title"); if (title.isEmpty()) return null
        return Prog(title, o.optLong("start"), o.optLong("stop"))
    }
    fun channelFrom(o: JSONObject) = Channel(
        id = o.getInt("id"), name = o.optString("name"), logo = o.optString("logo"),
        group = o.optString("grp"), url = o.optString("url"), country = o.optString("country"),
        cc = o.optString("cc"), language = o.optString("language"),
        category = o.optString("category", "Autre"),
        now = prog(o.optJSONObject("now")), next = prog(o.optJSONObject("next")),
        geo = o.optBoolean("geo"), locked = o.optBoolean("locked"),
        unverified = o.optBoolean("unverified"),
        footballScore = o.optDouble("football_score", -1.0),
        worksHere = o.optBoolean("works_here")
    )
    fun channels(a: JSONArray): List<Channel> = (0 until a.length()).map { channelFrom(a.getJSONObject(it)) }
    fun facetList(a: JSONArray?): List<Facet> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { val o = a.getJSONObject(it); Facet(o.getString("name"), o.optInt("count"), o.optString("code")) }
    }

    fun userFrom(o: JSONObject): User {
        val a = o.getJSONObject("access")
        val access = Access(a.optString("mode"), a.optString("plan"), a.optBoolean("watch"),
            a.optBoolean("translation"), a.optBoolean("assistant"), a.optBoolean("presenter"),
            a.optLong("until"), a.optInt("days_left"))
        return User(o.getInt("id"), o.optString("name"), o.optString("phone"), access, o.optString("code"))
    }
    fun payFrom(o: JSONObject) = Payment(o.getInt("id"), o.optString("plan"), o.optInt("months"),
        o.optInt("amount"), o.optString("state"), o.optString("ussd"), o.optString("error"))

    // === COMPTE ===
    suspend fun login(phone: String, pw: String): User = withContext(Dispatchers.IO) { com.mivilin.m3umovie.login(phone, pw) }
    suspend fun me(): User = withContext(Dispatchers.IO) { com.mivilin.m3umovie.me() }

    // --- Sécurité du compte ---
    /** Change le mot de passe. */
    suspend fun changePassword(old: String, newPassword: String) = com.mivilin.m3umovie.changePassword(old, newPassword)
    /** Battement de cœur. Lève AuthException si l'appareil a été remplacé. */
    suspend fun heartbeat() = withContext(Dispatchers.IO) { heartbeatBlock() }
    /** Déconnecte cet appareil côté serveur. */
    suspend fun logoutDevice() = withContext(Dispatchers.IO) { com.mivilin.m3umovie.logoutDevice() }

    // --- Appareils où le compte est ouvert ---
    suspend fun devices(): Pair<Int, List<DeviceInfo>> = com.mivilin.m3umovie.devices()

    suspend fun pricing(): Prices = withContext(Dispatchers.IO) { com.mivilin.m3umovie.pricing() }

    // --- Paiement Mobile Money ---
    suspend fun payStart(plan: String, months: Int, phone: String, first: String, last: String): Payment = withContext(Dispatchers.IO) {
        com.mivilin.m3umovie.payStart(plan, months, phone, first, last)
    }
    suspend fun payOtp(id: Int, otp: String): Payment = withContext(Dispatchers.IO) { com.mivilin.m3umovie.payOtp(id, otp) }
    suspend fun payStatus(id: Int): Payment = withContext(Dispatchers.IO) { com.mivilin.m3umovie.payStatus(id) }

    // === CANAUX ===
    suspend fun facets(): Facets = com.mivilin.m3umovie.facets()
    // === ACCUEIL ===

    /** Décalage du fuseau local par rapport à UTC, en minutes (ex. Gabon = 60). */
    fun tzMin(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    fun matchFrom(o: JSONObject) = MatchItem(
        id = o.getInt("id"), league = o.optString("league"),
        home = o.optString("home"), away = o.optString("away"),
        homeLogo = o.optString("home_logo"), awayLogo = o.optString("away_logo"),
        kickoff = o.optLong("kickoff"), live = o.optBoolean("live"),
        finished = o.optBoolean("finished"), confirmed = o.optBoolean("confirmed"),
        alertable = o.optBoolean("alertable"), followed = o.optBoolean("followed"),
        channels = channels(o.optJSONArray("channels") ?: JSONArray()))

    /** Toutes les sections d'accueil en un appel. [lang]/[cc] = langue et pays de
     *  l'appareil. */
    suspend fun home(lang: String, cc: String): List<Section> = withContext(Dispatchers.IO) { homeList(lang, cc) }

    // --- Matchs du jour & alertes ---
    suspend fun matchesToday(): List<MatchItem> = withContext(Dispatchers.IO) { com.mivilin.m3umovie.matchesToday() }
    suspend fun followMatch(id: Int, on: Boolean) = withContext(Dispatchers.IO) { followMatchBlock(id, on) }
    /** Matchs suivis. */
    suspend fun follows(): List<FollowInfo> = withContext(Dispatchers.IO) { followsList() }

    // --- Feedback & profil ---
    suspend fun feedback(channelId: Int, vote: Int) = withContext(Dispatchers.IO) { feedbackBlock(channelId, vote) }

    // === PROFIL ===
    /** Efface le profil de suivi côté serveur. */
    suspend fun eraseProfile() = com.mivilin.m3umovie.eraseProfile()

    // === RECHERCHE texte + facettes ===
    /** Page de chaînes filtrée (texte, catégorie, langue, pays). */
    suspend fun channelsPage(
        q: String?, category: String?, language: String?, country: String?,
        lang: String, cc: String, offset: Int, limit: Int = 40
    ): Page = com.mivilin.m3umovie.channelsPage(q, category, language, country, lang, cc, limit, offset)

    /** Résout des chaînes par identifiant (mémoire de visionnage). */
    suspend fun byIds(ids: List<Int>): List<Channel> = com.mivilin.m3umovie.byIds(ids)

    /** Chaînes alternatives pour un même événement (mirror-fallback). */
    suspend fun mirrors(channelId: Int): List<Channel> = withContext(Dispatchers.IO) { com.mivilin.m3umovie.mirrors(channelId) }

    /** Remonte les résultats de lecture testés sur cet appareil ; renvoie les chaînes à masquer. */
    suspend fun geoReport(results: List<Triple<Int, Boolean, String>>): List<Int> = withContext(Dispatchers.IO) { geoReportList(results) }

    /** Assistant conversationnel : renvoie la réponse + les chaînes suggérées. */
    suspend fun assistant(message: String, lang: String, cc: String, history: List<ChatMsg>): ChatMsg =
        com.mivilin.m3umovie.assistant(history, message, lang, cc)
    /** Bulletin vocal. Synthèse dans [lang]. */
    suspend fun bulletin(lang: String, cc: String): List<Segment> = com.mivilin.m3umovie.bulletin(lang, cc)

    /** Démarre une session de direct. */
    suspend fun liveStart(channelId: Int, lang: String, audio: Boolean): LiveInfo = withContext(Dispatchers.IO) {
        com.mivilin.m3umovie.liveStart(channelId, lang, audio)
    }
    /** Interroge la session de direct [sid] à partir du segment [after]. */
    suspend fun livePoll(sid: Int, after: Int, lang: String, audio: Boolean): LivePoll = withContext(Dispatchers.IO) { livePollBlock(sid, after, lang, audio) }

    /** Client pour télécharger un fichier volumineux (lecture jusqu'à 120 s). */
    fun downloadClient(): OkHttpClient = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

    fun absolute(path: String) = BuildConfig.SERVER_URL.trimEnd('/') + path // URL relative -> absolue
}
