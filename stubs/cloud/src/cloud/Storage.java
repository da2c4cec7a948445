// Stand-in for the vendor's cloud API: cloud recording plans (a trial, or paid by a store order),
// store orders (paid only by a purchase the billing stand-in made: by default it makes none), cloud
// record lists and record days, and video clips.
package cloud;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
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

        // the account's devices; asked for by id, also one it is adding (naming a camera offers its trial)
        s.on("/device/storage_list", r -> {
            JsonArray a = new JsonArray();
            List<JsonObject> devices = st.ownedDevices(r.user);
            if (r.has("physical_id") && st.adding.getOrDefault(r.user.id, new java.util.ArrayList<>()).contains(r.get("physical_id"))) {
                devices.add(st.device(r.get("physical_id")));
            }
            for (JsonObject d : devices) {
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
                o.addProperty("status", status(plan));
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

        // ---- store orders: the cloud page makes an order for a device's plan; the app buys it at
        // the store with the order as the purchase's profile id; an order is paid only by a purchase
        // that the store (the billing stand-in) reports it made ----
        s.on("/cloud/order_create", r -> {
            String id = r.need("physical_id");
            st.ownDevice(r.user, id);
            JsonObject o = new JsonObject();
            o.addProperty("order_id", "gpa" + st.nextId());
            o.addProperty("user_id", r.user.id);
            o.addProperty("physical_id", id);
            o.addProperty("product_id", r.need("product_id"));
            o.addProperty("state", "created");
            st.list("orders").add(o);
            JsonObject data = new JsonObject();
            data.add("order_id", o.get("order_id"));
            data.addProperty("account_id", r.user.id);
            return CloudServer.ok(data);
        });
        // the order's status: 1 paid, -1 no purchase yet (the app asks again)
        CloudServer.Handler charge = r -> {
            JsonObject o = order(st, r.user, r.need("order_id"));
            if (!"paid".equals(o.get("state").getAsString())) {
                for (Purchase p : BillingClient.purchases()) {
                    if (pays(p, o)) {
                        pay(st, o, p);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("order_id", o.get("order_id"));
            data.addProperty("status", "paid".equals(o.get("state").getAsString()) ? 1 : -1);
            return CloudServer.ok(data);
        };
        s.on("/cloud/gpa_charge", charge);
        s.on("/cloud/vdr_gpa_charge", charge);
        // purchases the app reports (restored at its start): each that the store made pays its
        // order; flag 1 where that order was paid only now
        CloudServer.Handler confirm = r -> {
            JsonArray out = new JsonArray();
            for (com.google.gson.JsonElement e : r.jsonArray("list")) {
                String token = e.isJsonObject() ? Accounts.str(e.getAsJsonObject(), "purchaseToken") : "";
                for (Purchase p : BillingClient.purchases()) {
                    JsonObject o = st.find("orders", "order_id", field(p, "obfuscatedProfileId"));
                    if (p.getPurchaseToken().equals(token) && o != null && pays(p, o)) {
                        JsonObject x = new JsonObject();
                        x.add("order_id", o.get("order_id"));
                        x.addProperty("flag", "paid".equals(o.get("state").getAsString()) ? 0 : 1);
                        pay(st, o, p);
                        out.add(x);
                    }
                }
            }
            return CloudServer.ok(out);
        };
        s.on("/cloud/gpa_confirm", confirm);
        s.on("/cloud/vdr_gpa_confirm", confirm);
        s.on("/cloud/gpa_order_fail", r -> {
            JsonObject o = order(st, r.user, r.need("order_id"));
            if (!"paid".equals(o.get("state").getAsString())) {
                o.addProperty("state", "failed " + r.get("failure_reason", ""));
            }
            return CloudServer.ok();
        });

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
            c.addProperty("clip_id", "clip" + st.nextId());
            c.addProperty("user_id", r.user.id);
            c.addProperty("physical_id", id);
            c.addProperty("clip_name", r.get("clip_name", ""));
            c.addProperty("start_time", start);
            c.addProperty("time_length", length);
            st.list("clips").add(c);
            Thread maker = new Thread(() -> makeClip(s, c), "cloud-clip");
            maker.setDaemon(true);
            maker.start();
            JsonObject o = CloudServer.ok();
            o.addProperty("clip_id", c.get("clip_id").getAsString());
            return o;
        });
        s.on("/video_base/clip_resources", r -> {
            if (st.list("clip_resources").isEmpty()) {
                catalog(s);
            }
            JsonArray a = new JsonArray();
            for (JsonObject x : st.list("clip_resources")) {
                if (!r.has("type") || r.get("type").equals(Accounts.str(x, "type"))) {
                    a.add(x.deepCopy());
                }
            }
            return CloudServer.ok(a);
        });
    }

    /**
     * Cuts the clip from the device's cloud record (the camera's plain grey picture) with ffmpeg,
     * keeps its video and first picture, and tells the account over its server links (common
     * message 6, clip finished).
     */
    private static void makeClip(CloudServer s, JsonObject c) {
        long length = Math.max(1, Math.min(c.get("time_length").getAsLong(), 300));
        byte[] video = ffmpeg("-f", "lavfi", "-i", "color=c=gray:s=640x360:r=5", "-t", String.valueOf(length),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-movflags", "+faststart", "-f", "mp4");
        byte[] picture = ffmpeg("-f", "lavfi", "-i", "color=c=gray:s=640x360", "-frames:v", "1", "-f", "mjpeg");
        synchronized (s.state) {
            JsonObject m = new JsonObject();
            m.addProperty("clip_id", c.get("clip_id").getAsString());
            m.addProperty("status", video != null ? 0 : 1);
            m.addProperty("physical_id", c.get("physical_id").getAsString());
            m.addProperty("clip_name", c.get("clip_name").getAsString());
            m.addProperty("picture_url", picture != null ? Files.store(s.state, s, picture) : "");
            m.addProperty("video_url", video != null ? Files.store(s.state, s, video) : "");
            c.addProperty("video_url", m.get("video_url").getAsString());
            Link.common(s.links, c.get("user_id").getAsString(), 6, m);
        }
    }

    /**
     * The vendor's clip resources for the video editor: one music track, here a plain tone made
     * with ffmpeg (the stand-in has no music of its own).
     */
    private static void catalog(CloudServer s) {
        int seconds = 10;
        byte[] tone = ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-f", "mp3");
        if (tone != null) {
            JsonObject m = new JsonObject();
            m.addProperty("type", "music");
            m.addProperty("name", "Tone");
            m.addProperty("music", Files.store(s.state, s, tone));
            m.addProperty("photo", "");
            m.addProperty("time_duration", seconds);
            s.state.list("clip_resources").add(m);
        }
    }

    /** Runs /usr/bin/ffmpeg with the arguments and an output file; its bytes, or null. */
    static byte[] ffmpeg(String... args) {
        try {
            java.io.File out = java.io.File.createTempFile("cloud-clip", ".out");
            try {
                List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-y",
                        "-loglevel", "error"));
                cmd.addAll(java.util.Arrays.asList(args));
                cmd.add(out.getPath());
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                return p.waitFor() == 0 ? java.nio.file.Files.readAllBytes(out.toPath()) : null;
            } finally {
                out.delete();
            }
        } catch (java.io.IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    static boolean hasPlan(State st, String physicalId) {
        return active(plan(st, physicalId));
    }

    static boolean hasActivePlan(State st, State.User u) {
        for (JsonObject d : st.ownedDevices(u)) {
            if (active(plan(st, d.get("physical_id").getAsString()))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the device's cloud plan runs (face recognition needs one). */
    static boolean planActive(State st, String physicalId) {
        return active(plan(st, physicalId));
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

    /**
     * The plan's state as the app reads the storage list's status: 0 none (or an order not paid),
     * 1 a trial running, 2 the trial ended, 4 a store subscription running, 7 it ended.
     */
    private static int status(JsonObject plan) {
        if (plan == null || plan.get("pay_type").getAsInt() != 0 && plan.get("paid").getAsInt() == 0) {
            return 0;
        }
        if (plan.get("pay_type").getAsInt() == 0) {
            return active(plan) ? 1 : 2;
        }
        return active(plan) ? 4 : 7;
    }

    private static boolean active(JsonObject plan) {
        return plan != null && plan.get("end_time").getAsLong() > now();
    }

    static boolean trialUsed(State st, String physicalId) {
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

    private static JsonObject order(State st, State.User u, String orderId) {
        JsonObject o = st.find("orders", "order_id", orderId);
        if (o == null || !o.get("user_id").getAsString().equals(u.id)) {
            throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
        }
        return o;
    }

    /** A purchase pays an order when the store made it for that order, its account and product. */
    private static boolean pays(Purchase p, JsonObject order) {
        return p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && order.get("order_id").getAsString().equals(field(p, "obfuscatedProfileId"))
                && order.get("user_id").getAsString().equals(field(p, "obfuscatedAccountId"))
                && p.getSkus().contains(order.get("product_id").getAsString());
    }

    /** A field of the purchase as the store wrote it. */
    private static String field(Purchase p, String name) {
        return Accounts.str(com.google.gson.JsonParser.parseString(p.getOriginalJson()).getAsJsonObject(), name);
    }

    /** The order is paid: its device gets a paid plan of a month (once). */
    private static void pay(State st, JsonObject order, Purchase p) {
        if ("paid".equals(order.get("state").getAsString())) {
            return;
        }
        order.addProperty("state", "paid");
        order.addProperty("purchase_token", p.getPurchaseToken());
        JsonObject plan = new JsonObject();
        plan.add("physical_id", order.get("physical_id"));
        plan.addProperty("channel_id", 0);
        plan.addProperty("pay_type", 1);
        plan.addProperty("period", 30);
        plan.addProperty("paid", 1);
        plan.addProperty("start_time", now());
        plan.addProperty("end_time", now() + 30 * 86400L);
        st.list("plans").add(plan);
        CloudServer.log("order " + order.get("order_id").getAsString() + " paid by store purchase " + p.getOrderId());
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
