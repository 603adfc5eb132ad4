/*
 * Stand-in for the cloud camera service and for the cameras themselves, on 127.0.0.1:8090.
 * Accounts, cameras and the seckey come from cloud-data.txt beside this file. It answers the
 * app's login, getallcam and getplaybacklink calls, and serves each camera's MJPEG stream
 * (behind Basic auth with the camera's user and password), snapshot and PTZ URLs.
 * An H.264 camera's rtsp URL and the playback links are served by nothing here.
 *
 * Run from the project's root: java stubs/cloud/CloudStub.java [data file]
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CloudStub {
    public static final int PORT = 8090;
    public static final int FRAME_WIDTH = 320;
    public static final int FRAME_HEIGHT = 240;

    public static class Camera {
        public String owner, id, name, viewMode, user, password;
        public boolean ptz;
        /** PTZ position, and the last move command ("stop" once stopped). */
        public volatile int x, y;
        public volatile String motion = "stop";

        boolean h264() {
            return viewMode.contains("H.264") || viewMode.contains("H264");
        }
    }

    private String seckey;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    public CloudStub(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("seckey")) {
                seckey = f[1];
            } else if (f[0].equals("account")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("camera")) {
                Camera c = new Camera();
                c.owner = f[1];
                c.id = f[2];
                c.name = f[3];
                c.viewMode = f[4];
                c.ptz = f[5].equals("1");
                c.user = f[6];
                c.password = f[7];
                cameras.put(c.id, c);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new CloudStub(Paths.get(args.length > 0 ? args[0] : "stubs/cloud/cloud-data.txt")).start();
        System.out.println("Cloud stand-in on http://127.0.0.1:" + PORT + "/");
    }

    public CloudStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        // MJPEG streams hold their thread as long as the viewer reads
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public Camera camera(String id) {
        return cameras.get(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            String host = ex.getRequestHeaders().getFirst("Host");
            switch (path[0]) {
                case "login": {
                    boolean ok = seckey.equals(q.get("seckey")) && q.get("password") != null
                            && q.get("password").equals(passwords.get(q.get("username")));
                    String key = ok ? UUID.randomUUID().toString().replace("-", "") : "error";
                    if (ok) sessions.put(key, q.get("username"));
                    json(ex, "{\"contacts\":{\"result\":" + quote(key) + "}}");
                    break;
                }
                case "getallcam": {
                    String user = q.get("username");
                    if (!seckey.equals(q.get("seckey")) || user == null || !user.equals(sessions.get(q.get("sessionkey")))) {
                        json(ex, "{\"contacts\":{\"result\":\"error\"}}");
                        break;
                    }
                    List<String> list = new ArrayList<>();
                    for (Camera c : cameras.values()) {
                        if (c.owner.equals(user)) list.add(cameraJson(c, host));
                    }
                    json(ex, "{\"contacts\":[" + String.join(",", list) + "]}");
                    break;
                }
                case "getplaybacklink": {
                    Camera c = cameras.get(q.get("camid"));
                    boolean ok = seckey.equals(q.get("seckey")) && c != null && c.owner.equals(q.get("username"));
                    json(ex, "{\"contacts\":{\"result\":" + quote(ok ? rtsp(host) + "playback/" + q.get("streamid")
                            + "?camid=" + c.id + "&time=" + q.get("time") : "error") + "}}");
                    break;
                }
                case "cam":
                    camera(ex, cameras.get(path[1]), path[2], path.length > 3 ? path[3] : null);
                    break;
                default:
                    send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void camera(HttpExchange ex, Camera c, String what, String move) throws IOException {
        if (what.equals("ptz") && c.ptz) {
            switch (move) {
                case "up": c.y--; break;
                case "down": c.y++; break;
                case "left": c.x--; break;
                case "right": c.x++; break;
                case "home": c.x = 0; c.y = 0; break;
                case "stop": break;
                default: send(ex, 404, "text/plain", new byte[0]); return;
            }
            c.motion = move;
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((c.user + ":" + c.password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
            send(ex, 401, "text/plain", new byte[0]);
        } else if (what.equals("snapshot")) {
            send(ex, 200, "image/jpeg", frame(c));
        } else if (what.equals("mjpeg")) {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            // no keep-alive: a viewer that stops closes the connection instead of reading on
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            try {
                while (true) {
                    byte[] jpeg = frame(c);
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the viewer went away
            }
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** A frame that shows the camera's name and PTZ position, the dot moving with it. */
    static byte[] frame(Camera c) throws IOException {
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 60, 90));
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        g.setColor(Color.ORANGE);
        g.fillOval(FRAME_WIDTH / 2 + 10 * c.x - 8, FRAME_HEIGHT / 2 + 10 * c.y - 8, 16, 16);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(c.name, 10, 24);
        g.drawString("PTZ " + c.x + "," + c.y, 10, FRAME_HEIGHT - 12);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private String cameraJson(Camera c, String host) {
        String base = "http://" + host + "/cam/" + c.id + "/";
        String stream = c.h264() ? rtsp(host) + "cam" + c.id : base + "mjpeg";
        Map<String, String> v = new HashMap<>();
        v.put("camID", c.id);
        v.put("camName", c.name);
        v.put("camIP", host.split(":")[0]);
        v.put("camUsername", c.user);
        v.put("camPassword", c.password);
        v.put("directStream", base + "mjpeg");
        v.put("snapshotStream", base + "snapshot");
        v.put("mobileStream", stream);
        v.put("h264StreamSource", c.h264() ? stream : "");
        v.put("serverStreamName", "cam" + c.id);
        v.put("viewMode", c.viewMode);
        v.put("recordMode", "0");
        v.put("isSupportPTZ", c.ptz ? "1" : "0");
        for (String move : new String[] {"Up", "Down", "Left", "Right", "Home", "Stop"}) {
            v.put("ptzCommand" + move, c.ptz ? base + "ptz/" + move.toLowerCase() : "");
        }
        v.put("zoomIn", "");
        v.put("zoomOut", "");
        List<String> fields = new ArrayList<>();
        v.forEach((k, value) -> fields.add(quote(k) + ":" + quote(value)));
        return "{" + String.join(",", fields) + "}";
    }

    private static String rtsp(String host) {
        return "rtsp://" + host.split(":")[0] + ":8554/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
