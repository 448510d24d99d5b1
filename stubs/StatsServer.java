/*
 * Stand-in for the game's stats server, which is not part of this project: a small server for
 * trying the game's World Rank Stats and Publish screens on this machine. It keeps the pushed
 * stats in memory only.
 *
 * Start: java stubs/StatsServer.java [port]   (default 4444, TCPClient's port), on 127.0.0.1.
 *
 * A request is the message type as a short (1 get the top players, 2 push the player's stats),
 * then the name, the level and the mode ("D" or "E") as UTF strings; a name ends at its first
 * '\0'. Each reply is one text of exactly 512 characters (TCPClient.RESPONSE_MSG_LEN), its
 * lines separated by "--". The connection stays open until the client closes it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {
    static final int RESPONSE_MSG_LEN = 512;
    static final int TOP_PLAYERS = 10;

    // name -> {level, mode}, the best level pushed for each name
    static final Map<String, String[]> stats = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stats server on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            short type = in.readShort();
            String name = in.readUTF();
            String level = in.readUTF();
            String mode = in.readUTF();
            if (name.indexOf('\0') >= 0) {
                name = name.substring(0, name.indexOf('\0'));
            }
            String reply = type == 2 ? push(name, Integer.parseInt(level.trim()), mode) : top();
            OutputStream out = socket.getOutputStream();
            out.write(pad(reply).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // keep the connection until the client closes it
            while (in.read() != -1) {
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("request dropped: " + e);
        }
    }

    static synchronized String push(String name, int level, String mode) {
        String[] old = stats.get(name);
        if (old == null || Integer.parseInt(old[0]) <= level) {
            stats.put(name, new String[] {Integer.toString(level), mode});
        }
        System.out.println("stored " + name + " level " + level + " mode " + mode);
        return "Stored--Name  " + name + "--Level  " + level + "--Mode  " + ("E".equals(mode) ? "ELIMINATOR" : "DRAG")
                + "--World rank  " + (ranked().indexOf(name) + 1) + " of " + stats.size();
    }

    static synchronized String top() {
        StringBuilder text = new StringBuilder("Top players by level");
        List<String> names = ranked();
        for (int i = 0; i < names.size() && i < TOP_PLAYERS; i++) {
            String[] s = stats.get(names.get(i));
            text.append("--").append(i + 1).append(".  ").append(names.get(i)).append("  level ").append(s[0])
                .append("  ").append("E".equals(s[1]) ? "ELIMINATOR" : "DRAG");
        }
        if (names.isEmpty()) {
            text.append("--No stats published yet");
        }
        return text.toString();
    }

    // names by level, highest first
    static List<String> ranked() {
        List<String> names = new ArrayList<>(stats.keySet());
        names.sort((a, b) -> Integer.parseInt(stats.get(b)[0]) - Integer.parseInt(stats.get(a)[0]));
        return names;
    }

    // pads or cuts a reply to RESPONSE_MSG_LEN characters; anything outside ASCII becomes '?'
    static String pad(String reply) {
        StringBuilder text = new StringBuilder(reply.replaceAll("[^\\x20-\\x7e]", "?"));
        while (text.length() < RESPONSE_MSG_LEN) {
            text.append(' ');
        }
        return text.substring(0, RESPONSE_MSG_LEN);
    }
}
