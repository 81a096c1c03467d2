/*
 * Serves raster tiles from four numbered mirror hosts per layer. servers builds the URL templates,
 * and each array goes to the constructor with zooms 0 to 21 and 256 px tiles. getTileURLString
 * fills a template's placeholders for each tile.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

import java.util.Locale;

/**
 * Google's map layers; each array lists the mirror servers of one layer, as in YandexMapProvider.
 */
public class GoogleMapProvider extends XYTileSource {

    public static String[] STANDARD = servers("m");
    public static String[] SATELLITE = servers("s");
    public static String[] HYBRID = servers("h");
    public static String[] TRAFFIC = servers("h,traffic");

    private static String[] servers(String layer) {
        String[] urls = new String[4];
        for (int i = 0; i < urls.length; i++)
            urls[i] = "https://mt" + i + ".google.com/vt/lyrs=" + layer + "&x={x}&y={y}&z={z}&hl={lang}";
        return urls;
    }

    public GoogleMapProvider(String name, String[] servers) {
        super(name, 0, 21, 256, "png", servers);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The language code is read from the device's default Locale on each call, so tiles
        // fetched after a locale change carry the new code, such as en or de.
        return getBaseUrl().replace("{x}", Integer.toString(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", Integer.toString(MapTileIndex.getY(pMapTileIndex)))
                .replace("{z}", Integer.toString(MapTileIndex.getZoom(pMapTileIndex)))
                .replace("{lang}", Locale.getDefault().getLanguage());
    }
}
