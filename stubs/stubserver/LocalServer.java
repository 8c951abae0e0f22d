// Stand-in for the player's lyric and recommendation servers, on 127.0.0.1 (the player reaches
// it through multime.io.FakeConnector with -Dfake.http.server=127.0.0.1:PORT). Every answer is
// computed from its lyric folder, its recommendation data file and the request.
//
//   java -cp target/classes stubserver.LocalServer PORT LYRIC_DIR RECOMM_DATA_FILE
//
// Lyrics: GET /cgi-bin/q?title=T&artist=A&... searches LYRIC_DIR for "A-T.lrc", "T-A.lrc" or
// "T.lrc" (case ignored; with no artist, any "X-T.lrc" and "T-X.lrc" too) and answers
// <lrc_list><lrc title= artist=><content>LYRIC</content></lrc>...</lrc_list> in UTF-8.
//
// Recommendations: RECOMM_DATA_FILE is UTF-8 text, one entry a line, fields split by tabs:
//   version<TAB>V                              (the list's version)
//   type<TAB>NAME                              (starts a group)
//   item<TAB>NAME<TAB>INTRO<TAB>SEND<TAB>URL   (an entry of the last group)
// GET /gg/client/client_gg.php?&ggv=HAVE&... redirects (302) to /gg/data/tj_V.dat, or to
// /gg/data/same_V.dat when HAVE is V already; the client takes V from that file name. tj_V.dat
// is the list as XML, masked (XOR with a 4-byte key in a 12-byte trailer, the inverse of what
// the client's unmasking does) and zlib-deflated; same_V.dat is an empty deflated body.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The local lyric and recommendation server.
 */
public final class LocalServer {

    private final HttpServer server;
    private final File lyricDir;
    private final File dataFile;

    private LocalServer(HttpServer server, File lyricDir, File dataFile) {
        this.server = server;
        this.lyricDir = lyricDir;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: LocalServer PORT LYRIC_DIR RECOMM_DATA_FILE");
            System.exit(2);
        }
        LocalServer s = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("listening on 127.0.0.1:" + s.getPort());
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public static LocalServer start(int port, String lyricDir, String dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final LocalServer s = new LocalServer(http, new File(lyricDir), new File(dataFile));
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/cgi-bin/q")) {
            send(exchange, 200, "text/xml; charset=utf-8", lyricList(query, exchange));
        } else if (path.endsWith("/gg/client/client_gg.php")) {
            String version = Recomm.load(dataFile).version;
            String file = version.equals(query.get("ggv")) ? "same_" : "tj_";
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/gg/data/" + file + version + ".dat");
            send(exchange, 302, "text/plain", new byte[0]);
        } else { // gg/data/
            byte[] payload = path.contains("/tj_") ? mask(Recomm.load(dataFile).toXml().getBytes(StandardCharsets.UTF_8)) : new byte[0];
            send(exchange, 200, "application/octet-stream", deflate(payload));
        }
    }

    private byte[] lyricList(Map<String, String> query, HttpExchange exchange) throws IOException {
        String title = query.get("title").trim();
        String artist = query.get("artist").trim();
        StringBuilder xml = new StringBuilder("<lrc_list");
        String uid = query.get("uid").trim();
        if (uid.length() == 0) {
            // a new client gets an identifier made from what it sent and where it is
            uid = UUID.nameUUIDFromBytes((query.get("mid") + "|" + query.get("imsi") + "|"
                    + exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8)).toString();
        }
        xml.append(" uuid=\"").append(escape(uid)).append("\">");
        String[] names = lyricDir.list();
        Arrays.sort(names);
        for (String name : names) {
            String[] found = name.toLowerCase().endsWith(".lrc") ? match(name.substring(0, name.length() - 4), title, artist) : null;
            if (found != null) {
                xml.append("<lrc title=\"").append(escape(found[0])).append("\" artist=\"").append(escape(found[1]))
                        .append("\"><content>").append(escape(readText(new File(lyricDir, name))))
                        .append("</content></lrc>");
            }
        }
        xml.append("</lrc_list>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** {title, artist} as the file name gives them when it matches the query, else null. */
    private static String[] match(String base, String title, String artist) {
        if (base.trim().equalsIgnoreCase(title)) {
            return artist.length() == 0 ? new String[] {base.trim(), ""} : null;
        }
        int dash = base.indexOf('-');
        if (dash < 0) {
            return null;
        }
        String left = base.substring(0, dash).trim();
        String right = base.substring(dash + 1).trim();
        if (right.equalsIgnoreCase(title) && (artist.length() == 0 || left.equalsIgnoreCase(artist))) {
            return new String[] {right, left};
        }
        if (left.equalsIgnoreCase(title) && (artist.length() == 0 || right.equalsIgnoreCase(artist))) {
            return new String[] {left, right};
        }
        return null;
    }

    /** A lyric file's text: UTF-8 when it decodes as such (a BOM dropped), else GBK. */
    private static String readText(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            text = new String(bytes, Charset.forName("GBK"));
        }
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * The payload followed by its 12-byte trailer: '!', the key-order selector, two zero bytes,
     * the payload size (big-endian) and four key bytes; payload byte i is XOR-ed with key byte
     * number (selector >> 2 * (i % 4)) & 3. Key and selector come from the payload's CRC-32.
     */
    static byte[] mask(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        long sum = crc.getValue();
        byte[] key = {(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum};
        int selector = (int) ((sum >> 5) & 0xff);
        byte[] order = new byte[4];
        for (int j = 0; j < 4; j++) {
            order[j] = key[(selector >> (2 * j)) & 3];
        }
        byte[] out = new byte[payload.length + 12];
        for (int i = 0; i < payload.length; i++) {
            out[i] = (byte) (payload[i] ^ order[i % 4]);
        }
        int t = payload.length;
        out[t] = '!';
        out[t + 1] = (byte) selector;
        out[t + 4] = (byte) (payload.length >> 24);
        out[t + 5] = (byte) (payload.length >> 16);
        out[t + 6] = (byte) (payload.length >> 8);
        out[t + 7] = (byte) payload.length;
        System.arraycopy(key, 0, out, t + 8, 4);
        return out;
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The recommendation data: its version and groups of entries. */
    private static final class Recomm {
        String version;
        final List<String> groups = new ArrayList<>();
        final List<List<String[]>> items = new ArrayList<>(); // per group: {name, intro, send, url}

        static Recomm load(File file) throws IOException {
            Recomm r = new Recomm();
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.split("\t", -1);
                if (f[0].equals("version")) {
                    r.version = f[1].trim();
                } else if (f[0].equals("type")) {
                    r.groups.add(f[1]);
                    r.items.add(new ArrayList<String[]>());
                } else if (f[0].equals("item")) {
                    r.items.get(r.items.size() - 1).add(new String[] {f[1], f[2], f[3], f[4]});
                }
            }
            return r;
        }

        String toXml() {
            StringBuilder xml = new StringBuilder("<ttpod_tj_list><ttpod_tjversion value=\"").append(escape(version)).append("\"/>");
            for (int g = 0; g < groups.size(); g++) {
                xml.append("<ttpod_type value=\"").append(escape(groups.get(g))).append("\">");
                for (String[] item : items.get(g)) {
                    xml.append("<ttpod_tj name=\"").append(escape(item[0]))
                            .append("\" intro=\"").append(escape(item[1])).append("\" send=\"").append(escape(item[2]))
                            .append("\" url=\"").append(escape(item[3])).append("\"/>");
                }
                xml.append("</ttpod_type>");
            }
            return xml.append("</ttpod_tj_list>").toString();
        }
    }
}
