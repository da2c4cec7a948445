// Stand-in for the vendor's cloud API: a doorbell's recorded voice replies (media files), which
// the owner adds, lists, picks and deletes, and which the app offers during a call.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

final class VoiceMessages {
    private VoiceMessages() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // a file the app uploaded (app_upload_file) becomes one of the device's messages
        s.on("/device/mediafile_add", r -> {
            String id = st.ownDevice(r.user, r.need("physical_id")).get("physical_id").getAsString();
            String url = r.need("mid");
            if (!Files.exists(st, url)) {
                throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
            }
            JsonObject m = new JsonObject();
            m.addProperty("id", String.valueOf(st.nextId()));
            m.addProperty("physical_id", id);
            m.addProperty("media_type", r.getInt("media_type", 0));
            m.addProperty("name", r.need("name"));
            m.addProperty("url", url);
            m.addProperty("use", 0);
            st.list("voice_messages").add(m);
            return CloudServer.ok(m.deepCopy());
        });
        s.on("/device/mediafile_get", r -> {
            String id = st.deviceOf(r.user, r.need("physical_id")).get("physical_id").getAsString();
            int type = r.getInt("media_type", 0);
            JsonArray a = new JsonArray();
            for (JsonObject m : st.list("voice_messages")) {
                if (m.get("physical_id").getAsString().equals(id) && m.get("media_type").getAsInt() == type) {
                    a.add(m.deepCopy());
                }
            }
            return CloudServer.ok(a);
        });
        // the list of [{id, use}] says which message the bell uses
        s.on("/device/mediafile_set", r -> {
            String id = st.ownDevice(r.user, r.need("physical_id")).get("physical_id").getAsString();
            for (JsonElement e : r.jsonArray("list")) {
                JsonObject m = message(st, id, e.getAsJsonObject().get("id").getAsString());
                m.addProperty("use", e.getAsJsonObject().get("use").getAsInt());
            }
            return CloudServer.ok();
        });
        s.on("/device/mediafile_del", r -> {
            String id = st.ownDevice(r.user, r.need("physical_id")).get("physical_id").getAsString();
            Set<String> ids = Devices.ids(r.need("ids"));
            for (String one : ids) {
                st.list("voice_messages").remove(message(st, id, one));
            }
            return CloudServer.ok();
        });
    }

    private static JsonObject message(State st, String physicalId, String id) {
        for (JsonObject m : st.list("voice_messages")) {
            if (m.get("physical_id").getAsString().equals(physicalId) && m.get("id").getAsString().equals(id)) {
                return m;
            }
        }
        throw new CloudServer.Fail(CloudServer.NO_SUCH_ID);
    }
}
