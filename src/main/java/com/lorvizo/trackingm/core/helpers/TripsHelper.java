/*
 * Cuts an index range of a message list into back-to-back Trip segments, one per message, each
 * running from the previous recorded message's index and time to the current one's. getTrips
 * records a Trip for any message whose speed is zero or positive; the stay/move status changes but
 * each branch records the same thing. correctTrips can then merge trips separated by short gaps or
 * drop short trips.
 */
package com.lorvizo.trackingm.core.helpers;

import com.lorvizo.trackingm.core.mvp.model.data.Message;

import java.util.ArrayList;
import java.util.List;

public class TripsHelper {
    /**
     * Compared directly with differences of Message.getTime values, so it is in the same unit as
     * those times.
     */
    private static final long MIN_PARKING_TIME = 120;

    private List<Message> messages;

    public TripsHelper(List<Message> messages) {
        this.messages = messages;
    }

    public ArrayList<Trip> getTrips() {
        return getTrips(0, messages.size() - 1);
    }

    public ArrayList<Trip> getTrips(int beginIndex, int endIndex) {
        ArrayList<Trip> trips = new ArrayList<>();

        Status status = Status.stay;

        int startMovIndex = beginIndex;
        // beginIndex must be a valid index because its time is read here; the first message then
        // gives a zero-length Trip, e.g. range 0..2 yields (0,0), (0,1), (1,2).
        long time = messages.get(beginIndex).getTime();

        for (int i = 0; i < messages.size(); i++) {
            if (i < beginIndex) continue;
            if (i > endIndex) break;

            Message message = messages.get(i);
            float speed = message.getSpeed();

            if (speed == 0 && status == Status.stay) {
                trips.add(new Trip(startMovIndex, i, time, message.getTime()));
                time = message.getTime();
            } else if (speed == 0 && status == Status.move) {
                trips.add(new Trip(startMovIndex, i, time, message.getTime()));
                time = message.getTime();
                status = Status.stay;
            } else if (speed > 0 && status == Status.stay) {
                trips.add(new Trip(startMovIndex, i, time, message.getTime()));
                time = message.getTime();
                status = Status.move;
            } else if (speed > 0 && status == Status.move) {
                trips.add(new Trip(startMovIndex, i, time, message.getTime()));
                time = message.getTime();
                status = Status.move;
            } else continue;

            // A negative or NaN speed skips this step, so the next Trip also spans that message.
            startMovIndex = i;
        }
        return trips;
    }

    private ArrayList<Trip> correctTrips(ArrayList<Trip> list, Status status) {
        ArrayList<Trip> trips = new ArrayList<>();

        if (status == Status.stay) {
            Trip lastTrip = null;

            for (Trip trip : list) {
                if (lastTrip != null) {
                    // For example, a previous end of 1000 and a start of 1100 give 100, which is
                    // below 120, so the two join into one trip from the earlier start to the later
                    // end; later trips can chain onto it the same way.
                    long diffTime = trip.startMovTime - lastTrip.endTime;
                    if (diffTime < MIN_PARKING_TIME) {
                        lastTrip = new Trip(lastTrip.startMovIndex, trip.endIndex, lastTrip.startMovTime, trip.endTime);
                        continue;
                    } else {
                        trips.add(lastTrip);
                    }
                }
                lastTrip = trip;
            }
            if (lastTrip != null) {
                trips.add(lastTrip);
            }
        } else {
            for (Trip trip : list) {
                // A trip lasting exactly MIN_PARKING_TIME is dropped; only longer ones are kept.
                long diffTime = trip.endTime - trip.startMovTime;
                if (diffTime > MIN_PARKING_TIME) {
                    trips.add(trip);
                }
            }
        }
        return trips;
    }

    public enum Status {
        stay,
        move
    }

    public class Trip {
        public int startMovIndex;
        public int endIndex;
        public long startMovTime;
        public long endTime;

        public Trip(int beginIndex, int index, long begin, long end) {
            this.startMovIndex = beginIndex;
            this.endIndex = index;
            startMovTime = begin;
            endTime = end;
        }

        @Override
        public String toString() {
            return "Trip{" +
                    "startMovIndex=" + startMovIndex +
                    ", endIndex=" + endIndex +
                    ", startMovTime=" + startMovTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }
}
