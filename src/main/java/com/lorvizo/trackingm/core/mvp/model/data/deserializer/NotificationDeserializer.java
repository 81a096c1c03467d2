/*
 * Reads a Notification from a JSON object, copying id, resource_id, name, count and acs as they
 * are and turning the status text into a three-state Boolean through convertStatus.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NotificationDeserializer implements JsonDeserializer<Notification> {
    @Override
    public Notification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Notification notification = new Notification();
        // Every key read here must be present, since JsonObject.get returns null for a missing key
        // and the chained getter then throws.
        notification.setId(json.getAsJsonObject().get("id").getAsString());
        notification.setResourceId(json.getAsJsonObject().get("resource_id").getAsString());
        notification.setName(json.getAsJsonObject().get("name").getAsString());
        notification.setCount(json.getAsJsonObject().get("count").getAsInt());
        notification.setStatus(convertStatus(json.getAsJsonObject().get("status").getAsString()));
        notification.setPermission(json.getAsJsonObject().get("acs").getAsString());
        return notification;
    }

    /**
     * Matches case-sensitively: "on" gives true, "off" gives false, and any other text, such as
     * "ON", gives null.
     */
    private Boolean convertStatus(String status) {
        switch (status) {
            case "on": return true;
            case "off": return false;

            default: return null;
        }
    }
}
