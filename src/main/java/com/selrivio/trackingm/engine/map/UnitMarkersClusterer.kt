/*
 * Groups unit markers with osmdroid's radius clusterer and adjusts each cluster marker. The marker
 * carries its StaticCluster as its related object, so click handlers can reach the grouped
 * markers. On a tap it animates the map to the cluster and calls the listener given in the
 * constructor.
 */
package com.selrivio.trackingm.engine.map

import android.content.Context
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer
import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class UnitMarkersClusterer(ctx: Context, private val onMarkerClickListener: Marker.OnMarkerClickListener) : RadiusMarkerClusterer(ctx) {
    override fun buildClusterMarker(cluster: StaticCluster, mapView: MapView): Marker {
        val clusterMarker = super.buildClusterMarker(cluster, mapView)
        clusterMarker.relatedObject = cluster
        clusterMarker.setOnMarkerClickListener { marker, mapView ->
            mapView.controller.animateTo(marker.position)
            onMarkerClickListener.onMarkerClick(marker, mapView)
            // Returning false reports the tap as not consumed.
            false
        }
        return clusterMarker
    }
}
