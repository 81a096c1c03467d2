package com.selrivio.trackingm.engine

import com.chibatching.kotpref.KotprefModel
import java.util.TreeSet

/**
 * Each property is persisted in the app's shared preferences. A property given no explicit key is
 * stored under its own name, so renaming it loses the value already saved.
 */
object MainPrefs : KotprefModel() {
    var serverName: String by stringPrefVar("")
    var serverDns: String by stringPrefVar("tracking.example")
    var serverType: String by stringPrefVar("wialon_local")
    var firebaseToken: String by stringPrefVar("")
    var sessionId: String by stringPrefVar("")
    var sessionAccess: Int by intPrefVar(0)
    var smsLogin: String by stringPrefVar("")
    var login: String by stringPrefVar("demo")
    var password: String by stringPrefVar("demo")
    var feedbackEmail: String by stringPrefVar("support@tracking.example")
    /**
     * From here the string argument is the stored key, so these properties can be renamed freely,
     * but changing a key string drops existing values.
     */
    var logLevel: String  by stringPrefVar("all", "log_level")
    var mapType: String   by stringPrefVar("mapnik", "map_type_n")
    var trafficSwitch: Boolean  by booleanPrefVar(false)
    //--Tracker
    var trackerSwitchService: Boolean   by booleanPrefVar(false, "tracker_switch_service")
    var trackerSwitchBlackBox: Boolean  by booleanPrefVar(true, "tracker_switch_blackbox")
    var trackerInterval: Int            by intPrefVar(1000, "tracker_interval")
    var trackerUid: String              by stringPrefVar("", "tracker_uid")
    var trackerPositionProvider: String by stringPrefVar("", "tracker_position_provider")
    var trackerServerType: String       by stringPrefVar("lorvizo_hosting", "tracker_server_type")
    var trackerIp: String               by stringPrefVar("203.0.113.10", "tracker_ip")
    var trackerPort: Int                by intPrefVar(20332, "tracker_port")
    var automaticUpdate: Boolean        by booleanPrefVar(true, "automatic_update")
    var refreshInterval: Int            by intPrefVar(10, "refresh_interval")
    var showParams: Boolean             by booleanPrefVar(false, "show_params")
    var shoMyPosition: Boolean          by booleanPrefVar(true, "show_my_pos")
    var showPushNotify: Boolean         by booleanPrefVar(true, "show_push_notify")
    var showGeofencies: Boolean         by booleanPrefVar(false)
    var showPois: Boolean               by booleanPrefVar(false)
    // Defaults to an empty sorted set
    val showUnits: MutableSet<String>   by stringSetPrefVal { TreeSet<String>() }
}
