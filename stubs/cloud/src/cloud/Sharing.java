// Stand-in for the vendor's cloud API: device sharing (invites, rights, on/off), friends and
// friend requests, and moments with their comments (times in milliseconds, as the app reads them).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Sharing {
    /** SHARE_ITEM_SET types the app sends: 6 turns a share (or the device's sharing) off, 7 on. */
    private static final int SHARE_OFF = 6;
    private static final int SHARE_ON = 7;
    /** And those a recipient answers an invite with (HomeDeviceFragment's invite dialog). */
    private static final int DECLINE = 3;
    private static final int ACCEPT = 4;

    private Sharing() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // ---- device sharing ----
        s.on("/device/localized_list", r -> {
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject item = e.getAsJsonObject();
                String id = item.get("physical_id").getAsString();
                JsonObject d = st.ownDevice(r.user, id);
                State.User to = recipient(st, item.get("type").getAsInt(), item.get("share_to").getAsString());
                if (to == null) {
                    throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
                }
                if (to == r.user) {
                    throw new CloudServer.Fail(CloudServer.PARAMS);
                }
                // sharing a device turns its sharing on
                d.addProperty("share_on", 1);
                JsonObject sh = sharedWith(st, id, to.id);
                if (sh == null) {
                    sh = new JsonObject();
                    sh.addProperty("id", (int) st.nextId());
                    sh.addProperty("physical_id", id);
                    sh.addProperty("owner_id", r.user.id);
                    sh.addProperty("user_id", to.id);
                    sh.addProperty("accepted", 0);
                    sh.addProperty("share_on", 1);
                    st.list("shares").add(sh);
                }
                sh.addProperty("permission", item.has("permission") ? item.get("permission").toString()
                        .replaceAll("^\"|\"$", "").replace("\\\"", "\"") : "");
                sh.addProperty("share_desc", item.has("share_desc") ? item.get("share_desc").getAsString() : "");
                CloudServer.log("device " + id + " shared with " + to.name() + " (" + d.get("device_name").getAsString() + ")");
            }
            return CloudServer.ok();
        });
        s.on("/device/share_list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject sh : st.list("shares")) {
                boolean mine = sh.get("owner_id").getAsString().equals(r.user.id);
                boolean toMe = sh.get("user_id").getAsString().equals(r.user.id);
                if ((mine || toMe) && (!r.has("physical_id") || r.get("physical_id").equals(sh.get("physical_id").getAsString()))) {
                    out.add(info(st, sh));
                }
            }
            int start = r.getInt("start", 0);
            JsonArray a = new JsonArray();
            for (int i = start; i < out.size() && a.size() < r.getInt("count", 300); i++) {
                a.add(out.get(i));
            }
            JsonObject o = CloudServer.ok(a);
            o.addProperty("addition", out.size());
            return o;
        });
        s.on("/device/share_item_set", r -> {
            String id = r.need("id");
            JsonObject sh = share(st, id);
            if (sh == null) {
                // the owner's own device: its sharing switch
                for (JsonObject d : st.ownedDevices(r.user)) {
                    if (d.get("id").getAsString().equals(id)) {
                        int type = r.getInt("type", SHARE_ON);
                        if (type != SHARE_ON && type != SHARE_OFF) {
                            throw new CloudServer.Fail(CloudServer.PARAMS);
                        }
                        d.addProperty("share_on", type == SHARE_ON ? 1 : 0);
                        return CloudServer.ok();
                    }
                }
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            boolean owner = sh.get("owner_id").getAsString().equals(r.user.id);
            boolean recipient = sh.get("user_id").getAsString().equals(r.user.id);
            if (r.has("permission")) {
                if (!owner) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                // the rights page sends the one right it changed: the others stay
                String had = Accounts.str(sh, "permission");
                JsonObject rights = had != null && had.trim().startsWith("{") ? Accounts.parseObject(had) : new JsonObject();
                Accounts.parseObject(r.get("permission")).entrySet().forEach(e -> rights.add(e.getKey(), e.getValue()));
                sh.addProperty("permission", rights.toString());
                return CloudServer.ok();
            }
            int type = r.getInt("type", -1);
            if (owner && (type == SHARE_ON || type == SHARE_OFF)) {
                sh.addProperty("share_on", type == SHARE_ON ? 1 : 0);
            } else if (recipient && type == ACCEPT) {
                sh.addProperty("accepted", 1);
            } else if (recipient && type == DECLINE) {
                st.list("shares").remove(sh);
            } else {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            return CloudServer.ok();
        });
        s.on("/device/device_by_ids", r -> {
            for (String id : r.need("ids").split("-")) {
                JsonObject sh = share(st, id);
                if (sh == null || !(sh.get("owner_id").getAsString().equals(r.user.id)
                        || sh.get("user_id").getAsString().equals(r.user.id))) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                st.list("shares").remove(sh);
            }
            return CloudServer.ok();
        });

        // ---- friends ----
        s.on("/user/friendsearch", r -> {
            String key = r.need("user_name").toLowerCase();
            List<JsonObject> out = new ArrayList<>();
            for (State.User u : st.users.values()) {
                if (u != r.user && (u.name().toLowerCase().contains(key)
                        || String.valueOf(Accounts.str(u.profile, "nickname")).toLowerCase().contains(key))) {
                    out.add(contactEx(st, r.user, u));
                }
            }
            int start = r.getInt("start", 0);
            JsonArray a = new JsonArray();
            for (int i = start; i < out.size() && a.size() < r.getInt("count", 10); i++) {
                a.add(out.get(i));
            }
            JsonObject o = CloudServer.ok(a);
            o.addProperty("addition", out.size());
            return o;
        });
        s.on("/user/friendadd", r -> {
            State.User to = st.users.get(r.need("friend_id"));
            if (to == null || to == r.user) {
                throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
            }
            if (friend(st, r.user.id, to.id) == null && request(st, r.user.id, to.id) == null) {
                JsonObject q = new JsonObject();
                q.addProperty("from", r.user.id);
                q.addProperty("to", to.id);
                q.addProperty("version", st.nextId());
                st.list("friend_requests").add(q);
            }
            return CloudServer.ok(contactEx(st, r.user, to));
        });
        s.on("/user/friendrequest", r -> {
            JsonArray a = new JsonArray();
            long since = r.getLong("friend_synckey", 0);
            long key = since;
            for (JsonObject q : st.list("friend_requests")) {
                long v = q.get("version").getAsLong();
                if (q.get("to").getAsString().equals(r.user.id) && v > since) {
                    JsonObject c = contact(st.users.get(q.get("from").getAsString()));
                    c.addProperty("add", q.has("deleted") ? 1 : 0);
                    a.add(c);
                }
                key = Math.max(key, v);
            }
            JsonObject data = new JsonObject();
            data.addProperty("friend_synckey", String.valueOf(key));
            data.add("friend_request_list", a);
            return CloudServer.ok(data);
        });
        s.on("/user/friendaccept", r -> {
            String from = r.need("request_id");
            JsonObject q = request(st, from, r.user.id);
            if (q == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            st.list("friend_requests").remove(q);
            if (r.getInt("accept", 0) == 1) {
                link(st, r.user.id, from);
                link(st, from, r.user.id);
            }
            return CloudServer.ok();
        });
        s.on("/sns/friend_list", r -> {
            long since = r.getLong("sync_key", 0);
            JsonArray mod = new JsonArray();
            JsonArray del = new JsonArray();
            long key = since;
            for (JsonObject f : st.list("friends")) {
                if (!f.get("user").getAsString().equals(r.user.id)) {
                    continue;
                }
                long v = f.get("version").getAsLong();
                key = Math.max(key, v);
                if (f.has("deleted")) {
                    if (v > since) {
                        del.add(f.get("friend").getAsString());
                    }
                } else {
                    JsonObject c = contact(st.users.get(f.get("friend").getAsString()));
                    for (String k : new String[]{"label", "note", "sharemoment", "hidemoment"}) {
                        if (f.has(k)) {
                            c.add(k, f.get(k));
                        }
                    }
                    mod.add(c);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("contact_synckey", String.valueOf(key));
            data.add("mod_contact_list", mod);
            data.add("del_contact_list", del);
            return CloudServer.ok(data);
        });
        s.on("/user/frienddelete", r -> {
            String other = r.need("friend_id");
            JsonObject f = friend(st, r.user.id, other);
            if (f == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            unlink(st, f);
            JsonObject back = friend(st, other, r.user.id);
            if (back != null) {
                unlink(st, back);
            }
            return CloudServer.ok();
        });
        s.on("/user/friendmodify", r -> {
            JsonObject f = friend(st, r.user.id, r.need("friend_id"));
            if (f == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            // a field the app leaves out stays as it was
            if (r.get("label") != null) {
                f.addProperty("label", r.get("label"));
            }
            if (r.get("note_name") != null) {
                f.addProperty("note", r.get("note_name"));
            }
            f.addProperty("sharemoment", r.getInt("share_moment", f.has("sharemoment") ? f.get("sharemoment").getAsInt() : 1));
            f.addProperty("hidemoment", r.getInt("hide_moment", f.has("hidemoment") ? f.get("hidemoment").getAsInt() : 0));
            f.addProperty("version", st.nextId());
            return CloudServer.ok();
        });

        // ---- moments ----
        s.on("/user/snspost", r -> {
            JsonObject m = new JsonObject();
            m.addProperty("momentid", String.valueOf(st.nextId()));
            m.addProperty("userid", r.user.id);
            m.addProperty("describe", r.get("content", ""));
            JsonArray res = new JsonArray();
            List<String> pics = r.params.get("pictureid_list[]");
            if (pics != null) {
                pics.forEach(res::add);
            }
            m.add("resourceid", res);
            m.addProperty("timestamp", System.currentTimeMillis());
            m.add("comment", new JsonArray());
            m.add("like", new JsonArray());
            st.list("moments").add(m);
            JsonObject data = new JsonObject();
            data.addProperty("since_time", m.get("timestamp").getAsLong());
            data.addProperty("momentid", m.get("momentid").getAsString());
            data.addProperty("timestamp", m.get("timestamp").getAsLong());
            return CloudServer.ok(data);
        });
        CloudServer.Handler userPage = r -> {
            String who = r.get("friend_id", r.user.id);
            if (!who.equals(r.user.id) && friend(st, r.user.id, who) == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            JsonArray list = new JsonArray();
            JsonArray pictures = new JsonArray();
            long max = r.getLong("max_time", 0);
            long since = r.getLong("since_time", 0);
            for (JsonObject m : st.list("moments")) {
                long t = m.get("timestamp").getAsLong();
                if (m.get("userid").getAsString().equals(who) && (max <= 0 || t < max) && t >= since) {
                    list.add(moment(m));
                    m.getAsJsonArray("resourceid").forEach(pictures::add);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("user_deleted", st.users.containsKey(who) ? 0 : 1);
            data.addProperty("since_time", System.currentTimeMillis());
            data.addProperty("more", 0);
            data.add("add_moment_list", list);
            data.add("del_moment_list", new JsonArray());
            data.add("picture_list", pictures);
            return CloudServer.ok(data);
        };
        s.on("/user/snsuserpage", userPage);
        s.on("/user/snsalbum", userPage);
        s.on("/user/snsgetmoment", r -> CloudServer.ok(moment(momentById(st, r.need("moment_id")))));
        s.on("/user/snscomment", r -> {
            JsonObject m = momentById(st, r.need("moment_id"));
            JsonObject c = new JsonObject();
            c.addProperty("commentid", String.valueOf(st.nextId()));
            c.addProperty("userid", r.user.id);
            c.addProperty("timestamp", System.currentTimeMillis());
            c.addProperty("text", r.get("text", ""));
            c.addProperty("replyid", r.get("to_user", ""));
            boolean comment = r.getInt("is_comment", 1) == 1;
            c.addProperty("type", comment ? 0 : 1);
            m.getAsJsonArray(comment ? "comment" : "like").add(c);
            JsonObject data = new JsonObject();
            data.addProperty("commentid", c.get("commentid").getAsString());
            data.addProperty("timestamp", c.get("timestamp").getAsLong());
            return CloudServer.ok(data);
        });
        s.on("/user/snsnewcomment", r -> {
            JsonObject m = moment(momentById(st, r.need("moment_id")));
            JsonObject data = new JsonObject();
            data.add("comment", m.get("comment"));
            data.add("like", m.get("like"));
            return CloudServer.ok(data);
        });
        s.on("/user/snsdelete", r -> {
            JsonObject m = momentById(st, r.need("moment_id"));
            if (r.has("comment_id")) {
                for (String kind : new String[]{"comment", "like"}) {
                    JsonArray a = m.getAsJsonArray(kind);
                    for (int i = a.size() - 1; i >= 0; i--) {
                        JsonObject c = a.get(i).getAsJsonObject();
                        if (c.get("commentid").getAsString().equals(r.get("comment_id")) && c.get("userid").getAsString().equals(r.user.id)) {
                            a.remove(i);
                        }
                    }
                }
            } else if (m.get("userid").getAsString().equals(r.user.id)) {
                st.list("moments").remove(m);
            } else {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            return CloudServer.ok();
        });
    }

    // ---- sharing helpers for the other areas ----

    static JsonObject sharedWith(State st, String physicalId, String userId) {
        for (JsonObject sh : st.list("shares")) {
            if (sh.get("physical_id").getAsString().equals(physicalId) && sh.get("user_id").getAsString().equals(userId)
                    && sh.get("share_on").getAsInt() == 1 && st.device(physicalId).get("share_on").getAsInt() == 1) {
                return sh;
            }
        }
        return null;
    }


    /** Devices shared with the user while their sharing is on: pending invites list with is_owner 2, accepted ones 0. */
    static List<JsonObject> sharedDevices(State st, State.User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sh : st.list("shares")) {
            if (sh.get("user_id").getAsString().equals(u.id) && sh.get("share_on").getAsInt() == 1) {
                JsonObject d = st.device(sh.get("physical_id").getAsString());
                if (d != null && d.get("share_on").getAsInt() == 1) {
                    out.add(d);
                }
            }
        }
        return out;
    }


    /** Whether a recipient may change the device's settings: once the invite is accepted. */
    static boolean mayControl(State st, JsonObject d, State.User u) {
        JsonObject sh = sharedWith(st, d.get("physical_id").getAsString(), u.id);
        return sh != null && sh.get("accepted").getAsInt() == 1;
    }

    static void dropShare(State st, String physicalId, String userId) {
        st.list("shares").removeIf(sh -> sh.get("physical_id").getAsString().equals(physicalId)
                && sh.get("user_id").getAsString().equals(userId));
    }

    static void dropAllShares(State st, String physicalId) {
        st.list("shares").removeIf(sh -> sh.get("physical_id").getAsString().equals(physicalId));
    }

    private static JsonObject share(State st, String id) {
        for (JsonObject sh : st.list("shares")) {
            if (sh.get("id").getAsString().equals(id)) {
                return sh;
            }
        }
        return null;
    }

    /** A share as SharingInfo reads it. */
    private static JsonObject info(State st, JsonObject sh) {
        State.User owner = st.users.get(sh.get("owner_id").getAsString());
        State.User to = st.users.get(sh.get("user_id").getAsString());
        JsonObject o = new JsonObject();
        o.add("id", sh.get("id"));
        o.add("physical_id", sh.get("physical_id"));
        o.add("user_id", sh.get("user_id"));
        o.add("share_on", sh.get("share_on"));
        o.add("permission", sh.get("permission"));
        // the share's state: 0 accepted, 2 while the invite waits (SharingInfo.USER_TYPE_*)
        o.addProperty("is_owner", sh.get("accepted").getAsInt() == 1 ? 0 : 2);
        o.addProperty("from_email", owner.name());
        o.addProperty("to_email", to.email == null ? "" : to.email);
        o.addProperty("to_phone", to.phoneNumber);
        String nick = Accounts.str(to.profile, "nickname");
        o.addProperty("friend_name", nick != null && !nick.isEmpty() ? nick : to.name());
        o.addProperty("photo_url", "");
        o.addProperty("account_type", 0);
        return o;
    }

    /** type 0 e-mail, 2 phone number, else a user id (a friend picked from the contacts). */
    private static State.User recipient(State st, int type, String to) {
        if (type == 0) {
            return st.userByEmail(to);
        }
        if (type == 2) {
            for (State.User u : st.users.values()) {
                if (!u.phoneNumber.isEmpty() && (to.endsWith(u.phoneNumber) || to.equals(u.phoneRegion + "-" + u.phoneNumber))) {
                    return u;
                }
            }
            return null;
        }
        return st.users.get(to);
    }

    // ---- friends helpers ----

    private static JsonObject contact(State.User u) {
        JsonObject c = Accounts.userJson(u);
        c.addProperty("create_time", System.currentTimeMillis() / 1000);
        c.addProperty("account_id", u.id);
        return c;
    }

    private static JsonObject contactEx(State st, State.User me, State.User u) {
        JsonObject c = contact(u);
        c.addProperty("is_friend", friend(st, me.id, u.id) != null ? 1 : 0);
        return c;
    }

    private static JsonObject friend(State st, String user, String other) {
        for (JsonObject f : st.list("friends")) {
            if (f.get("user").getAsString().equals(user) && f.get("friend").getAsString().equals(other) && !f.has("deleted")) {
                return f;
            }
        }
        return null;
    }

    private static JsonObject request(State st, String from, String to) {
        for (JsonObject q : st.list("friend_requests")) {
            if (q.get("from").getAsString().equals(from) && q.get("to").getAsString().equals(to)) {
                return q;
            }
        }
        return null;
    }

    private static void link(State st, String user, String other) {
        st.list("friends").removeIf(f -> f.get("user").getAsString().equals(user) && f.get("friend").getAsString().equals(other));
        JsonObject f = new JsonObject();
        f.addProperty("user", user);
        f.addProperty("friend", other);
        f.addProperty("version", st.nextId());
        st.list("friends").add(f);
    }

    private static void unlink(State st, JsonObject f) {
        f.addProperty("deleted", 1);
        f.addProperty("version", st.nextId());
    }

    private static JsonObject momentById(State st, String id) {
        for (JsonObject m : st.list("moments")) {
            if (m.get("momentid").getAsString().equals(id)) {
                return m;
            }
        }
        throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
    }

    private static JsonObject moment(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.addProperty("comment_count", m.getAsJsonArray("comment").size());
        o.addProperty("like_count", m.getAsJsonArray("like").size());
        return o;
    }
}
