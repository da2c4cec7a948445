// Stand-in for the vendor's cloud API: uploaded files and pictures, device model icons (plain
// placeholders), the time zone table, the cloud disk's uploads, the cloud memory's files and the Alexa account link (a
// plain stand-in: nothing is linked outside this machine).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class Files {
    private Files() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // ---- the app's uploads (avatar, moment pictures, voice messages) ----
        s.on("/storage/app_upload_file", r -> {
            if (r.files.isEmpty()) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            JsonObject o = CloudServer.ok();
            String field = r.files.keySet().iterator().next();
            o.addProperty("url", store(st, s, r.files.get(field), r.fileNames.get(field)));
            return o;
        });
        CloudServer.Handler get = r -> {
            byte[] data = st.files.get(fileId(r.need("url")));
            if (data == null && r.need("url").startsWith(s.baseUrl() + "/")) {
                return s.answer(r.need("url")); // another address of this server (model icons)
            }
            if (data == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            return new CloudServer.Bytes(data, "application/octet-stream");
        };
        s.onOpen("/storage/get_file", get);
        s.onPrefix("/storage/get_file/", get);
        s.onOpen("/storage/download_file", r -> {
            // Firmware and app downloads answer with a short text that names the requested item,
            // not a real package.
            if (r.has("firmware")) {
                return new CloudServer.Bytes(("firmware " + r.get("firmware")).getBytes(), "application/octet-stream");
            }
            if (r.has("app")) {
                return new CloudServer.Bytes(("app package " + r.get("app")).getBytes(), "application/vnd.android.package-archive");
            }
            return get.handle(r);
        });
        s.on("/disk/download_file", get);

        // device model icons: a solid square whose colour follows the model name
        s.onPrefix("/v1/swift/icons/", r -> {
            String model = r.path.substring("/v1/swift/icons/".length()).replace(".png", "");
            return new CloudServer.Bytes(icon(model), "image/png");
        });

        // ---- time zones, from the JVM's table ----
        s.on("/common/timezone_list", r -> {
            JsonArray a = new JsonArray();
            String[] ids = TimeZone.getAvailableIDs();
            Arrays.sort(ids);
            for (String id : ids) {
                if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("timezone", id);
                    o.addProperty("offset", offset(TimeZone.getTimeZone(id).getRawOffset() / 1000));
                    o.addProperty("desc_en", id.replace('_', ' '));
                    o.addProperty("desc_zh", id.replace('_', ' '));
                    a.add(o);
                }
            }
            return CloudServer.ok(a);
        });
        s.on("/common/timezone_get", r -> {
            TimeZone tz = TimeZone.getTimeZone(r.need("time_zone"));
            JsonObject o = new JsonObject();
            o.addProperty("time_zone", tz.getID());
            o.addProperty("offset_seconds", tz.getOffset(System.currentTimeMillis()) / 1000);
            return CloudServer.ok(o);
        });

        // ---- the cloud disk: whole files, or chunked uploads ----
        CloudServer.Handler whole = r -> {
            if (r.files.isEmpty()) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            String url = store(st, s, r.files.values().iterator().next());
            diskEntry(st, r, url);
            JsonObject o = CloudServer.ok();
            o.addProperty("url", url);
            return o;
        };
        s.on("/disk/upload_file", whole);
        CloudServer.Handler begin = r -> {
            long size = r.getLong("size", 0);
            int chunk = 1 << 20;
            JsonObject u = new JsonObject();
            u.addProperty("fileId", "u" + st.nextId());
            u.addProperty("user_id", r.user.id);
            u.addProperty("name", r.need("name"));
            u.addProperty("dirId", r.get("dirId", ""));
            u.addProperty("size", size);
            u.addProperty("chunkCount", (int) Math.max(1, (size + chunk - 1) / chunk));
            u.add("chunks", new JsonArray());
            st.list("uploads").add(u);
            JsonObject data = new JsonObject();
            data.add("fileId", u.get("fileId"));
            data.add("chunkCount", u.get("chunkCount"));
            data.addProperty("suggestChunkSize", chunk);
            data.add("uploadedList", new JsonArray());
            return CloudServer.ok(data);
        };
        s.on("/disk/try_upload_by_chunk", begin);
        s.on("/disk/upload_file_chunk", r -> {
            JsonObject u = st.find("uploads", "fileId", r.need("fileId"));
            if (u == null || !u.get("user_id").getAsString().equals(r.user.id)) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            // The chunk's bytes are not kept; only its index is recorded, so a finished chunked
            // upload leaves a disk entry whose url is the upload's fileId, with no stored file
            // behind it.
            int index = r.getInt("chunkIndex", 0);
            JsonObject c = new JsonObject();
            c.addProperty("index", index);
            u.getAsJsonArray("chunks").add(c);
            if (u.getAsJsonArray("chunks").size() >= u.get("chunkCount").getAsInt()) {
                diskEntry(st, r, u.get("fileId").getAsString());
            }
            return CloudServer.ok();
        });
        // ---- cloud memory: a file is applied for (by its hash), its bytes uploaded, then
        // reported complete; a file the account already keeps is not sent again ----
        s.on("/clouddisk/upload_apply", r -> {
            JsonArray out = new JsonArray();
            for (com.google.gson.JsonElement e : r.jsonArray("files")) {
                JsonObject f = e.getAsJsonObject();
                String hash = Accounts.str(f, "hash");
                JsonObject m = memoryFile(st, r.user, "hash", hash);
                if (m == null) {
                    m = new JsonObject();
                    m.addProperty("id", "m" + st.nextId());
                    m.addProperty("user_id", r.user.id);
                    m.addProperty("folder_id", r.get("folder_id", ""));
                    m.addProperty("name", Accounts.str(f, "name"));
                    m.addProperty("size", f.has("size") ? f.get("size").getAsLong() : 0);
                    m.addProperty("mime", Accounts.str(f, "mime"));
                    m.addProperty("hash", hash);
                    m.addProperty("state", 0);
                    st.list("memory").add(m);
                }
                JsonObject o = new JsonObject();
                o.add("id", m.get("id"));
                o.add("hash", m.get("hash"));
                o.add("name", m.get("name"));
                o.addProperty("exists", m.get("state").getAsInt() == 3);
                out.add(o);
            }
            return CloudServer.ok(out);
        });
        s.on("/clouddisk/upload", r -> {
            JsonObject m = memoryFile(st, r.user, "id", r.need("file_id"));
            if (m == null || r.files.isEmpty()) {
                throw new CloudServer.Fail(m == null ? CloudServer.NO_SUCH_ID : CloudServer.PARAMS);
            }
            st.files.put(m.get("id").getAsString(), r.files.values().iterator().next());
            m.addProperty("state", 1);
            JsonObject o = CloudServer.ok();
            o.add("id", m.get("id"));
            return o;
        });
        s.on("/clouddisk/upload_report", r -> {
            JsonObject m = memoryFile(st, r.user, "id", r.need("file_id"));
            int status = r.getInt("status", 0);
            if (m == null || status == 3 && !st.files.containsKey(m.get("id").getAsString())) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            m.addProperty("state", status);
            return CloudServer.ok();
        });
        s.on("/clouddisk/download", r -> {
            JsonObject m = memoryFile(st, r.user, "id", r.need("file_id"));
            if (m == null || m.get("state").getAsInt() != 3) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            return new CloudServer.Bytes(st.files.get(m.get("id").getAsString()), "application/octet-stream");
        });
        s.onOpen("/vdr/storage", r -> {
            long used = 0;
            for (JsonObject e : st.list("disk")) {
                used += e.get("size").getAsLong();
            }
            JsonObject o = new JsonObject();
            o.addProperty("used", used);
            o.addProperty("files", st.list("disk").size());
            return CloudServer.ok(o);
        });

        // ---- Alexa link ----
        // The status as AlexaLinkActivity reads it: data.accountLink.status LINKED or NOT_LINKED.
        s.on("/alexa/status", r -> {
            JsonObject link = new JsonObject();
            link.addProperty("status", r.user.config.has("alexa_linked") ? "LINKED" : "NOT_LINKED");
            JsonObject o = new JsonObject();
            o.add("accountLink", link);
            return CloudServer.ok(o);
        });
        // The app hands on the code that the sign-in page gave for this account.
        s.on("/alexa/link_account", r -> {
            JsonObject grant = st.find("alexa_grants", "code", r.need("code"));
            if (grant == null || !grant.get("user_id").getAsString().equals(r.user.id)
                    || !grant.get("state").getAsString().equals(r.get("state", ""))) {
                throw new CloudServer.Fail(CloudServer.BAD_CODE);
            }
            st.list("alexa_grants").remove(grant);
            r.user.config.addProperty("alexa_linked", 1);
            return CloudServer.ok();
        });
        s.on("/alexa/unlink_account", r -> {
            r.user.config.remove("alexa_linked");
            return CloudServer.ok();
        });
        // The sign-in page's address, with a state that names the account asking.
        CloudServer.Handler url = r -> {
            JsonObject grant = new JsonObject();
            grant.addProperty("user_id", r.user.id);
            grant.addProperty("state", st.hex(8));
            st.list("alexa_grants").add(grant);
            JsonObject o = new JsonObject();
            o.addProperty("url", s.baseUrl() + "/alexa/authorize?state=" + grant.get("state").getAsString());
            return CloudServer.ok(o);
        };
        s.on("/alexa/alexa_app_url", url);
        s.on("/alexa/fallback_url", url);
        // The sign-in page, as a browser shows it: it grants a one-time code and links back to
        // the app with the code and the state.
        s.onOpen("/alexa/authorize", r -> {
            JsonObject grant = st.find("alexa_grants", "state", r.need("state"));
            if (grant == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            grant.addProperty("code", st.hex(8));
            String back = "cydedex://alexa/auth?code=" + grant.get("code").getAsString() + "&state=" + grant.get("state").getAsString();
            return new CloudServer.Bytes(("<html><body><a href=\"" + back + "\">Back to the app</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        });
    }

    /** Keeps an uploaded file; its URL is this server's get_file. */
    static String store(State st, CloudServer s, byte[] data) {
        return store(st, s, data, null);
    }

    /** As store; the file's name, when given, ends the URL's path (the app reads the file type there). */
    static String store(State st, CloudServer s, byte[] data, String name) {
        String id = "file" + st.nextId();
        st.files.put(id, data);
        return s.baseUrl() + "/storage/get_file" + (name == null ? "" : "/" + name) + "?url=" + id;
    }

    static boolean exists(State st, String url) {
        return st.files.containsKey(fileId(url));
    }

    static String fileId(String url) {
        int i = url.lastIndexOf("url=");
        return i < 0 ? url : url.substring(i + 4);
    }

    private static void diskEntry(State st, CloudServer.Req r, String url) {
        JsonObject e = new JsonObject();
        e.addProperty("user_id", r.user.id);
        e.addProperty("name", r.get("name", ""));
        e.addProperty("dirId", r.get("dirId", ""));
        e.addProperty("size", r.getLong("size", 0));
        e.addProperty("url", url);
        st.list("disk").add(e);
    }

    /** The account's cloud memory file whose field has the value, or null. */
    static JsonObject memoryFile(State st, State.User u, String field, String value) {
        for (JsonObject m : st.list("memory")) {
            if (m.get("user_id").getAsString().equals(u.id) && m.get(field).getAsString().equals(value)) {
                return m;
            }
        }
        return null;
    }

    private static String offset(int seconds) {
        int a = Math.abs(seconds);
        return String.format("GMT%s%02d:%02d", seconds < 0 ? "-" : "+", a / 3600, a % 3600 / 60);
    }

    private static byte[] icon(String model) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((model.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
