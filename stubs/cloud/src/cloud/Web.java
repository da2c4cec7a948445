// Stand-in for the vendor's web pages that the app shows in its browser pages (the hosts of ApiUrls'
// page URLs): plain HTML made from the server's state, whose scripts call the app's bridge
// (window.NativeAPI) as the app's JsBridge expects.
package cloud;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Web {
    private Web() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // the cloud service: the account's devices, their plans, and a way to buy one
        s.onOpen("/vendor/application/cloud/index.html", r -> {
            StringBuilder b = head("Cloud service");
            if (r.user == null) {
                return page(b.append("<p>Please sign in.</p>"));
            }
            for (JsonObject d : st.ownedDevices(r.user)) {
                String id = d.get("physical_id").getAsString();
                b.append("<p>").append(esc(d.get("device_name").getAsString())).append(": ")
                        .append(Storage.hasPlan(st, id) ? "plan active" : "no plan")
                        .append(" <a href=\"clips-service-androidsubscribe.html?token=").append(esc(r.token))
                        .append("&physical_id=").append(esc(id)).append("\">Subscribe</a></p>");
            }
            return page(b);
        });
        // the subscribe page: a monthly plan for a device, bought at the store through the app
        s.onOpen("/vendor/application/cloud/clips-service-androidsubscribe.html", r -> {
            StringBuilder b = head("Subscribe");
            if (r.user == null) {
                return page(b.append("<p>Please sign in.</p>"));
            }
            b.append("<script>\n"
                    + "function buy(id, product) {\n"
                    + "  var x = new XMLHttpRequest();\n"
                    + "  x.open('POST', '/cloud/order_create');\n"
                    + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                    + "  x.onload = function () {\n"
                    + "    var d = JSON.parse(x.responseText).data;\n"
                    + "    NativeAPI.payment(JSON.stringify({order_id: d.order_id, prd_id: product, account_id: d.account_id,\n"
                    + "      profile_id: d.order_id, is_up: 0, callback: 'paid'}));\n"
                    + "  };\n"
                    + "  x.send('token=" + esc(r.token) + "&physical_id=' + id + '&product_id=' + product);\n"
                    + "}\n"
                    + "function paid(r) { document.getElementById('result').textContent = r === true ? 'Plan active' : 'Not paid'; }\n"
                    + "</script>\n");
            for (JsonObject d : st.ownedDevices(r.user)) {
                String id = d.get("physical_id").getAsString();
                if (!r.has("physical_id") || r.get("physical_id").equals(id)) {
                    b.append("<p>").append(esc(d.get("device_name").getAsString()))
                            .append(" <button data-device=\"").append(esc(id)).append("\" data-product=\"").append(PLAN)
                            .append("\" onclick=\"buy('").append(esc(id)).append("', '").append(PLAN)
                            .append("')\">Monthly plan</button></p>");
                }
            }
            return page(b.append("<p id=\"result\"></p>"));
        });
        // the free trial offered once a camera is added: each camera whose trial is unused (of those
        // that physical_id names, joined with "-", when it names any), and a button that starts it
        s.onOpen("/vendor/application/cloud/trial.html", r -> {
            StringBuilder b = head("Free cloud trial");
            if (r.user == null) {
                return page(b.append("<p>Please sign in.</p>"));
            }
            b.append("<script>\n"
                    + "function trial(id) {\n"
                    + "  var x = new XMLHttpRequest();\n"
                    + "  x.open('POST', '/device/storageplan');\n"
                    + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                    + "  x.onload = function () {\n"
                    + "    document.getElementById('result').textContent = JSON.parse(x.responseText).result === 'ok' ? 'Trial started' : 'No trial';\n"
                    + "  };\n"
                    + "  x.send('token=" + esc(r.token) + "&pay_type=0&physical_id=' + id);\n"
                    + "}\n"
                    + "</script>\n");
            for (JsonObject d : st.ownedDevices(r.user)) {
                String id = d.get("physical_id").getAsString();
                if (!Storage.trialUsed(st, id)
                        && (!r.has("physical_id") || Arrays.asList(r.get("physical_id").split("-")).contains(id))) {
                    b.append("<p>").append(esc(d.get("device_name").getAsString())).append(" <button data-device=\"")
                            .append(esc(id)).append("\" onclick=\"trial('").append(esc(id)).append("')\">Start free trial</button></p>");
                }
            }
            return page(b.append("<p id=\"result\"></p>"));
        });
        memory(s, st);
    }

    // cloud memory: the account's files, with upload, download and share through window.MVAPI
    static void memory(CloudServer s, State st) {
        s.onOpen("/application/disk/index.html", r -> {
            StringBuilder b = head("Cloud memory");
            if (r.user == null) {
                return page(b.append("<p>Please sign in.</p>"));
            }
            b.append("<script>\n"
                    + "function onFiles(list) { document.getElementById('state').textContent = 'Uploading'; }\n"
                    + "function pushList(id) { location.reload(); }\n"
                    + "</script>\n"
                    + "<p><button onclick=\"MVAPI.selectFile('explorer', 9, '*.jpg,*.png,*.mp4,*.txt', 0, true, '', 'onFiles')\">Upload</button>"
                    + " <span id=\"state\"></span></p>\n");
            for (JsonObject m : st.list("memory")) {
                if (m.get("user_id").getAsString().equals(r.user.id) && m.get("state").getAsInt() == 3) {
                    String id = esc(m.get("id").getAsString());
                    JsonObject info = new JsonObject();
                    info.add("name", m.get("name"));
                    info.addProperty("size", m.get("size").getAsString());
                    info.add("hash", m.get("hash"));
                    String url = s.baseUrl() + "/clouddisk/download?file_id=" + m.get("id").getAsString();
                    b.append("<p data-file=\"").append(id).append("\" data-info=\"").append(esc(info.toString()))
                            .append("\" data-url=\"").append(esc(url)).append("\">").append(esc(m.get("name").getAsString()))
                            .append(" <button onclick=\"MVAPI.download(this.parentNode.dataset.file, this.parentNode.dataset.info)\">Download</button>")
                            .append(" <button onclick=\"MVAPI.share('copy', '").append(esc(m.get("name").getAsString()))
                            .append("', this.parentNode.dataset.url, this.parentNode.dataset.url)\">Share</button></p>\n");
                }
            }
            return page(b);
        });
    }

    /** The store product of the monthly cloud plan. */
    static final String PLAN = "cloud_30day_monthly";

    static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body><h1>").append(esc(title)).append("</h1>\n");
    }

    static CloudServer.Bytes page(StringBuilder body) {
        return new CloudServer.Bytes(body.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8),
                "text/html; charset=UTF-8");
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
