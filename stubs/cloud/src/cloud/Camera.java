// Stand-in for a camera that is being set up (the device itself is not rebuilt). It learns the
// Wi-Fi network and the account's adding token the three ways the app hands them over: the QR code
// the app shows to its lens, a SmartLink broadcast (the SmartLink native stand-in sends it as a
// loopback datagram, for the radio), or a form posted to its own access point (an HTTP server on
// the port of the setting softap_address). It joins the network only with the right password,
// then reports itself to the cloud stand-in as the device does (device_add without a token) and
// announces its id on the LAN for EzLink (a datagram to 127.0.0.1:18089, where the ClientCore
// native stand-in listens while the app's EzLink listen lasts).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class Camera {
    /** The loopback port that stands for the air between the SmartLink sender and the camera. */
    public static final int SMARTLINK_PORT = 18088;
    /** The loopback port that stands for the LAN where a camera announces itself for EzLink. */
    public static final int EZLINK_PORT = 18089;

    private final String physicalId;
    private final int deviceType;
    private final String model;
    private final String homeSsid;
    private final String homePassword;
    private volatile boolean online;
    private DatagramSocket radio;
    private HttpServer accessPoint;

    /** A camera of the given id and type, within reach of one Wi-Fi network (name and password). */
    public Camera(String physicalId, int deviceType, String model, String homeSsid, String homePassword) {
        this.physicalId = physicalId;
        this.deviceType = deviceType;
        this.model = model;
        this.homeSsid = homeSsid;
        this.homePassword = homePassword;
    }

    /** Whether the camera joined the network and the cloud took its report. */
    public boolean isOnline() {
        return online;
    }

    /** The lens reads a QR code: type, network name, password and adding token, one a line. */
    public void sawQrCode(String text) throws IOException {
        String[] lines = text.split("\n", -1);
        if (lines.length >= 4) {
            joinAndReport(lines[1], lines[2], "adding_token", lines[3]);
        }
    }

    /** Listens for SmartLink broadcasts (network name and password, split by a NUL) until closed. */
    public void listenSmartLink() throws IOException {
        radio = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), SMARTLINK_PORT));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!radio.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    radio.receive(p);
                    String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\0", -1);
                    String ssid = parts[0];
                    String pwd = parts.length > 1 ? parts[1] : "";
                    if (!online) {
                        // the task both sides derive from what was sent: the name, with the password if any
                        joinAndReport(ssid, pwd, "smartlink_task", md5(pwd.isEmpty() ? ssid : ssid + pwd).toUpperCase());
                    }
                } catch (IOException e) {
                    // closed, or the cloud did not answer: the camera goes on listening
                }
            }
        }, "camera-smartlink");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Opens the camera's access point: the cgi pages the app's SoftApRequest posts to. wlaninfo
     * lists the networks in reach; output takes the network, password and adding token (Userid).
     */
    public void openAccessPoint(int port) throws IOException {
        accessPoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        accessPoint.createContext("/cgi-bin/wlaninfo.cgi", ex -> {
            JsonObject o = new JsonObject();
            o.addProperty("result", "ok");
            o.addProperty("is_sup_5g", 0);
            JsonArray a = new JsonArray();
            a.add(homeSsid);
            o.add("data", a);
            answer(ex, 200, o.toString());
        });
        accessPoint.createContext("/cgi-bin/output.cgi", ex -> {
            Map<String, String> form = form(ex.getRequestBody());
            JsonObject o = new JsonObject();
            String pwd = form.getOrDefault("Password", "");
            if (!form.containsKey("Username") || !form.containsKey("Userid")) {
                o.addProperty("result", String.valueOf(CloudServer.PARAMS));
                answer(ex, 200, o.toString());
                return;
            }
            o.addProperty("result", "ok");
            o.addProperty("is_new", 1);
            answer(ex, 200, o.toString());
            // the app's marker for a network without a password
            String password = "Z12M34D56".equals(pwd) ? "" : pwd;
            new Thread(() -> {
                try {
                    joinAndReport(form.get("Username"), password, "adding_token", form.get("Userid"));
                } catch (IOException e) {
                    CloudServer.log("camera " + physicalId + ": report failed: " + e);
                }
            }, "camera-softap").start();
        });
        // the access point's key exchange is not known here
        accessPoint.createContext("/", ex -> answer(ex, 404, "404"));
        accessPoint.start();
    }

    /** Ends listening and closes the access point. */
    public void close() {
        if (radio != null) {
            radio.close();
        }
        if (accessPoint != null) {
            accessPoint.stop(0);
        }
    }

    private void joinAndReport(String ssid, String pwd, String key, String value) throws IOException {
        if (!homeSsid.equals(ssid) || !homePassword.equals(pwd)) {
            CloudServer.log("camera " + physicalId + " could not join " + ssid);
            return;
        }
        String body = "physical_id=" + enc(physicalId) + "&device_type=" + deviceType + "&device_model=" + enc(model)
                + "&" + key + "=" + enc(value);
        HttpURLConnection c = (HttpURLConnection) new URL(CloudServer.get().baseUrl() + "/device/device_add").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply;
        try (InputStream in = c.getInputStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        online = reply.contains("\"result\":\"ok\"");
        if (online) {
            byte[] id = physicalId.getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket lan = new DatagramSocket()) {
                lan.send(new DatagramPacket(id, id.length, InetAddress.getLoopbackAddress(), EZLINK_PORT));
            }
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // the app writes the values as they are, not URL-encoded
                m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return m;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
