// Stand-in for the vendor's cloud API: event (alarm) messages that devices report, and the app's
// search, read and delete of them.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class Events {
    private Events() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // the device side: a device reports an event (motion, doorbell press …)
        s.onOpen("/message/add", r -> {
            JsonObject e = report(st, r.need("physical_id"), r.getInt("type", 0), r.get("image_url", ""),
                    r.get("passive_id"), r.get("moving_object"));
            // a device that records a clip of the event reports where it uploaded it
            if (r.has("video_url")) {
                e.addProperty("video_url", r.get("video_url"));
                e.addProperty("video_last", r.getInt("video_last", 0));
                // a clip that the cloud does not hold yet is kept as the camera made it: its plain
                // grey picture, an MP4 that starts at the event's time
                if (!Files.exists(st, r.get("video_url"))) {
                    // The clip is made with ffmpeg as a plain grey video of the reported length
                    // (at least one second) stamped with the event's time, not footage from the
                    // device; when ffmpeg gives null, nothing is stored under the URL.
                    byte[] clip = Storage.ffmpeg("-f", "lavfi", "-i", "color=c=gray:s=640x360:r=5", "-t",
                            String.valueOf(Math.max(1, r.getInt("video_last", 0))), "-c:v", "libx264", "-pix_fmt", "yuv420p",
                            "-metadata", "creation_time=" + Instant.ofEpochSecond(e.get("create_time").getAsLong()),
                            "-movflags", "+faststart", "-f", "mp4");
                    if (clip != null) {
                        st.files.put(Files.fileId(r.get("video_url")), clip);
                    }
                }
            }
            // a lock's hub names the finger that opened the lock
            if (r.has("finger_id")) {
                e.addProperty("finger_id", r.get("finger_id"));
            }
            return CloudServer.ok(e.deepCopy());
        });

        s.on("/message/search", r -> {
            List<JsonObject> out = new ArrayList<>();
            Set<String> devices = scope(st, r);
            long max = r.getLong("max_time", 0);
            long min = r.getLong("min_time", 0);
            String filter = r.get("or_filter");
            JsonObject or = filter == null ? null : Accounts.parseObject(filter);
            for (JsonObject e : st.list("events")) {
                if (!devices.contains(e.get("physical_id").getAsString())) {
                    continue;
                }
                long t = e.get("create_time").getAsLong();
                if ((max > 0 && t >= max) || (min > 0 && t < min)) {
                    continue;
                }
                if (r.has("passive_id") && !r.get("passive_id").equals(Accounts.str(e, "passive_id"))) {
                    continue;
                }
                if (r.has("main_id") && !r.get("main_id").equals(Accounts.str(e, "main_id"))
                        && !r.get("main_id").equals(Accounts.str(e, "id"))) {
                    continue;
                }
                if (r.has("face_id") && !e.toString().contains(r.get("face_id"))) {
                    continue;
                }
                boolean typeOk = !r.has("new_type") || types(r.get("new_type")).contains(e.get("type").getAsString());
                boolean objectOk = !r.has("moving_object") || r.get("moving_object").contains(Accounts.str(e, "moving_object") + "");
                if (or != null) {
                    boolean a = or.has("new_type") && types(or.get("new_type").getAsString()).contains(e.get("type").getAsString());
                    boolean b = or.has("moving_object") && e.has("moving_object")
                            && or.get("moving_object").getAsString().contains(e.get("moving_object").getAsString());
                    if (!a && !b) {
                        continue;
                    }
                } else if (!typeOk || !objectOk) {
                    continue;
                }
                out.add(e);
            }
            out.sort(Comparator.comparingLong((JsonObject e) -> e.get("create_time").getAsLong()).reversed());
            int count = r.getInt("count", 20);
            JsonArray a = new JsonArray();
            for (int i = 0; i < out.size() && a.size() < count; i++) {
                JsonObject e = out.get(i).deepCopy();
                e.addProperty("if_read", readBy(out.get(i), r.user) ? 1 : 0);
                e.remove("read_by");
                a.add(e);
            }
            JsonObject o = CloudServer.ok(a);
            o.addProperty("addition", out.size());
            return o;
        });
        // pushed notices (banners) the user closed
        s.on("/user/delete_pushmessage", r -> {
            JsonArray closed = Devices.array(r.user.config, "closed_messages");
            for (String id : Devices.ids(r.need("ids"))) {
                closed.add(id);
            }
            return CloudServer.ok();
        });
        s.on("/message/update", r -> {
            for (String id : Devices.ids(r.need("id"))) {
                JsonObject e = event(st, r.user, id);
                JsonArray by = Devices.array(e, "read_by");
                com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(r.user.id);
                by.remove(me);
                if (r.getInt("read", 1) == 1) {
                    by.add(me);
                }
            }
            return CloudServer.ok();
        });
        s.on("/message/delete", r -> {
            for (String id : Devices.ids(r.need("id"))) {
                st.list("events").remove(event(st, r.user, id));
            }
            return CloudServer.ok();
        });
    }

    /** Records a device's event; the owner's urgent flag is set for type 24. */
    static JsonObject report(State st, String physicalId, int type, String image, String passiveId, String movingObject) {
        JsonObject d = st.device(physicalId);
        if (d == null || !d.has("owner_id")) {
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject e = new JsonObject();
        String id = String.valueOf(st.nextId());
        e.addProperty("id", id);
        e.addProperty("main_id", id);
        e.addProperty("is_main", 1);
        e.addProperty("physical_id", physicalId);
        e.addProperty("gid", physicalId);
        e.addProperty("from_id", physicalId);
        e.addProperty("type", type);
        e.addProperty("channel", 0);
        e.addProperty("create_time", now);
        e.addProperty("timestamp", now);
        e.addProperty("image_url", image == null ? "" : image);
        if (passiveId != null) {
            e.addProperty("passive_id", passiveId);
        }
        if (movingObject != null) {
            e.addProperty("moving_object", movingObject);
        }
        e.addProperty("aes_key", Accounts.str(d, "aes_key"));
        if (Storage.planActive(st, physicalId)) {
            e.addProperty("cloud_playback", 1); // recorded to the cloud: AlarmRouter opens cloud playback at its time
        }
        st.list("events").add(e);
        if (type == 24) {
            State.User owner = st.users.get(d.get("owner_id").getAsString());
            owner.urgentTime = now;
        }
        CloudServer.log("event " + id + " type " + type + " from " + physicalId);
        return e;
    }

    /**
     * The devices a search covers: the gids or physical_ids asked for (the event filter joins
     * several with "-"), else (none, or the user's own id) all the user sees.
     */
    private static Set<String> scope(State st, CloudServer.Req r) {
        Set<String> out = new java.util.HashSet<>();
        String asked = r.has("physical_id") ? r.get("physical_id") : r.get("gid");
        if (asked != null && !asked.isEmpty() && !"0".equals(asked) && !asked.equals(r.user.id)) {
            for (String one : Devices.ids(asked)) {
                JsonObject g = st.groups.get(one);
                if (g != null && g.get("owner_id").getAsString().equals(r.user.id)) {
                    g.getAsJsonArray("members").forEach(m -> out.add(m.getAsString()));
                } else {
                    st.deviceOf(r.user, one);
                    out.add(one);
                }
            }
            return out;
        }
        for (JsonObject d : Devices.visible(st, r.user)) {
            out.add(d.get("physical_id").getAsString());
        }
        return out;
    }

    private static Set<String> types(String list) {
        return Devices.ids(list);
    }

    private static boolean readBy(JsonObject e, State.User u) {
        return e.has("read_by") && e.getAsJsonArray("read_by").contains(new com.google.gson.JsonPrimitive(u.id));
    }

    private static JsonObject event(State st, State.User u, String id) {
        for (JsonObject e : st.list("events")) {
            if (e.get("id").getAsString().equals(id)) {
                st.deviceOf(u, e.get("physical_id").getAsString());
                return e;
            }
        }
        throw new CloudServer.Fail(CloudServer.MESSAGE_NOT_EXIST);
    }

    static int unread(State st, State.User u, String physicalId) {
        int n = 0;
        for (JsonObject e : st.list("events")) {
            if (e.get("physical_id").getAsString().equals(physicalId) && !readBy(e, u)) {
                n++;
            }
        }
        return n;
    }

    /** The device's latest snapshot, as the JSON array DeviceItem.image_url holds: one object a channel, keyed by the picture type "1". */
    static JsonArray images(State st, String physicalId) {
        JsonArray a = new JsonArray();
        List<JsonObject> events = st.list("events");
        for (int i = events.size() - 1; i >= 0; i--) {
            JsonObject e = events.get(i);
            if (e.get("physical_id").getAsString().equals(physicalId) && !e.get("image_url").getAsString().isEmpty()) {
                JsonObject image = new JsonObject();
                image.addProperty("1", e.get("image_url").getAsString());
                a.add(image);
                break;
            }
        }
        return a;
    }

    static void dropDevice(State st, String physicalId) {
        st.list("events").removeIf(e -> e.get("physical_id").getAsString().equals(physicalId));
    }
}
