// Stand-in for the vendor's cloud API: scene modes, their schedules, each device's setting per
// mode, and the user config (current mode, mode schedule switch, AI alert filters).
package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Modes {
    /** The modes every account starts with: mode_type and mode_name. */
    private static final String[] DEFAULT_MODES = {"Home", "Away", "Sleep"};

    private Modes() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        s.on("/mode/user_config_get", r -> {
            JsonObject o = CloudServer.ok();
            JsonObject c = config(r.user);
            for (String k : c.keySet()) {
                o.add(k, c.get(k));
            }
            o.add("data", c.deepCopy());
            return o;
        });
        s.on("/mode/user_config_set", r -> {
            JsonObject c = config(r.user);
            if (r.has("mode") || r.has("mode_type")) {
                int mode = r.getInt("mode", r.getInt("mode_type", 0));
                mode(st, r.user, mode);
                c.addProperty("mode", mode);
            }
            if (r.has("mode_schedule")) {
                c.addProperty("mode_schedule", r.getInt("mode_schedule", 0));
            }
            if (r.has("ai_notification")) {
                c.add("ai_notification", Accounts.parseObject(r.get("ai_notification")));
            }
            return CloudServer.ok(c.deepCopy());
        });

        // ---- modes ----
        s.on("/mode/user_mode_get", r -> CloudServer.ok(State.array(modes(st, r.user))));
        s.on("/mode/user_mode_add", r -> {
            String name = r.need("mode_name");
            int type = 0;
            for (JsonObject m : modes(st, r.user)) {
                if (m.get("mode_name").getAsString().equals(name)) {
                    throw new CloudServer.Fail(CloudServer.PARAMS);
                }
                type = Math.max(type, m.get("mode_type").getAsInt() + 1);
            }
            JsonObject m = mode(r.user, type, name);
            st.list("modes").add(m);
            return CloudServer.ok(m.deepCopy());
        });
        s.on("/mode/device_mode_sets", r -> {
            JsonObject m = mode(st, r.user, r.getInt("mode_type", -1));
            if (r.has("mode_name")) {
                m.addProperty("mode_name", r.get("mode_name"));
            }
            if (r.has("list")) {
                // per-device settings: [{physical_id, device_on, alarm_push …}]
                for (JsonElement e : r.jsonArray("list")) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject setting = setting(st, r.user, m.get("mode_type").getAsInt(),
                            item.get("physical_id").getAsString());
                    for (String k : item.keySet()) {
                        setting.add(k, item.get(k));
                    }
                }
            }
            return CloudServer.ok(m.deepCopy());
        });
        s.on("/mode/user_mode_del", r -> {
            int type = r.getInt("mode_type", -1);
            JsonObject m = mode(st, r.user, type);
            st.list("modes").remove(m);
            st.list("mode_settings").removeIf(x -> owned(x, r.user) && x.get("mode_type").getAsInt() == type);
            st.list("mode_schedules").removeIf(x -> owned(x, r.user) && x.get("mode").getAsInt() == type);
            if (config(r.user).get("mode").getAsInt() == type) {
                config(r.user).addProperty("mode", 0);
            }
            return CloudServer.ok();
        });

        // ---- each device's setting in a mode ----
        CloudServer.Handler modeList = r -> {
            List<JsonObject> out = new ArrayList<>();
            int only = r.getInt("mode_type", -1);
            for (JsonObject m : modes(st, r.user)) {
                int type = m.get("mode_type").getAsInt();
                if (only != -1 && only != type) {
                    continue;
                }
                for (JsonObject d : st.ownedDevices(r.user)) {
                    String id = d.get("physical_id").getAsString();
                    if (r.has("physical_id") && !r.get("physical_id").equals(id)) {
                        continue;
                    }
                    JsonObject item = setting(st, r.user, type, id).deepCopy();
                    item.addProperty("device_model", Accounts.str(d, "device_model"));
                    item.addProperty("device_name", Accounts.str(d, "device_name"));
                    item.addProperty("device_type", d.get("device_type").getAsInt());
                    item.addProperty("type", d.get("device_type").getAsInt());
                    item.addProperty("is_owner", 1);
                    item.remove("user_id");
                    out.add(item);
                }
            }
            return CloudServer.ok(State.array(out));
        };
        s.on("/mode/device_mode_get", modeList);
        CloudServer.Handler modeModify = r -> {
            String id = r.need("physical_id");
            st.deviceOf(r.user, id);
            int type = r.getInt("mode_type", -1);
            mode(st, r.user, type);
            JsonObject setting = setting(st, r.user, type, id);
            for (String k : r.params.keySet()) {
                if (!k.equals("token") && !k.equals("tokenid") && !k.equals("physical_id") && !k.equals("mode_type")
                        && !k.equals("dev_type")) {
                    setting.addProperty(k, r.getInt(k, 0));
                }
            }
            return CloudServer.ok(setting.deepCopy());
        };
        s.on("/mode/device_mode_set", modeModify);

        // ---- mode schedules ----
        s.on("/mode/user_mode_schedule_get", r -> {
            List<JsonObject> out = new ArrayList<>();
            int only = r.getInt("mode", -1);
            for (JsonObject x : st.list("mode_schedules")) {
                if (owned(x, r.user) && (only == -1 || x.get("mode").getAsInt() == only)) {
                    JsonObject c = x.deepCopy();
                    c.remove("user_id");
                    out.add(c);
                }
            }
            return CloudServer.ok(State.array(out));
        });
        s.on("/mode/user_mode_schedule_add", r -> {
            int mode = r.getInt("mode", -1);
            mode(st, r.user, mode);
            JsonObject x = new JsonObject();
            x.addProperty("user_id", r.user.id);
            x.addProperty("id", (int) st.nextId());
            x.addProperty("mode", mode);
            x.addProperty("start_time", r.need("start_time"));
            x.addProperty("end_time", r.get("end_time", ""));
            x.addProperty("repeat_day", r.getInt("repeat_day", 0));
            st.list("mode_schedules").add(x);
            JsonObject c = x.deepCopy();
            c.remove("user_id");
            return CloudServer.ok(c);
        });
        s.on("/mode/user_mode_schedule_set", r -> {
            JsonObject x = schedule(st, r.user, r.getInt("id", -1));
            if (r.has("mode")) {
                int mode = r.getInt("mode", -1);
                mode(st, r.user, mode);
                x.addProperty("mode", mode);
            }
            for (String k : new String[]{"start_time", "end_time"}) {
                if (r.has(k)) {
                    x.addProperty(k, r.get(k));
                }
            }
            if (r.has("repeat_day")) {
                x.addProperty("repeat_day", r.getInt("repeat_day", 0));
            }
            return CloudServer.ok();
        });
        s.on("/mode/user_mode_schedule_del", r -> {
            for (String id : r.need("ids").replaceAll("[\\[\\]\" ]", "").split(",")) {
                if (!id.isEmpty()) {
                    st.list("mode_schedules").remove(schedule(st, r.user, Integer.parseInt(id)));
                }
            }
            return CloudServer.ok();
        });
    }

    /** The data.mode_config of the login answer. */
    static JsonObject modeConfig(State st, State.User u) {
        JsonObject c = config(u);
        int mode = c.get("mode").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("mode", mode);
        JsonObject m = null;
        for (JsonObject x : modes(st, u)) {
            if (x.get("mode_type").getAsInt() == mode) {
                m = x;
            }
        }
        o.addProperty("mode_name", m == null ? "" : m.get("mode_name").getAsString());
        o.addProperty("mode_schedule", c.get("mode_schedule").getAsInt());
        return o;
    }

    static JsonObject config(State.User u) {
        JsonObject c = u.config;
        if (!c.has("mode")) {
            c.addProperty("mode", 0);
            c.addProperty("mode_schedule", 0);
            JsonObject ai = new JsonObject();
            for (String k : new String[]{"people_motion", "animal_motion", "vehicle_motion", "other_motion"}) {
                ai.addProperty(k, 1);
            }
            c.add("ai_notification", ai);
        }
        return c;
    }

    private static boolean owned(JsonObject x, State.User u) {
        return x.get("user_id").getAsString().equals(u.id);
    }

    private static JsonObject mode(State.User u, int type, String name) {
        JsonObject m = new JsonObject();
        m.addProperty("user_id", u.id);
        m.addProperty("mode_type", type);
        m.addProperty("mode_name", name);
        return m;
    }

    /** The user's modes, the defaults first (created on first use). */
    static List<JsonObject> modes(State st, State.User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : st.list("modes")) {
            if (owned(m, u)) {
                out.add(m);
            }
        }
        if (out.isEmpty()) {
            for (int i = 0; i < DEFAULT_MODES.length; i++) {
                JsonObject m = mode(u, i, DEFAULT_MODES[i]);
                st.list("modes").add(m);
                out.add(m);
            }
        }
        return out;
    }

    static JsonObject mode(State st, State.User u, int type) {
        for (JsonObject m : modes(st, u)) {
            if (m.get("mode_type").getAsInt() == type) {
                return m;
            }
        }
        throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
    }

    private static JsonObject schedule(State st, State.User u, int id) {
        for (JsonObject x : st.list("mode_schedules")) {
            if (owned(x, u) && x.get("id").getAsInt() == id) {
                return x;
            }
        }
        throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
    }

    /** A device's setting in a mode: alarms on in Away, off at Home, the device on in all. */
    static JsonObject setting(State st, State.User u, int type, String physicalId) {
        for (JsonObject x : st.list("mode_settings")) {
            if (owned(x, u) && x.get("mode_type").getAsInt() == type && x.get("physical_id").getAsString().equals(physicalId)) {
                return x;
            }
        }
        JsonObject x = new JsonObject();
        x.addProperty("user_id", u.id);
        x.addProperty("mode_type", type);
        x.addProperty("physical_id", physicalId);
        x.addProperty("device_on", 1);
        x.addProperty("alarm_push", type == 0 ? 0 : 1);
        x.addProperty("motion_detection", type == 0 ? 0 : 1);
        st.list("mode_settings").add(x);
        return x;
    }

    /** The device fields that follow the current mode. */
    static void applyMode(State st, State.User u, JsonObject device) {
        JsonObject x = setting(st, u, config(u).get("mode").getAsInt(), device.get("physical_id").getAsString());
        for (String k : new String[]{"device_on", "motion_detection"}) {
            if (x.has(k)) {
                device.add(k, x.get(k));
            }
        }
        if (x.has("alarm_push")) {
            device.add("notifications", x.get("alarm_push"));
        }
    }

}
