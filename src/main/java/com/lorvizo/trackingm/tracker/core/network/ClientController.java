package com.lorvizo.trackingm.tracker.core.network;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.tracker.core.model.Position;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one Connection: logs in on connect and matches each server answer to the oldest unanswered
 * send.
 */
public class ClientController {
    private final Logger logger = LoggerFactory.getLogger(ClientController.class);

    private Context context;
    private OnEventListener mListener;
    private final Connection connection = new Connection();

    private String address;
    private int port;
    private String uniqueId;
    private Position position;

    /**
     * FIFO queues paired with AD and AB answers by arrival order, so answers must come back in the
     * order the sends went out.
     */
    private BlockingQueue<Position> positionQueue = new LinkedBlockingDeque<>();
    private BlockingQueue<Position[]> blackBoxQueue = new LinkedBlockingDeque<>();

    public ClientController(
            Context context,
            OnEventListener listener,
            String host,
            int port,
            String uniqueId,
            Position position) {

        this.context = context;
        this.mListener = listener;

        this.address = host;
        this.port = port;

        this.uniqueId = uniqueId;
        this.position = position;
    }

    public void start() {
        if (!connection.isConnected()) {
            logger.debug("start()");
            connection.connect(address, port, ioHandler);
        }
    }

    public void stop() {
        if (connection.isConnected()) {
            logger.debug("stop()");
            connection.disconnect();
        }

    }

    /**
     * Queued before writing so an answer cannot arrive before its entry; when not connected the
     * position is dropped with no callback.
     */
    public void sendPosition(Position position) {
        if (connection.isConnected()) {
            positionQueue.add(position);
            connection.write(Protocol.createPositionMessage(position));
        }
    }

    public void sendBBox(Position[] positions) {
        if (connection.isConnected()) {
            blackBoxQueue.add(positions);
            connection.write(Protocol.createBlackBox(Arrays.asList(positions)));
        }
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Pending entries belong to the old socket and will never be answered, so they are discarded
     * without notifying the listener.
     */
    private void reconnect() {
        positionQueue.clear();
        blackBoxQueue.clear();
        connection.disconnect();
        connection.connect(address, port, ioHandler);
    }

    private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {
        @Override
        public void onConnected() {
            logger.debug("onConnected");
            logger.debug("send login packet");
            // Login is sent on every connect, including after a reconnect.
            connection.write(Protocol.createLoginMessage(uniqueId, null));
            mListener.onOpenSession();
        }

        @Override
        public void onDisconnected() {
            logger.debug("sessionClosed");
            mListener.onCloseSession();
        }

        @Override
        public void onOpenSession() {
            logger.debug("sessionOpened");
            logger.debug("send login packet");
            connection.write(Protocol.createLoginMessage(uniqueId, null));
            mListener.onOpenSession();
        }

        @Override
        public void onReadMessage(String message) {

            try {
                logger.debug("messageReceived => " + message);
                Pair<String, String> answer = Protocol.parseAnswer(message);
                if (answer != null) {
                    logger.debug("messageReceived => " + answer.toString());

                    switch (answer.first) {
                        // AL - this is Auth answer
                        case "AL":
                            logger.debug("LOGIN: " + answer);
                            // A non-numeric value throws and is only logged by the catch below;
                            // any number other than 1 drops the connection.
                            if (Integer.parseInt(answer.second) != 1) {
                                connection.disconnect();
                            }
                            break;
                        // AD - this is position answer
                        case "AD":
                            // poll gives null when nothing is pending, e.g. after a reconnect
                            // cleared the queue, so the listener must accept null.
                            mListener.onAnswerPosition(positionQueue.poll());
                            break;
                        // AB - this is positions answer
                        case "AB":
                            mListener.onAnswerBBox(blackBoxQueue.poll());
                            break;
                    }
                }
            } catch (Exception e) {
                logger.warn(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onError(Throwable e) {
            logger.warn("onError =>" + Log.getStackTraceString(e));
            // Every error reports the session closed, then reconnects to the same host and port
            // after a second, so a server that is down is not called in a loop.
            mListener.onCloseSession();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ie) {
                // disconnected meanwhile
                return;
            }
            reconnect();
        }
    };

    public interface OnEventListener {
        void onOpenSession();

        void onCloseSession();

        void onAnswerPosition(Position position);

        void onAnswerBBox(Position[] positions);
    }
}
