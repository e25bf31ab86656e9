// Plain stand-ins served by AppServer for what can't be had here: the licence server (it always refuses), Google's
// OAuth token exchange and Google sign-in, the web sign-in page, SnappBox discovery and the box itself.
package za.co.lannelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.lannelor.stubserver.AppServer.Req;
import za.co.lannelor.stubserver.AppServer.User;

final class StandIns {
    /** Access tokens the Google token stand-in has handed out. */
    static final Set<String> googleAccessTokens = new HashSet<>();

    private static final Pattern BOX_ASSET = Pattern.compile("/asset/(\\d+)(/queue)?");

    private StandIns() {}

    static boolean handle(Req r) throws IOException {
        Matcher m;
        switch (r.path) {
            case "/drm/get-licence-key" -> {
                // A licence server: it never issues a key.
                JsonObject o = new JsonObject();
                o.addProperty("status", "NOT_ENTITLED");
                AppServer.json(r.ex, 200, o);
            }
            case "/google/oauth2/v4/token" -> googleToken(r);
            case "/appconnect" -> webSignIn(r);
            case "/snappbox/discover" -> {
                JsonObject box = new JsonObject();
                box.addProperty("identifier", "snappbox-stub");
                JsonArray addresses = new JsonArray();
                addresses.add("127.0.0.1:" + AppServer.PORT);
                box.add("addresses", addresses);
                JsonArray boxes = new JsonArray();
                boxes.add(box);
                JsonObject o = new JsonObject();
                o.add("snappboxes", boxes);
                AppServer.json(r.ex, 200, o);
            }
            case "/health" -> {
                JsonObject o = new JsonObject();
                o.addProperty("status", "UP");
                AppServer.json(r.ex, 200, o);
            }
            default -> {
                if (!(m = BOX_ASSET.matcher(r.path)).matches()) return false;
                JsonObject product = AppServer.products.get(Integer.valueOf(m.group(1)));
                if (product == null) AppServer.json(r.ex, 404, AppServer.error("Unknown asset " + m.group(1)));
                else if (m.group(2) != null) AppServer.send(r.ex, 200, "text/plain", new byte[0]);
                else AppServer.sendFile(r.ex, "files", AppServer.str(product, "file"));
            }
        }
        return true;
    }

    /** Google's authorization-code exchange: any code gives an access token. */
    private static void googleToken(Req r) throws IOException {
        Map<String, String> form = new HashMap<>();
        AppServer.parseForm(r.body, form);
        // Unlike Google's token endpoint, which also checks the client id, client secret and
        // redirect URI and accepts only a code it issued and not yet used, this stub checks only
        // the grant type and that some code is present.
        if (!"authorization_code".equals(form.get("grant_type")) || form.get("code") == null || form.get("code").isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_grant");
            AppServer.json(r.ex, 400, o);
            return;
        }
        String token = "ya29.stub-" + UUID.randomUUID();
        // Tokens stay in this set for the life of the process, so googleSignIn keeps accepting
        // them after the 3599 seconds given in expires_in, whereas Google's access tokens stop
        // working when they expire.
        googleAccessTokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3599);
        AppServer.json(r.ex, 200, o);
    }

    /** AuthenticateUser with provider GOOGLE: finds, creates or attaches the user of a Google id. */
    static void googleSignIn(Req r) throws IOException {
        String googleId = r.q("userId");
        if (googleId == null || googleId.isEmpty() || !googleAccessTokens.contains(r.q("accessToken"))) {
            AppServer.json(r.ex, 401, AppServer.error("Google sign-in failed"));
            return;
        }
        User owner = null;
        for (User u : AppServer.users.values()) if (googleId.equals(u.googleId)) owner = u;
        User current = AppServer.userOf(r.q("authToken"));
        if (current != null && owner != null && owner != current) {
            AppServer.json(r.ex, 409, AppServer.error("This Google account is attached to another user"));
            return;
        }
        User u = current != null ? current : owner;
        if (u == null) {
            u = AppServer.newUser(0, "google-" + googleId, googleId + "@google.example.test", null);
        }
        u.googleId = googleId;
        AppServer.json(r.ex, 200, AppServer.authBody(u));
    }

    /** The web sign-in page: a form that checks the user and hands the token and user hash to snap://signin. */
    private static void webSignIn(Req r) throws IOException {
        String message = "";
        if (r.method.equals("POST")) {
            Map<String, String> form = new HashMap<>();
            AppServer.parseForm(r.body, form);
            User u = AppServer.findUser(form.get("username"));
            if (AppServer.passwordMatches(u, form.get("password"))) {
                String token = AppServer.issueToken(u.id);
                r.ex.getResponseHeaders().set("Location", "snap://signin?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                        + "&user=" + URLEncoder.encode(AppServer.userHash(u), StandardCharsets.UTF_8));
                AppServer.send(r.ex, 302, "text/plain", new byte[0]);
                return;
            }
            message = "<p class=\"error\">Invalid username or password</p>";
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + message + "<form method=\"post\" action=\"/appconnect\">"
                + "<input name=\"username\" placeholder=\"Username or e-mail\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        AppServer.send(r.ex, message.isEmpty() ? 200 : 401, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
