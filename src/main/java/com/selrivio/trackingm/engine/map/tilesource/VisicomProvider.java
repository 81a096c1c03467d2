/*
 * Serves tiles for zooms 1 to 19 from four mirror hosts, turning each osmdroid tile index into a
 * path of zoom, column and row.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class VisicomProvider extends XYTileSource {

    public VisicomProvider() {
        super("VisicomProvider", 1, 19, 256, "png", new String[]{
                "http://tms0.visicom.ua/2.0.0/planet3/base_ru/{z}/{x}/{y}.png",
                "http://tms1.visicom.ua/2.0.0/planet3/base_ru/{z}/{x}/{y}.png",
                "http://tms2.visicom.ua/2.0.0/planet3/base_ru/{z}/{x}/{y}.png",
                "http://tms3.visicom.ua/2.0.0/planet3/base_ru/{z}/{x}/{y}.png"});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // Visicom is a TMS server: rows count from the bottom, as in NavitelProvider
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        // At zoom z there are 2^z rows, so osmdroid's top-based row y becomes 2^z - y - 1. At zoom
        // 3, row 2 turns into 8 - 2 - 1 = 5, and row 0 into 7.
        int y = (1 << zoom) - MapTileIndex.getY(pMapTileIndex) - 1;
        return getBaseUrl().replace("{x}", Integer.toString(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", Integer.toString(y))
                .replace("{z}", Integer.toString(zoom));
    }
}
