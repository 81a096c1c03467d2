/*
 * Checks the text lines Protocol builds for a login, one position and a batch of positions, with
 * Position values made by the helper.
 */
package com.lorvizo.trackingm.tracker.core.network;

import static org.junit.Assert.assertEquals;

import com.lorvizo.trackingm.tracker.core.model.Position;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static Position position(long time, double lat, double lon, float speed, float bearing, double alt) {
        Position p = new Position();
        p.setTime(time);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setSpeed(speed);
        p.setBearing(bearing);
        p.setAltitude(alt);
        return p;
    }

    @Test
    public void loginSendsNaForAMissingPassword() {
        // A null password is written as NA after the identifier.
        assertEquals("#L#358240051111110;NA", Protocol.createLoginMessage("358240051111110", null));
    }

    @Test
    public void positionIsWrittenInUtcDegreesAndMinutesWithSpeedInKmh() {
        // 2024-03-05 14:07:09 UTC, 55.75 N 37.5 E, 10 m/s, course 90, altitude 150
        Position p = position(1709647629000L, 55.75, 37.5, 10f, 90f, 150);

        // 55.75 becomes 55 degrees 45.00000 minutes, and 37.5 becomes 037 degrees 30.00000
        // minutes, with longitude degrees padded to three digits. 10 m/s times 3.6 gives 36 km/h.
        assertEquals("#D#050324;140709;5545.00000;N;03730.00000;E;36;90;150;NA;NA;NA;NA;;NA;NA",
                Protocol.createPositionMessage(p));
    }

    @Test
    public void blackBoxJoinsRecordsWithBarsAndTakesSignsAsHemispheres() {
        Position south = position(0L, -33.5, -70.25, 0f, 0f, 0);
        Position north = position(60000L, 1.0, 2.0, 0f, 0f, 0);

        // Negative coordinates are written unsigned with S or W. Times 0 and 60000 ms differ by
        // one minute in the time field, and records are joined by a bar.
        assertEquals("#B#010170;000000;3330.00000;S;07015.00000;W;0;0;0;NA;NA;NA;NA;;NA;NA"
                        + "|010170;000100;0100.00000;N;00200.00000;E;0;0;0;NA;NA;NA;NA;;NA;NA",
                Protocol.createBlackBox(Arrays.asList(south, north)));
    }
}
