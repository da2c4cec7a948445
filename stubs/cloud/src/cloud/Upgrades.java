// Stand-in for the vendor's cloud API: firmware upgrade checks, upgrade requests and their progress.
package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Upgrades {
    /** Seconds a device takes to download and install a firmware. */
    static final int INSTALL_SECONDS = 5;

    private Upgrades() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // which of the listed devices ([{pid, ver}]) have a newer firmware for their model
        CloudServer.Handler batch = r -> {
            JsonObject data = new JsonObject();
            for (JsonElement e : r.jsonArray("devs")) {
                JsonObject item = e.getAsJsonObject();
                String id = item.get("pid").getAsString();
                JsonObject d = st.device(id);
                if (d == null || !d.has("owner_id")) {
                    continue;
                }
                progress(st, d);
                String version = item.has("ver") && !item.get("ver").isJsonNull() ? item.get("ver").getAsString()
                        : d.get("device_version").getAsString();
                JsonObject fw = firmware(st, Accounts.str(d, "device_model"));
                if (fw != null && newer(fw.get("version").getAsString(), version)) {
                    JsonObject u = new JsonObject();
                    u.addProperty("last_version", fw.get("version").getAsString());
                    u.addProperty("newver", fw.get("version").getAsString());
                    u.addProperty("url", s.baseUrl() + "/storage/download_file?firmware=" + fw.get("version").getAsString());
                    u.addProperty("urls", "");
                    u.addProperty("force", fw.get("force").getAsInt());
                    u.addProperty("silence", 0);
                    u.addProperty("desc", fw.get("desc").getAsString());
                    u.addProperty("state", d.has("upgrade_started") ? 1 : 3);
                    data.add(id, u);
                }
            }
            return CloudServer.ok(data);
        };
        s.on("/upgrade/devscheck", batch);

        s.on("/device/device_upgrade", r -> {
            JsonObject d = st.ownDevice(r.user, r.need("physical_id"));
            JsonObject fw = firmware(st, Accounts.str(d, "device_model"));
            if (fw == null || !newer(fw.get("version").getAsString(), d.get("device_version").getAsString())) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            d.addProperty("upgrade_started", System.currentTimeMillis());
            d.addProperty("upgrade_to", fw.get("version").getAsString());
            return CloudServer.ok();
        });
        CloudServer.Handler state = r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            JsonObject o = new JsonObject();
            o.addProperty("physical_id", d.get("physical_id").getAsString());
            int p = progress(st, d);
            // 1 upgrading, 3 a newer firmware waits, 0 up to date
            JsonObject fw = firmware(st, Accounts.str(d, "device_model"));
            boolean behind = fw != null && newer(fw.get("version").getAsString(), d.get("device_version").getAsString());
            o.addProperty("state", p >= 0 ? 1 : behind ? 3 : 0);
            o.addProperty("progress", p < 0 ? 100 : p);
            return CloudServer.ok(o);
        };
        s.on("/device/check_upgrade", state);
    }

    /** The newest published firmware of a model, or null. */
    static JsonObject firmware(State st, String model) {
        JsonObject best = null;
        for (JsonObject fw : st.list("firmware")) {
            if (fw.get("model").getAsString().equals(model)
                    && (best == null || newer(fw.get("version").getAsString(), best.get("version").getAsString()))) {
                best = fw;
            }
        }
        return best;
    }

    static void publish(State st, String model, String version, String desc, boolean force) {
        JsonObject fw = new JsonObject();
        fw.addProperty("model", model);
        fw.addProperty("version", version);
        fw.addProperty("desc", desc == null ? "" : desc);
        fw.addProperty("force", force ? 1 : 0);
        st.list("firmware").add(fw);
    }

    /** Percent done of a running upgrade, or -1 when none runs; a finished one sets the version. */
    static int progress(State st, JsonObject d) {
        if (!d.has("upgrade_started")) {
            return -1;
        }
        long ms = System.currentTimeMillis() - d.get("upgrade_started").getAsLong();
        int p = (int) Math.min(100, ms * 100 / (INSTALL_SECONDS * 1000L));
        if (p >= 100) {
            d.addProperty("device_version", d.get("upgrade_to").getAsString());
            d.remove("upgrade_started");
            d.remove("upgrade_to");
            return -1;
        }
        return p;
    }

    /** Dotted versions compared number by number: 1.10.0 is newer than 1.9.3. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = (b == null ? "" : b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}
