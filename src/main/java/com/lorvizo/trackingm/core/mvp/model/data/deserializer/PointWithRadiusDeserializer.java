/*
 * Converts a JSON object into a PointWithRadius, reading lat, lon and the radius from the key "r",
 * then sets its id from the object's hashCode.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.PointWithRadius;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class PointWithRadiusDeserializer implements JsonDeserializer<PointWithRadius> {
    @Override
    public PointWithRadius deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        PointWithRadius pointWithRadius = new PointWithRadius();
        pointWithRadius.setLat(jsonObject.get("lat").getAsDouble());
        pointWithRadius.setLon(jsonObject.get("lon").getAsDouble());
        // The radius key here is "r", unlike the "radius" key a poi carries in
        // GeoItemDeserializer, and it is required: a missing key throws instead of defaulting.
        pointWithRadius.setRadius(jsonObject.get("r").getAsDouble());
        pointWithRadius.setId(pointWithRadius.hashCode());
        return pointWithRadius;
    }
}
