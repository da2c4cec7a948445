// Stand-in for the vendor's cloud API: the discovery area. Cameras that their owners made public
// (their view and like counts are kept by Devices' pub_dev_operate), and the Disc tab's public
// live page whose buttons hand a camera to the app's bridge (window.NativeAPI.player) to play.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Discovery {
    private Discovery() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        s.onOpen("/vendor/application/discovery/index.html", r -> {
            StringBuilder b = Web.head("Public live");
            if (r.user == null) {
                return Web.page(b.append("<p>Please sign in.</p>"));
            }
            for (JsonObject d : st.devices.values()) {
                if (!d.has("public")) {
                    continue;
                }
                JsonArray likes = d.has("likes") ? d.getAsJsonArray("likes") : new JsonArray();
                JsonObject item = new JsonObject();
                item.add("physical_id", d.get("physical_id"));
                item.add("device_name", d.get("device_name"));
                item.add("time_zone", d.get("time_zone"));
                item.add("aes_key", d.get("aes_key"));
                String pic = s.baseUrl() + "/v1/swift/icons/" + Accounts.str(d, "device_model") + ".png";
                item.addProperty("pic", pic);
                item.addProperty("pic_big", pic);
                item.addProperty("pic_small", pic);
                item.addProperty("click", d.has("click") ? d.get("click").getAsInt() : 0);
                item.addProperty("like", likes.size());
                item.addProperty("is_like", likes.contains(new com.google.gson.JsonPrimitive(r.user.id)) ? 1 : 0);
                b.append("<p data-camera=\"").append(Web.esc(item.toString())).append("\">")
                        .append(Web.esc(d.get("device_name").getAsString())).append(" - ")
                        .append(item.get("like").getAsInt()).append(" likes")
                        .append(" <button onclick=\"NativeAPI.player('public', this.parentNode.dataset.camera)\">Watch</button></p>\n");
            }
            return Web.page(b);
        });
    }

    /** The owner of a bound camera makes it public. */
    static void publish(State st, String physicalId) {
        JsonObject d = st.device(physicalId);
        if (d == null || !d.has("owner_id")) {
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        }
        d.addProperty("public", 1);
    }
}
