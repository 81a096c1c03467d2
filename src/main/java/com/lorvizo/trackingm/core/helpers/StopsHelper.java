package com.lorvizo.trackingm.core.helpers;

import com.lorvizo.trackingm.core.mvp.model.data.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a message list into stops. A stop opens when speed drops below 3 while moving and closes
 * at the next message faster than 3.
 */
public class StopsHelper {
    private static final long MIN_STOP_TIME = 120;

    private List<Message> messages;
    private ArrayList<Stop> stops;

    public StopsHelper(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Rebuilds the list on every call. An empty list throws from get(0). A speed of exactly 3
     * leaves the current status unchanged.
     */
    public void calculate() {
        stops = new ArrayList<>();

        Status status = Status.move;
        int lastStop = 0;
        int i;
        long lastTime = 0;

        Message firstMessage = messages.get(0);
        // Last message processed; used for the end time of a trailing stop
        Message point = firstMessage;

        // A track that starts below the stop speed of 3 opens a stop at index 0 with the first message's time.
        if (firstMessage.getSpeed() >= 3) status = Status.move;
        else {
            status = Status.stay;

            lastStop = 0;
            lastTime = firstMessage.getTime();
        }

        // Indexes 1 to size-1 are examined. Afterwards i is size, or 1 for a single message, and
        // a trailing stop uses it as its end index (exclusive, as for a closed stop).
        for (i = 1; i < messages.size(); i++) {
            point = messages.get(i);
            float speed = point.getSpeed();

            if (speed < 3 && status == Status.move) {
                status = Status.stay;

                lastStop = i;
                lastTime = point.getTime();
            } else if (speed > 3 && status == Status.stay) {
                status = Status.move;

                stops.add(new Stop(lastStop, i, lastTime, point.getTime()));
                lastTime = 0;
                lastStop = 0;
            }
        }

        // Добавить последнюю остановку при необходимости
        if (status == Status.stay) {
            stops.add(new Stop(lastStop, i, lastTime, point.getTime()));
        }
    }

    /**
     * Null until calculate() has run.
     */
    public ArrayList<Stop> getStops() {
        return stops;
    }

    public enum Status {
        stay,
        move
    }

    public class Stop {
        public int beginStopIndex;
        public int endStopIndex;
        public long beginStopTime;
        public long endStopTime;

        public Stop(int beginStopIndex, int endStopIndex, long beginStopTime, long endStopTime) {
            this.beginStopIndex = beginStopIndex;
            this.endStopIndex = endStopIndex;
            this.beginStopTime = beginStopTime;
            this.endStopTime = endStopTime;
        }

        @Override
        public String toString() {
            return "Stop{" +
                    "beginStopIndex=" + beginStopIndex +
                    ", endStopIndex=" + endStopIndex +
                    ", beginStopTime=" + beginStopTime +
                    ", endStopTime=" + endStopTime +
                    '}';
        }
    }
}
