/*
 * Fills one URL template, host number included, for each tile at zooms 0 to 18.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class WikimapiaProvider extends XYTileSource {

    public WikimapiaProvider() {
        super("WikimapiaProvider", 0, 18, 256, null, new String[]{"http://i{n}.wikimapia.org/?x={x}&y={y}&zoom={z}&type=map"});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        int x = MapTileIndex.getX(pMapTileIndex);
        // The host number is x % 4 plus 0 or 4 from the row, since (y % 4) * 4 % 8 gives 0, 4, 0,
        // 4 for y % 4 = 0 to 3. So x = 5, y = 3 gives 1 + 4 = 5.
        int y = MapTileIndex.getY(pMapTileIndex);
        // Wikimapia spreads tiles over eight servers by position
        return getBaseUrl().replace("{n}", Integer.toString(x % 4 + (y % 4) * 4 % 8))
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y))
                .replace("{z}", Integer.toString(MapTileIndex.getZoom(pMapTileIndex)));
    }
}
