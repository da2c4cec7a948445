// Stand-in for the vendor's cloud API, its part for a camera's presets: what the camera reports
// when it keeps a preset (stubs/device, through its connection server), and each accessory of a
// hub as the trigger that a preset can be bound to.
package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Presets {
    private Presets() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // The camera side: a preset kept (or renamed from old_name), bound to an accessory.
        s.on("/device/pt_preset_report", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("hub_id"));
            String name = r.need("preset_name");
            JsonObject p = find(hub, r.get("old_name", name));
            if (p == null) {
                p = new JsonObject();
                p.addProperty("preset_on", 1);
                Devices.array(hub, "presets").add(p);
            }
            p.addProperty("hub_id", hub.get("physical_id").getAsString());
            p.addProperty("preset_name", name);
            String trigger = r.get("trigger_id", "");
            p.addProperty("trigger_id", trigger);
            p.addProperty("use_on", 1);
            for (JsonElement e : Devices.passive(hub)) {
                JsonObject acc = e.getAsJsonObject();
                if (acc.get("physical_id").getAsString().equals(trigger)) {
                    p.add("device_name", acc.has("device_name") ? acc.get("device_name") : acc.get("physical_id"));
                    p.add("device_type", acc.get("device_type"));
                }
            }
            return CloudServer.ok();
        });
    }

    /** An accessory of the hub as a preset's trigger: free until a preset is bound to it. */
    static JsonObject asTrigger(JsonObject hub, JsonObject acc) {
        JsonObject o = acc.deepCopy();
        String id = acc.get("physical_id").getAsString();
        o.addProperty("hub_id", hub.get("physical_id").getAsString());
        o.addProperty("trigger_id", id);
        o.addProperty("free", 1);
        for (JsonElement e : Devices.array(hub, "presets")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("trigger_id") && p.get("trigger_id").getAsString().equals(id)) {
                o.addProperty("free", 0);
                o.add("preset_name", p.get("preset_name"));
            }
        }
        return o;
    }

    private static JsonObject find(JsonObject hub, String name) {
        for (JsonElement e : Devices.array(hub, "presets")) {
            if (e.getAsJsonObject().get("preset_name").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
