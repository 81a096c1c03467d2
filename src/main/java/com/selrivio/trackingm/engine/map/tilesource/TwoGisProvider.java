/*
 * Serves tiles from four mirror hosts for zooms 2 to 18 at 256 px. getBaseUrl picks one of the
 * four templates, and getTileURLString puts the tile's column, row and zoom into it, with rows
 * counted from the top as osmdroid counts them.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class TwoGisProvider extends XYTileSource {

    public TwoGisProvider() {
        super("TwoGisProvider", 2, 18, 256, null, new String[]{
                "http://tile0.maps.2gis.com/tiles?x={x}&y={y}&z={z}",
                "http://tile1.maps.2gis.com/tiles?x={x}&y={y}&z={z}",
                "http://tile2.maps.2gis.com/tiles?x={x}&y={y}&z={z}",
                "http://tile3.maps.2gis.com/tiles?x={x}&y={y}&z={z}"});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getBaseUrl().replace("{x}", Integer.toString(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", Integer.toString(MapTileIndex.getY(pMapTileIndex)))
                .replace("{z}", Integer.toString(MapTileIndex.getZoom(pMapTileIndex)));
    }
}
