// Stand-in for the vendor's cloud API: face recognition (registered people, faces the cameras
// captured, and each camera's face switch).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Faces {
    private Faces() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // the device side: a camera captured a face it could not match
        s.onOpen("/face/capture", r -> {
            JsonObject d = st.device(r.need("physical_id"));
            if (d == null || !d.has("owner_id")) {
                throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
            }
            JsonObject f = new JsonObject();
            f.addProperty("user_id", d.get("owner_id").getAsString());
            f.addProperty("face_id", "f" + st.nextId());
            f.addProperty("face_url", r.need("face_url"));
            f.addProperty("partition", r.getInt("partition", 0));
            st.list("captured_faces").add(f);
            return CloudServer.ok(f.deepCopy());
        });

        CloudServer.Handler search = r -> {
            JsonObject o = CloudServer.ok(searchData(st, s, r.user, r.get("people_id")));
            return o;
        };
        s.on("/face/facerecognition", search);
        s.on("/face/faceinfo", search);
        s.on("/face/facestatus", r -> {
            r.user.config.addProperty("face_status", r.getInt("flag", 0));
            return CloudServer.ok(searchData(st, s, r.user, null));
        });
        s.on("/face/faceswitch", r -> {
            JsonObject d = st.ownDevice(r.user, r.need("physical_id"));
            d.addProperty("faceswitch", r.getInt("faceswitch", 0));
            return CloudServer.ok();
        });
        s.on("/face/facereg", r -> {
            JsonObject p = r.has("people_id") ? person(st, r.user, r.get("people_id")) : null;
            if (p == null) {
                p = new JsonObject();
                p.addProperty("user_id", r.user.id);
                p.addProperty("people_id", "p" + st.nextId());
                p.addProperty("face_name", r.need("face_name"));
                p.add("face_url", new JsonArray());
                p.addProperty("photo_url", "");
                p.addProperty("status", 1);
                st.list("people").add(p);
            }
            // face_id and img_url come as one value or as a JSON array of the chosen faces
            List<String> urls = new ArrayList<>();
            for (String id : values(r, "face_id")) {
                JsonObject f = captured(st, r.user, id);
                urls.add(f.get("face_url").getAsString());
                st.list("captured_faces").remove(f);
            }
            if (urls.isEmpty()) {
                urls.addAll(values(r, "img_url"));
            }
            if (!r.files.isEmpty()) {
                urls = List.of(Files.store(st, s, r.files.values().iterator().next()));
            }
            if (urls.isEmpty()) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            for (String url : urls) {
                p.getAsJsonArray("face_url").add(url);
            }
            if (p.get("photo_url").getAsString().isEmpty()) {
                p.addProperty("photo_url", urls.get(0));
            }
            return CloudServer.ok(p.deepCopy());
        });
        s.on("/face/facemodify", r -> {
            JsonObject p = person(st, r.user, r.has("people_id") ? r.get("people_id") : r.need("face_id"));
            if (p == null) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            int flag = r.getInt("flag", 0);
            if (flag == 1) {
                p.addProperty("face_name", r.need("new_facename"));
            } else if (!r.files.isEmpty()) {
                String url = Files.store(st, s, r.files.values().iterator().next());
                if (flag == 2) {
                    p.addProperty("photo_url", url);
                } else {
                    p.getAsJsonArray("face_url").add(url);
                }
            } else {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            return CloudServer.ok(p.deepCopy());
        });
        // flag 0 checks a picture URL; 1 drops a captured face; others set a person's status
        // (0 removes the person)
        s.on("/face/facemanage", r -> {
            int flag = r.getInt("flag", 0);
            if (flag == 0) {
                if (!Files.exists(st, r.need("face_url"))) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
            } else if (r.has("face_id")) {
                st.list("captured_faces").remove(captured(st, r.user, r.get("face_id")));
            } else {
                JsonObject p = person(st, r.user, r.need("people_id"));
                if (p == null) {
                    throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
                }
                p.addProperty("status", flag);
            }
            return CloudServer.ok();
        });
    }

    /** FaceSearchResponse.FaceSearchData: the cameras, the registered people and the captured faces. */
    private static JsonObject searchData(State st, CloudServer s, State.User u, String peopleId) {
        JsonObject data = new JsonObject();
        JsonArray devices = new JsonArray();
        for (JsonObject d : st.ownedDevices(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("physical_id", d.get("physical_id").getAsString());
            o.addProperty("device_name", d.get("device_name").getAsString());
            o.addProperty("device_type", d.get("device_type").getAsString());
            o.addProperty("channel_id", d.get("channel_id").getAsInt());
            o.addProperty("id", d.get("id").getAsInt());
            o.addProperty("faceswitch", d.has("faceswitch") ? d.get("faceswitch").getAsInt() : 0);
            o.addProperty("if_cvr", Storage.planActive(st, d.get("physical_id").getAsString()) ? 1 : 0);
            o.addProperty("ipenable", 1);
            o.addProperty("pic_url", s.baseUrl() + "/v1/swift/icons/" + Accounts.str(d, "device_model") + ".png");
            devices.add(o);
        }
        JsonArray people = new JsonArray();
        for (JsonObject p : st.list("people")) {
            if (p.get("user_id").getAsString().equals(u.id) && p.get("status").getAsInt() != 0
                    && (peopleId == null || peopleId.equals(p.get("people_id").getAsString()))) {
                people.add(p.deepCopy());
            }
        }
        JsonArray unknown = new JsonArray();
        int count = 0;
        for (JsonObject f : st.list("captured_faces")) {
            if (f.get("user_id").getAsString().equals(u.id)) {
                JsonObject o = new JsonObject();
                JsonArray ids = new JsonArray();
                ids.add(f.get("face_id"));
                JsonArray urls = new JsonArray();
                urls.add(f.get("face_url"));
                o.add("face_id", ids);
                o.add("face_url", urls);
                o.add("partition", f.get("partition"));
                unknown.add(o);
                count++;
            }
        }
        data.add("devlist", devices);
        data.add("regfacemember", people);
        data.add("noregfacemember", unknown);
        data.addProperty("unknownfacesnum", count);
        return data;
    }

    private static List<String> values(CloudServer.Req r, String name) {
        List<String> out = new ArrayList<>();
        if (r.has(name)) {
            if (r.get(name).trim().startsWith("[")) {
                r.jsonArray(name).forEach(e -> out.add(e.getAsString()));
            } else {
                out.add(r.get(name));
            }
        }
        return out;
    }

    private static JsonObject person(State st, State.User u, String peopleId) {
        for (JsonObject p : st.list("people")) {
            if (p.get("user_id").getAsString().equals(u.id) && p.get("people_id").getAsString().equals(peopleId)
                    && p.get("status").getAsInt() != 0) {
                return p;
            }
        }
        return null;
    }

    private static JsonObject captured(State st, State.User u, String faceId) {
        for (JsonObject f : st.list("captured_faces")) {
            if (f.get("user_id").getAsString().equals(u.id) && f.get("face_id").getAsString().equals(faceId)) {
                return f;
            }
        }
        throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
    }

}
