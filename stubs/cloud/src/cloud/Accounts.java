// Stand-in for the vendor's cloud API: accounts (register, verification codes, login, tokens,
// passwords, profile, two-factor e-mail codes, logout). Paths are those of com.cydedex.http.ApiUrls.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Pattern;

final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Profile parameters of modify_profile and register, and the field each is listed under. */
    private static final String[][] PROFILE = {
            {"nick_name", "nickname"}, {"nickname", "nickname"}, {"photoid", "photoid"}, {"show_device", "showdevice"},
            {"gender", "gender"}, {"location_level1", "location_level1"}, {"location_level2", "location_level2"},
            {"location_level3", "location_level3"}, {"about", "about"}, {"enable_2fa", "enable_2fa"},
            {"firstname", "firstname"}, {"lastname", "lastname"}, {"birthday", "birthday"}, {"country", "country"},
            {"zip_code", "zip_code"}, {"keep_informed", "keep_informed"}};

    private Accounts() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // ---- codes: register, forgotten password, e-mail checks ----
        s.onOpen("/user/send_verification", r -> {
            if (st.userByEmail(email(r)) != null) {
                throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
            }
            return codeReply(st.sendCode(email(r), "register"));
        });
        s.onOpen("/user/forget_passwd", r -> {
            if (r.has("email")) {
                if (st.userByEmail(r.get("email")) == null) {
                    throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
                }
                return codeReply(st.sendCode(r.get("email"), "reset password"));
            }
            String region = r.need("phone_region");
            String number = r.need("phone_number");
            boolean forRegister = r.getInt("verify_type", 1) == 1;
            boolean known = st.userByPhone(region, number) != null;
            if (forRegister && known) {
                throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
            }
            if (!forRegister && !known) {
                throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
            }
            return codeReply(st.sendCode(region + "-" + number, forRegister ? "register" : "reset password"));
        });
        s.onOpen("/user/check_verification", r -> {
            st.useCode(r.need("verify_id"), null, r.need("verify_code"), false);
            return CloudServer.ok();
        });
        s.onOpen("/user/check_register", r -> {
            JsonObject o = CloudServer.ok();
            o.addProperty("status", st.userByPhone(r.need("phone_region"), r.need("phone_number")) != null ? 1 : 0);
            return o;
        });

        // ---- register ----
        s.onOpen("/user/register", r -> {
            State.User u;
            if (r.has("email")) {
                String email = email(r);
                if (st.userByEmail(email) != null) {
                    throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
                }
                State.Code c = st.useCode(r.need("verify_id"), email, r.need("verify_code"), true);
                u = st.newUser();
                u.email = c.address;
            } else {
                String region = r.need("phone_region");
                String number = r.need("phone_number");
                if (st.userByPhone(region, number) != null) {
                    throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
                }
                st.useCode(r.need("verify_id"), region + "-" + number, r.need("verify_code"), true);
                u = st.newUser();
                u.phoneRegion = region;
                u.phoneNumber = number;
            }
            u.password = password(r, "password");
            setProfile(u, r);
            CloudServer.log("registered " + u.name() + " as user " + u.id);
            return CloudServer.ok();
        });
        s.onOpen("/user/addbyphone", r -> {
            String region = r.need("phone_region");
            String number = r.need("phone_num");
            if (st.userByPhone(region, number) != null) {
                throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
            }
            st.useCode(null, region + "-" + number, r.need("verify_code"), true);
            State.User u = st.newUser();
            u.phoneRegion = region;
            u.phoneNumber = number;
            u.password = password(r, "password");
            CloudServer.log("registered " + u.name() + " as user " + u.id);
            return CloudServer.ok();
        });

        // ---- login ----
        CloudServer.Handler login = r -> {
            State.User u = account(st, r);
            if (!u.password.equals(r.get("password"))) {
                throw new CloudServer.Fail(CloudServer.WRONG_PASSWORD);
            }
            if ("1".equals(str(u.profile, "enable_2fa")) && u.profile.has("security_email")) {
                String securityEmail = str(u.profile, "security_email");
                if (!r.has("verify_code")) {
                    State.Code c = st.sendCode(securityEmail, "two-factor login");
                    JsonObject o = CloudServer.error(CloudServer.TWO_FACTOR);
                    o.addProperty("security_email", securityEmail);
                    o.addProperty("verify_id", c.verifyId);
                    return o;
                }
                st.useCode(r.get("verify_id"), securityEmail, r.get("verify_code"), true);
            }
            return signedIn(s, r, u);
        };
        s.onOpen("/user/user_login", login);
        s.onOpen("/user/refresh_login", r -> {
            State.User u = st.userByCert(r.get("login_cert"));
            if (u == null) {
                throw new CloudServer.Fail(CloudServer.CERT_EXPIRED);
            }
            return signedIn(s, r, u);
        });
        s.onOpen("/user/email_login_check", r -> {
            State.User u = account(st, r);
            if (!u.password.equals(r.get("password"))) {
                throw new CloudServer.Fail(CloudServer.WRONG_PASSWORD);
            }
            return CloudServer.ok();
        });
        s.onOpen("/user/user_logout", r -> {
            State.User u = r.user != null ? r.user : st.userByCert(r.get("login_cert"));
            if (r.token != null) {
                st.tokens.remove(r.token);
            }
            if (u != null && r.has("login_cert") && r.get("login_cert").equals(u.loginCert)) {
                u.loginCert = null;
            }
            return CloudServer.ok();
        });

        // ---- passwords ----
        CloudServer.Handler reset = r -> {
            State.Code c = st.useCode(r.need("verify_id"), r.get("email"), r.need("verify_code"), true);
            State.User u = st.userByEmail(c.address);
            if (u == null) {
                int dash = c.address.indexOf('-');
                u = dash < 0 ? null : st.userByPhone(c.address.substring(0, dash), c.address.substring(dash + 1));
            }
            if (u == null) {
                throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
            }
            u.password = password(r, "password");
            u.loginCert = null;
            st.endSessions(u.id);
            return CloudServer.ok();
        };
        s.onOpen("/user/reset_passwd", reset);
        s.on("/user/modify_passwd", r -> {
            if (!r.user.password.equals(r.get("oldpassword"))) {
                throw new CloudServer.Fail(CloudServer.WRONG_PASSWORD);
            }
            r.user.password = password(r, "password");
            st.endSessions(r.user.id);
            JsonObject o = CloudServer.ok();
            o.addProperty("new_token", st.newToken(r.user));
            return o;
        });
        s.on("/user/modify_account", r -> {
            String email = email(r);
            State.User other = st.userByEmail(email);
            if (other != null && other != r.user) {
                throw new CloudServer.Fail(CloudServer.ACCOUNT_EXISTS);
            }
            r.user.email = email;
            r.user.password = password(r, "password");
            return CloudServer.ok();
        });

        // ---- profile, contact and security e-mail ----
        s.on("/user/modify_profile", r -> {
            setProfile(r.user, r);
            return CloudServer.ok(userJson(r.user));
        });
        s.on("/user/modify_email", r -> {
            String kind = r.has("security_email") ? "security_email" : "contact_email";
            String email = r.need(kind);
            if (!EMAIL.matcher(email).matches()) {
                throw new CloudServer.Fail(CloudServer.EMAIL_INVALID);
            }
            State.Code c = st.sendCode(email, kind);
            r.user.profile.addProperty("pending_" + kind, c.verifyId);
            return codeReply(c);
        });
        CloudServer.Handler verifyEmail = r -> {
            State.Code c = st.useCode(r.need("verify_id"), null, r.need("verify_code"), true);
            for (String kind : new String[]{"contact_email", "security_email"}) {
                if (c.verifyId.equals(str(r.user.profile, "pending_" + kind))) {
                    r.user.profile.remove("pending_" + kind);
                    r.user.profile.addProperty(kind, c.address);
                    // status bits: 4 marks a verified contact e-mail (ProfileFragment reads it)
                    int status = r.user.profile.has("status") ? r.user.profile.get("status").getAsInt() : 0;
                    r.user.profile.addProperty("status", status | (kind.equals("contact_email") ? 4 : 1));
                }
            }
            return CloudServer.ok();
        };
        s.on("/user/verify_email", verifyEmail);
        // activateAccount sends no token: the code alone activates
        s.onOpen("/user/activate_email", r -> {
            if (r.user != null) {
                return verifyEmail.handle(r);
            }
            st.useCode(r.need("verify_id"), null, r.need("verify_code"), true);
            return CloudServer.ok();
        });
        s.on("/user/property_set", r -> {
            for (String k : new String[]{"user_role", "own_home_type"}) {
                if (r.has(k)) {
                    r.user.config.addProperty(k, r.get(k));
                }
            }
            return CloudServer.ok();
        });
        s.on("/user/startup_info", r -> {
            JsonObject o = CloudServer.ok();
            boolean cloud = Storage.hasActivePlan(st, r.user);
            o.addProperty("alarm_saved_time", cloud ? 30 : 7);
            o.addProperty("cloud_free_time", 0);
            o.addProperty("cvr_service_status", cloud ? 1 : 0);
            o.addProperty("playback_flag", 0);
            o.addProperty("op_report_flag", 0);
            return o;
        });
        s.on("/user/urgent_flag_clear", r -> {
            r.user.urgentTime = 0;
            return CloudServer.ok();
        });

        // ---- push tokens and app reports ----
        s.on("/user/bind_device_token", r -> {
            String t = r.need("device_token");
            if (!r.user.pushTokens.contains(t)) {
                r.user.pushTokens.add(t);
            }
            return CloudServer.ok();
        });
        // The app unbinds its push token as it logs out, alongside the logout request: the token
        // stops reaching this phone whichever account holds it, after the session too.
        s.onOpen("/user/unbind_device_token", r -> {
            String t = r.need("device_token");
            for (State.User u : s.state.users.values()) {
                u.pushTokens.remove(t);
            }
            return CloudServer.ok();
        });
        s.on("/user/access_id", r -> {
            r.user.config.addProperty("access_id", r.need("id"));
            return CloudServer.ok();
        });
        s.on("/app/op_report", r -> CloudServer.ok());
    }

    // ---- helpers ----

    private static String email(CloudServer.Req r) {
        String email = r.need("email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new CloudServer.Fail(CloudServer.EMAIL_INVALID);
        }
        return email;
    }

    private static String password(CloudServer.Req r, String name) {
        String p = r.get(name);
        if (p == null || p.isEmpty()) {
            throw new CloudServer.Fail(CloudServer.PASSWORD_RULE);
        }
        return p;
    }

    /** The account named by email, or by phone_region and phone_number. */
    private static State.User account(State st, CloudServer.Req r) {
        State.User u;
        if (r.has("email")) {
            u = st.userByEmail(r.get("email").trim());
        } else if (r.has("phone_number")) {
            u = st.userByPhone(r.get("phone_region", ""), r.get("phone_number"));
        } else {
            throw new CloudServer.Fail(CloudServer.PARAMS);
        }
        if (u == null) {
            throw new CloudServer.Fail(CloudServer.NO_ACCOUNT);
        }
        return u;
    }

    private static JsonObject codeReply(State.Code c) {
        JsonObject o = CloudServer.ok();
        o.addProperty("verify_id", c.verifyId);
        JsonObject data = new JsonObject();
        data.addProperty("verify_id", c.verifyId);
        o.add("data", data);
        return o;
    }

    private static void setProfile(State.User u, CloudServer.Req r) {
        for (String[] p : PROFILE) {
            if (r.has(p[0])) {
                String v = r.get(p[0]);
                if (p[1].equals("gender") || p[1].equals("showdevice")) {
                    u.profile.addProperty(p[1], r.getInt(p[0], -1));
                } else {
                    u.profile.addProperty(p[1], v);
                }
            }
        }
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** The user as UserInfo / LoginInfo.LoginUser read it. */
    static JsonObject userJson(State.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("userid", u.id);
        o.addProperty("email", u.email == null ? "" : u.email);
        o.addProperty("username", u.email != null ? u.email : u.phoneNumber);
        o.addProperty("phone_region", u.phoneRegion);
        o.addProperty("phone_number", u.phoneNumber);
        o.addProperty("account_type", 0);
        o.addProperty("gender", 0);
        o.addProperty("showdevice", 1);
        o.addProperty("status", 0);
        o.addProperty("photo_url", "");
        o.addProperty("enable_2fa", "0"); // until the user turns two-factor sign-in on
        for (String k : u.profile.keySet()) {
            if (!k.startsWith("pending_")) {
                o.add(k, u.profile.get(k));
            }
        }
        o.addProperty("encrypt_key_id", u.id);
        o.addProperty("encrypt_key", u.id.hashCode() + "");
        return o;
    }

    /** A sign-in's answer; the account's sessions on other phones are forced offline. */
    private static JsonObject signedIn(CloudServer s, CloudServer.Req r, State.User u) {
        JsonObject o = loginReply(s, u);
        Link.signedIn(s.state, s.links, u, o.get("token").getAsString(), r.get("client_uuid"));
        return o;
    }

    /** The login answer that LoginInfo.fromJsonObj reads. */
    private static JsonObject loginReply(CloudServer s, State.User u) {
        State st = s.state;
        if (u.loginCert == null) {
            u.loginCert = st.hex(20);
        }
        JsonObject o = CloudServer.ok();
        o.addProperty("token", st.newToken(u));
        o.addProperty("login_cert", u.loginCert);
        o.addProperty("is_token_valid", true);
        o.addProperty("timezone_version", "1");
        o.addProperty("img_address", s.baseUrl());
        o.add("host_list", hostList(s));
        if (u.appUpgrade != null) {
            o.addProperty("force_upgrade", 1);
            o.addProperty("upgrade_version", u.appUpgrade);
            o.addProperty("apk_download_url", s.baseUrl() + "/storage/download_file?app=" + u.appUpgrade);
        }
        JsonObject data = userJson(u);
        data.add("mode_config", Modes.modeConfig(st, u));
        data.addProperty("urgent_time", u.urgentTime);
        o.add("data", data);
        CloudServer.log("login " + u.name());
        return o;
    }

    /** The same keys as res/raw/default_host, all at this server; user_conn is host:port. */
    static JsonObject hostList(CloudServer s) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"app_address", "mng_address", "alarm_address", "device_add", "upgrade_address",
                "support", "discover", "ai_server", "vdr_address", "vdr_web_address", "moments", "file_server"}) {
            JsonArray a = new JsonArray();
            a.add(s.baseUrl());
            o.add(k, a);
        }
        JsonArray sku = new JsonArray();
        sku.add(s.baseUrl() + "/v1/swift");
        o.add("inner_resource", sku);
        JsonArray conn = new JsonArray();
        conn.add("127.0.0.1:" + s.port());
        o.add("user_conn", conn);
        return o;
    }

    static JsonObject parseObject(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new CloudServer.Fail(CloudServer.PARAMS);
        }
    }
}
