// Stand-in for the tracking server that the on-phone tracker talks to (stubs/tracker-server, see
// README): a TCP server of the tracker's line protocol. It answers #L# (login) with #AL#1, #D#
// (one live fix) with #AD#1 and #B# (black-box records joined by "|") with #AB#<count>, and keeps
// and prints the positions that it received. The tests and the start command run it on 127.0.0.1,
// on the tracker ports that the server list sets (20101, 20332).
package trackerserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {

    public static final int[] PORTS = {20101, 20332};

    /** A received position: the unit's id, UTC time in ms, degrees, km/h, degrees, metres. */
    public static class Fix {
        public final String uid;
        public final long time;
        public final double lat, lon;
        public final int speed, course, alt;

        Fix(String uid, long time, double lat, double lon, int speed, int course, int alt) {
            this.uid = uid;
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
            this.course = course;
            this.alt = alt;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %tFT%<tT %.5f %.5f %d km/h %d° %d m", uid, time, lat, lon, speed, course, alt);
        }
    }

    public final List<Fix> fixes = new CopyOnWriteArrayList<>();
    /** the ids of the trackers that logged in */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    /** the trackers' connections, closed with the server */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static TrackerServer start(int... ports) throws IOException {
        TrackerServer server = new TrackerServer();
        for (int port : ports) {
            ServerSocket socket = new ServerSocket();
            // a restart binds again while the connections it closed wait out their TIME_WAIT
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            server.sockets.add(socket);
            Thread accept = new Thread(() -> server.accept(socket), "tracker-server-" + port);
            accept.setDaemon(true);
            accept.start();
            server.acceptors.add(accept);
        }
        return server;
    }

    public void stop() throws IOException {
        for (ServerSocket socket : sockets) socket.close();
        for (Socket client : clients) client.close();
        // a socket closed while a thread waits in accept is released only when that thread leaves
        try {
            for (Thread accept : acceptors) accept.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        start(PORTS);
        System.out.println("tracker server listening on 127.0.0.1:20101 and :20332");
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread session = new Thread(() -> serve(client), "tracker-client");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        String uid = null;
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = c.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                String answer;
                if (line.startsWith("#L#")) {
                    uid = line.substring(3).split(";")[0];
                    logins.add(uid);
                    answer = "#AL#1";
                } else if (uid == null) {
                    answer = "#AL#0";
                } else if (line.startsWith("#D#")) {
                    answer = "#AD#" + (keep(uid, line.substring(3)) ? 1 : -1);
                } else if (line.startsWith("#B#")) {
                    int count = 0;
                    for (String record : line.substring(3).split("\\|"))
                        if (keep(uid, record)) count++;
                    answer = "#AB#" + count;
                } else {
                    continue;
                }
                out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // the tracker went away
        }
    }

    /** Parses DDMMYY;HHMMSS;DDMM.MMMMM;N|S;DDDMM.MMMMM;E|W;speed;course;alt;... */
    private boolean keep(String uid, String record) {
        String[] f = record.split(";");
        try {
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = format.parse(f[0] + ";" + f[1]).getTime();
            double lat = degrees(f[2], 2) * (f[3].equals("S") ? -1 : 1);
            double lon = degrees(f[4], 3) * (f[5].equals("W") ? -1 : 1);
            Fix fix = new Fix(uid, time, lat, lon, Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]));
            fixes.add(fix);
            System.out.println("tracker: " + fix);
            return true;
        } catch (ParseException | RuntimeException e) {
            return false;
        }
    }

    private static double degrees(String value, int degreeDigits) {
        return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
    }
}
