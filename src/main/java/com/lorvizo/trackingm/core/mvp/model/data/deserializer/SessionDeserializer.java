package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Turns the login response into a Session and folds the "access" strings into one int.
 */
public class SessionDeserializer implements JsonDeserializer<Session> {
    @Override
    public Session deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Session session = new Session();
        session.setSid(json.getAsJsonObject().get("sid").getAsString());
        session.setServerTime(json.getAsJsonObject().get("server_time").getAsInt());
        session.setLang(json.getAsJsonObject().get("lang").getAsString());
        session.setLogin(json.getAsJsonObject().get("login").getAsString());
        session.setTzOffset(json.getAsJsonObject().get("tzOffset").getAsInt());
        JsonArray accessArray = json.getAsJsonObject().get("access").getAsJsonArray();
        String[] access = new String[accessArray.size()];
        // bit mask of the sections the user may access
        int f = 0;
        // Unknown section names add no bit, and repeats change nothing because bits are OR-ed. For
        // ["map","reports"] the mask is 0x4 | 0x200 = 0x204 (516); an empty array gives 0.
        for (int i = 0; i < access.length; i++) {
            access[i] = accessArray.get(i).getAsString();
            switch (access[i]) {
                case "object_list":
                    f = f | 0x1;
                    break;
                case "tracks":
                    f = f | 0x2;
                    break;
                case "map":
                    f = f | 0x4;
                    break;
                case "settings":
                    f = f | 0x8;
                    break;
                case "tracking":
                    f = f | 0x20;
                    break;
                case "geozones":
                    f = f | 0x40;
                    break;
                case "notifications":
                    f = f | 0x80;
                    break;
                case "driver_quality":
                    f = f | 0x100;
                    break;
                case "reports":
                    f = f | 0x200;
                    break;
                // feedback takes 0x10, the bit between settings and tracking, though it is matched
                // last.
                case "feedback":
                    f = f | 0x10;
                    break;
            }
        }
        session.setAccess(f);
        return session;
    }
}
