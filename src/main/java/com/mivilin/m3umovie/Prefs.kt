package com.mivilin.m3umovie

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Préférences : chiffrées (EncryptedSharedPreferences) pour le jeton d'accès,
 * et identifiant d'appareil stable.
 */
object Prefs {
    private lateinit var sp: SharedPreferences
    private lateinit var secure: SharedPreferences
    var deviceId: String = ""
    var deviceName: String = ""
    /** Code pays (réseau, puis SIM, puis locale), en majuscules. */
    var cc: String = ""

    fun init(c: Context) {
        sp = c.getSharedPreferences("m3u_movie", Context.MODE_PRIVATE)
        cc = country(c)
        secure = try {
            val mk = MasterKey.Builder(c)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                c, "m3u_secure", mk,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // When the Keystore fails, secure and sp are the same file, so "token" is stored
            // beside the ordinary keys.
            sp // repli non chiffré si le Keystore est indisponible
        }
        // init must run before any other accessor: sp and secure are lateinit and throw if read
        // first.
        Session.token = secure.getString("token", "") ?: ""

        // Identifiant stable par appareil : l'ANDROID_ID salé et haché (jamais brut) ;
        // repli sur un UUID persistant (sp) si l'ANDROID_ID est absent ou trop court.
        val aid = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The SHA-256 digest gives 64 hex characters, cut to 32, so deviceId is "a-" plus 32
        // characters; the UUID fallback is 36 characters with no prefix.
        deviceId = if (aid.length >= 8) {
            val h = MessageDigest.getInstance("SHA-256")
                .digest((aid + "m3u-movie").toByteArray())
            "a-" + h.joinToString("") { "%02x".format(it) }.take(32)
        } else sp.getString("dev_uuid", null) ?: UUID.randomUUID().toString()
            .also { sp.edit().putString("dev_uuid", it).apply() }

        // Capped at 50 characters after trimming.
        deviceName = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}"
            .trim().take(50)
    }

    var token: String
        get() = secure.getString("token", "") ?: ""
        set(t) = secure.edit().putString("token", t).apply()

    /** Langue d'interface ("" si aucune n'a été choisie). */
    fun language(): String = sp.getString("lang", "") ?: ""
    fun setLanguage(l: String) = sp.edit().putString("lang", l).apply()

    fun trMode(): Int = sp.getInt("tr_mode", 0)
    fun setTrMode(m: Int) = sp.edit().putInt("tr_mode", m).apply()

    /** Opacité du fond (0.12 par défaut). */
    fun trBg(): Float = sp.getFloat("tr_bg", 0.12f)
    fun setTrBg(v: Float) = sp.edit().putFloat("tr_bg", v).apply()

    /**
     * Only two-letter ISO codes from the network or SIM are accepted; the locale fallback can be
     * empty, which yields "".
     */
    fun country(c: Context): String {
        val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return (tm?.networkCountryIso?.takeIf { it.length == 2 }
            ?: tm?.simCountryIso?.takeIf { it.length == 2 }
            ?: Locale.getDefault().country)
            .uppercase()
    }

    /**
     * Langue de l'APPAREIL (locale système), nommée en français ; défaut "Français".
     */
    fun deviceLanguageName(): String = when (Locale.getDefault().language) {
        "fr" -> "Français"; "en" -> "Anglais"; "ar" -> "Arabe"; "es" -> "Espagnol"
        "pt" -> "Portugais"; "de" -> "Allemand"; "it" -> "Italien"; "hi" -> "Hindi"
        "zh" -> "Chinois"; "ru" -> "Russe"; "tr" -> "Turc"
        else -> "Français"
    }

    /** Personnalisation, activée par défaut. */
    fun personalize(): Boolean = sp.getBoolean("personalize", true)
    fun setPersonalize(b: Boolean) = sp.edit().putBoolean("personalize", b).apply()

    /** Identifiants pour lesquels un avis a déjà été demandé (les 200 derniers, séparés par des virgules). */
    fun feedbackAsked(id: Int) =
        (sp.getString("fb_asked", "") ?: "").split(",").contains(id.toString())
    /**
     * split on an empty string gives one empty item, hence the filter. Only the last 200 entries
     * survive and the oldest are dropped first; re-marking an id appends it again.
     */
    fun markFeedbackAsked(id: Int) =
        sp.edit().putString("fb_asked",
            ((sp.getString("fb_asked", "") ?: "").split(",").filter { it.isNotEmpty() } + id.toString())
                .takeLast(200).joinToString(",")).apply()

    /** Matchs suivis, stockés localement. */
    fun followed(): List<FollowInfo> {
        // A missing "id" throws; every entry read back is built with true as its sixth argument.
        val a = JSONArray(sp.getString("followed", "[]"))
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            FollowInfo(
                o.getInt("id"), o.optString("league"), o.optString("home"), o.optString("away"),
                o.optLong("kickoff"), true, o.optInt("channel_id"), o.optString("channel"),
            )
        }
    }
    fun saveFollowed(list: List<FollowInfo>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("league", it.league).put("home", it.home)
                .put("away", it.away).put("kickoff", it.kickoff).put("channel_id", it.channelId)
                .put("channel", it.channel))
        }
        sp.edit().putString("followed", a.toString()).apply()
    }

    /** Qualité de streaming (0 par défaut). */
    fun quality(): Int = sp.getInt("quality", 0)
    fun setQuality(q: Int) = sp.edit().putInt("quality", q).apply()

    /** Mode radio (désactivé par défaut). */
    fun radio(): Boolean = sp.getBoolean("radio", false)
    fun setRadio(b: Boolean) = sp.edit().putBoolean("radio", b).apply()

    /** Plafond mensuel de données en Mo (0 par défaut). */
    fun budgetMb(): Int = sp.getInt("budget_mb", 0)
    fun setBudgetMb(v: Int) = sp.edit().putInt("budget_mb", v).apply()

    /**
     * Locale.US keeps the "yyyy-MM" key in ASCII digits, so comparisons still match after a locale
     * change.
     */
    private fun monthKey() = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    /** Octets consommés ce mois-ci (remis à zéro automatiquement au changement de mois). */
    fun usageBytes(): Long {
        // The reset happens on the first read after the month changes.
        if (sp.getString("usage_month", "") != monthKey()) {
            sp.edit().putString("usage_month", monthKey()).putLong("usage_bytes", 0L).apply()
        }
        return sp.getLong("usage_bytes", 0L)
    }
    fun addUsage(b: Long) {
        // Reading first clears last month's total, so b starts the new month instead of adding to
        // the old one.
        val cur = usageBytes()                 // recale sur le bon mois avant d'ajouter
        sp.edit().putLong("usage_bytes", cur + b).apply()
    }

    /**
     * Favoris stockés LOCALEMENT ; l'URL n'y est pas enregistrée.
     */
    fun favorites(): List<Channel> {
        val a = JSONArray(sp.getString("favs", "[]"))
        return (0 until a.length()).map { Api.channelFrom(a.getJSONObject(it)) }
    }

    fun isFav(c: Channel) = favorites().any { it.id == c.id }

    /**
     * Returns true when c was added (at the front) and false when it was removed. Matching is by
     * id only.
     */
    fun toggle(c: Channel): Boolean {
        val cur = favorites().toMutableList()
        val had = cur.removeAll { it.id == c.id }
        if (!had) cur.add(0, c)
        val a = JSONArray()
        cur.forEach {
            a.put(JSONObject().put("id", it.id).put("name", it.name).put("logo", it.logo)
                .put("grp", it.group).put("url", "").put("country", it.country)
                .put("cc", it.cc).put("language", it.language).put("category", it.category))
        }
        sp.edit().putString("favs", a.toString()).apply()
        return !had
    }
}
