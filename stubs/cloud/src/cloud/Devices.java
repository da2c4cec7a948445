// Stand-in for the vendor's cloud API: devices bound to accounts (adding, binding, listing,
// settings, deletion), groups, hub accessories, fingerprints, presets, triggers and schedules.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Devices {
    /** Request parameters that name the request rather than a device field. */
    private static final Set<String> META = new HashSet<>(Arrays.asList("token", "tokenid", "physical_id", "dev_type",
            "device_type", "hub_id", "gid", "app_version", "user_id"));
    /** Capacities of a new-platform device: token "5f" sets supply bit 30 (DeviceItem.isNewPlatformDevice). */
    static final String CAPACITIES = "5f";

    private Devices() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // With the app's token this binds a device to the account (DeviceApi.addDevice). Without
        // one it is the device side: a configured camera reports itself for the account that its
        // adding token, SmartLink task or user id names.
        s.onOpen("/device/device_add", r -> {
            String id = r.need("physical_id");
            if (r.user != null) {
                JsonObject d = st.device(id);
                if (d != null && (d.has("owner_id") ? !d.get("owner_id").getAsString().equals(r.user.id)
                        : pendingElsewhere(st, r.user, id))) {
                    throw new CloudServer.Fail(CloudServer.DEVICE_REGISTERED);
                }
                if (d == null) {
                    d = newDevice(st, id, r.getInt("is_hub", 0) == 1 ? 30 : 0, "");
                }
                JsonObject item = new JsonObject();
                if (r.has("extra") && r.get("extra").trim().startsWith("{")) {
                    item = Accounts.parseObject(r.get("extra"));
                }
                bind(st, r.user, d, item);
                return CloudServer.ok(view(st, r.user, d));
            }
            String userId = r.get("user_id");
            for (String key : new String[]{"adding_token", "smartlink_task"}) {
                JsonObject t = r.has(key) ? st.find("adding_tokens", "token", r.get(key)) : null;
                if (t != null) {
                    userId = t.get("user_id").getAsString();
                }
            }
            if (userId == null && r.has("smartlink_task")) {
                // no app has asked for this SmartLink task yet: the device waits under it
                JsonObject d = st.device(id) != null ? st.device(id) : newDevice(st, id, r.getInt("device_type", 0), r.get("device_model", ""));
                d.addProperty("smartlink_task", r.get("smartlink_task"));
                return CloudServer.ok(d.deepCopy());
            }
            if (userId == null || !st.users.containsKey(userId)) {
                throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
            }
            JsonObject d = announce(st, userId, id, r.getInt("device_type", 0), r.get("device_model", ""));
            if (r.has("smartlink_task")) {
                d.addProperty("smartlink_task", r.get("smartlink_task"));
            }
            return CloudServer.ok(d.deepCopy());
        });
        // the number of cameras a repeater kit is about to add
        CloudServer.Handler deviceCount = r -> {
            for (String id : ids(r.need("physical_id"))) {
                st.ownDevice(r.user, id).addProperty("expected_devices", r.getInt("device_count", 0));
            }
            JsonObject o = CloudServer.ok(new JsonArray());
            o.addProperty("addition", "");
            return o;
        };
        s.on("/device/device_count", deviceCount);
        // how a model is added, with the token its device reports back with
        s.on("/device/get_devadd_info", r -> {
            if (r.has("device_count")) {
                return deviceCount.handle(r);
            }
            JsonObject data = new JsonObject();
            data.addProperty("adding_token", addingToken(st, r.user, st.hex(8)));
            JsonObject d = st.device(r.get("physical_id"));
            data.addProperty("add_mode", d != null && d.has("add_mode") ? d.get("add_mode").getAsInt() : 0);
            data.addProperty("is_support_5G", 0);
            return CloudServer.ok(data);
        });
        // the app's SmartLink task: the devices that reported under it are adding for this account
        s.on("/device/smartlink", r -> {
            String task = r.need("smartlink_task");
            if (st.find("adding_tokens", "token", task) == null) {
                addingToken(st, r.user, task);
            }
            JsonArray a = new JsonArray();
            for (JsonObject d : new ArrayList<>(st.devices.values())) {
                if (task.equals(Accounts.str(d, "smartlink_task")) && !d.has("owner_id")) {
                    announce(st, r.user.id, d.get("physical_id").getAsString(), d.get("device_type").getAsInt(), Accounts.str(d, "device_model"));
                    JsonObject o = new JsonObject();
                    o.addProperty("physical_id", d.get("physical_id").getAsString());
                    o.addProperty("device_type", d.get("device_type").getAsInt());
                    o.addProperty("device_model", Accounts.str(d, "device_model"));
                    a.add(o);
                }
            }
            return CloudServer.ok(a);
        });

        // ---- adding and binding ----
        s.on("/device/get_adding_devs", r -> {
            JsonArray a = new JsonArray();
            for (String id : st.adding.getOrDefault(r.user.id, new ArrayList<>())) {
                JsonObject d = st.device(id);
                JsonObject o = new JsonObject();
                o.addProperty("physical_id", id);
                o.addProperty("device_type", d.get("device_type").getAsInt());
                o.addProperty("device_model", Accounts.str(d, "device_model"));
                o.addProperty("pic_url", s.baseUrl() + "/v1/swift/icons/" + Accounts.str(d, "device_model") + ".png");
                // 2: the device is already bound to another account
                o.addProperty("device_state", d.has("owner_id") && !d.get("owner_id").getAsString().equals(r.user.id) ? 2 : 1);
                o.addProperty("trial_duration", 0);
                a.add(o);
            }
            JsonObject o = CloudServer.ok(a);
            o.addProperty("addition", a.size());
            return o;
        });
        s.on("/device/status_list", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject item = e.getAsJsonObject();
                String id = item.get("physical_id").getAsString();
                JsonObject d = st.device(id);
                JsonObject res;
                if (d != null && (d.has("owner_id") ? !d.get("owner_id").getAsString().equals(r.user.id)
                        : pendingElsewhere(st, r.user, id))) {
                    res = new JsonObject();
                    res.addProperty("result", String.valueOf(CloudServer.DEVICE_REGISTERED));
                    res.addProperty("physical_id", id);
                } else {
                    if (d == null) {
                        d = newDevice(st, id, item.has("device_type") ? item.get("device_type").getAsInt() : 0, "");
                    }
                    bind(st, r.user, d, item);
                    res = view(st, r.user, d);
                    res.addProperty("result", "ok");
                }
                out.add(res);
            }
            return CloudServer.ok(out);
        });
        s.on("/device/physical_device_list", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.jsonArray("physical_id_list")) {
                String id = e.getAsString();
                JsonObject d = st.device(id);
                JsonObject o = new JsonObject();
                o.addProperty("physical_id", id);
                o.addProperty("bind_status", d == null || !d.has("owner_id") ? 0
                        : d.get("owner_id").getAsString().equals(r.user.id) ? 1 : 2);
                out.add(o);
            }
            return CloudServer.ok(out);
        });

        // ---- listing ----
        s.on("/device/device_list", r -> {
            Set<String> only = r.has("physical_ids") ? ids(r.get("physical_ids")) : null;
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject d : visible(st, r.user)) {
                if ((only == null || only.contains(d.get("physical_id").getAsString()))
                        && (!r.has("device_types") || d.get("device_type").getAsInt() == r.getInt("device_types", -1))) {
                    all.add(view(st, r.user, d));
                }
            }
            int start = Math.max(0, r.getInt("start", 0));
            int count = r.getInt("count", 300);
            JsonArray page = new JsonArray();
            for (int i = start; i < all.size() && page.size() < count; i++) {
                page.add(all.get(i));
            }
            JsonObject o = CloudServer.ok(page);
            o.addProperty("addition", all.size());
            JsonArray groups = new JsonArray();
            for (JsonObject g : st.groups.values()) {
                if (g.get("owner_id").getAsString().equals(r.user.id)) {
                    groups.add(groupView(g));
                }
            }
            o.add("group", groups);
            return o;
        });
        s.on("/device/img_refresh", r -> {
            JsonArray out = new JsonArray();
            for (String id : ids(r.need("list"))) {
                JsonObject d = st.deviceOf(r.user, id);
                JsonObject o = new JsonObject();
                o.addProperty("physical_id", id);
                o.addProperty("image_url", Events.images(st, id).toString());
                out.add(o);
            }
            return CloudServer.ok(out);
        });

        // ---- settings: each parameter becomes the device field of that name ----
        CloudServer.Handler set = r -> {
            JsonObject d = st.deviceOf(r.user, r.has("hub_id") ? r.get("hub_id") : r.need("physical_id"));
            if (!d.get("owner_id").getAsString().equals(r.user.id) && !Sharing.mayControl(st, d, r.user)) {
                throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
            }
            if (r.has("hub_id") && r.has("physical_id") && !r.get("hub_id").equals(r.get("physical_id"))) {
                // an accessory's setting through its hub
                apply(accessory(d, r.get("physical_id")), r);
            } else {
                apply(d, r);
                int template = r.getInt("color_template_id", 0);
                if (r.has("rgb") && template >= 1 && template <= 6) {
                    // a light keeps the colour set for one of its six templates as that template
                    JsonObject templates = colorTemplates(d);
                    templates.addProperty(String.valueOf(template), r.get("rgb"));
                    d.addProperty("color_template_list", templates.toString());
                }
            }
            return CloudServer.ok(view(st, r.user, d));
        };
        s.on("/device/device_modify", set);
        s.on("/device/user_device_set", set);
        s.on("/device/door_light_set", set);
        s.on("/device/set_mute", set);
        s.on("/device/device_mode_buzzer", set);
        s.on("/device/group_set", r -> {
            String gid = r.need("gid");
            JsonObject g = st.groups.get(gid);
            if (g != null && g.get("owner_id").getAsString().equals(r.user.id)) {
                apply(g, r);
                return CloudServer.ok(groupView(g));
            }
            JsonObject d = st.deviceOf(r.user, gid);
            apply(d, r);
            return CloudServer.ok(view(st, r.user, d));
        });
        s.on("/device/device_info", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            d.addProperty("device_online", 1);
            for (String k : new String[]{"is_play_live_video", "channel_id", "media_type"}) {
                if (r.has(k)) {
                    d.addProperty("last_" + k, r.getInt(k, 0));
                }
            }
            return CloudServer.ok();
        });
        s.on("/device/device_reset", r -> {
            JsonObject d = st.ownDevice(r.user, r.need("physical_id"));
            d.addProperty("last_op_type", r.getInt("op_type", 0));
            return CloudServer.ok();
        });

        // ---- removal ----
        s.on("/device/device_infos", r -> {
            for (String id : ids(r.has("physical_ids") ? r.get("physical_ids") : r.need("physical_id"))) {
                JsonObject d = st.deviceOf(r.user, id);
                if (d.get("owner_id").getAsString().equals(r.user.id)) {
                    unbind(st, d);
                } else {
                    Sharing.dropShare(st, id, r.user.id);
                }
            }
            return CloudServer.ok();
        });

        // ---- groups ----
        s.on("/device/group_add", r -> {
            JsonObject g = new JsonObject();
            String gid = "g" + st.nextId();
            g.addProperty("gid", gid);
            g.addProperty("gname", r.need("gname"));
            g.addProperty("owner_id", r.user.id);
            g.add("members", members(st, r.user, r.get("physical_ids", "")));
            st.groups.put(gid, g);
            JsonObject data = new JsonObject();
            data.addProperty("gid", gid);
            return CloudServer.ok(data);
        });
        s.on("/device/groupmodify", r -> {
            JsonObject g = group(st, r.user, r.need("gid"));
            if (r.has("gname")) {
                g.addProperty("gname", r.get("gname"));
            }
            if (r.params.containsKey("physical_ids")) {
                g.add("members", members(st, r.user, r.get("physical_ids", "")));
            }
            return CloudServer.ok(groupView(g));
        });
        CloudServer.Handler groupDel = r -> {
            st.groups.remove(group(st, r.user, r.need("gid")).get("gid").getAsString());
            return CloudServer.ok();
        };
        s.on("/device/group_del", groupDel);
        s.on("/device/group_info", groupDel);

        // ---- hub accessories ----
        // accessories joined to or removed from a hub: op_type "add" or "del"
        s.on("/device/relation_bind", r -> {
            JsonObject hub = st.ownDevice(r.user, r.need("hub_id"));
            JsonArray passive = passive(hub);
            boolean add = !"del".equals(r.get("op_type"));
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String id = e.isJsonObject() ? item.get("physical_id").getAsString() : e.getAsString();
                if (!add) {
                    passive.remove(accessory(hub, id));
                    continue;
                }
                Hubs.added(hub, id);
                JsonObject acc = find(passive, id);
                if (acc == null) {
                    acc = new JsonObject();
                    acc.addProperty("physical_id", id);
                    acc.addProperty("device_type", 0);
                    acc.addProperty("device_model", "");
                    acc.addProperty("device_online", 1);
                    acc.addProperty("create_time", System.currentTimeMillis() / 1000);
                    passive.add(acc);
                }
                for (String k : item.keySet()) {
                    acc.add(k, item.get(k));
                }
            }
            return CloudServer.ok();
        });
        s.on("/device/relation_set", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("hub_id"));
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject item = e.getAsJsonObject();
                String id = item.get("physical_id").getAsString();
                JsonObject acc = id.equals(hub.get("physical_id").getAsString()) ? hub : accessory(hub, id);
                for (String k : item.keySet()) {
                    acc.add(k, item.get(k));
                }
            }
            return CloudServer.ok();
        });
        CloudServer.Handler accessories = r -> {
            JsonObject hub = st.deviceOf(r.user, r.has("hub_id") ? r.get("hub_id") : r.need("physical_id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : passive(hub)) {
                JsonObject acc = e.getAsJsonObject();
                if (r.has("passive_id") && !r.get("passive_id").equals(acc.get("physical_id").getAsString())) {
                    continue;
                }
                if (r.has("passive_type") && acc.get("device_type").getAsInt() != r.getInt("passive_type", -1)) {
                    continue;
                }
                out.add(Presets.asTrigger(hub, acc));
            }
            JsonObject o = CloudServer.ok(out);
            o.addProperty("addition", out.size());
            return o;
        };
        s.on("/device/relation_list", accessories);
        s.on("/device/connected_dev_get", accessories);
        s.on("/device/hub_details", accessories);
        s.on("/device/device_detail", r -> {
            JsonObject hub = st.deviceOf(r.user, r.need("physical_id"));
            return CloudServer.ok(passive(hub).deepCopy());
        });
        // ---- smart lock fingerprints ----
        s.on("/device/hub_device_operation", r -> {
            JsonObject lock = st.deviceOf(r.user, r.need("hub_id"));
            String id = r.need("physical_id");
            JsonArray fingers = array(lock, "fingers");
            // op_type 2 adds a finger or renames it; the lock itself deletes them
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject f = e.getAsJsonObject();
                f.addProperty("physical_id", id);
                JsonObject old = null;
                for (JsonElement x : fingers) {
                    if (x.getAsJsonObject().has("finger_id") && f.has("finger_id")
                            && x.getAsJsonObject().get("finger_id").equals(f.get("finger_id"))) {
                        old = x.getAsJsonObject();
                    }
                }
                if (old != null) {
                    fingers.remove(old);
                }
                fingers.add(f);
            }
            return CloudServer.ok();
        });
        s.on("/device/hub_device_query", r -> {
            JsonObject lock = st.deviceOf(r.user, r.need("hub_id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : array(lock, "fingers")) {
                if (!r.has("physical_id") || r.get("physical_id").equals(e.getAsJsonObject().get("physical_id").getAsString())) {
                    out.add(e.deepCopy());
                }
            }
            return CloudServer.ok(out);
        });

        // ---- presets ----
        s.on("/device/pt_preset_get", r -> CloudServer.ok(array(st.deviceOf(r.user, r.need("hub_id")), "presets").deepCopy()));
        s.on("/device/pt_preset_set", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("hub_id"));
            JsonArray presets = array(d, "presets");
            String name = r.need("preset_name");
            JsonObject p = null;
            for (JsonElement e : presets) {
                if (e.getAsJsonObject().get("preset_name").getAsString().equals(name)) {
                    p = e.getAsJsonObject();
                }
            }
            if ("del".equals(r.get("op_type"))) {
                if (p == null) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                presets.remove(p);
            } else {
                if (p == null) {
                    p = new JsonObject();
                    p.addProperty("preset_name", name);
                    presets.add(p);
                }
                p.addProperty("preset_on", r.getInt("preset_on", 0));
            }
            return CloudServer.ok();
        });
        s.on("/device/preset_pos_list", r -> CloudServer.ok(array(st.deviceOf(r.user, r.need("physical_id")), "positions").deepCopy()));
        // The camera side: a cruise camera keeps a favourite position (stubs/device, its preset_add;
        // the live page adds one with no name), or renames the one that pp_id names (its preset_set).
        s.on("/device/preset_pos_report", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            if (r.has("pp_id")) {
                JsonObject p = position(array(d, "positions"), r.need("pp_id"));
                if (p == null) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                p.addProperty("pp_name", r.get("pp_name", ""));
                return CloudServer.ok();
            }
            position(st, d, r.get("pp_name", ""));
            return CloudServer.ok();
        });
        s.on("/device/preset_pos_change", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            JsonArray positions = array(d, "positions");
            List<String> ids = new ArrayList<>(ids(r.need("pp_ids")));
            JsonArray next = new JsonArray();
            if ("reorder".equals(r.get("op_type"))) {
                for (String id : ids) {
                    JsonObject p = position(positions, id);
                    if (p != null) {
                        next.add(p);
                    }
                }
                for (JsonElement e : positions) {
                    if (!ids.contains(e.getAsJsonObject().get("id").getAsString())) {
                        next.add(e);
                    }
                }
            } else {
                for (JsonElement e : positions) {
                    if (!ids.contains(e.getAsJsonObject().get("id").getAsString())) {
                        next.add(e);
                    }
                }
            }
            d.add("positions", next);
            return CloudServer.ok();
        });

        // ---- triggers and chimes ----
        CloudServer.Handler setTrigger = r -> {
            JsonObject d = Hubs.deviceOrAccessory(st, r.user, r.need("physical_id"));
            String trigger = r.has("trigger_physical_id") ? r.get("trigger_physical_id") : r.need("trigger_device_id");
            JsonArray triggers = array(d, "triggers");
            JsonObject t = null;
            for (JsonElement e : triggers) {
                if (e.getAsJsonObject().get("trigger_physical_id").getAsString().equals(trigger)) {
                    t = e.getAsJsonObject();
                }
            }
            if (t == null) {
                t = new JsonObject();
                t.addProperty("trigger_physical_id", trigger);
                triggers.add(t);
            }
            t.addProperty("trigger_device_type", r.getInt("trigger_device_type", 0));
            t.addProperty("untrigger", r.getInt("trigger_on", 1)); // the chime pages read untrigger 1 as on
            t.addProperty("trigger_on", r.getInt("trigger_on", 1));
            if (r.has("dev_type")) {
                t.addProperty("dev_type", r.getInt("dev_type", 0));
            }
            return CloudServer.ok();
        };
        s.on("/device/dev_trigger_set", setTrigger);
        s.on("/device/direct_trigger_set", setTrigger);
        CloudServer.Handler triggers = r -> CloudServer.ok(array(Hubs.deviceOrAccessory(st, r.user, r.need("physical_id")), "triggers").deepCopy());
        s.on("/device/device_settings", triggers);
        s.on("/device/door_chime_info", triggers);

        // ---- device schedules (arm schedule, lights, low-power plans) ----
        s.on("/device/schedule_set", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            JsonObject all = d.has("schedules") ? d.getAsJsonObject("schedules") : new JsonObject();
            d.add("schedules", all);
            JsonArray list = r.jsonArray("list");
            for (JsonElement e : list) {
                if (e.isJsonObject()) {
                    JsonObject item = e.getAsJsonObject();
                    if (!item.has("schedule_id")) {
                        item.addProperty("schedule_id", String.valueOf(st.nextId()));
                    }
                    if (!item.has("use_on")) {
                        item.addProperty("use_on", 1); // a new plan is in use
                    }
                    if (!item.has("is_limit")) {
                        item.addProperty("is_limit", 0);
                    }
                    item.addProperty("schedule_owner_id", d.get("owner_id").getAsString());
                    item.addProperty("schedule_user_id", r.get("user_id", r.user.id));
                }
            }
            all.add(scheduleKey(r), list);
            return CloudServer.ok();
        });
        s.on("/device/schedule_get", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            JsonObject all = d.has("schedules") ? d.getAsJsonObject("schedules") : new JsonObject();
            JsonArray list = all.has(scheduleKey(r)) ? all.getAsJsonArray(scheduleKey(r)) : new JsonArray();
            return CloudServer.ok(list.deepCopy());
        });

        // ---- catalogue look-ups ----
        s.on("/device/model_info", r -> {
            JsonObject o = new JsonObject();
            String model = r.get("device_model");
            if (model == null && r.has("physical_id")) {
                model = Accounts.str(st.deviceOf(r.user, r.get("physical_id")), "device_model");
            }
            o.addProperty("device_model", model == null ? "" : model);
            o.addProperty("icon_url", s.baseUrl() + "/v1/swift/icons/" + model + ".png");
            return CloudServer.ok(o);
        });
        // ---- public cameras: type 1 counts a view, 2 a like (once a user); the total comes back ----
        s.on("/device/pub_dev_operate", r -> {
            JsonObject d = st.device(r.need("physical_id"));
            if (d == null || !d.has("owner_id")) {
                throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
            }
            int n;
            if (r.getInt("type", 1) == 2) {
                JsonArray likes = array(d, "likes");
                if (!likes.contains(new JsonPrimitive(r.user.id))) {
                    likes.add(r.user.id);
                }
                n = likes.size();
            } else {
                n = (d.has("click") ? d.get("click").getAsInt() : 0) + 1;
                d.addProperty("click", n);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", n);
            return CloudServer.ok(data);
        });

        // ---- voice messages of doorbells ----
        s.on("/device/mediafile_add", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            JsonObject m = new JsonObject();
            m.addProperty("id", String.valueOf(st.nextId()));
            m.addProperty("name", r.get("name", ""));
            m.addProperty("url", r.need("mid"));
            m.addProperty("use", 0);
            array(d, "voice_messages").add(m);
            return CloudServer.ok(m.deepCopy());
        });
        s.on("/device/mediafile_get", r -> CloudServer.ok(array(st.deviceOf(r.user, r.need("physical_id")), "voice_messages").deepCopy()));
        s.on("/device/mediafile_set", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject item = e.getAsJsonObject();
                for (JsonElement x : array(d, "voice_messages")) {
                    JsonObject m = x.getAsJsonObject();
                    if (item.has("id") && m.get("id").getAsString().equals(item.get("id").getAsString())) {
                        for (String k : item.keySet()) {
                            m.add(k, item.get(k));
                        }
                    }
                }
            }
            return CloudServer.ok();
        });
        s.on("/device/mediafile_del", r -> {
            JsonObject d = st.deviceOf(r.user, r.need("physical_id"));
            Set<String> ids = ids(r.need("ids"));
            JsonArray kept = new JsonArray();
            for (JsonElement x : array(d, "voice_messages")) {
                if (!ids.contains(x.getAsJsonObject().get("id").getAsString())) {
                    kept.add(x);
                }
            }
            d.add("voice_messages", kept);
            return CloudServer.ok();
        });
    }

    // ---- device records ----

    /** A device that reported itself for another account and not for this one. */
    private static boolean pendingElsewhere(State st, State.User u, String id) {
        boolean other = false;
        for (java.util.Map.Entry<String, List<String>> e : st.adding.entrySet()) {
            if (e.getValue().contains(id)) {
                if (e.getKey().equals(u.id)) {
                    return false;
                }
                other = true;
            }
        }
        return other;
    }

    private static String addingToken(State st, State.User u, String token) {
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        t.addProperty("user_id", u.id);
        st.list("adding_tokens").add(t);
        return token;
    }

    static JsonObject newDevice(State st, String id, int type, String model) {
        JsonObject d = new JsonObject();
        d.addProperty("id", (int) st.nextId());
        d.addProperty("physical_id", id);
        d.addProperty("device_type", type);
        d.addProperty("device_model", model == null ? "" : model);
        d.addProperty("device_name", id);
        d.addProperty("device_capacities", CAPACITIES);
        d.addProperty("device_online", 1);
        d.addProperty("device_on", 1);
        d.addProperty("device_status", 1);
        d.addProperty("device_channel", 1);
        d.addProperty("channel_id", 0);
        d.addProperty("device_version", "1.0.0");
        d.addProperty("image_url", "[]");
        d.addProperty("notifications", 1);
        d.addProperty("share_on", 0);
        d.addProperty("aes_key", st.hex(16));
        st.devices.put(id, d);
        return d;
    }

    /** A camera reports itself for an account; it is listed as adding until the user binds it. */
    static JsonObject announce(State st, String userId, String id, int type, String model) {
        JsonObject d = st.device(id);
        if (d == null) {
            d = newDevice(st, id, type, model);
        }
        d.addProperty("device_online", 1);
        List<String> list = st.adding.computeIfAbsent(userId, k -> new ArrayList<>());
        if (!list.contains(id) && !(d.has("owner_id") && d.get("owner_id").getAsString().equals(userId))) {
            list.add(id);
        }
        CloudServer.log("device " + id + " (type " + type + ") reported for user " + userId);
        return d;
    }

    static void bind(State st, State.User u, JsonObject d, JsonObject item) {
        d.addProperty("owner_id", u.id);
        d.addProperty("user_id", u.id);
        d.addProperty("from_email", u.name());
        d.addProperty("create_time", System.currentTimeMillis() / 1000);
        d.addProperty("is_new", 1);
        for (String k : new String[]{"device_name", "time_zone", "local_pwd", "device_mac"}) {
            if (item.has(k)) {
                d.add(k, item.get(k));
            }
        }
        for (List<String> l : st.adding.values()) {
            l.remove(d.get("physical_id").getAsString());
        }
        CloudServer.log("device " + d.get("physical_id").getAsString() + " bound to " + u.name());
    }

    static void unbind(State st, JsonObject d) {
        String id = d.get("physical_id").getAsString();
        for (String k : new String[]{"owner_id", "user_id", "from_email", "schedules", "triggers", "presets",
                "positions", "fingers", "passive_device"}) {
            d.remove(k);
        }
        d.addProperty("device_name", id);
        for (JsonObject g : st.groups.values()) {
            JsonArray m = g.getAsJsonArray("members");
            m.remove(new JsonPrimitive(id));
        }
        Sharing.dropAllShares(st, id);
        Events.dropDevice(st, id);
        CloudServer.log("device " + id + " removed from its account");
    }

    /** The user's own devices, then those shared with the user. */
    static List<JsonObject> visible(State st, State.User u) {
        List<JsonObject> out = new ArrayList<>(st.ownedDevices(u));
        out.addAll(Sharing.sharedDevices(st, u));
        return out;
    }

    /** A device as DeviceItem reads it, seen by the given user. */
    static JsonObject view(State st, State.User u, JsonObject d) {
        JsonObject o = d.deepCopy();
        String id = d.get("physical_id").getAsString();
        boolean own = d.has("owner_id") && d.get("owner_id").getAsString().equals(u.id);
        for (String k : new String[]{"schedules", "triggers", "presets", "positions", "fingers", "sensor_records", "voice_messages", "likes", "new_access"}) {
            o.remove(k);
        }
        if (own) {
            o.addProperty("is_owner", 1);
            o.remove("from_email"); // "Shared by" names the owner only to those the device is shared with
            Modes.applyMode(st, u, o);
        } else {
            // a shared device: 2 while the invite waits for an answer, 0 once accepted; its id is the share's
            JsonObject share = Sharing.sharedWith(st, id, u.id);
            o.addProperty("is_owner", share != null && share.get("accepted").getAsInt() == 1 ? 0 : 2);
            if (share != null) {
                o.add("id", share.get("id"));
                o.add("permission", share.get("permission"));
                o.add("share_desc", share.get("share_desc"));
            }
        }
        // every device can have cloud service (the storage list names each) and records to the
        // cloud (if_cvr 1) while its plan runs: the add pages offer the trial for if_cvr 0; the home
        // row's playback and the event router take cloud playback for 1, the plan's state for 0
        o.addProperty("support_cvr", 1);
        o.addProperty("if_cvr", Storage.planActive(st, id) ? 1 : 0);
        o.addProperty("period", Storage.planDays(st, id));
        if (d.get("device_type").getAsInt() == 37) {
            // a cruise camera: auto cruise, its mode and its plan are off until set
            for (String k : new String[]{"auto_cruise", "cruise_mode", "cruise_plan"}) {
                if (!o.has(k)) {
                    o.addProperty(k, 0);
                }
            }
        }
        if (Arrays.asList(6, 8, 14).contains(d.get("device_type").getAsInt())) {
            // the light control's devices (DeviceCapacityInitializer) list their colour templates
            o.addProperty("color_template_list", colorTemplates(d).toString());
        }
        o.addProperty("no_read_num", Events.unread(st, u, id));
        o.addProperty("gid", "0");
        for (JsonObject g : st.groups.values()) {
            if (g.get("owner_id").getAsString().equals(u.id) && g.getAsJsonArray("members").contains(new JsonPrimitive(id))) {
                o.addProperty("gid", g.get("gid").getAsString());
                o.addProperty("gname", g.get("gname").getAsString());
            }
        }
        JsonArray images = Events.images(st, id);
        o.addProperty("image_url", images.toString());
        return o;
    }

    /** A light's colour templates as LightColorFragment reads them: keys "1".."6", each "r,g,b"; six plain colours until set. */
    private static JsonObject colorTemplates(JsonObject d) {
        return Accounts.parseObject(d.has("color_template_list") ? d.get("color_template_list").getAsString()
                : "{\"1\":\"255,0,0\",\"2\":\"0,255,0\",\"3\":\"0,0,255\",\"4\":\"255,255,0\",\"5\":\"0,255,255\",\"6\":\"255,0,255\"}");
    }

    private static JsonObject groupView(JsonObject g) {
        JsonObject o = g.deepCopy();
        o.addProperty("device_type", 65535);
        o.addProperty("physical_id", g.get("gid").getAsString());
        o.addProperty("device_name", g.get("gname").getAsString());
        o.addProperty("device_online", 1);
        return o;
    }

    private static JsonObject group(State st, State.User u, String gid) {
        JsonObject g = st.groups.get(gid);
        if (g == null || !g.get("owner_id").getAsString().equals(u.id)) {
            throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
        }
        return g;
    }

    private static JsonArray members(State st, State.User u, String list) {
        JsonArray m = new JsonArray();
        for (String id : ids(list)) {
            st.ownDevice(u, id);
            m.add(id);
        }
        return m;
    }

    /** Sets each non-meta parameter as a field: numbers as numbers, the rest as text. */
    static void apply(JsonObject target, CloudServer.Req r) {
        for (String k : r.params.keySet()) {
            if (META.contains(k)) {
                continue;
            }
            String v = r.get(k);
            if (v.matches("-?\\d{1,9}")) {
                target.addProperty(k, Integer.parseInt(v));
            } else if (v.matches("-?\\d+\\.\\d+")) {
                target.addProperty(k, Double.parseDouble(v));
            } else {
                target.addProperty(k, v);
            }
        }
    }

    static JsonArray passive(JsonObject hub) {
        return array(hub, "passive_device");
    }

    /** A favourite position that a camera keeps: the app lists it by pp_id, its changes name it by id. */
    static void position(State st, JsonObject device, String name) {
        JsonArray positions = array(device, "positions");
        String id = String.valueOf(st.nextId());
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("pp_id", id);
        p.addProperty("pp_name", name);
        p.addProperty("pp_index", positions.size());
        p.addProperty("create_time", System.currentTimeMillis() / 1000);
        positions.add(p);
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static JsonObject find(JsonArray a, String id) {
        for (JsonElement e : a) {
            if (e.getAsJsonObject().get("physical_id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject accessory(JsonObject hub, String id) {
        JsonObject acc = find(passive(hub), id);
        if (acc == null) {
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        }
        return acc;
    }

    private static JsonObject position(JsonArray a, String id) {
        for (JsonElement e : a) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String scheduleKey(CloudServer.Req r) {
        return "type" + r.getInt("schedule_type", r.getInt("flag", 0)) + (r.has("user_id") ? "_" + r.get("user_id") : "");
    }

    /** Ids sent as a JSON array, a list joined with "-" (as the app joins them) or ",", or one id. */
    static Set<String> ids(String text) {
        Set<String> out = new java.util.LinkedHashSet<>();
        String t = text.trim();
        if (t.startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(t).getAsJsonArray()) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("physical_id").getAsString() : e.getAsString());
            }
        } else {
            for (String x : t.split("[,-]")) {
                if (!x.trim().isEmpty()) {
                    out.add(x.trim());
                }
            }
        }
        return out;
    }
}
