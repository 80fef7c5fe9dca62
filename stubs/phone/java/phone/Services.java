/*
 * Stands in for the outside services the app calls: Box, Dropbox, Slack, Yammer, Facebook, Gmail,
 * Salesforce, Office 365, Google suggestions and "I'm feeling lucky", the Play Store search, the
 * Amazon product search, the emoji list, the premium invite server and every provider's sign-in.
 * One loopback HTTP server answers each endpoint in its API's shape from its own data
 * (phone/services.json and phone/emoji.json on the test class path). The phone's network (Network)
 * sends each request here as http://127.0.0.1:PORT/<host>/<path>?<query>.
 */
package phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Services {

    private static final List<Map<String, String>> slackMessages = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> dropboxShares = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static final Map<String, Set<String>> tokens = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final AtomicInteger serial = new AtomicInteger(1000);
    private static HttpServer server;
    private static JsonObject data;

    interface Handler {
        void handle(Request request) throws IOException;
    }

    /**
     * Starts the server once (per class loader) and points the phone's network at it. Returns the
     * port.
     */
    public static synchronized int start() {
        if (server == null) {
            data = read("phone/services.json").getAsJsonObject();
            for (Map.Entry<String, JsonElement> provider : data.getAsJsonObject("tokens").entrySet()) {
                for (JsonElement token : provider.getValue().getAsJsonArray()) {
                    accept(provider.getKey(), token.getAsString());
                }
            }
            route();
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", Services::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "services");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty(Network.PORT, String.valueOf(port()));
        Network.install();
        return port();
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    /**
     * Messages sent through Slack's chat.postMessage, oldest first; each holds the request's
     * parameters (channel, text, username, ...). Tests may clear it.
     */
    public static List<Map<String, String>> slackMessages() {
        return slackMessages;
    }

    /**
     * Dropbox share links made, oldest first: "path" and "url".
     */
    public static List<Map<String, String>> dropboxShares() {
        return dropboxShares;
    }

    /**
     * A token the provider accepts without a sign-in: box, dropbox, slack (user), slack_bot,
     * yammer, facebook, gmail, salesforce, office365.
     */
    public static String token(String provider) {
        return data.getAsJsonObject("tokens").getAsJsonArray(provider).get(0).getAsString();
    }

    /**
     * The Salesforce instance the token answer names.
     */
    public static String salesforceInstance() {
        return data.getAsJsonObject("salesforce").get("instance_url").getAsString();
    }

    private static void route() {
        signIn("box", "account.box.com/api/oauth2/authorize", "api.box.com/oauth2/token");
        signIn("dropbox", "www.dropbox.com/oauth2/authorize", "api.dropboxapi.com/oauth2/token");
        signIn("slack", "slack.com/oauth/authorize", "slack.com/api/oauth.access");
        signIn("yammer", "www.yammer.com/oauth2/authorize", "www.yammer.com/oauth2/access_token.json");
        signIn("facebook", "www.facebook.com/dialog/oauth", "graph.facebook.com/oauth/access_token");
        signIn("gmail", "accounts.google.com/o/oauth2/auth", "oauth2.googleapis.com/token");
        signIn("salesforce", "login.salesforce.com/services/oauth2/authorize", "login.salesforce.com/services/oauth2/token");
        signIn("office365", "login.microsoftonline.com/common/oauth2/v2.0/authorize", "login.microsoftonline.com/common/oauth2/v2.0/token");

        routes.put("api.box.com/2.0/search", Services::boxSearch);
        routes.put("api.box.com/2.0/files/*", Services::boxContent);
        routes.put("api.dropboxapi.com/1/search/auto", Services::dropboxSearch);
        routes.put("api.dropboxapi.com/1/shares/auto/*", Services::dropboxShare);
        routes.put("content.dropboxapi.com/1/files/auto/*", Services::dropboxContent);
        routes.put("slack.com/api/rtm.start", Services::slackStart);
        routes.put("slack.com/api/search.all", Services::slackSearch);
        routes.put("slack.com/api/chat.postMessage", Services::slackPost);
        routes.put("www.yammer.com/api/v1/search.json", Services::yammerSearch);
        routes.put("graph.facebook.com/search", Services::facebookSearch);
        routes.put("raw.githubusercontent.com/Ranks/emojione/master/emoji.json",
                request -> request.send(200, "application/json; charset=utf-8", readText("phone/emoji.json")));
        routes.put("www.googleapis.com/gmail/v1/users/me/threads", Services::gmailSearch);
        routes.put("www.googleapis.com/gmail/v1/users/me/threads/*", Services::gmailThread);
        routes.put(URI.create(salesforceInstance()).getHost() + "/services/data/v37.0/search/", Services::salesforceSearch);
        routes.put("graph.microsoft.com/v1.0/me/messages", Services::office365Search);
        routes.put("suggestqueries.google.com/complete/search", Services::suggestions);
        routes.put("www.google.com/search", Services::googleSearch);
        routes.put("play.google.com/store/search", Services::playSearch);
        routes.put("webservices.amazon.com/onca/xml", Services::amazonSearch);
        routes.put("search-app.example/premium", Services::premium);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String key = request.host + request.path;
            // An exact route, else a route ending in "*" (the rest of the path goes to its handler),
            // else a stored web page.
            Handler handler = routes.get(key);
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String prefix = route.getKey().substring(0, route.getKey().length() - 1);
                if (handler == null && route.getKey().endsWith("*") && key.startsWith(prefix)) {
                    handler = route.getValue();
                    request.rest = key.substring(prefix.length());
                }
            }
            if (handler == null) {
                handler = Services::page;
            }
            handler.handle(request);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    // ---- Sign-in ----

    private static void signIn(final String provider, String authorize, String token) {
        routes.put(authorize, request -> authorize(request, provider));
        routes.put(token, request -> token(request, provider));
    }

    /**
     * The user signs in at once: straight back to the app's redirect with a new code.
     */
    private static void authorize(Request request, String provider) throws IOException {
        String redirect = request.param("redirect_uri");
        // Only the presence of client_id and redirect_uri is checked, so any client id and any
        // redirect target are accepted. The real providers reject a client id they did not
        // register, and a redirect_uri that does not match the one registered for the app.
        if (request.param("client_id") == null || redirect == null || !"code".equals(request.param("response_type"))) {
            request.send(400, "text/html", "<html><body><h1>Bad request</h1><p>client_id, redirect_uri and response_type=code are required.</p></body></html>");
            return;
        }
        String code = provider + "-code-" + serial.incrementAndGet();
        synchronized (codes) {
            codes.put(code, provider);
        }
        String state = request.param("state");
        request.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (state == null ? "" : "&state=" + encode(state)));
    }

    /**
     * Trades a code this provider issued (once) for a new token.
     */
    private static void token(Request request, String provider) throws IOException {
        String code = request.param("code");
        String issuer;
        synchronized (codes) {
            issuer = code == null ? null : codes.remove(code);
        }
        // A code is exchanged with no client_id, client_secret or redirect_uri in the request. The
        // real token endpoints refuse the exchange when the client does not authenticate itself.
        if (!provider.equals(issuer)) {
            JsonObject error = new JsonObject();
            if (provider.equals("slack")) {
                error.addProperty("ok", false);
                error.addProperty("error", "invalid_code");
            } else {
                error.addProperty("error", "invalid_grant");
                error.addProperty("error_description", "The code is missing, unknown or already used");
            }
            request.json(400, error);
            return;
        }
        String token = provider + "-token-" + serial.incrementAndGet();
        accept(provider, token);
        JsonObject answer = new JsonObject();
        if (provider.equals("slack")) {
            JsonObject team = data.getAsJsonObject("slack").getAsJsonObject("team");
            String botToken = "slack_bot-token-" + serial.incrementAndGet();
            accept("slack_bot", botToken);
            JsonObject bot = new JsonObject();
            bot.addProperty("bot_user_id", data.getAsJsonObject("slack").getAsJsonObject("bot").get("id").getAsString());
            bot.addProperty("bot_access_token", botToken);
            answer.addProperty("ok", true);
            answer.addProperty("access_token", token);
            answer.addProperty("scope", "search:read,bot");
            answer.addProperty("team_name", team.get("name").getAsString());
            answer.addProperty("team_id", team.get("id").getAsString());
            answer.add("bot", bot);
        } else if (provider.equals("yammer")) {
            JsonObject accessToken = new JsonObject();
            accessToken.addProperty("token", token);
            accessToken.addProperty("network_permalink", data.getAsJsonObject("yammer").get("network").getAsString());
            answer.add("access_token", accessToken);
        } else {
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            // The answer says 3600 seconds, but tokens here never lapse: accept only adds to a
            // provider's set and nothing removes from it. The real providers reject an access
            // token once its lifetime is over.
            answer.addProperty("expires_in", 3600);
            if (provider.equals("salesforce")) {
                answer.addProperty("instance_url", salesforceInstance());
                answer.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
            }
        }
        request.json(200, answer);
    }

    private static void accept(String provider, String token) {
        synchronized (tokens) {
            if (!tokens.containsKey(provider)) {
                tokens.put(provider, new HashSet<String>());
            }
            tokens.get(provider).add(token);
        }
    }

    // ---- Box ----

    private static void boxSearch(Request request) throws IOException {
        if (!request.authorized("box")) {
            return;
        }
        String query = request.param("query");
        if (query == null) {
            request.json(400, error("bad_request", "query is required"));
            return;
        }
        int limit = request.number("limit", 30);
        JsonArray entries = new JsonArray();
        int total = 0;
        for (JsonObject item : items("box", "entries")) {
            if (matches(query, text(item, "name"), null)) {
                total++;
                if (entries.size() < limit) {
                    entries.add(pick(item, "type", "id", "name"));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_count", total);
        answer.add("entries", entries);
        answer.addProperty("limit", limit);
        // The offset parameter is ignored and every answer starts at 0, so paging through results
        // returns the same first page each time. Box's search skips the first offset entries.
        answer.addProperty("offset", 0);
        request.json(200, answer);
    }

    private static void boxContent(Request request) throws IOException {
        if (!request.authorized("box")) {
            return;
        }
        for (JsonObject item : items("box", "entries")) {
            if (request.rest.equals(text(item, "id") + "/content") && text(item, "type").equals("file")) {
                request.send(200, "application/octet-stream", text(item, "content"));
                return;
            }
        }
        request.json(404, error("not_found", "Not Found"));
    }

    // ---- Dropbox ----

    private static void dropboxSearch(Request request) throws IOException {
        if (!request.authorized("dropbox")) {
            return;
        }
        String query = request.param("query");
        if (query == null) {
            request.json(400, error("bad_request", "Missing query"));
            return;
        }
        int limit = request.number("file_limit", 1000);
        JsonArray answer = new JsonArray();
        for (JsonObject file : items("dropbox", "files")) {
            String path = text(file, "path");
            if (answer.size() < limit && matches(query, path.substring(path.lastIndexOf('/') + 1), null)) {
                answer.add(metadata(file));
            }
        }
        request.json(200, answer);
    }

    private static void dropboxShare(Request request) throws IOException {
        if (!request.authorized("dropbox")) {
            return;
        }
        if (!request.method.equals("POST")) {
            request.json(405, error("method_not_allowed", "Use POST"));
            return;
        }
        JsonObject file = dropboxFile(request.rest);
        if (file == null) {
            request.json(404, error("not_found", "Path '" + request.rest + "' not found"));
            return;
        }
        String url = "https://db.tt/" + Integer.toString(serial.incrementAndGet(), 36);
        Map<String, String> share = new LinkedHashMap<>();
        share.put("path", text(file, "path"));
        share.put("url", url);
        dropboxShares.add(share);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        answer.addProperty("expires", "Tue, 01 Jan 2030 00:00:00 +0000");
        request.json(200, answer);
    }

    private static void dropboxContent(Request request) throws IOException {
        if (!request.authorized("dropbox")) {
            return;
        }
        JsonObject file = dropboxFile(request.rest);
        if (file == null || file.get("is_dir").getAsBoolean()) {
            request.json(404, error("not_found", "Path '" + request.rest + "' not found"));
            return;
        }
        request.send(200, text(file, "mime_type"), text(file, "content"));
    }

    /**
     * Dropbox paths ignore case; the app may send the path after an extra "/".
     */
    private static JsonObject dropboxFile(String path) {
        String wanted = "/" + path.replaceFirst("^/+", "");
        for (JsonObject file : items("dropbox", "files")) {
            if (text(file, "path").equalsIgnoreCase(wanted)) {
                return file;
            }
        }
        return null;
    }

    private static JsonObject metadata(JsonObject file) {
        JsonObject metadata = file.deepCopy();
        metadata.remove("content");
        metadata.addProperty("root", "dropbox");
        return metadata;
    }

    // ---- Slack ----

    private static void slackStart(Request request) throws IOException {
        if (!request.authorized("slack_bot")) {
            return;
        }
        JsonObject slack = data.getAsJsonObject("slack");
        JsonArray channels = new JsonArray();
        JsonArray ims = new JsonArray();
        for (JsonObject channel : items("slack", "channels")) {
            (channel.has("im") ? ims : channels).add(pick(channel, "id", "name"));
        }
        JsonArray users = new JsonArray();
        for (JsonObject user : items("slack", "users")) {
            JsonObject out = pick(user, "id", "name", "deleted", "real_name");
            out.add("profile", pick(user, "real_name", "image_192"));
            users.add(out);
        }
        JsonArray bots = new JsonArray();
        for (JsonObject bot : items("slack", "bots")) {
            JsonObject out = pick(bot, "id", "name");
            out.addProperty("deleted", false);
            if (bot.has("image_72")) {
                out.add("icons", pick(bot, "image_72"));
            }
            bots.add(out);
        }
        // Unlike Slack's rtm.start, this answer holds no WebSocket "url". A client can read the
        // team, channels and users from it but cannot open a real-time connection.
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.add("self", slack.getAsJsonObject("bot").deepCopy());
        answer.add("team", slack.getAsJsonObject("team").deepCopy());
        answer.add("channels", channels);
        answer.add("ims", ims);
        answer.add("users", users);
        answer.add("bots", bots);
        request.json(200, answer);
    }

    /**
     * Messages only, newest first. "in:#channel" and "from:@user" narrow the search.
     */
    private static void slackSearch(Request request) throws IOException {
        if (!request.authorized("slack")) {
            return;
        }
        String query = request.param("query");
        if (query == null) {
            request.json(400, slackError("no_query"));
            return;
        }
        int count = request.number("count", 20);
        List<JsonObject> messages = items("slack", "messages");
        Collections.reverse(messages);
        JsonArray matches = new JsonArray();
        int total = 0;
        for (JsonObject message : messages) {
            JsonObject channel = find(items("slack", "channels"), "id", text(message, "channel"));
            JsonObject author = message.has("user") ? find(items("slack", "users"), "id", text(message, "user"))
                    : find(items("slack", "bots"), "id", text(message, "bot"));
            StringBuilder searchable = new StringBuilder(text(message, "text"));
            if (message.has("attachments")) {
                searchable.append(' ').append(message.get("attachments").toString());
            }
            Map<String, String> fields = new HashMap<>();
            fields.put("in", text(channel, "name"));
            fields.put("from", text(author, "name"));
            if (!matches(query, searchable.toString(), fields)) {
                continue;
            }
            total++;
            if (matches.size() >= count) {
                continue;
            }
            JsonObject match = new JsonObject();
            match.addProperty("type", message.has("type") ? text(message, "type") : "message");
            match.add("channel", pick(channel, "id", "name"));
            if (message.has("user")) {
                match.addProperty("user", text(message, "user"));
            } else {
                match.addProperty("bot_id", text(message, "bot"));
            }
            match.addProperty("username", text(author, "name"));
            match.addProperty("ts", text(message, "ts"));
            match.addProperty("text", text(message, "text"));
            match.addProperty("permalink", "https://" + text(data.getAsJsonObject("slack").getAsJsonObject("team"), "domain")
                    + ".slack.com/archives/" + text(channel, "id") + "/p" + text(message, "ts").replace(".", ""));
            if (message.has("attachments")) {
                match.add("attachments", message.get("attachments").deepCopy());
            }
            matches.add(match);
        }
        JsonObject messagesAnswer = new JsonObject();
        messagesAnswer.addProperty("total", total);
        messagesAnswer.add("matches", matches);
        // File matches are always empty with a total of 0 in this stub, whereas Slack's search.all
        // also searches files and lists them here.
        JsonObject files = new JsonObject();
        files.addProperty("total", 0);
        files.add("matches", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.addProperty("query", query);
        answer.add("messages", messagesAnswer);
        answer.add("files", files);
        request.json(200, answer);
    }

    /**
     * Sends as the bot. The channel is a channel id or name, or "@user" for a direct message.
     */
    private static void slackPost(Request request) throws IOException {
        if (!request.authorized("slack_bot")) {
            return;
        }
        String channel = request.param("channel");
        if (channel == null || request.param("text") == null) {
            request.json(400, slackError(channel == null ? "channel_not_found" : "no_text"));
            return;
        }
        JsonObject target = channel.startsWith("@") ? find(items("slack", "users"), "name", channel.substring(1))
                : channel.startsWith("#") ? find(items("slack", "channels"), "name", channel.substring(1))
                : find(items("slack", "channels"), "id", channel);
        if (target == null) {
            request.json(404, slackError("channel_not_found"));
            return;
        }
        slackMessages.add(new LinkedHashMap<>(request.params));
        String ts = (System.currentTimeMillis() / 1000) + "." + String.format(Locale.ROOT, "%06d", serial.incrementAndGet());
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("subtype", "bot_message");
        message.addProperty("text", request.param("text"));
        message.addProperty("username", request.param("username"));
        message.addProperty("ts", ts);
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.addProperty("channel", text(target, "id"));
        answer.addProperty("ts", ts);
        answer.add("message", message);
        request.json(200, answer);
    }

    private static JsonObject slackError(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        answer.addProperty("error", error);
        return answer;
    }

    // ---- Yammer ----

    private static void yammerSearch(Request request) throws IOException {
        if (!request.authorized("yammer")) {
            return;
        }
        String query = request.param("search");
        if (query == null) {
            request.json(400, error("bad_request", "search is required"));
            return;
        }
        int count = request.number("num_per_page", 20);
        String network = data.getAsJsonObject("yammer").get("network").getAsString();
        JsonArray messages = new JsonArray();
        int total = 0;
        for (JsonObject message : items("yammer", "messages")) {
            if (!matches(query, text(message, "body"), null)) {
                continue;
            }
            total++;
            if (messages.size() < count) {
                JsonObject out = pick(message, "id", "thread_id", "created_at");
                out.addProperty("web_url", "https://www.yammer.com/" + network + "/messages/" + text(message, "id"));
                JsonObject body = new JsonObject();
                body.addProperty("parsed", text(message, "body"));
                body.addProperty("plain", text(message, "body"));
                body.addProperty("rich", escape(text(message, "body")));
                out.add("body", body);
                messages.add(out);
            }
        }
        JsonObject inner = new JsonObject();
        inner.add("messages", messages);
        JsonObject counts = new JsonObject();
        counts.addProperty("messages", total);
        JsonObject answer = new JsonObject();
        answer.add("messages", inner);
        answer.add("count", counts);
        request.json(200, answer);
    }

    // ---- Facebook ----

    private static void facebookSearch(Request request) throws IOException {
        if (!request.authorized("facebook")) {
            return;
        }
        String query = request.param("q");
        if (query == null || !"user".equals(request.param("type"))) {
            JsonObject inner = new JsonObject();
            inner.addProperty("message", "(#100) q and type=user are required");
            inner.addProperty("type", "OAuthException");
            inner.addProperty("code", 100);
            JsonObject answer = new JsonObject();
            answer.add("error", inner);
            request.json(400, answer);
            return;
        }
        int limit = request.number("limit", 25);
        JsonArray users = new JsonArray();
        for (JsonObject user : items("facebook", "users")) {
            if (users.size() < limit && matches(query, text(user, "name"), null)) {
                users.add(pick(user, "name", "id"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", users);
        request.json(200, answer);
    }

    // ---- Gmail ----

    /**
     * Words match subject, body and addresses; "in:", "is:", "from:", "to:" and "subject:" narrow
     * the search. Newest first; "threads" is left out when nothing matches.
     */
    private static void gmailSearch(Request request) throws IOException {
        if (!request.authorized("gmail")) {
            return;
        }
        String query = request.param("q") == null ? "" : request.param("q");
        int max = request.number("maxResults", 100);
        List<JsonObject> threads = items("gmail", "threads");
        Collections.reverse(threads);
        JsonArray found = new JsonArray();
        int total = 0;
        for (JsonObject thread : threads) {
            String labels = thread.get("labels").toString();
            Map<String, String> fields = new HashMap<>();
            fields.put("in", labels);
            fields.put("is", labels);
            fields.put("from", text(thread, "from"));
            fields.put("to", text(thread, "to"));
            fields.put("subject", text(thread, "subject"));
            if (!matches(query, text(thread, "subject") + " " + text(thread, "body") + " " + text(thread, "from") + " " + text(thread, "to"), fields)) {
                continue;
            }
            total++;
            if (found.size() < max) {
                JsonObject out = pick(thread, "id", "historyId");
                out.addProperty("snippet", snippet(thread));
                found.add(out);
            }
        }
        JsonObject answer = new JsonObject();
        if (found.size() > 0) {
            answer.add("threads", found);
        }
        answer.addProperty("resultSizeEstimate", total);
        request.json(200, answer);
    }

    private static void gmailThread(Request request) throws IOException {
        if (!request.authorized("gmail")) {
            return;
        }
        JsonObject thread = find(items("gmail", "threads"), "id", request.rest);
        if (thread == null) {
            JsonObject inner = new JsonObject();
            inner.addProperty("code", 404);
            inner.addProperty("message", "Requested entity was not found.");
            JsonObject answer = new JsonObject();
            answer.add("error", inner);
            request.json(404, answer);
            return;
        }
        JsonArray headers = new JsonArray();
        for (String name : new String[]{"From", "To", "Subject", "Date"}) {
            JsonObject header = new JsonObject();
            header.addProperty("name", name);
            header.addProperty("value", text(thread, name.toLowerCase(Locale.ROOT)));
            headers.add(header);
        }
        byte[] body = text(thread, "body").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        JsonObject partBody = new JsonObject();
        partBody.addProperty("size", body.length);
        partBody.addProperty("data", Base64.getUrlEncoder().encodeToString(body));
        JsonObject part = new JsonObject();
        part.addProperty("partId", "0");
        part.addProperty("mimeType", "text/plain");
        part.add("body", partBody);
        JsonArray parts = new JsonArray();
        parts.add(part);
        if (thread.has("attachment")) {
            // An attachment's body carries its size and an id to fetch it by, no data.
            JsonObject attachmentBody = new JsonObject();
            attachmentBody.addProperty("attachmentId", "att-" + text(thread, "id"));
            attachmentBody.addProperty("size", 24576);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("partId", "1");
            attachment.addProperty("mimeType", "application/pdf");
            attachment.addProperty("filename", text(thread, "attachment"));
            attachment.add("body", attachmentBody);
            parts.add(attachment);
        }
        JsonObject emptyBody = new JsonObject();
        emptyBody.addProperty("size", 0);
        JsonObject payload = new JsonObject();
        payload.addProperty("mimeType", "multipart/alternative");
        payload.add("headers", headers);
        payload.add("body", emptyBody);
        payload.add("parts", parts);
        JsonObject message = pick(thread, "id", "historyId");
        message.addProperty("threadId", text(thread, "id"));
        message.add("labelIds", thread.get("labels").deepCopy());
        message.addProperty("snippet", snippet(thread));
        message.add("payload", payload);
        // Each thread answers with a single message built from the stored thread, whereas a Gmail
        // thread lists every message in it.
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject answer = pick(thread, "id", "historyId");
        answer.add("messages", messages);
        request.json(200, answer);
    }

    private static String snippet(JsonObject thread) {
        String body = text(thread, "body");
        return body.length() > 100 ? body.substring(0, 100) : body;
    }

    // ---- Salesforce ----

    private static final Pattern SOSL = Pattern.compile(
            "\\s*FIND\\s*\\{(.*?)\\}\\s*(?:IN\\s+\\w+\\s+FIELDS\\s*)?(?:RETURNING\\s+(.*?))?\\s*(?:LIMIT\\s+(\\d+))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RETURNING = Pattern.compile("(\\w+)\\s*(?:\\(([^)]*)\\))?");

    /**
     * SOSL: FIND {term} [IN ALL FIELDS] [RETURNING Type(Field,...), ...] [LIMIT n]. The term's
     * words must all be found in the record's values; each record carries its type's fields.
     */
    private static void salesforceSearch(Request request) throws IOException {
        if (!request.authorized("salesforce")) {
            return;
        }
        String sosl = request.param("q");
        Matcher matcher = sosl == null ? null : SOSL.matcher(sosl);
        if (matcher == null || !matcher.matches()) {
            request.json(400, salesforceError("MALFORMED_SEARCH", "Not a SOSL search: " + sosl));
            return;
        }
        // SOSL's "*" wildcard is removed rather than expanded, so "acme*" becomes the word "acme".
        // Because matching is by substring, that word is found anywhere inside a value. The "?"
        // wildcard is not handled and stays a literal character.
        String term = matcher.group(1).replace("*", "");
        Map<String, List<String>> returning = new LinkedHashMap<>();
        if (matcher.group(2) != null) {
            Matcher type = RETURNING.matcher(matcher.group(2));
            while (type.find()) {
                List<String> fields = new ArrayList<>();
                if (type.group(2) != null) {
                    for (String field : type.group(2).split(",")) {
                        if (!field.trim().isEmpty()) {
                            fields.add(field.trim());
                        }
                    }
                }
                returning.put(type.group(1), fields);
            }
        }
        int limit = matcher.group(3) == null ? 2000 : Integer.parseInt(matcher.group(3));
        JsonArray records = new JsonArray();
        for (JsonObject record : items("salesforce", "records")) {
            String type = text(record.getAsJsonObject("attributes"), "type");
            if (records.size() >= limit || (!returning.isEmpty() && !returning.containsKey(type))) {
                continue;
            }
            StringBuilder values = new StringBuilder();
            for (Map.Entry<String, JsonElement> field : record.entrySet()) {
                if (field.getValue().isJsonPrimitive()) {
                    values.append(field.getValue().getAsString()).append(' ');
                }
            }
            if (!matches(term, values.toString(), null)) {
                continue;
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("type", type);
            attributes.addProperty("url", "/services/data/v37.0/sobjects/" + type + "/" + text(record, "Id"));
            JsonObject out = new JsonObject();
            out.add("attributes", attributes);
            out.addProperty("Id", text(record, "Id"));
            List<String> fields = returning.containsKey(type) ? returning.get(type) : Collections.<String>emptyList();
            for (String field : fields) {
                out.add(field, record.has(field) ? record.get(field).deepCopy() : JsonNull.INSTANCE);
            }
            records.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.add("searchRecords", records);
        request.json(200, answer);
    }

    private static JsonArray salesforceError(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("errorCode", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    // ---- Office 365 ----

    private static void office365Search(Request request) throws IOException {
        if (!request.authorized("office365")) {
            return;
        }
        String query = request.param("$search") == null ? "" : request.param("$search").replace("\"", "");
        int top = request.number("$top", 10);
        JsonArray value = new JsonArray();
        for (JsonObject message : items("office365", "messages")) {
            if (value.size() >= top || !matches(query, text(message, "subject") + " " + text(message, "bodyPreview") + " " + text(message, "from"), null)) {
                continue;
            }
            JsonObject out = pick(message, "id", "subject", "bodyPreview", "receivedDateTime");
            out.addProperty("webLink", "https://outlook.office365.com/owa/?ItemID=" + encode(text(message, "id")) + "&exvsurl=1&viewmodel=ReadMessageItem");
            Matcher from = Pattern.compile("(.*?)\\s*<(.*)>").matcher(text(message, "from"));
            JsonObject address = new JsonObject();
            address.addProperty("name", from.matches() ? from.group(1) : text(message, "from"));
            address.addProperty("address", from.matches() ? from.group(2) : text(message, "from"));
            JsonObject sender = new JsonObject();
            sender.add("emailAddress", address);
            out.add("from", sender);
            value.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#users('me')/messages");
        answer.add("value", value);
        request.json(200, answer);
    }

    // ---- Google: suggestions, search and "I'm feeling lucky" ----

    /**
     * Stored suggestions containing the query, the ones that start with it first; at most 10.
     */
    private static void suggestions(Request request) throws IOException {
        String query = request.param("q");
        if (query == null) {
            request.send(400, "text/plain", "q is required");
            return;
        }
        String wanted = query.toLowerCase(Locale.ROOT).trim();
        List<String> starting = new ArrayList<>();
        List<String> containing = new ArrayList<>();
        for (JsonElement suggestion : data.getAsJsonArray("suggestions")) {
            String text = suggestion.getAsString();
            if (text.startsWith(wanted)) {
                starting.add(text);
            } else if (!wanted.isEmpty() && text.contains(wanted)) {
                containing.add(text);
            }
        }
        starting.addAll(containing);
        JsonArray list = new JsonArray();
        for (String text : starting.subList(0, Math.min(10, starting.size()))) {
            list.add(text);
        }
        JsonArray answer = new JsonArray();
        answer.add(query);
        answer.add(list);
        request.send(200, "text/javascript; charset=UTF-8", answer.toString());
    }

    /**
     * With btnI, a redirect to the first stored page that matches; otherwise a results page.
     */
    private static void googleSearch(Request request) throws IOException {
        String query = request.param("q");
        if (query == null) {
            request.send(400, "text/html", "<html><body>q is required</body></html>");
            return;
        }
        List<JsonObject> pages = new ArrayList<>();
        for (JsonObject page : items(null, "pages")) {
            if (matches(query, text(page, "title") + " " + text(page, "body") + " " + text(page, "url"), null)) {
                pages.add(page);
            }
        }
        if (request.params.containsKey("btnI") && !pages.isEmpty()) {
            request.redirect(text(pages.get(0), "url"));
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(query) + " - Google Search</title></head><body>");
        for (JsonObject page : pages) {
            html.append("<div><a href=\"").append(escape(text(page, "url"))).append("\">").append(escape(text(page, "title")))
                    .append("</a><p>").append(escape(text(page, "body"))).append("</p></div>");
        }
        request.send(200, "text/html; charset=UTF-8", html.append("</body></html>").toString());
    }

    /**
     * A stored web page (found by its URL), as a browser would load it; else 404.
     */
    private static void page(Request request) throws IOException {
        for (JsonObject page : items(null, "pages")) {
            URI url = URI.create(text(page, "url"));
            if ((url.getHost() + url.getPath()).equals(request.host + request.path)) {
                request.send(200, "text/html; charset=UTF-8", "<html><head><title>" + escape(text(page, "title"))
                        + "</title></head><body><h1>" + escape(text(page, "title")) + "</h1><p>" + escape(text(page, "body")) + "</p></body></html>");
                return;
            }
        }
        request.send(404, "text/html", "<html><body><h1>Not Found</h1><p>" + escape(request.host + request.path) + "</p></body></html>");
    }

    // ---- Play Store ----

    private static void playSearch(Request request) throws IOException {
        String query = request.param("q");
        if (query == null) {
            request.send(400, "text/html", "<html><body>q is required</body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(query) + " - Apps on Google Play</title></head><body><div class=\"results\">");
        for (JsonObject app : items(null, "playstore")) {
            if (matches(query, text(app, "title") + " " + text(app, "package") + " " + text(app, "keywords"), null)) {
                html.append("<div class=\"card\"><a class=\"title\" href=\"/store/apps/details?id=").append(escape(text(app, "package")))
                        .append("\">").append(escape(text(app, "title"))).append("</a></div>");
            }
        }
        request.send(200, "text/html; charset=UTF-8", html.append("</div></body></html>").toString());
    }

    // ---- Amazon product search ----

    private static void amazonSearch(Request request) throws IOException {
        String keywords = request.param("Keywords");
        // No AWS access key, timestamp or signature is needed here. The Product Advertising API
        // refuses an ItemSearch request that is not signed.
        if (!"ItemSearch".equals(request.param("Operation")) || keywords == null) {
            request.send(400, "text/xml", "<?xml version=\"1.0\"?><ItemSearchErrorResponse><Error><Code>MissingParameters</Code>"
                    + "<Message>Operation=ItemSearch and Keywords are required.</Message></Error></ItemSearchErrorResponse>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ItemSearchResponse><Items>");
        int count = 0;
        for (JsonObject item : items(null, "amazon")) {
            if (count < 10 && matches(keywords, text(item, "title"), null)) {
                count++;
                xml.append("<Item><ASIN>").append(escape(text(item, "asin"))).append("</ASIN><DetailPageURL>").append(escape(text(item, "url")))
                        .append("</DetailPageURL><MediumImage><URL>").append(escape(text(item, "image"))).append("</URL></MediumImage>")
                        .append("<ItemAttributes><Title>").append(escape(text(item, "title"))).append("</Title></ItemAttributes></Item>");
            }
        }
        // TotalResults here is the number of items returned, at most 10, whereas Amazon's counts
        // every matching product across all pages.
        xml.append("<TotalResults>").append(count).append("</TotalResults></Items></ItemSearchResponse>");
        request.send(200, "text/xml; charset=UTF-8", xml.toString());
    }

    // ---- Premium invite server: nobody has an entitlement ----

    private static void premium(Request request) throws IOException {
        String leader = request.param("leader");
        if (leader == null) {
            request.json(400, error("bad_request", "leader is required"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("leader", leader);
        answer.addProperty("premium_end_date", 0);
        request.json(200, answer);
    }

    // ---- Helpers ----

    /**
     * True when every word of the query is found in the text, ignoring case. A word "key:value"
     * whose key is one of the fields must instead be found in that field (a leading # or @ of the
     * value is dropped).
     */
    static boolean matches(String query, String text, Map<String, String> fields) {
        String lowerText = text.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            int colon = word.indexOf(':');
            if (word.isEmpty()) {
                continue;
            }
            if (colon > 0 && fields != null && fields.containsKey(word.substring(0, colon))) {
                String value = word.substring(colon + 1).replaceFirst("^[#@]", "");
                if (!fields.get(word.substring(0, colon)).toLowerCase(Locale.ROOT).contains(value)) {
                    return false;
                }
            } else if (!lowerText.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies of the stored items under data[service][list] (or data[list] without a service).
     */
    private static List<JsonObject> items(String service, String list) {
        JsonObject holder = service == null ? data : data.getAsJsonObject(service);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : holder.getAsJsonArray(list)) {
            items.add(item.getAsJsonObject().deepCopy());
        }
        return items;
    }

    private static JsonObject find(List<JsonObject> items, String field, String value) {
        for (JsonObject item : items) {
            if (value != null && value.equals(text(item, field))) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject item, String... fields) {
        JsonObject out = new JsonObject();
        for (String field : fields) {
            out.add(field, item.has(field) ? item.get(field).deepCopy() : JsonNull.INSTANCE);
        }
        return out;
    }

    private static String text(JsonObject item, String field) {
        JsonElement value = item == null ? null : item.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("message", message);
        return error;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement read(String resource) {
        return JsonParser.parseString(readText(resource));
    }

    static String readText(String resource) {
        InputStream in = Services.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing data file " + resource);
        }
        try {
            return new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * One request: the outside host it was meant for, its path there, and its query and form
     * parameters.
     */
    static class Request {
        final HttpExchange exchange;
        final String method;
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        String rest = "";

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            if (uri.getHost() != null) {
                // Sent through the proxy: the URI names the host itself.
                host = uri.getHost();
                path = uri.getPath().isEmpty() ? "/" : uri.getPath();
            } else {
                String full = uri.getPath().substring(1);
                int slash = full.indexOf('/');
                host = slash < 0 ? full : full.substring(0, slash);
                path = slash < 0 ? "/" : full.substring(slash);
            }
            parse(uri.getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, java.nio.charset.StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        int number(String name, int fallback) {
            try {
                return params.containsKey(name) ? Integer.parseInt(params.get(name)) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /**
         * The token from "Authorization: Bearer|OAuth TOKEN", or the token / access_token
         * parameter.
         */
        String token() {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null) {
                String[] parts = authorization.trim().split("\\s+", 2);
                return parts.length == 2 && (parts[0].equalsIgnoreCase("Bearer") || parts[0].equalsIgnoreCase("OAuth")) ? parts[1] : null;
            }
            return params.containsKey("token") ? params.get("token") : params.get("access_token");
        }

        /**
         * Answers 401 with a body, and false, unless the request carries a token the provider
         * accepts.
         */
        boolean authorized(String provider) throws IOException {
            String token = token();
            synchronized (tokens) {
                if (token != null && tokens.containsKey(provider) && tokens.get(provider).contains(token)) {
                    return true;
                }
            }
            String message = token == null ? "No access token" : "Unknown access token";
            if (provider.startsWith("slack")) {
                json(401, slackError(token == null ? "not_authed" : "invalid_auth"));
            } else if (provider.equals("salesforce")) {
                json(401, salesforceError("INVALID_SESSION_ID", message));
            } else {
                json(401, error("invalid_token", message));
            }
            return false;
        }

        void send(int status, String type, String body) throws IOException {
            Services.send(exchange, status, type, body);
        }

        void json(int status, JsonElement body) throws IOException {
            send(status, "application/json; charset=utf-8", body.toString());
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(302, "text/html", "<html><body><a href=\"" + escape(location) + "\">Moved</a></body></html>");
        }
    }
}
