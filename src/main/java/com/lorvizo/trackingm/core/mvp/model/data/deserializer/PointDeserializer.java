/*
 * Converts a JSON object with lat and lon into a Point, then sets its id from the Point's
 * hashCode.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class PointDeserializer implements JsonDeserializer<Point> {
    @Override
    public Point deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Point point = new Point();
        // Both coordinates are required; a missing key makes get return null and getAsDouble then
        // throws.
        point.setLat(jsonObject.get("lat").getAsDouble());
        point.setLon(jsonObject.get("lon").getAsDouble());
        point.setId(point.hashCode());
        return point;
    }
}
