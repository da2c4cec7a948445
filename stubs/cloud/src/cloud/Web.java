// Stand-in for the vendor's web pages that the app shows in its browser pages (the hosts of ApiUrls'
// page URLs): plain HTML made from the server's state, whose scripts call the app's bridge
// (window.NativeAPI) as the app's JsBridge expects.
package cloud;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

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
