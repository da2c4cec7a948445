// Stand-in for the vendor's connection server (the "user_conn" host): the link that the app's
// ClientCore.ConnectServer keeps open with its session token, over which the cloud pushes events.
// Its own small protocol with the stand-in of stubs/device: an HTTP/1.0 GET of /acc_srv/link whose
// answer stays open, one line "<ZEventCode ordinal> <json>" an event.
package cloud;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Link {
    // com.draralia.ZEventCode ordinals
    static final int CONNECTED = 0;
    static final int TOKEN_INVALID = 2;
    static final int FORCE_OFFLINE = 7;
    static final int COMMON_MSG = 14;

    private static final String END = "";

    final String userId;
    final String token;
    /** The client (client_uuid) that the link's session signed in from. */
    final String client;
    private final BlockingQueue<String> out = new LinkedBlockingQueue<>();

    private Link(String userId, String token, String client) {
        this.userId = userId;
        this.token = token;
        this.client = client;
    }

    /** Serves one link until the app or the server ends it. */
    static void serve(CloudServer s, List<Link> links, HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String token = query != null && query.startsWith("token_id=") ? query.substring(9) : null;
        Link link = null;
        synchronized (s.state) {
            State.User u = s.state.userForToken(token);
            if (u != null) {
                link = new Link(u.id, token, s.state.tokens.get(token).client);
            }
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream o = ex.getResponseBody()) {
            if (link == null) {
                write(o, TOKEN_INVALID + " {\"reason\":\"token invalid\",\"result\":1}");
                return;
            }
            links.add(link);
            write(o, CONNECTED + " {\"desc\":\"connected\",\"result\":0}");
            while (true) {
                String line = link.out.poll(1, TimeUnit.SECONDS);
                if (END.equals(line) || !links.contains(link)) {
                    return;
                }
                if (line != null) {
                    write(o, line);
                    if (line.startsWith(FORCE_OFFLINE + " ")) {
                        return;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app has gone
        } finally {
            links.remove(link);
        }
    }

    private static void write(OutputStream o, String line) throws IOException {
        o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
    }

    /** Pushes an event to each open link of the account. */
    static void push(List<Link> links, String userId, int code, JsonObject content) {
        for (Link l : links) {
            if (l.userId.equals(userId)) {
                l.out.add(code + " " + content);
            }
        }
    }

    /** A common message (CydedexServiceReceiver.handleCommonMessage): msg_type and its content as JSON text. */
    static void common(List<Link> links, String userId, int msgType, JsonObject content) {
        JsonObject o = new JsonObject();
        o.addProperty("msg_type", msgType);
        o.addProperty("content", content.toString());
        push(links, userId, COMMON_MSG, o);
    }

    /**
     * The account signed in from a client: its sessions linked from another client are forced
     * offline (the link hears it and ends, the session ends). A sign-in that names no client
     * leaves them.
     */
    static void signedIn(State st, List<Link> links, State.User u, String token, String client) {
        st.tokens.get(token).client = client;
        if (client == null || client.isEmpty()) {
            return;
        }
        for (Link l : links) {
            if (l.userId.equals(u.id) && !client.equals(l.client)) {
                st.tokens.remove(l.token);
                l.out.add(FORCE_OFFLINE + " {\"reason\":\"signed in on another phone\",\"result\":0}");
                CloudServer.log("forced offline: " + u.name() + " signed in on another phone");
            }
        }
    }

    /** Ends every link (the server forgets its state). */
    static void endAll(List<Link> links) {
        for (Link l : links) {
            l.out.add(END);
        }
        links.clear();
    }
}
