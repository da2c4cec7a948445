// Stand-in for the vendor's cloud API: the state the replacement server keeps (in memory).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Accounts, sessions, codes, devices and the records the area files keep; guarded by its own lock. */
final class State {
    static final long TOKEN_LIFE_MS = 24L * 3600 * 1000;
    static final long CODE_LIFE_MS = 10L * 60 * 1000;

    static final class User {
        final String id;
        String email;
        String phoneRegion = "";
        String phoneNumber = "";
        String password;
        String loginCert;
        /** Profile fields under the names UserInfo/LoginUser read. */
        final JsonObject profile = new JsonObject();
        /** user_config: mode, mode_schedule, ai_notification, user_role … */
        final JsonObject config = new JsonObject();
        final List<String> pushTokens = new ArrayList<>();
        long urgentTime;
        /** The app version that this account must upgrade to before it goes on (forced upgrade), or null. */
        String appUpgrade;

        User(String id) {
            this.id = id;
        }

        String name() {
            return email != null ? email : phoneRegion + "-" + phoneNumber;
        }
    }

    static final class Session {
        final String userId;
        final long expires;
        /** The client (client_uuid) it signed in from, if the sign-in named one. */
        String client;

        Session(String userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    static final class Code {
        final String verifyId;
        final String address;
        final String code;
        final long expires;
        boolean used;

        Code(String verifyId, String address, String code, long expires) {
            this.verifyId = verifyId;
            this.address = address;
            this.code = code;
            this.expires = expires;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> tokens = new HashMap<>();
    final List<Code> codes = new ArrayList<>();
    /** Every device the cloud knows, by physical id, as the DeviceItem fields it lists. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Devices that reported themselves to an account and wait to be named (bound). */
    final Map<String, List<String>> adding = new HashMap<>();
    /** Groups by gid: gid, gname, owner, physical_ids. */
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** Records of the other areas, by kind (modes, schedules, events, shares, friends …). */
    final Map<String, List<JsonObject>> records = new HashMap<>();
    /** Uploaded files by id. */
    final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    void clear() {
        users.clear();
        tokens.clear();
        codes.clear();
        devices.clear();
        adding.clear();
        groups.clear();
        records.clear();
        files.clear();
        nextId = 1000;
    }

    long nextId() {
        return ++nextId;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    List<JsonObject> list(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    JsonObject find(String kind, String field, String value) {
        for (JsonObject o : list(kind)) {
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    // ---- accounts and sessions ----

    User newUser() {
        User u = new User(String.valueOf(100000000L + nextId()));
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String region, String number) {
        for (User u : users.values()) {
            if (u.phoneNumber.equals(number) && u.phoneRegion.equals(region)) {
                return u;
            }
        }
        return null;
    }

    User userByCert(String cert) {
        for (User u : users.values()) {
            if (cert != null && cert.equals(u.loginCert)) {
                return u;
            }
        }
        return null;
    }

    String newToken(User u) {
        String t = hex(16);
        tokens.put(t, new Session(u.id, System.currentTimeMillis() + TOKEN_LIFE_MS));
        return t;
    }

    User userForToken(String token) {
        Session s = token == null ? null : tokens.get(token);
        if (s == null) {
            return null;
        }
        if (s.expires < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return users.get(s.userId);
    }

    void endSessions(String userId) {
        tokens.values().removeIf(s -> s.userId.equals(userId));
    }

    // ---- verification codes (mailed or texted; here they go to the log) ----

    Code sendCode(String address, String purpose) {
        // Four digits: the app's code boxes (ui.smartz.vertify.CodeView) take four.
        String code = String.format("%04d", random.nextInt(10000));
        Code c = new Code(hex(8), address, code, System.currentTimeMillis() + CODE_LIFE_MS);
        codes.add(c);
        CloudServer.log("verification code for " + address + " (" + purpose + "): " + code + "  verify_id=" + c.verifyId);
        return c;
    }

    Code lastCodeFor(String address) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (codes.get(i).address.equalsIgnoreCase(address)) {
                return codes.get(i);
            }
        }
        return null;
    }

    /** Checks a code by its verify id (or, with no id, the newest for the address) and uses it up. */
    Code useCode(String verifyId, String address, String code, boolean consume) {
        Code c = null;
        if (verifyId != null && !verifyId.isEmpty()) {
            for (Code x : codes) {
                if (x.verifyId.equals(verifyId)) {
                    c = x;
                }
            }
        } else if (address != null) {
            c = lastCodeFor(address);
        }
        if (c == null || c.used || c.expires < System.currentTimeMillis() || code == null || !c.code.equals(code.trim())
                || (address != null && !c.address.equalsIgnoreCase(address))) {
            throw new CloudServer.Fail(CloudServer.BAD_CODE);
        }
        if (consume) {
            c.used = true;
        }
        return c;
    }

    // ---- devices ----

    JsonObject device(String physicalId) {
        return physicalId == null ? null : devices.get(physicalId);
    }

    /** A device the user owns or that is shared with the user; else the request fails. */
    JsonObject deviceOf(User u, String physicalId) {
        JsonObject d = device(physicalId);
        if (d == null || !d.has("owner_id")) {
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        }
        if (d.get("owner_id").getAsString().equals(u.id) || Sharing.sharedWith(this, physicalId, u.id) != null) {
            return d;
        }
        throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
    }

    /** A device the user owns; shared users may not change it. */
    JsonObject ownDevice(User u, String physicalId) {
        JsonObject d = device(physicalId);
        if (d == null || !d.has("owner_id") || !d.get("owner_id").getAsString().equals(u.id)) {
            throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
        }
        return d;
    }

    List<JsonObject> ownedDevices(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : devices.values()) {
            if (d.has("owner_id") && d.get("owner_id").getAsString().equals(u.id)) {
                out.add(d);
            }
        }
        return out;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o.deepCopy());
        }
        return a;
    }
}
