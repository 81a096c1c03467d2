/*
 * Builds a Session from the login JSON. It copies sid, server_time, lang, login and tzOffset
 * directly. It folds the access array of section names into one integer bit mask using the
 * Session.ACCESS_* flags. The mask, not the list of names, is what the session stores.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SessionDeserializer implements JsonDeserializer<Session> {
    @Override
    public Session deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Session session = new Session();
        // Each key read below must be present; JsonObject.get returns null for a missing one and
        // the chained getter then throws.
        session.setSid(json.getAsJsonObject().get("sid").getAsString());
        session.setServerTime(json.getAsJsonObject().get("server_time").getAsInt());
        session.setLang(json.getAsJsonObject().get("lang").getAsString());
        session.setLogin(json.getAsJsonObject().get("login").getAsString());
        session.setTzOffset(json.getAsJsonObject().get("tzOffset").getAsInt());
        JsonArray accessArray = json.getAsJsonObject().get("access").getAsJsonArray();
        String[] access = new String[accessArray.size()];
        // bit mask of the sections the user may access
        int accessMask = 0;
        for (int i = 0; i < access.length; i++) {
            access[i] = accessArray.get(i).getAsString();
            // Names are matched exactly. An unknown name adds no bit, and a repeated name leaves
            // the mask unchanged because OR is idempotent. For example ["map", "tracks"] gives
            // ACCESS_MAP | ACCESS_TRACKS, and an empty array leaves the mask at 0.
            switch (access[i]) {
                case "object_list":
                    accessMask = accessMask | Session.ACCESS_OBJECTS_LIST;
                    break;
                case "tracks":
                    accessMask = accessMask | Session.ACCESS_TRACKS;
                    break;
                case "map":
                    accessMask = accessMask | Session.ACCESS_MAP;
                    break;
                case "settings":
                    accessMask = accessMask | Session.ACCESS_SETTINGS;
                    break;
                case "tracking":
                    accessMask = accessMask | Session.ACCESS_TRACKING;
                    break;
                case "geozones":
                    accessMask = accessMask | Session.ACCESS_GEOZONES;
                    break;
                case "notifications":
                    accessMask = accessMask | Session.ACCESS_NOTIFICATIONS;
                    break;
                case "driver_quality":
                    accessMask = accessMask | Session.ACCESS_DRIVER_QUALITY;
                    break;
                case "reports":
                    accessMask = accessMask | Session.ACCESS_REPORTS;
                    break;
                // feedback takes the bit between settings and tracking, though it is matched last.
                case "feedback":
                    accessMask = accessMask | Session.ACCESS_FEEDBACK;
                    break;
            }
        }
        // Only the combined mask is handed to the session.
        session.setAccess(accessMask);
        return session;
    }
}
