/*
 * Builds tile URLs for several map layers. Each array holds URL templates with {x}, {y}, {z} and
 * {lang} placeholders. A layer name and one array are passed to the constructor. getTileURLString
 * fills the placeholders of the base URL for each requested tile.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class YandexMapProvider extends XYTileSource {

    /**
     * Four templates that differ only in host number.
     */
    public static String[] STANDARD = {
            "http://vec04.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec03.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec02.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}"
    };

    public static String[] SATELLITE = {
            "http://sat04.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat03.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat02.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat01.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}"
    };

    /**
     * The only layer whose template has {tm}, filled with the current time in seconds, so its URLs
     * change from one second to the next.
     */
    public static String[] TRAFFIC = {
            "https://jgo.maps.yandex.net/1.1/tiles?l=trf&x={x}&y={y}&z={z}&scale=1&tm={tm}&lang={lang}"
    };

    public static String[] HYBRID = {
            "https://vec04.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec03.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec02.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec01.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}"
    };

    public static String[] PEOPLE = {
            "https://04.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://03.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://02.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://01.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}"
    };

    /**
     * Zoom 0 to 23, 256-pixel tiles and a "png" extension are fixed for every layer.
     */
    public YandexMapProvider(String name, String[] servers) {
        super(name, 0, 23, 256, "png", servers);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {

        // Placeholders a template lacks are left untouched by replace, so one chain serves every
        // layer. {lang} becomes the default locale's language and country, such as "en_US"; a
        // locale without a country gives "en_".
        String url = getBaseUrl().replace("{x}", Integer.toString(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", Integer.toString(MapTileIndex.getY(pMapTileIndex)))
                .replace("{z}", Integer.toString(MapTileIndex.getZoom(pMapTileIndex)))
                .replace("{tm}", Long.toString(System.currentTimeMillis() / 1000))
                .replace("{lang}", String.format("%s_%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
        return url;
    }
}
