/*
 * Builds a GeoItem from a JSON object. A "poi" takes lat, lon and an optional radius directly.
 * Every other type turns a "points" array into a RealmList of Points and takes a radius only from
 * a lone point. The id is then set from the item's hashCode.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.PointWithRadius;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.realm.RealmList;

import java.lang.reflect.Type;

public class GeoItemDeserializer implements JsonDeserializer<GeoItem> {
    @Override
    public GeoItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        GeoItem geoItem = new GeoItem();
        geoItem.setName(jsonObject.get("name").getAsString());
        geoItem.setType(jsonObject.get("type").getAsString());
        // Only the exact string "poi" takes this branch; any other type, unknown ones included,
        // must carry a points array.
        if (geoItem.getType().equals("poi")) {
            geoItem.setLat(jsonObject.get("lat").getAsDouble());
            geoItem.setLon(jsonObject.get("lon").getAsDouble());
            // Only an absent radius key gives 0; a key that is present must hold a number.
            geoItem.setRadius(jsonObject.get("radius")!=null?jsonObject.get("radius").getAsInt():0);
        } else {
            // The array is parsed with the Gson from ApiModule rather than the passed context, and
            // the copies below keep only lat and lon of each point.
            PointWithRadius[] points = ApiModule.getInstance().getGson().fromJson(jsonObject.get("points").getAsJsonArray(), PointWithRadius[].class);
            RealmList<Point> pointsList = new RealmList<>();
            for (int i = 0; i < points.length; i++) {
                pointsList.add(new Point(points[i].getLat(), points[i].getLon()));
            }
            geoItem.setPoints(pointsList);
            // a single point with a radius describes a circle
            if (points.length == 1) geoItem.setRadius(points[0].getRadius()!=null?points[0].getRadius().intValue():null);
        }
        geoItem.setId(geoItem.hashCode());
        return geoItem;
    }
}
