// Stand-in for the vendor's cloud API: cloud recording plans (trials only: nothing is paid here),
// store orders (never confirmed: the billing stand-in makes no purchase), cloud record lists and
// record days, and video clips.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

final class Storage {
    /** A purchase the server cannot find paid (the store reported none). */
    static final int ORDER_UNPAID = 100500020;
    /** Seconds of video a device uploads for each event while its plan runs. */
    static final int CLIP_SECONDS = 30;

    private Storage() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        s.on("/device/storage_list", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject d : st.ownedDevices(r.user)) {
                String id = d.get("physical_id").getAsString();
                if (r.has("physical_id") && !r.get("physical_id").equals(id)) {
                    continue;
                }
                JsonObject plan = plan(st, id);
                JsonObject o = new JsonObject();
                o.addProperty("id", d.get("id").getAsInt());
                o.addProperty("physical_id", id);
                o.addProperty("device_name", d.get("device_name").getAsString());
                o.addProperty("device_type", d.get("device_type").getAsInt());
                o.addProperty("channel_id", d.get("channel_id").getAsInt());
                o.addProperty("support_cvr", 1);
                o.addProperty("pic_url", s.baseUrl() + "/v1/swift/icons/" + Accounts.str(d, "device_model") + ".png");
                o.addProperty("status", active(plan) ? 1 : 0);
                o.addProperty("pending", plan != null && !active(plan) && plan.get("paid").getAsInt() == 0 ? 1 : 0);
                if (plan != null) {
                    o.addProperty("pay_type", plan.get("pay_type").getAsInt());
                    o.addProperty("type", plan.get("pay_type").getAsInt());
                    o.addProperty("start_time", plan.get("start_time").getAsLong());
                    o.addProperty("end_time", plan.get("end_time").getAsLong());
                    o.addProperty("free_period", plan.get("pay_type").getAsInt() == 0 ? plan.get("period").getAsInt() : 0);
                }
                a.add(o);
            }
            return CloudServer.ok(a);
        });
        s.on("/cloud/cloud_status", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("cloud_status", hasActivePlan(st, r.user) ? 1 : 0);
            return CloudServer.ok(data);
        });
        // operation 0 ends the plan; otherwise pay_type 0 starts the device's one free trial and
        // any other pay_type waits, unpaid, for a store purchase
        s.on("/device/storageplan", r -> {
            String id = r.need("physical_id");
            st.ownDevice(r.user, id);
            JsonObject plan = plan(st, id);
            if (r.getInt("operation", 1) == 0) {
                if (plan == null) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                plan.addProperty("end_time", Math.min(plan.get("end_time").getAsLong(), now()));
                return CloudServer.ok();
            }
            int payType = r.getInt("pay_type", 0);
            int period = Math.max(1, r.getInt("period", 30));
            if (payType == 0 && trialUsed(st, id)) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            JsonObject p = new JsonObject();
            p.addProperty("physical_id", id);
            p.addProperty("channel_id", r.getInt("channel_id", 0));
            p.addProperty("pay_type", payType);
            p.addProperty("period", period);
            p.addProperty("paid", 0);
            p.addProperty("start_time", now());
            p.addProperty("end_time", payType == 0 ? now() + period * 86400L : now());
            st.list("plans").add(p);
            return CloudServer.ok(p.deepCopy());
        });

        // ---- store orders: recorded, never confirmed ----
        CloudServer.Handler charge = r -> {
            order(st, r.user, r.need("order_id"), "charge");
            throw new CloudServer.Fail(ORDER_UNPAID);
        };
        s.on("/cloud/gpa_charge", charge);
        s.on("/cloud/vdr_gpa_charge", charge);
        CloudServer.Handler confirm = r -> {
            if (r.has("list")) {
                for (com.google.gson.JsonElement e : r.jsonArray("list")) {
                    order(st, r.user, e.isJsonObject() && e.getAsJsonObject().has("order_id")
                            ? e.getAsJsonObject().get("order_id").getAsString() : e.toString(), "confirm");
                }
            }
            throw new CloudServer.Fail(ORDER_UNPAID);
        };
        s.on("/cloud/gpa_confirm", confirm);
        s.on("/cloud/vdr_gpa_confirm", confirm);
        CloudServer.Handler fail = r -> {
            order(st, r.user, r.need("order_id"), "failed " + r.get("failure_reason", ""));
            return CloudServer.ok();
        };
        s.on("/cloud/gpa_order_fail", fail);

        // ---- cloud records: a clip for each event while the device's plan runs ----
        // a camera's cloud records (record_date given), else a sensor's readings
        s.on("/device/record_list", r -> {
            String id = r.need("physical_id");
            st.deviceOf(r.user, id);
            if (!r.has("record_date") && !r.has("record_cloud")) {
                return Smart.sensorRecords(st, r, id);
            }
            JsonArray a = new JsonArray();
            String dates = r.get("record_date", "");
            for (JsonObject e : clips(st, id)) {
                long t = e.get("create_time").getAsLong();
                if (dates.isEmpty() || dates.contains(day(t))) {
                    JsonObject slice = new JsonObject();
                    slice.addProperty("start", t);
                    slice.addProperty("end", t + CLIP_SECONDS);
                    slice.addProperty("type", e.get("type").getAsInt());
                    a.add(slice);
                }
            }
            JsonObject o = CloudServer.ok(a);
            o.addProperty("offset_seconds", 0);
            return o;
        });
        s.on("/device/record_date", r -> {
            String id = r.need("physical_id");
            st.deviceOf(r.user, id);
            TreeSet<String> days = new TreeSet<>();
            for (JsonObject e : clips(st, id)) {
                days.add(day(e.get("create_time").getAsLong()));
            }
            JsonArray a = new JsonArray();
            days.forEach(a::add);
            JsonObject o = CloudServer.ok(a);
            o.addProperty("addition", "");
            return o;
        });
        s.on("/device/video_clip", r -> {
            String id = r.need("physical_id");
            st.deviceOf(r.user, id);
            long start = r.getLong("start_time", 0);
            long length = r.getLong("time_length", 0);
            boolean recorded = false;
            for (JsonObject e : clips(st, id)) {
                long t = e.get("create_time").getAsLong();
                recorded |= start < t + CLIP_SECONDS && start + length > t;
            }
            if (!recorded) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            JsonObject c = new JsonObject();
            c.addProperty("user_id", r.user.id);
            c.addProperty("physical_id", id);
            c.addProperty("clip_name", r.get("clip_name", ""));
            c.addProperty("start_time", start);
            c.addProperty("time_length", length);
            st.list("clips").add(c);
            return CloudServer.ok();
        });
        s.on("/video_base/clip_resources", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject x : st.list("clip_resources")) {
                if (!r.has("type") || r.get("type").equals(Accounts.str(x, "type"))) {
                    a.add(x.deepCopy());
                }
            }
            return CloudServer.ok(a);
        });
    }

    static boolean hasActivePlan(State st, State.User u) {
        for (JsonObject d : st.ownedDevices(u)) {
            if (active(plan(st, d.get("physical_id").getAsString()))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject plan(State st, String physicalId) {
        JsonObject last = null;
        for (JsonObject p : st.list("plans")) {
            if (p.get("physical_id").getAsString().equals(physicalId)) {
                last = p;
            }
        }
        return last;
    }

    private static boolean active(JsonObject plan) {
        return plan != null && plan.get("end_time").getAsLong() > now();
    }

    private static boolean trialUsed(State st, String physicalId) {
        for (JsonObject p : st.list("plans")) {
            if (p.get("physical_id").getAsString().equals(physicalId) && p.get("pay_type").getAsInt() == 0) {
                return true;
            }
        }
        return false;
    }

    /** The device's events that fell inside one of its plans. */
    private static List<JsonObject> clips(State st, String physicalId) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject e : st.list("events")) {
            if (!e.get("physical_id").getAsString().equals(physicalId)) {
                continue;
            }
            long t = e.get("create_time").getAsLong();
            for (JsonObject p : st.list("plans")) {
                if (p.get("physical_id").getAsString().equals(physicalId) && t >= p.get("start_time").getAsLong()
                        && t < p.get("end_time").getAsLong()) {
                    out.add(e);
                    break;
                }
            }
        }
        return out;
    }

    private static void order(State st, State.User u, String orderId, String what) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("order_id", orderId);
        o.addProperty("state", what);
        st.list("orders").add(o);
        CloudServer.log("order " + orderId + ": " + what + " (no purchase to confirm)");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String day(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(seconds * 1000));
    }
}
