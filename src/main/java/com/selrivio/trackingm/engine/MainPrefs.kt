/*
 * Keeps the app's settings in one Kotpref object. Each property reads and writes one preference
 * entry and returns its declared default until a value is stored. Server, session, map and tracker
 * options share this one store, so every caller reads the same values.
 */
package com.selrivio.trackingm.engine

import com.chibatching.kotpref.KotprefModel
import java.util.TreeSet

object MainPrefs : KotprefModel() {
    /**
     * Properties without an explicit key are stored under a key taken from the property name, so
     * renaming one loses its saved value.
     */
    var serverName: String by stringPref("")
    var serverDns: String by stringPref("tracking.example")
    var serverType: String by stringPref("wialon_local")
    var firebaseToken: String by stringPref("")
    var sessionId: String by stringPref("")
    var sessionAccess: Int by intPref(0)
    var smsLogin: String by stringPref("")
    var login: String by stringPref("demo")
    var password: String by stringPref("demo")
    var feedbackEmail: String by stringPref("support@tracking.example")
    /**
     * The second argument fixes the stored key, so these entries keep their key even if the
     * property is renamed.
     */
    var logLevel: String  by stringPref("all", "log_level")
    var mapType: String   by stringPref("mapnik", "map_type_n")
    var trafficSwitch: Boolean  by booleanPref(false)
    //--Tracker
    var trackerSwitchService: Boolean   by booleanPref(false, "tracker_switch_service")
    var trackerSwitchBlackBox: Boolean  by booleanPref(true, "tracker_switch_blackbox")
    /**
     * No range check is applied, so zero or negative intervals are saved as given.
     */
    var trackerInterval: Int            by intPref(1000, "tracker_interval")
    var trackerUid: String              by stringPref("", "tracker_uid")
    var trackerPositionProvider: String by stringPref("", "tracker_position_provider")
    var trackerServerType: String       by stringPref("lorvizo_hosting", "tracker_server_type")
    var trackerIp: String               by stringPref("203.0.113.10", "tracker_ip")
    var trackerPort: Int                by intPref(20332, "tracker_port")
    var automaticUpdate: Boolean        by booleanPref(true, "automatic_update")
    var refreshInterval: Int            by intPref(10, "refresh_interval")
    var showParams: Boolean             by booleanPref(false, "show_params")
    var showMyPosition: Boolean          by booleanPref(true, "show_my_pos")
    var showPushNotify: Boolean         by booleanPref(true, "show_push_notify")
    var showGeofencies: Boolean         by booleanPref(false)
    var showPois: Boolean               by booleanPref(false)
    // Defaults to an empty sorted set
    val showUnits: MutableSet<String>   by stringSetPref { TreeSet<String>() }
}
