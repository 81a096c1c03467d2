/*
 * Builds the text messages a tracker sends and splits server replies. Each message is a marker
 * such as "#L#", "#D#", "#B#" or "#I#" followed by semicolon-separated fields. The single-position
 * and batch messages both render positions through positionToString, with the batch joining them
 * by "|", and parseAnswer reverses the "#marker#" framing for replies.
 */
package com.lorvizo.trackingm.tracker.core.network;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.tracker.core.model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Protocol {

    public static final Logger logger = LoggerFactory.getLogger(Protocol.class);

    /**
     * The whole reply must match: one to three ASCII letters between hashes, then any text; "."
     * stops at line terminators, so a reply ending in a newline does not match.
     */
    public static final Pattern pattern = Pattern.compile("#([A-Za-z]{1,3})#(.*)");

    public static String createLoginMessage(String id, String password) {
        // A null password is sent as the literal "NA".
        return String.format(Locale.ENGLISH, "#L#%s;%s", id, password == null ? "NA" : password);
    }

    public static String createPositionMessage(Position position) {
        return String.format(Locale.ENGLISH, "#D#%s", positionToString(position));
    }

    /**
     * An empty list yields just "#B#".
     */
    public static String createBlackBox(List<Position> positions) {
        final StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        final int length = positions.size();
        for (Position position : positions) {
            stringBuilder.append(positionToString(position));
            // Separator only between messages, not after the last one
            if (++i < length) {
                stringBuilder.append("|");
            }
        }
        return String.format(Locale.ENGLISH, "#B#%s", stringBuilder.toString());
    }

    /**
     * Time is written in UTC. Coordinates become whole degrees plus decimal minutes and a
     * hemisphere letter: latitude 55.75 gives "5545.00000;N", longitude -37.62 gives
     * "03737.20000;W". Speed is multiplied by 3600/1000 and truncated, so 10 gives 36.
     */
    private static String positionToString(Position position) {
        final Date date = new Date(position.getTime());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        final double lat = position.getLatitude();
        final double lon = position.getLongitude();
        final String latitude = String.format(Locale.ENGLISH,
                "%02d%08.5f;%c", (int) Math.abs(lat), Math.abs(lat) % 1 * 60, lat < 0 ? 'S' : 'N');
        final String longitude = String.format(Locale.ENGLISH,
                "%03d%08.5f;%c", (int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? 'W' : 'E');

        return String.format(Locale.ENGLISH, "%s;%s;%s;%d;%d;%d;NA;NA;NA;NA;;NA;NA",
                dateFormat.format(date), latitude, longitude, (int) ((double) position.getSpeed() * 3600 / 1000), (int) position.getBearing(),
                (int) position.getAltitude());
    }

    /**
     * Returns null when the reply does not match, so callers must check; "#AL#1;2" gives ("AL",
     * "1;2").
     */
    public static Pair<String, String> parseAnswer(String answer) {
        Matcher m = pattern.matcher(answer);
        if (!m.matches()) {
            return null;
        }
        return new Pair<>(m.group(1), m.group(2));
    }

    public static String createPhotoHeader(int totalFrames, int frameNo, long totalSize, long ts, String md5) {
        final Date date = new Date(ts);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String packet = String.format(Locale.ENGLISH,"%d;%d;%d;%s;%s", totalFrames, frameNo, totalSize, dateFormat.format(date), md5);
        logger.debug("createPhotoHeader: " + packet);
        return String.format(Locale.ENGLISH, "#I#%s", packet);
    }
}
