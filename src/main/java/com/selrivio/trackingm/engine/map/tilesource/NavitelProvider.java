/*
 * Builds tile URLs for a server of 256-pixel tiles at zoom 3 to 18, rewriting osmdroid tile
 * coordinates into its query format.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class NavitelProvider extends XYTileSource {

    public NavitelProvider() {
        super("NavitelProvider", 3, 18, 256, null, new String[]{"http://maps.navitel.su/2.0/navitms.fcgi?t={x},{y},{z}"});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // Navitel counts tile rows from the bottom
        String y = String.valueOf(((int) Math.pow(2, MapTileIndex.getZoom(pMapTileIndex)) - MapTileIndex.getY(pMapTileIndex) - 1));
        // x and y are zero-padded to eight digits and zoom to two: zoom 3, x 5, y 1 gives row
        // 8-1-1=6 and "t=00000005,00000006,03".
        return getBaseUrl().replace("{z}", String.format("%02d", MapTileIndex.getZoom(pMapTileIndex)))
                .replace("{x}", String.format("%08d", MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", String.format("%08d", Integer.valueOf(y)));
    }
}
