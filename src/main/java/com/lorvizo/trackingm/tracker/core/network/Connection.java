package com.lorvizo.trackingm.tracker.core.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP socket served by a reader thread and a writer thread; callers write into a pipe that the
 * writer thread drains to the socket.
 */
public class Connection implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(Connection.class);

    private ReadStreamThread readStreamThread;
    private WriteStreamThread writeStreamThread;
    private Thread startThread;
    private ExecutorService service = Executors.newFixedThreadPool(2);

    OnStreamListener mOnStreamListener;
    private Socket socket;

    String mHost;
    int mPort;

    /**
     * Recreated on every connect, so unsent bytes of an earlier connection are not carried over.
     */
    PipedOutputStream pipeOut;
    PipedInputStream pipeIn;

    public Connection() {
        logger.debug("Init connection");
    }

    public void connect(String host, int port, OnStreamListener listener) {
        logger.debug("CALL connect");
        // The socket counts as connected only once run() has finished socket.connect.
        if (socket == null || !socket.isConnected()) {
            mHost = host;
            mPort = port;
            mOnStreamListener = listener;
            try {
                pipeOut = new PipedOutputStream();
                pipeIn = new PipedInputStream(pipeOut);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            logger.debug("# connect");
            socket = new Socket();
            // The blocking connect runs off the caller's thread; results come back through the
            // listener.
            startThread = new Thread(this, "SocketConnection");
            startThread.start();
            logger.debug("## connect");
        }
    }

    /**
     * Acts only on a connected socket; afterwards write() has no pipe until the next connect.
     */
    public void disconnect() {
        logger.debug("CALL disconnect");
        if (socket != null && socket.isConnected()) {
            startThread.interrupt();
            if (readStreamThread != null) {
                readStreamThread.interrupt();
            }
            if (writeStreamThread != null) {
                writeStreamThread.interrupt();
            }
            if (service != null && !service.isShutdown()) {
                service.shutdown();
            }
            service = null;
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                pipeOut.close();
                pipeIn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            pipeOut = null;
            pipeIn = null;
            socket = null;
        }
    }

    /**
     * Messages are framed as lines ending in CRLF. Any failure, including having no pipe, is
     * swallowed and the message is lost.
     */
    public void write(String str) {
        logger.debug("write: " + str);
        try {
            pipeOut.write((str + "\r\n").getBytes());
            pipeOut.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The bytes follow the CRLF directly, with no terminator of their own.
     */
    public void writeStringAndBytes(String str, byte[] data) {
        logger.debug("write: " + data);
        try {
            pipeOut.write((str + "\r\n").getBytes());
            pipeOut.write(data);
            pipeOut.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void run() {
        logger.debug("!!!!Run thread");
        try {
            logger.debug("# Run thread");
            // No timeout is given, so this waits as long as the system allows.
            socket.connect(new InetSocketAddress(mHost, mPort));
            readStreamThread = new ReadStreamThread(socket);
            readStreamThread.start();
            writeStreamThread = new WriteStreamThread(socket, pipeIn);
            writeStreamThread.start();
            // Called only after both workers have started, so a login written from this callback
            // has a writer to drain it.
            mOnStreamListener.onConnected();
        } catch (Exception ex) {
            mOnStreamListener.onError(ex);
        }
    }

    public interface OnStreamListener {
        void onOpenSession();

        void onDisconnected();

        void onConnected();

        void onReadMessage(final String messageReceived);

        void onError(final Throwable e);
    }

    private class ReadStreamThread extends Thread {

        private Socket socket;

        public ReadStreamThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            BufferedReader bufferedReader = null;
            try {

                bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                while (true) {
                    try {
                        // Waits for each line; the end of the stream (the server closed the
                        // connection) is reported through onError below. disconnect closes the
                        // socket, and the sleep after that read error ends the loop.
                        String line = bufferedReader.readLine();
                        if (line == null) throw new IllegalStateException("Connection closed by the server");
                        logger.debug("#READ PACKET =>" + line);
                        mOnStreamListener.onReadMessage(new String(line.getBytes("UTF8")));
                    } catch (IOException ex) {
                        logger.warn(Log.getStackTraceString(ex));
                        TimeUnit.SECONDS.sleep(1);
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("Interrupted, closing");
                mOnStreamListener.onDisconnected();
            } catch (Exception ex) {
                mOnStreamListener.onError(ex);
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class WriteStreamThread extends Thread {

        private Socket socket;
        // this connection's own pipe: a later connect makes a new one, which is not this thread's
        private PipedInputStream pipe;

        public WriteStreamThread(Socket socket, PipedInputStream pipe) {
            this.socket = socket;
            this.pipe = pipe;
        }

        @Override
        public void run() {
            DataOutputStream dataOutputStream = null;
            BufferedInputStream bufferedInputStream;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // A single read returns at most what the pipe currently holds.
                byte[] data = new byte[1024 * 1024]; // 1 MB buffer
                int bytesRead;
                while (true) {
                    try {
                        while (true) {
                            bufferedInputStream = new BufferedInputStream(pipe);
                            while ((bytesRead = bufferedInputStream.read(data, 0, data.length)) != -1) {
                                logger.debug("Read: " + bytesRead + " data: ");
                                try {
                                    dataOutputStream.write(data, 0, bytesRead);
                                    dataOutputStream.flush();
                                } catch (IOException ex) {
                                    // the link is down: reported through onError below
                                    throw new IllegalStateException(ex);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        logger.warn(Log.getStackTraceString(ex));
                        TimeUnit.SECONDS.sleep(1);
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("Interrupted, closing");
                mOnStreamListener.onDisconnected();
            } catch (Exception ex) {
                mOnStreamListener.onError(ex);
            } finally {
                try {
                    dataOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
