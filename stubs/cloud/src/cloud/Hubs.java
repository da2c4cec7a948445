// Stand-in for the vendor's cloud API: what hubs report of their accessories (newly paired ones
// that wait to be named, a lock's state), and accessories addressed by their own id (triggers of
// a siren or chime).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Hubs {
    private Hubs() {
    }

    static void register(CloudServer s) {
        State st = s.state;
        // the accessories a hub has paired and the user has not added yet (WaitStartFragment polls it)
        s.on("/device/access_info", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("hub_id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : Devices.array(hub, "new_access")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("pic_url", s.baseUrl() + "/v1/swift/icons/" + Accounts.str(o, "device_model") + ".png");
                out.add(o);
            }
            JsonObject o = CloudServer.ok(out);
            o.addProperty("addition", out.size());
            return o;
        });
        // the hub side: a lock behind it was locked (locked 1) or opened (0), as the home row reads it
        s.on("/device/lock_report", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("hub_id"));
            for (JsonElement e : Devices.passive(hub)) {
                if (e.getAsJsonObject().get("physical_id").getAsString().equals(r.need("physical_id"))) {
                    e.getAsJsonObject().addProperty("locked", r.getInt("locked", 1));
                    return CloudServer.ok();
                }
            }
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        });
        // the hub side: a lock behind it deleted fingers (finger_id, a list); its fingerprint list loses them
        s.on("/device/finger_delete_report", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("hub_id"));
            JsonArray ids = r.jsonArray("finger_id");
            JsonArray kept = new JsonArray();
            for (JsonElement e : Devices.array(hub, "fingers")) {
                JsonObject f = e.getAsJsonObject();
                if (!f.get("physical_id").getAsString().equals(r.need("physical_id")) || !ids.contains(f.get("finger_id"))) {
                    kept.add(e);
                }
            }
            hub.add("fingers", kept);
            return CloudServer.ok();
        });
    }

    /** The hub lists the accessory as newly paired, until relation_bind adds it. */
    static void paired(State st, String hubId, String id, int type, String model) {
        JsonObject hub = st.device(hubId);
        if (hub == null) {
            throw new IllegalArgumentException("no hub " + hubId);
        }
        JsonArray pending = Devices.array(hub, "new_access");
        for (JsonElement e : pending) {
            if (e.getAsJsonObject().get("physical_id").getAsString().equals(id)) {
                return;
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("physical_id", id);
        a.addProperty("device_type", type);
        a.addProperty("device_model", model == null ? "" : model);
        pending.add(a);
        CloudServer.log("accessory " + id + " (type " + type + ") paired with hub " + hubId);
    }

    /** Added to the hub: it waits no more. */
    static void added(JsonObject hub, String id) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : Devices.array(hub, "new_access")) {
            if (!e.getAsJsonObject().get("physical_id").getAsString().equals(id)) {
                kept.add(e);
            }
        }
        hub.add("new_access", kept);
    }

    /** A device of the user, or an accessory on one of the user's hubs (by its own id). */
    static JsonObject deviceOrAccessory(State st, State.User u, String id) {
        JsonObject d = st.device(id);
        if (d != null && d.has("owner_id")) {
            return st.deviceOf(u, id);
        }
        for (JsonObject hub : Devices.visible(st, u)) {
            for (JsonElement e : Devices.passive(hub)) {
                if (e.getAsJsonObject().get("physical_id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
    }
}
