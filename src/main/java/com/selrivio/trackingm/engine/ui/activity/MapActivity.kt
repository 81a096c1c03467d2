/*
 * Shows an osmdroid map of tracked units, geozones, points of interest and trip tracks, and acts
 * as the view side of MapPresenter. onCreate builds the tile layers, overlays and button handlers;
 * onStart reads the "parentActivity" extra to choose what the map focuses on and asks the
 * presenter for a unit, a track or a geo item; onResume opens a session and registers the location
 * receiver. The presenter answers through the show methods, which create or refresh markers,
 * zones, POIs and track lines and then fit the camera. Location requests from three buttons run
 * through getLocation, either via Play Services or via a LocationManager broadcast that
 * GpsReceiver feeds back into locationUpdatePublisher. actionSubs holds the one location request
 * that may be running, and each new request and onPause cancel it.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lorvizo.trackingm.core.helpers.StopsHelper
import com.lorvizo.trackingm.core.helpers.TripsHelper
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.lorvizo.trackingm.core.mvp.model.data.Message
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.MapPresenter
import com.lorvizo.trackingm.core.mvp.presenter.MapPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.MapView
import com.lorvizo.trackingm.tracker.core.location_provider.ReactiveLocationProvider
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.map.Geozone
import com.selrivio.trackingm.engine.map.MarkerOverlay
import com.selrivio.trackingm.engine.map.ParkingMarkersClusterer
import com.selrivio.trackingm.engine.map.UnitInfoWindow
import com.selrivio.trackingm.engine.map.UnitMarker
import com.selrivio.trackingm.engine.map.UnitMarkersClusterer
import com.selrivio.trackingm.engine.map.tilesource.GoogleMapProvider
import com.selrivio.trackingm.engine.map.tilesource.TwoGisProvider
import com.selrivio.trackingm.engine.map.tilesource.VisicomProvider
import com.selrivio.trackingm.engine.map.tilesource.WikimapiaProvider
import com.selrivio.trackingm.engine.utils.Utils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions.RxPermissions

import java.util.HashMap


import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.slf4j.LoggerFactory

import rx.Observable
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions

// the views of this screen's layout, looked up by id
private val MapActivity.mapView: org.osmdroid.views.MapView get() = findViewById(R.id.mapView)
/**
 * Like mapView above, each getter calls findViewById on every read, so nothing is cached and a
 * read returns a view only after setContentView has run in onCreate.
 */
private val MapActivity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
private val MapActivity.nearest_unit: android.view.View get() = findViewById(R.id.nearest_unit)
private val MapActivity.layers: android.view.View get() = findViewById(R.id.layers)
private val MapActivity.zoom_in: android.view.View get() = findViewById(R.id.zoom_in)
private val MapActivity.zoom_out: android.view.View get() = findViewById(R.id.zoom_out)
private val MapActivity.my_location: android.view.View get() = findViewById(R.id.my_location)
private val MapActivity.traffic: com.selrivio.trackingm.engine.ui.widget.SwitchButton get() = findViewById(R.id.traffic)
private val MapActivity.geozone: com.selrivio.trackingm.engine.ui.widget.SwitchButton get() = findViewById(R.id.geozone)
private val MapActivity.poi: com.selrivio.trackingm.engine.ui.widget.SwitchButton get() = findViewById(R.id.poi)
private val MapActivity.view_track_info: android.view.View get() = findViewById(R.id.view_track_info)
private val MapActivity.info_track_view_time: android.widget.TextView get() = findViewById(R.id.info_track_view_time)
private val MapActivity.info_track_view_distance: android.widget.TextView get() = findViewById(R.id.info_track_view_distance)

/**
 * Implements MapView so that MapPresenterImpl, built in onCreate with this activity as both
 * context and view, can read settings and intent extras through the getters and push loaded data
 * back through the show methods.
 */
class MapActivity : BaseActivity<MapPresenter>(), MapView {

    // Set in onCreate; the location click handlers and the route action use it with !!, so they
    // rely on onCreate having run first.
    private var rxPermissions: RxPermissions? = null

    companion object {
        // Intent flags marking the single location update broadcast
        @JvmStatic
        val UPDATE_LOCATION_FLAG = 22
    }

    private val logger = LoggerFactory.getLogger(Companion::class.java)
    // Holds the single in-flight location request. The nearest-unit button, the my-location button
    // and the route action each unsubscribe it before starting a new one, and onPause unsubscribes
    // it, so a late fix never lands on a paused screen.
    private var actionSubs = Subscriptions.empty()!!
    // These three drawables are resolved once in onCreate and shared by every UnitMarker that
    // updateUnitMarker creates.
    private var bearingIcon: Drawable? = null
    private var defaultIcon: Drawable? = null
    private var titleBackground: Drawable? = null
    // Replaced in onCreate by the unit_title_text_size dimension; the literal is only the value
    // before that.
    private var unitTitleTextSize = 40f
    // Maps unit id to its marker so updateUnitMarker reuses one marker per id; the nearest-unit
    // search also walks this map.
    private var markersMap = HashMap<String, UnitMarker>()
    // Clusters all unit markers; updateUnitMarker adds each new marker here and removeAllMarkers
    // empties it.
    private var markersLayer: UnitMarkersClusterer? = null
    // These three clusterers are replaced on every drawTrack call, after the previous instances
    // are removed from the map.
    private var trackMarkers: ParkingMarkersClusterer? = null
    private var parkingMarkers: ParkingMarkersClusterer? = null
    private var stopMarkers: ParkingMarkersClusterer? = null
    private var poisLayer: MarkerOverlay<OverlayItem>? = null
    // Keeps every Geozone added to the overlay manager so visibleZones can toggle them and
    // removeAllZones can take them off again.
    private val zonesLayer: MutableList<Geozone> = arrayListOf()
    private var myLocationOverlay: MyLocationNewOverlay? = null
    // Polylines of the track currently drawn; drawTrack removes them from the map and clears this
    // list before drawing a new track.
    private val pathOverlays: MutableList<Polyline> = ArrayList()
    // Filled in onStart from the "unit" extra; showUnits uses only its first entry when fitting
    // the camera on a followed unit.
    private val followIds: MutableList<String> = ArrayList()

    // Set in onStart from the "parentActivity" extra and read by showUnits to decide whether the
    // camera fits all units, one unit or none.
    private enum class FocusItem {
        Unit, Track, GeoPoint, Default
    }

    private var focusOn: FocusItem = FocusItem.Default
    private var trafficTilesOverlay: TilesOverlay? = null

    // GpsReceiver pushes broadcast fixes into this subject and getLocation returns take(1) of it;
    // a PublishSubject keeps no value, so only subscribers present when a fix arrives receive it.
    var locationUpdatePublisher = PublishSubject.create<Location?>()

    // Registered in onResume and unregistered in onPause, so broadcast fixes reach the subject
    // only while the screen is resumed.
    private val gpsReceiver = GpsReceiver(locationUpdatePublisher)

    // Second tile layer drawn above the base tiles; setMapType enables it only for the hybrid map
    // type, over a satellite base.
    private var hybridTilesOverlay: TilesOverlay? = null

    // Overlays are added in a fixed order: the hybrid layer first, then unit markers, then POIs,
    // then traffic if enabled; the my-location overlay is added later in onStart.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_map)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        rxPermissions = RxPermissions(this)
        rxPermissions!!.setLogging(true)

        // The presenter must exist before onStart and onResume, which call onLoadMessages,
        // onLoadGeoItem and onCreateSession on it.
        presenter = MapPresenterImpl(this, this)

        // resolve bearingIcon
        var tempIcon = ContextCompat.getDrawable(applicationContext, R.drawable.ic_cursor_small)
        // Wrapping the drawable lets DrawableCompat.setTint apply on all API levels; the tinted
        // result becomes the course icon of each unit marker.
        tempIcon = DrawableCompat.wrap(tempIcon!!)
        DrawableCompat.setTint(tempIcon, Color.parseColor("#6fc876"))
        bearingIcon = tempIcon

        // resolve defaults icon
        defaultIcon = ContextCompat.getDrawable(applicationContext, R.drawable.default_car)

        // resolve background
        titleBackground = ContextCompat.getDrawable(applicationContext, R.drawable.background_label)

        // resolve unit marker title text size
        unitTitleTextSize = resources.getDimension(R.dimen.unit_title_text_size)

        // Zoom is limited to 1..18 and starts at the widest level; the built-in zoom buttons are
        // hidden because zoom_in and zoom_out below drive the controller.
        mapView.setMultiTouchControls(true)
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        mapView.setMinZoomLevel(1.0)
        mapView.setMaxZoomLevel(18.0)
        mapView.controller.setZoom(1.0)
        mapView.setTilesScaledToDpi(true)

        // A separate tile provider feeds the hybrid overlay; its transparent loading background
        // keeps the base map visible while these tiles load, and it stays disabled until
        // setMapType selects hybrid.
        val hybridTileProvider = MapTileProviderBasic(this@MapActivity)
        hybridTileProvider.setTileSource(GoogleMapProvider("GoogleHybridProvider", GoogleMapProvider.HYBRID))
        hybridTilesOverlay = TilesOverlay(hybridTileProvider, this@MapActivity)
        hybridTilesOverlay?.loadingBackgroundColor = Color.TRANSPARENT
        hybridTilesOverlay?.setEnabled(false)
        mapView.overlays.add(hybridTilesOverlay)

        // Must run after hybridTilesOverlay is assigned, since setMapType enables or disables that
        // overlay.
        setMapType(MainPrefs.mapType)

        // Each click cancels any running location request and starts a new one; the outer click
        // subscription itself is not stored.
        RxView.clicks(nearest_unit).doOnNext {
            if (!actionSubs.isUnsubscribed)
                actionSubs.unsubscribe()

            // The chain asks for fine location permission, gets one fix through getLocation, then
            // replaces it with the position of the closest unit marker; null fixes are filtered
            // out twice, so the camera does not move when no fix arrives.
            actionSubs = rxPermissions!!.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMap { ok -> getLocation(ok) }
                .flatMap { location ->
                    Observable.just(location)
                        .filter { it != null }
                        .map { loc ->
                            if (markersMap.size > 0) {
                                // nearest is a scratch Location overwritten on every pass; closest
                                // is taken as a new Location copy because nearest keeps changing.
                                // Example: markers 1 km and 300 m away start with distance 1 km,
                                // the loop finds 300 m, and the map pans to that marker.
                                val nearest = Location("")
                                nearest.latitude = markersMap.toList()[0].second.position.latitude
                                nearest.longitude = markersMap.toList()[0].second.position.longitude

                                var distance = loc!!.distanceTo(nearest)
                                var closest = Location(nearest)

                                for (marker in markersMap.toList()) {
                                    nearest.latitude = marker.second.position.latitude
                                    nearest.longitude = marker.second.position.longitude
                                    val distTo = loc.distanceTo(nearest)
                                    if (distance > distTo) {
                                        closest = Location(nearest)
                                        distance = distTo
                                    }
                                }
                                return@map closest
                            }
                            // With no unit markers the map pans to the phone's own position
                            // instead.
                            return@map loc
                        }
                }.filter { it != null }
                .subscribe {
                    logger.debug("FINISH Location $it")
                    mapView.controller.animateTo(GeoPoint(it!!.latitude, it.longitude))
                }

        }.subscribe()

        // The popup maps each menu item to a stored map-type string, defaulting to Mapnik for an
        // unknown id; saving it to MainPrefs.mapType lets the next onCreate restore the same
        // layer.
        layers.setOnClickListener {
            val popupMenu = PopupMenu(this@MapActivity, it)
            popupMenu.inflate(R.menu.map_layers)
            popupMenu.setOnMenuItemClickListener { item ->
                var layer = getString(R.string.map_provider_value_mapnik)
                when (item.itemId) {
                    R.id.action_layer_two_gis -> layer = getString(R.string.map_provider_value_twogis)
                    R.id.action_layer_osm -> layer = getString(R.string.map_provider_value_mapnik)
                    R.id.action_layer_visicom -> layer = getString(R.string.map_provider_value_visicom)
                    R.id.action_layer_wikimapia ->  layer = getString(R.string.map_provider_value_wikimapia)
                    R.id.action_layer_google_standart -> layer = getString(R.string.map_provider_value_google)
                    R.id.action_layer_google_satellite -> layer = getString(R.string.map_provider_value_google_sat)
                    R.id.action_layer_google_hybrid -> layer = getString(R.string.map_provider_value_google_hyb)
                }
                MainPrefs.mapType = layer
                setMapType(layer)
                true
            }
            popupMenu.show()
        }

        // Any touch closes open info windows; returning false lets the map still handle the
        // gesture.
        mapView.setOnTouchListener { v, event ->
            InfoWindow.closeAllInfoWindowsOn(mapView)
            false
        }

        // The POI layer starts with an empty list; addPoi fills it and visiblePois enables or
        // disables it as a whole.
        poisLayer = MarkerOverlay<OverlayItem>(this@MapActivity, arrayListOf(), null)
        poisLayer!!.setTextColor(Color.RED)
        poisLayer!!.setTextSize(14 * resources.displayMetrics.density)
        // Created here but attached to the map only in onStart, and only when showMyPosition is
        // on.
        myLocationOverlay = MyLocationNewOverlay(mapView)
        markersLayer = UnitMarkersClusterer(this@MapActivity) { _, _ -> false }
        markersLayer?.setIcon(BitmapFactory.decodeResource(this.resources, R.drawable.marker_cluster))
        markersLayer?.setMaxClusteringZoomLevel(15)

        // osmdroid draws overlays in list order, so POIs added after the unit markers are drawn on
        // top of them.
        mapView.overlays.add(markersLayer)
        mapView.overlays.add(poisLayer)

        zoom_in.setOnClickListener {
            mapView.controller.zoomIn()
        }

        zoom_out.setOnClickListener {
            mapView.controller.zoomOut()
        }

        // The preference is flipped first and the overlay then added or removed to match it;
        // trafficTilesOverlay is created at the end of onCreate, before any click can run this.
        traffic.status = MainPrefs.trafficSwitch
        traffic.setOnClickListener {
            MainPrefs.trafficSwitch = !MainPrefs.trafficSwitch
            traffic.status = MainPrefs.trafficSwitch

            val trafficSwitch = MainPrefs.trafficSwitch
            when {
                trafficSwitch -> mapView.overlays.add(trafficTilesOverlay)
                !trafficSwitch -> mapView.overlays.remove(trafficTilesOverlay)
            }
            mapView.invalidate()
        }

        // Toggling changes only zones already added; zones added later by showGeoItems read
        // MainPrefs.showGeofencies when they are created.
        geozone.status = MainPrefs.showGeofencies
        geozone.setOnClickListener {
            MainPrefs.showGeofencies = !MainPrefs.showGeofencies
            visibleZones(MainPrefs.showGeofencies)
        }

        poi.status = MainPrefs.showPois
        poi.setOnClickListener {
            MainPrefs.showPois = !MainPrefs.showPois
            visiblePois(MainPrefs.showPois)
        }

        // Following is off, so the map does not pan by itself as the phone moves; panning happens
        // only through the location buttons.
        myLocationOverlay?.disableFollowLocation()
        my_location.setOnClickListener {
            if (!actionSubs.isUnsubscribed)
                actionSubs.unsubscribe()

            // Same cancel-then-request pattern as the nearest-unit button; the fix becomes a
            // one-point bounding box the map zooms to, and errors are only logged.
            actionSubs = rxPermissions!!.request(Manifest.permission.ACCESS_FINE_LOCATION).flatMap { ok -> getLocation(ok) }
                    .subscribe({ location ->
                        val geoPoint = GeoPoint(location!!.latitude, location.longitude)
                        val points = ArrayList<GeoPoint>()
                        points.add(geoPoint)
                        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false)
                    }, {
                        logger.error(it.message)
                    })
        }

        // Built last and attached now only if the traffic preference is on; the traffic button
        // adds or removes it afterwards.
        val trafficTileProvider = MapTileProviderBasic(this@MapActivity)
        trafficTileProvider.setTileSource(GoogleMapProvider("GoogleTrafficProvider", GoogleMapProvider.TRAFFIC))
        trafficTilesOverlay = TilesOverlay(trafficTileProvider, this@MapActivity)
        trafficTilesOverlay?.loadingBackgroundColor = Color.TRANSPARENT
        if (MainPrefs.trafficSwitch) mapView.overlays.add(trafficTilesOverlay)
    }

    // Maps a stored map-type string to a tile source; an unknown value falls back to Mapnik.
    // Hybrid reuses the satellite source as base and enables the hybrid overlay on top.
    private fun setMapType(mapType: String) {
        // Disabling first means every branch except hybrid leaves the hybrid overlay off after a
        // switch.
        hybridTilesOverlay?.setEnabled(false)
        when {
            mapType == getString(R.string.map_provider_value_mapnik) -> mapView.tileProvider.setTileSource(TileSourceFactory.MAPNIK)
            mapType == getString(R.string.map_provider_value_wikimapia) -> mapView.tileProvider.setTileSource(WikimapiaProvider())
            mapType == getString(R.string.map_provider_value_visicom) -> mapView.tileProvider.setTileSource(VisicomProvider())
            mapType == getString(R.string.map_provider_value_twogis) -> mapView.tileProvider.setTileSource(TwoGisProvider())
            mapType == getString(R.string.map_provider_value_google) -> mapView.tileProvider.setTileSource(GoogleMapProvider("GoogleMapStandart", GoogleMapProvider.STANDARD))
            mapType == getString(R.string.map_provider_value_google_sat) -> mapView.tileProvider.setTileSource(GoogleMapProvider("GoogleMapSatellite", GoogleMapProvider.SATELLITE))
            mapType == getString(R.string.map_provider_value_google_hyb) -> {
                mapView.tileProvider.setTileSource(GoogleMapProvider("GoogleMapSatellite", GoogleMapProvider.SATELLITE))
                hybridTilesOverlay?.setEnabled(true)
            }
            else -> {
                mapView.tileProvider.setTileSource(TileSourceFactory.MAPNIK)
            }
        }
        mapView.postInvalidate()
    }

    /**
     * The location overlay is added here and removed in onStop, so repeated starts do not stack
     * copies. followIds is cleared before the launch extras are read again.
     */
    override fun onStart() {
        super.onStart()

        logger.debug("MyPosition =>${MainPrefs.showMyPosition}")

        // the phone's place is shown only when the setting is on
        if (MainPrefs.showMyPosition) {
            myLocationOverlay?.enableMyLocation()
            myLocationOverlay?.setDrawAccuracyEnabled(true)
            mapView.overlays.add(myLocationOverlay)
        }

        followIds.clear()
        // "unitInfo" centres the map at zoom 16 on the passed unit; "track" asks the presenter for
        // messages, which come back through showMessages into drawTrack; "geoItems" asks for one
        // geo item, shown by showGeoItem. Any other value leaves focusOn as it was.
        when (intent.getStringExtra("parentActivity")) {
            "unitInfo" -> {
                focusOn = FocusItem.Unit
                val unit: Unit? = intent.getParcelableExtra("unit")
                // The followed id lets showUnits later fit the camera to this unit once fresh
                // positions arrive.
                if (unit != null) followIds.add(unit.id)
                if (unit != null) updateUnitMarker(unit)
                mapView.controller.setZoom(16)
                // Zoom is set even when the unit has no coordinates; the centre moves only when
                // both are present.
                if (unit?.lat != null && unit.lon != null) {
                    mapView.controller.setCenter(GeoPoint(unit.lat!!, unit.lon!!))
                }
                mapView.invalidate()
            }
            "track" -> {
                focusOn = FocusItem.Track
                presenter?.onLoadMessages()
            }
            "geoItems" -> {
                focusOn = FocusItem.GeoPoint
                presenter?.onLoadGeoItem()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A session is created on every resume; showCreateSession then stores it and starts the
        // unit sync.
        presenter?.onCreateSession()

        // The filter action is the package name, the same action getLocation puts on the broadcast
        // intent for LocationManager.
        registerReceiver(gpsReceiver, IntentFilter(applicationContext.packageName))
    }

    override fun onPause() {
        super.onPause()

        if (!actionSubs.isUnsubscribed)
            actionSubs.unsubscribe()

        // Pairs with the registration in onResume; after this, fixes from a pending single update
        // are no longer delivered to the subject.
        unregisterReceiver(gpsReceiver)
    }

    override fun onStop() {
        // Stops location tracking and detaches the overlay before super.onStop, undoing what
        // onStart added so the next start adds one fresh copy.
        myLocationOverlay?.disableMyLocation()
        myLocationOverlay?.setDrawAccuracyEnabled(false)
        mapView.overlayManager.remove(myLocationOverlay)

        super.onStop()
    }

    override fun onDestroy() {
        // Markers, zones and POIs are cleared before the overlays and the map view are detached.
        removeAllMarkers()
        removeAllZones()
        removeAllPois()
        trafficTilesOverlay?.onDetach(mapView)
        hybridTilesOverlay?.onDetach(mapView)
        myLocationOverlay?.onDetach(mapView)
        mapView.onDetach()
        super.onDestroy()
    }

    // ------------------ MVP implementations --------------------

    override fun getServerDns(): String {
        // This getter and the ones after it read MainPrefs or the launch intent at call time, so
        // the presenter always sees the current values; intent-based ones return 0 when the extra
        // is absent.
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    override fun getLogin(): String {
        return MainPrefs.login
    }

    override fun getPassword(): String {
        return MainPrefs.password
    }

    override fun getSessionId(): String {
        return MainPrefs.sessionId
    }

    override fun getUnitsIds(): Set<String> {
        return MainPrefs.showUnits
    }

    override fun getTimeOut(): Int {
        return MainPrefs.refreshInterval
    }

    override fun isAutoRefresh(): Boolean {
        return MainPrefs.automaticUpdate
    }

    override fun getTimeFrom(): Long {
        return intent.getLongExtra("timeFrom", 0)
    }

    override fun getTimeTo(): Long {
        return intent.getLongExtra("timeTo", 0)
    }

    override fun showMessages(messages: List<Message>) {
        // Track colour and width come from the launch extras, each 0 when missing.
        drawTrack(messages, intent.getIntExtra("trackColor", 0), intent.getIntExtra("trackWidth", 0).toFloat())
    }

    // Web Mercator latitude limits and full longitude range
    fun MutableList<GeoPoint>.addIfCoordinatesCorrect(geoPoint: GeoPoint) {
        // A point outside these ranges is dropped without notice, so a unit at latitude 89 takes
        // no part in the camera fit.
        if (geoPoint.latitude in -85.05112877980658..85.05112877980658 &&
            geoPoint.longitude in -180.0..180.0) {
            this.add(geoPoint)
        }
    }

    override fun showUnits(results: List<Unit>) {
        logger.debug("UNITS: ${results.size}")

        var points = ArrayList<GeoPoint>()
        // The first fit writes isBoundingBox = true into the intent, so later refreshes of the
        // same units redraw markers without moving the camera again.
        val isBoundingBox = intent.getBooleanExtra("isBoundingBox", false)
        // focusDefault fits all units when no specific focus was chosen; focusUnit fits only the
        // first followed unit when opened from unit info.
        val focusDefault = !isBoundingBox && focusOn == FocusItem.Default
        val focusUnit = !intent.getBooleanExtra("isBoundingBox", false) && focusOn == FocusItem.Unit && followIds.size > 0

        for (unit in results) {
            updateUnitMarker(unit)
            // a unit without coordinates has no place in the fit, as it has no marker
            if (unit.lat == null || unit.lon == null) continue
            if (focusDefault)
                points.addIfCoordinatesCorrect(GeoPoint(unit.lat!!, unit.lon!!))
            // Only followIds[0] is matched, so at most one unit's point enters the fit in the
            // unit-focus case.
            if (focusUnit && followIds[0] == unit.id) {
                points.addIfCoordinatesCorrect(GeoPoint(unit.lat!!, unit.lon!!))
            }
        }

        if (focusDefault || focusUnit) {
            // The 400 ms delay gives the map time to lay out. Zoom is set to 15, the map fits the
            // points, then steps back two levels for margin; for example a fit landing at 14 ends
            // at 12.
            mapView.postDelayed({
                mapView.controller.setZoom(15)
                try {
                    mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false)
                } catch (e: Exception) { }
                mapView.controller.setZoom(mapView.zoomLevel - 2)
                intent.putExtra("isBoundingBox", true)
            }, 400)
        }

        mapView.invalidate()
    }

    override fun getGeoItemId(): Long {
        return intent.getLongExtra("geozoneId", 0)
    }

    override fun showGeoItem(geoItem: GeoItem) {
        // Collects the POI position or the zone's vertices; the lat/lon values use !!, so a
        // missing coordinate throws here.
        val points = ArrayList<GeoPoint>()
        // a POI has its own lat/lon and no points
        if (geoItem.type == "poi") points.add(GeoPoint(geoItem.lat!!, geoItem.lon!!))
        else for (gp in geoItem.points) {
            points.add(GeoPoint(gp.lat!!, gp.lon!!))
        }

        // The 1000 ms delay lets the map lay out. Zoom 10 is set before the fit to the zone's
        // points or the POI.
        mapView.postDelayed({
            mapView.controller.setZoom(10)
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false)
            mapView.invalidate()
        }, 1000)
    }

    // Zones are created visible or hidden according to the geofence preference; POIs are added
    // first and the whole POI layer is then enabled or disabled by the POI preference.
    override fun showGeoItems(results: List<GeoItem>) {
        logger.debug("GeoItems: ${results.size}")

        for (geoItem in results) {
            when (geoItem.type) {
                "zone" -> addZone(geoItem, MainPrefs.showGeofencies)
                "poi" -> addPoi(geoItem)
            }
        }

        visiblePois(MainPrefs.showPois)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    // The presenter restores the session, and the result comes back through showRestoreSession.
    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showCreateSession(session: Session) {
        // The new id is saved before onSyncUnits runs, so getSessionId returns it from then on;
        // the session also goes into the intent for showPopupMenu to pass to UnitInfoActivity.
        MainPrefs.sessionId = session.sid!!
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        presenter?.onSyncUnits()
    }

    override fun showRestoreSession(session: Session) {
        // Unlike showCreateSession, this stores the id but not the access value and does not start
        // a unit sync.
        MainPrefs.sessionId = session.sid!!
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    // A unit without coordinates gets no marker at all. Otherwise the marker is created once per
    // id with the shared icons and text size, then its title colour, position, moving flag,
    // rotation, info window and related unit are refreshed on every call.
    fun updateUnitMarker(unit: com.lorvizo.trackingm.core.mvp.model.data.Unit) {
        logger.debug("UNIT: $unit")
        if (unit.lat == null || unit.lon == null) return
        val geoPoint = GeoPoint(unit.lat!!, unit.lon!!)

        var marker = markersMap[unit.id]
        if (marker == null) {
            marker = UnitMarker(mapView)
            marker.titleBackground = titleBackground
            marker.setIcon(defaultIcon)
            marker.courseIcon = bearingIcon
            marker.setTextSize(unitTitleTextSize)
            markersLayer?.add(marker)
            markersMap[unit.id] = marker
        }

        // unit.time is multiplied by 1000 to give milliseconds for getUnitTitleColor; time, speed
        // and course all use !!, so a missing value throws.
        marker.setTitle(unit.name, getUnitTitleColor(unit.time!! * 1000))
        marker.setPosition(geoPoint)
        marker.isMoving = unit.speed!! > 0
        marker.setRotation(unit.course!!)
        // A new info window is built on every update so its menu listener holds the latest Unit,
        // and the route action uses current coordinates.
        marker.setInfoWindow(UnitInfoWindow(R.layout.unit_info_window, mapView, ShowUnitMenuListener(this@MapActivity, unit)))
        marker.setRelatedObject(unit)

        // Picasso loads the unit's icon, resized to the icon dimensions and centre-cropped, into
        // the marker, which serves as Picasso's target; defaultIcon shows until the load finishes.
        Picasso.get()
            .load(Utils.fixIconUrl(unit.icon))
            .resizeDimen(R.dimen.icon_width, R.dimen.icon_height)
            .centerCrop()
            .into(marker)
    }

    // Colours a title by the age of the last report in milliseconds: 0 means no time and gives the
    // accent colour. Example: a report 20 minutes old gives 1,200,000 ms, above 900,000 and at
    // most 3,600,000, so yellow; up to 15 minutes is green and over an hour is red.
    fun getUnitTitleColor(time: Long): Int {
        if (time == 0L) {
            return mapView.context.resources.getColor(R.color.colorAccent)
        }
        val second: Long = 1000
        val quarterHour = 60 * 15 * second
        // A report time in the future gives a negative age, which falls into the green case.
        val milliSec = System.currentTimeMillis() - time
        if (milliSec <= quarterHour) return mapView.context.resources.getColor(R.color.green)
        val hour = quarterHour * 4
        if (milliSec > quarterHour && milliSec <= hour) {
            return mapView.context.resources.getColor(R.color.yelow)
        } else if (milliSec > hour) {
            return mapView.context.resources.getColor(R.color.red)
        }

        return mapView.context.resources.getColor(R.color.black)
    }

    // Changes only zones already in zonesLayer and redraws.
    fun visibleZones(visible: Boolean) {
        for (zone in zonesLayer) {
            zone.setVisible(visible)
        }
        mapView.invalidate()
    }

    // Turns the whole POI layer on or off rather than single items.
    fun visiblePois(visible: Boolean) {
        poisLayer?.setEnabled(visible)
        mapView.invalidate()
    }

    @SuppressLint("ResourceType")
    fun addZone(geoItem: GeoItem, show: Boolean) {
        try {
            logger.debug("ADD ZONE => $geoItem")
            val zone = Geozone(mapView)
            // With no info window, tapping a zone opens no bubble.
            zone.infoWindow = null
            zone.title = geoItem.name
            zone.setTextColor(Color.RED)
            zone.setTextSize(14 * resources.displayMetrics.density)
            zone.setStrokeColor(Color.BLACK)
            zone.setFillColor(-2011595984)
            zone.setStrokeWidth(5f)
            zone.setVisible(show)

            // Two or more points form a polygon in their given order; a single point becomes a
            // circle around it of geoItem.radius metres, or 30 when the radius is null. A zone
            // with no points gets none set but is still added.
            if (geoItem.points.size > 1) {
                val pointsZone = ArrayList<GeoPoint>()
                for (i in 0..geoItem.points.size - 1) {
                    val gp = geoItem.points[i]
                    pointsZone.add(GeoPoint(gp!!.lat!!, gp.lon!!))
                }
                zone.setPoints(pointsZone)
            } else if (geoItem.points.size == 1) {
                zone.setPoints(Polygon.pointsAsCircle(GeoPoint(geoItem.points[0]?.lat!!, geoItem.points[0]?.lon!!), if (geoItem.radius == null) 30.0 else geoItem.radius.toDouble()))
            }

            mapView.overlayManager.add(zone)
            zonesLayer.add(zone)
        } catch (ex: NoSuchMethodError) {
            logger.warn(Log.getStackTraceString(ex))
        }
    }

    // The POI's name becomes the item's title and its drawable the marker resource; the item goes
    // into poisLayer, whose text colour and size were set in onCreate.
    fun addPoi(geoItem: GeoItem) {
        val displayMetrics = resources.displayMetrics
        val geoPoint = GeoPoint(geoItem.lat!!, geoItem.lon!!)
        val overlayItem = OverlayItem(geoItem.name, "", geoPoint)
        val bitmap: Bitmap = Utils.drawText(geoItem.name, 14 * displayMetrics.density, Color.RED, 0, 0)
        val markerLabel = OverlayItem("", "", geoPoint)
        markerLabel.setMarker(BitmapDrawable(resources, bitmap))

        overlayItem.setMarker(resources.getDrawable(R.drawable.marker))

        poisLayer?.addItem(overlayItem)
    }

    fun removeAllPois() {
        poisLayer?.removeAllItems()
    }

    // Removing from the overlay manager and then clearing the list keeps zonesLayer equal to the
    // zones on the map.
    fun removeAllZones() {
        for (zone in zonesLayer) {
            mapView.overlayManager.remove(zone)
        }
        zonesLayer.clear()
    }

    // Clearing markersMap as well as the clusterer's list means the next updateUnitMarker call
    // creates fresh markers.
    fun removeAllMarkers() {
        val markers = markersLayer?.items
        for (marker in markers!!) {
            marker.remove(mapView)
        }
        markersMap.clear()
        markers.clear()
    }

    /**
     * An empty list returns early, which also guards newPoints[0] below. Each call replaces the
     * last track's lines and cluster layers.
     */
    fun drawTrack(messages: List<Message>, color: Int, stroke: Float) {
        logger.debug("DRAW TRACK: ${messages.size}")

        if (messages.size < 1) {
            makeToast(getString(R.string.empty_track_data))
            return
        }

        // reset the lines and cluster layers
        mapView.overlays.removeAll(pathOverlays + listOfNotNull(trackMarkers, parkingMarkers, stopMarkers))
        pathOverlays.clear()
        trackMarkers = ParkingMarkersClusterer(this@MapActivity)
        parkingMarkers = ParkingMarkersClusterer(this@MapActivity)
        stopMarkers = ParkingMarkersClusterer(this@MapActivity)

        // Each trip is drawn as one straight segment from the message at startMovIndex to the one
        // at endIndex. timeTrip sums endTime minus startMovTime per trip; for trips moving 0..600
        // and 900..1500 it is 1200, shown later after a ×1000 conversion.
        val trips = TripsHelper(messages)
        var timeTrip = 0L
        for (trip in trips.trips) {
            timeTrip += (trip.endTime - trip.startMovTime)
            var pathOverlay = Polyline(mapView)
            pathOverlay.color = color
            pathOverlay.paint.strokeWidth = stroke
            pathOverlay.setInfoWindow(null)
            var points = ArrayList<GeoPoint>()
            val startMessage = messages[trip.startMovIndex]
            val endMessage = messages[trip.endIndex]
            points.add(GeoPoint(startMessage.lat, startMessage.lon))
            points.add(GeoPoint(endMessage.lat, endMessage.lon))
            pathOverlay.setPoints(points)

            pathOverlays.add(pathOverlay)
            mapView.overlays.add(pathOverlay)
        }

        // Each stop is drawn as a dashed line, 10 px on and 20 px off, through messages from
        // beginStopIndex up to but not including endStopIndex, since subList excludes its end.
        val stopsHelper = StopsHelper(messages)
        stopsHelper.calculate()

        val stops = stopsHelper.stops
        for (stop in stops) {
            val pathOverlay = Polyline(mapView)
            pathOverlay.color = color
            pathOverlay.setInfoWindow(null)
            pathOverlay.paint.strokeWidth = stroke
            pathOverlay.paint.pathEffect = DashPathEffect(floatArrayOf(10f, 20f), 0f)
            val points = ArrayList<GeoPoint>()
            val subListMsg = messages.subList(stop.beginStopIndex, stop.endStopIndex)
            for (msg in subListMsg) {
                points.add(GeoPoint(msg.lat, msg.lon))
            }
            pathOverlay.setPoints(points)

            pathOverlays.add(pathOverlay)
            mapView.overlays.add(pathOverlay)
        }

        // Distance is the sum of straight-line metres between consecutive messages, stops
        // included. Example: three points with gaps of 500 m and 700 m give 1200 m, shown as
        // "1.20" plus the km string.
        var distance = 0.0
        val newPoints = ArrayList<GeoPoint>()
        var point: Location? = null
        for (msg in messages) {
            newPoints.add(GeoPoint(msg.lat, msg.lon))
            val nPoint = Location("")
            nPoint.latitude = (msg.lat)
            nPoint.longitude = msg.lon
            if (point != null) {
                val res = point.distanceTo(nPoint)
                distance += res
            }
            point = nPoint
        }

        // A stop of 61 to 299 time units gets the stop icon and one over 300 the stay icon; other
        // durations get no marker. Both kinds go into parkingMarkers, titled with the first stop
        // message's time and showing the stop's duration.
        for (stop in stops) {
            val message = messages[stop.beginStopIndex]
            if ((stop.endStopTime - stop.beginStopTime in 61..299)) {
                val marker = Marker(mapView)
                marker.position = GeoPoint(message.lat, message.lon)
                marker.icon = resources.getDrawable(R.drawable.ic_stop_car)
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.infoWindow = MarkerInfoWindow(R.layout.bonuspack_bubble, mapView)
                marker.title = Utils.dateFormat(message.time*1000)
                marker.snippet = Utils.timeDiffFormat(
                    this@MapActivity, stop.beginStopTime * 1000,
                    stop.endStopTime * 1000
                )
                parkingMarkers?.add(marker)
            } else if ((stop.endStopTime - stop.beginStopTime > 300)) {
                val marker = Marker(mapView)
                marker.position = GeoPoint(message.lat, message.lon)
                marker.icon = resources.getDrawable(R.drawable.ic_stay_car)
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.infoWindow = MarkerInfoWindow(R.layout.bonuspack_bubble, mapView)
                marker.title = Utils.dateFormat(message.time*1000)
                marker.snippet = Utils.timeDiffFormat(
                    this@MapActivity, stop.beginStopTime * 1000,
                    stop.endStopTime * 1000
                )
                parkingMarkers?.add(marker)
            }
        }

        // Start and finish markers sit on the first and last messages; the empty-list return above
        // guarantees newPoints has at least one entry, and a one-message track puts both on the
        // same point.
        val startPoint = Marker(mapView)
        startPoint.position = newPoints[0]
        startPoint.icon = resources.getDrawable(R.drawable.start)
        startPoint.infoWindow = null
        startPoint.setAnchor(0.25f, 0.9f)
        trackMarkers?.add(startPoint)

        val endPoint = Marker(mapView)
        endPoint.position = newPoints[newPoints.size - 1]
        endPoint.icon = resources.getDrawable(R.drawable.finish)
        endPoint.infoWindow = null
        endPoint.setAnchor(0.25f, 0.9f)
        trackMarkers?.add(endPoint)

        info_track_view_time.text = Utils.timeDiffFormat(this@MapActivity, timeTrip*1000)
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        info_track_view_distance.text = "%.2f %s".format(distance / 1000, getString(R.string.km))

        // The time and distance panel becomes visible here and is not hidden elsewhere in this
        // class.
        view_track_info.visibility = android.view.View.VISIBLE

        logger.debug("DRAW TRACK INFO: timeTrip ${timeTrip} distance: ${distance} points: ${newPoints.size}")

        // The clusterers are added after the polylines, so their markers draw above the lines.
        mapView.overlays.add(trackMarkers)
        mapView.overlays.add(parkingMarkers)
        mapView.overlays.add(stopMarkers)

        // The camera fits all message points through the custom zoomToBoundingBox, not the map's
        // own method.
        val bb = BoundingBox.fromGeoPoints(newPoints)
        zoomToBoundingBox(bb)
        mapView.invalidate()
    }

    // Posted so the map's width and height are measured before use. Example: a 1080 by 1920 view
    // has a diagonal of about 2203 px; a box with a 10 km diagonal times 1.2 is 12,000 m, so about
    // 5.45 metres per pixel are needed, passed to calculateZoom with the tile provider's limits.
    private fun zoomToBoundingBox(boundingBox: BoundingBox) {
        mapView.post {
            val southWest = GeoPoint(boundingBox.latSouth, boundingBox.lonWest)
            val northEast = GeoPoint(boundingBox.latNorth, boundingBox.lonEast)
            val tileProvider = mapView.tileProvider
            val controller = mapView.controller
            val center = boundingBox.center
            val diagonalScreenPixels = Math.sqrt((mapView.width * mapView.width + mapView.height * mapView.height).toDouble())
            val correctionForTile = 1.2
            val longestDiagonalInMeters = correctionForTile * southWest.distanceToAsDouble(northEast)
            val groundResolution = longestDiagonalInMeters / diagonalScreenPixels
            val calculatedZoom = calculateZoom(
                center.latitude, groundResolution,
                tileProvider.maximumZoomLevel.toInt(), tileProvider.minimumZoomLevel.toInt())
            controller.setZoom(calculatedZoom)
            controller.setCenter(center)
        }
    }

    // Highest zoom whose ground resolution exceeds the required one; 2.0 when none does
    private fun calculateZoom(latitude: Double, requiredMinimalGroundResolutionInMetersPerPixel: Double, maximumZoomLevel: Int, minimumZoomLevel: Int): Double {
        // Starting at the maximum zoom, each step down doubles the metres per pixel, so the loop
        // stops at the first level coarser than required; for a 5.45 m/px target it stops at the
        // first zoom whose resolution exceeds that. Reaching the minimum without a match, or min
        // above max, returns 2.0.
        if (minimumZoomLevel <= maximumZoomLevel) {
            var zoom = maximumZoomLevel
            while (true) {
                val groundResolutionAtThisZoom = TileSystem.GroundResolution(latitude, zoom)
                if (groundResolutionAtThisZoom > requiredMinimalGroundResolutionInMetersPerPixel) {
                    break
                }
                if (zoom == minimumZoomLevel) {
                    return 2.0
                }
                zoom--
            }
            return zoom.toDouble()
        }
        return 2.0
    }

    // The unit-info action passes on the session stored in the intent by showCreateSession or
    // showRestoreSession together with the unit. The route action gets one fix and opens a
    // directions URI from there to the unit in the Google Maps app.
    fun showPopupMenu(v: View, unit: Unit) {
        val popupMenu = PopupMenu(this@MapActivity, v)
        popupMenu.inflate(R.menu.context_menu_map)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_show_unit_info -> {
                    val detail = Intent(this@MapActivity, UnitInfoActivity::class.java)
                    detail.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
                    detail.putExtra("unit", unit)
                    startActivity(detail)
                    true
                }
                R.id.action_create_route -> {
                    if (!actionSubs.isUnsubscribed)
                        actionSubs.unsubscribe()

                    // Shares actionSubs with the map buttons, so starting a route cancels any
                    // nearest-unit or my-location request still running.
                    actionSubs = rxPermissions!!.request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .flatMap { ok -> getLocation(ok) }
                        .doOnNext { location -> logger.debug("action_create_route location: $location") }
                        .doOnError { throwable -> logger.debug("action_create_route location: $throwable") }
                        .doOnCompleted { logger.debug("action_create_route location: complete") }
                        .subscribe { location ->
                            if (location != null) {
                                try {
                                    val srcLat = location.latitude
                                    val srcLon = location.longitude
                                    // unit.lat!! or unit.lon!! throws NullPointerException when a
                                    // coordinate is missing; the catch below drops it and no route
                                    // starts.
                                    val uri = "http://maps.google.com/maps?saddr=$srcLat,$srcLon&daddr=${unit.lat!!},${unit.lon!!}"
                                    logger.debug("URI: $uri")
                                    val route = Intent(
                                        Intent.ACTION_VIEW, Uri.parse(uri))
                                    route.setClassName(
                                        "com.google.android.apps.maps",
                                        "com.google.android.maps.MapsActivity"
                                    )
                                    startActivity(route)
                                } catch (ex: NullPointerException) {

                                }
                            }
                        }
                    // Returns at once; the route activity starts later, when the fix arrives.
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    // Inner so onClick can call the activity's showPopupMenu with the unit captured at marker
    // update time.
    private inner class ShowUnitMenuListener(private val context: Context, private val unit: Unit) :
        View.OnClickListener {
        override fun onClick(v: View) {
            showPopupMenu(v, unit)
        }
    }

    // Emits at most one fix, or null. Without permission it shows a toast and emits null. With
    // Play Services it checks the location settings and, if GPS is usable, asks for one
    // high-accuracy fix with a 5000 ms maximum wait, turning errors into a toast and null.
    // Otherwise it uses LocationManager with a broadcast.
    private fun getLocation(permGranted: Boolean): Observable<Location?> {
        if (permGranted) {
            val api = GoogleApiAvailability.getInstance()
            val code = api.isGooglePlayServicesAvailable(applicationContext)
            logger.debug("GoogleApiAvailability: $code")
            if (code == ConnectionResult.SUCCESS) {
                val locationProvider = ReactiveLocationProvider(applicationContext)
                val locationObservable =
                    locationProvider.checkLocationSettings(LocationSettingsRequest.Builder().build())
                        .flatMap { response ->
                            Observable.just(response.locationSettingsStates!!.isGpsUsable)
                        }.flatMap { en ->
                            if(en)
                                locationProvider.getUpdatedLocation(LocationRequest().setMaxWaitTime(5000).setNumUpdates(1).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).first()
                                    .onErrorReturn() { er ->
                                        Toast.makeText(
                                            applicationContext,
                                            R.string.gps_disable_message,
                                            Toast.LENGTH_LONG
                                        ).show()
                                        null
                                    }
                            else {
                                Toast.makeText(
                                    applicationContext,
                                    R.string.gps_disable_message,
                                    Toast.LENGTH_LONG
                                ).show()
                                Observable.just<Location?>(null)
                            }
                        }
                return locationObservable
            } else {
                // Fallback when Play Services is not available: a disabled GPS provider gives a
                // toast and null; otherwise a single fine-accuracy update is requested.
                val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(applicationContext, R.string.gps_disable_message, Toast.LENGTH_LONG).show()
                    return Observable.just<Location?>(null)
                }
                // The action equals the package name registered in onResume, and the flags carry
                // UPDATE_LOCATION_FLAG so GpsReceiver recognises it; with FLAG_UPDATE_CURRENT and
                // request code 1 the same PendingIntent slot is reused each time.
                val intent = Intent(applicationContext.packageName).setFlags(UPDATE_LOCATION_FLAG)
                // From API 31 a PendingIntent must state its mutability: LocationManager puts the
                // fix into it, so FLAG_MUTABLE is added there.
                val flags =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                val pendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    1,
                    intent,
                    flags
                )
                val criteria = Criteria()
                criteria.accuracy = Criteria.ACCURACY_FINE
                locationManager.requestSingleUpdate(criteria, pendingIntent)
                // The returned stream completes after the first fix GpsReceiver pushes, and it
                // waits as long as no broadcast arrives.
                return locationUpdatePublisher.take(1)
            }
        } else {
            Toast.makeText(applicationContext, R.string.gps_disable_permission, Toast.LENGTH_LONG).show()
            return Observable.just<Location?>(null)
        }
    }

    // A nested, not inner, class holding only the subject; it forwards the "location" extra, the
    // key LocationManager uses for a fix, when the flags match.
    private class GpsReceiver(observer: PublishSubject<Location?>) : BroadcastReceiver() {
        var locationObserver: PublishSubject<Location?> = observer
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                // A missing or wrongly typed extra makes the cast throw; the empty catch drops
                // that, so nothing is emitted.
                if (intent?.flags == MapActivity.UPDATE_LOCATION_FLAG) locationObserver.onNext(
                    intent.extras?.get("location") as Location
                )
            }
            catch (ex: Exception) {}
        }
    }
}
