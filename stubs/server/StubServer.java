/*
 * Stand-in for the two servers the app talks to and that cannot be had here: a patient-portal
 * server (log in, patient accesses, organization login settings, terms and conditions, branding
 * files, feature access, custom strings, menus, feed items, health links, web pages) and a phonebook server
 * (the organization list). Its outbox (GET /outbox) stands in for the email and SMS services that
 * deliver two-factor codes. It runs on the JDK's built-in HTTP server, needs no libraries, and
 * computes each answer from the request and its data files in stubs/server/data.
 *
 *   java stubs/server/StubServer.java <port> [dataDir]
 *
 * Port 0 picks a free port; the first line printed is "StubServer listening on <port>".
 * Organization addresses are built from the request's Host header: http://<host>/orgs/<OrgId>/.
 * Calls after log in carry the token "username:ticket:method" in the header X-Epic-Authenticator;
 * the ticket must be one this server handed out for that user and organization.
 *
 * To add an endpoint: one route(...) line in routes() and a handler method. Handlers get a Req
 * (method, path groups, query, headers, body, parsed JSON) and return a Resp.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    // ---- state -------------------------------------------------------------------------------

    static Path dataDir;
    /** ticket -> session */
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /** "org/username" -> accepted terms version */
    static final Map<String, Object> TERMS_ACCEPTED = new ConcurrentHashMap<>();
    /** "org/username" -> the secondary login methods the account last chose (SaveSecondaryLoginSetting) */
    static final Map<String, Map<String, Object>> SECONDARY_LOGIN = new ConcurrentHashMap<>();

    record Session(String org, String username, String ticket) { }

    // ---- routes ------------------------------------------------------------------------------

    interface Handler { Resp handle(Req r) throws Exception; }

    record Route(String method, Pattern path, Handler handler) { }

    static final List<Route> ROUTES = new ArrayList<>();

    static void route(String method, String pathRegex, Handler h) {
        ROUTES.add(new Route(method, Pattern.compile(pathRegex), h));
    }

    static final String ORG = "/orgs/(?<org>[^/]+)/";

    static void routes() {
        // phonebook server
        route("GET", "/(mychart/web|PhonebookCache)/Phonebook/GetPhonebook", StubServer::getPhonebook);
        route("GET", "/(mychart/)?(?<file>orginfo(-\\w+)?\\.xml|pb\\.xml)", StubServer::orgInfoXml);
        // organization login settings (before log in)
        route("GET", ORG + "api/login/GetLoginInformation", StubServer::loginInformation);
        route("GET", ORG + "config/LoginConfiguration\\.xml", StubServer::loginConfigXml);
        // log in and the calls of the login chain
        route("POST", ORG + "api/login/Authenticate", StubServer::authenticate);
        route("POST", ORG + "api/login/GetPatientAccesses", StubServer::patientAccesses);
        route("POST", ORG + "api/login/GetFederatedOIDCLogout", StubServer::federatedLogout);
        route("POST", ORG + "api/twofactor/SendCode", StubServer::sendTwoFactorCode);
        route("POST", ORG + "api/twofactor/VerifyCode", StubServer::verifyTwoFactorCode);
        route("POST", ORG + "api/twofactor/GetTwoFactorInformation", StubServer::twoFactorInformation);
        route("GET", ORG + "api/strings/GetCustomStrings", StubServer::customStrings);
        route("POST", ORG + "web/passwordchange", StubServer::changePassword);
        route("GET", "/outbox", r -> json(200, OUTBOX));
        route("GET", ORG + "api/terms/GetTermsAndConditions", StubServer::getTerms);
        route("POST", ORG + "api/terms/AcceptTermsAndConditions", StubServer::acceptTerms);
        route("GET", ORG + "api/features/GetFeatureAccess", StubServer::featureAccess);
        route("GET", ORG + "api/menus/GetMenu", r -> json(200, authed(r).personFile("menus", r.query("wprId"))));
        route("GET", ORG + "api/feed/GetFeedItems", r -> json(200, authed(r).personFile("feed", r.query("wprId"))));
        // branding files and web pages
        route("POST", ORG + "api/MobileAssets/LoadMobileAssets", StubServer::mobileAssets);
        route("GET", ORG + "(?<file>[\\w-]+/(styles|images)/[\\w.-]+)", StubServer::brandingFile);
        route("GET", "/env/(?<file>[\\w-]+/(styles|images)/[\\w.-]+)", StubServer::brandingFile);
        route("GET", ORG + "web/search", StubServer::searchPage);
        route("GET", ORG + "web/(?<page>\\w+)", StubServer::webPage);
        // the org's own pages for signing up and recovering a username or password (no session)
        route("GET", ORG + "account/(?<page>signup|recoverusername|recoverpassword)", r -> new Resp(200, "text/html",
                "<!DOCTYPE html><html><body><p>" + r.group("org") + " " + r.group("page") + "</p></body></html>"));
        // account settings: the devices logged in to the account
        route("GET", ORG + "api/devices/GetDevices", StubServer::getDevices);
        route("POST", ORG + "api/devices/AddDevice", StubServer::addDevice);
        route("POST", ORG + "api/devices/RemoveDevice", StubServer::removeDevice);
        route("POST", ORG + "api/devices/RemoveAllDevices", StubServer::removeAllDevices);
        route("POST", ORG + "api/devices/SaveSecondaryLoginSetting", r -> { Authed a = authed(r); SECONDARY_LOGIN.put(a.key(), obj(r.json())); return json(200, Map.of("Success", true)); });
        route("GET", ORG + "api/preferences/GetPatientPreferences", StubServer::patientPreferences);
        // web session: the URL of a web page for the signed-in user
        route("POST", ORG + "api/websession/GetLoginToken", r -> webSessionUrl(r, "RedirectUrl"));
        route("POST", ORG + "api/websession/GetMyChartUrl", r -> webSessionUrl(r, "Url"));
        HealthLinks.routes();
    }

    // ---- phonebook ---------------------------------------------------------------------------

    static Resp getPhonebook(Req r) throws IOException {
        Map<String, Object> pb = obj(load("phonebook.json"));
        String lastModified = (String) pb.get("LastModified");
        boolean valid = lastModified.equals(r.query("date"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("CacheValid", valid);
        out.put("LastModified", lastModified);
        out.put("Complete", true);
        out.put("PhonebookXml", valid ? null : phonebookXml(r, pb));
        out.put("OrgIdMappings", pb.get("OrgIdMappings"));
        return json(200, out);
    }

    static Resp orgInfoXml(Req r) throws IOException {
        return new Resp(200, "text/xml", phonebookXml(r, obj(load("phonebook.json"))));
    }

    static String phonebookXml(Req r, Map<String, Object> pb) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<WebServers>\n");
        for (Object o : list(pb.get("Orgs"))) {
            Map<String, Object> org = obj(o);
            String url = orgUrl(r, (String) org.get("OrgId"));
            xml.append("  <WebServer>\n");
            for (Map.Entry<String, Object> e : org.entrySet()) {
                // a relative address (the org's own pages) is on this server, under the org's url
                String value = e.getKey().endsWith("Url") && !String.valueOf(e.getValue()).contains("://") ? url + e.getValue() : String.valueOf(e.getValue());
                xml.append("    <").append(e.getKey()).append('>').append(xmlEscape(value))
                        .append("</").append(e.getKey()).append(">\n");
            }
            xml.append("    <Url>").append(url).append("</Url>\n");
            xml.append("    <ConfigFileUrl>").append(url).append("config/LoginConfiguration.xml</ConfigFileUrl>\n");
            xml.append("  </WebServer>\n");
        }
        return xml.append("</WebServers>\n").toString();
    }

    // ---- organization login settings ---------------------------------------------------------

    static Resp loginInformation(Req r) throws IOException {
        Map<String, Object> org = org(r);
        Map<String, Object> info = new LinkedHashMap<>(obj(org.get("LoginInformation")));
        String lang = r.query("lang") == null ? "en-US" : r.query("lang");
        info.put("Language", lang);
        return json(200, info);
    }

    static Resp loginConfigXml(Req r) throws IOException {
        Map<String, Object> info = obj(org(r).get("LoginInformation"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<LoginConfiguration>\n");
        Map<String, Object> banner = obj(info.get("Banner"));
        if (banner != null) {
            xml.append("  <InfoBanner IsWarningBanner=\"").append(Long.valueOf(3).equals(banner.get("BannerType")))
                    .append("\">\n    <ShortText><String Locale=\"en-US\">").append(xmlEscape((String) banner.get("ShortText")))
                    .append("</String></ShortText>\n    <LongText><String Locale=\"en-US\">")
                    .append(xmlEscape((String) banner.get("LongText"))).append("</String></LongText>\n  </InfoBanner>\n");
        }
        for (String[] part : new String[][]{{"Features", "Features"}, {"Methods", "LoginMethods"}}) {
            xml.append("  <").append(part[1]).append(">\n");
            for (Object o : list(info.get(part[0]))) {
                Map<String, Object> f = obj(o);
                xml.append("    <Feature Uri=\"").append(xmlEscape((String) f.get("Uri"))).append("\"><Name><String Locale=\"en-US\">")
                        .append(xmlEscape((String) f.get("Name"))).append("</String></Name></Feature>\n");
            }
            xml.append("  </").append(part[1]).append(">\n");
        }
        return new Resp(200, "text/xml", xml.append("</LoginConfiguration>\n").toString());
    }

    // ---- log in ------------------------------------------------------------------------------

    static Resp authenticate(Req r) throws IOException {
        Map<String, Object> org = org(r);
        Map<String, Object> body = obj(r.json());
        String authType = String.valueOf(body.get("AuthType"));
        String username = (String) body.get("Username");
        String secret = (String) body.get("Password");
        Map<String, Object> account = null;
        for (Object o : list(load("accounts.json"))) {
            Map<String, Object> a = obj(o);
            if (!org.get("OrgId").equals(a.get("Org"))) continue;
            boolean match = switch (authType) {
                // a device token stands for the account this server issued it to when the device was added
                case "DEVICE_TOKEN" -> secret != null && (org.get("OrgId") + "/" + a.get("Username")).equals(DEVICE_TOKENS.get(secret));
                // an OAuth token stands for the account it was issued to
                case "OAUTH_TOKEN" -> secret != null && secret.equals(a.get("DeviceToken"));
                // a remembered token is the device token or the authenticator a password login handed out
                case "TOKEN" -> secret != null && (secret.equals(a.get("DeviceToken")) || issuedTo(secret, org, a));
                default -> username != null && username.equalsIgnoreCase((String) a.get("Username"))
                        && password(a).equals(secret);
            };
            if (match) { account = a; break; }
        }
        // a biometric login needs the account to have chosen biometrics
        if (account != null && Boolean.TRUE.equals(body.get("UseBiometrics"))
                && !Boolean.TRUE.equals(SECONDARY_LOGIN.getOrDefault(org.get("OrgId") + "/" + account.get("Username"), Map.of()).get("Biometric"))) {
            account = null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (account == null) {
            out.put("Status", "Failed");
            return json(200, out);
        }
        String user = (String) account.get("Username");
        String ticket = UUID.randomUUID().toString();
        SESSIONS.put(ticket, new Session((String) org.get("OrgId"), user, ticket));
        // a login that needs two-factor verification waits for a code ("" until one is sent)
        if (List.of("Required", "EnrollmentRequired").contains(obj(account.get("LoginConfig")).get("TwoFactorStatus"))) TWO_FACTOR_CODES.put(ticket, "");

        // a changed password is no longer expired
        out.put("Status", PASSWORDS.containsKey(org.get("OrgId") + "/" + user) ? "Success" : account.getOrDefault("Status", "Success"));
        out.putAll(obj(account.get("User")));
        out.put("AuthUsername", user);
        out.put("Ticket", ticket);
        out.put("Method", 1);
        out.put("HomeURL", orgUrl(r, (String) org.get("OrgId")));
        out.putAll(obj(org.get("ServerConfig")));
        Object accepted = TERMS_ACCEPTED.get(org.get("OrgId") + "/" + user);
        Map<String, Object> terms = obj(org.get("Terms"));
        // terms already accepted in their current version are not shown again
        if (terms == null || (accepted != null && accepted.equals(terms.get("Version")))) out.put("ShowTerms", 0);
        else out.put("ShowTerms", accepted == null ? 1 : 2);
        out.putAll(obj(account.get("LoginConfig")));
        // an enrolled account is asked for a code at the destinations it enrolled with
        if ("EnrollmentRequired".equals(out.get("TwoFactorStatus")) && TWO_FACTOR_ENROLLED.contains(org.get("OrgId") + "/" + user)) {
            Map<String, Object> details = twoFactorDetails(account);
            @SuppressWarnings("unchecked") List<String> destinations = (List<String>) details.remove("AllowedDestinations");
            out.put("TwoFactorStatus", "Required");
            out.put("TwoFactorAllowedDestinations", String.join(",", destinations));
            out.putAll(details);
        }
        return json(200, out).header("X-Epic-Authenticator", user + ":" + ticket + ":1");
    }

    /** "org/username" -> the password the account changed to on the password page */
    static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    static String password(Map<String, Object> account) {
        return PASSWORDS.getOrDefault(account.get("Org") + "/" + account.get("Username"), String.valueOf(account.get("Password")));
    }

    /** The password page's form (url-encoded CurrentPassword, NewPassword): a change answers with the "passwordchanged" page. */
    static Resp changePassword(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, String> form = new LinkedHashMap<>();
        for (String kv : r.body.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) form.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        String current = form.get("CurrentPassword"), next = form.getOrDefault("NewPassword", "");
        if (!password(a.account()).equals(current) || next.isEmpty() || next.equals(current)) {
            return new Resp(400, "text/html", "<html><body>The password was not changed.</body></html>");
        }
        PASSWORDS.put(a.key(), next);
        return new Resp(303, "text/html", "").header("Location", orgUrl(r, a.session().org()) + "web/passwordchanged");
    }

    /** Whether the authenticator "username:ticket:method" holds a ticket this server handed out to the account. */
    static boolean issuedTo(String authenticator, Map<String, Object> org, Map<String, Object> account) {
        String[] parts = authenticator.split(":");
        Session s = parts.length < 2 ? null : SESSIONS.get(parts[1]);
        return s != null && s.org().equals(org.get("OrgId")) && s.username().equals(account.get("Username"));
    }

    static Resp patientAccesses(Req r) throws IOException {
        Authed a = authed(r);
        Object proxies = a.account().get("Proxies");
        return json(200, proxies == null ? List.of() : proxies);
    }

    static Resp federatedLogout(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("MobileLogoutUrl", orgUrl(r, a.session().org()) + "web/logout?user=" + a.session().username());
        return json(200, out);
    }

    // ---- two-factor verification -------------------------------------------------------------

    /** ticket -> the code last sent for a login that waits for two-factor verification */
    static final Map<String, String> TWO_FACTOR_CODES = new ConcurrentHashMap<>();
    /** "org/username" of the accounts that verified a code: one that had to enroll is enrolled from then on */
    static final Set<String> TWO_FACTOR_ENROLLED = ConcurrentHashMap.newKeySet();
    /** Stand-in for the email and SMS services: the messages they would deliver, oldest first (GET /outbox). */
    static final List<Object> OUTBOX = new CopyOnWriteArrayList<>();

    /** Sends a new random code to the account's address for the destination ("email" or "sms"). */
    static Resp sendTwoFactorCode(Req r) throws IOException {
        Authed a = authed(r);
        Object address = a.account().get("email".equals(obj(r.json()).get("Destination")) ? "Email" : "Phone");
        if (!TWO_FACTOR_CODES.containsKey(a.session().ticket()) || address == null) return json(400, Map.of("Error", "no code to send"));
        String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        TWO_FACTOR_CODES.put(a.session().ticket(), code);
        OUTBOX.add(Map.of("To", address, "Text", "Your verification code is " + code));
        return json(200, Map.of("Success", true));
    }

    static Resp twoFactorInformation(Req r) throws IOException {
        return json(200, twoFactorDetails(authed(r).account()));
    }

    /** The account's two-factor details: the destinations it has an address for, each address masked. */
    static Map<String, Object> twoFactorDetails(Map<String, Object> account) {
        String email = (String) account.get("Email"), phone = (String) account.get("Phone");
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> destinations = new ArrayList<>();
        if (email != null) { destinations.add("email"); out.put("MaskedEmail", email.charAt(0) + "****" + email.substring(email.indexOf('@'))); }
        if (phone != null) { destinations.add("sms"); out.put("MaskedPhone", "***-**" + phone.substring(phone.length() - 2)); }
        out.put("AllowedDestinations", destinations);
        return out;
    }

    static Resp verifyTwoFactorCode(Req r) throws IOException {
        Authed a = authed(r);
        String code = TWO_FACTOR_CODES.get(a.session().ticket());
        boolean ok = code != null && !code.isEmpty() && code.equals(obj(r.json()).get("Code"));
        if (ok) {
            TWO_FACTOR_CODES.remove(a.session().ticket());
            TWO_FACTOR_ENROLLED.add(a.key());
        }
        return json(200, Map.of("Success", ok));
    }

    // ---- terms and conditions ----------------------------------------------------------------

    static Resp getTerms(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, Object> terms = obj(org(r).get("Terms"));
        if (terms == null) return json(404, Map.of("Error", "no terms"));
        return json(200, terms);
    }

    static Resp acceptTerms(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, Object> terms = obj(org(r).get("Terms"));
        // Without a version the terms the server holds now are the ones accepted.
        Object version = obj(r.json()).getOrDefault("Version", terms == null ? null : terms.get("Version"));
        if (terms == null || !terms.get("Version").equals(version)) {
            return json(409, Map.of("Error", "terms version not current"));
        }
        TERMS_ACCEPTED.put(a.session().org() + "/" + a.session().username(), version);
        return json(200, Map.of("Success", true));
    }

    /**
     * The organization's own wording of the app's strings (by the app's names), in the language asked for, else its
     * default. Like its branding, they are the organization's, not the user's: the login chain loads them before two-factor.
     */
    static Resp customStrings(Req r) throws IOException {
        Map<String, Object> org = org(r);
        Map<String, Object> byLang = org.get("CustomStrings") == null ? Map.of() : obj(org.get("CustomStrings"));
        Object lang = r.query("lang") != null && byLang.containsKey(r.query("lang")) ? r.query("lang") : obj(org.get("ServerConfig")).get("DefaultLocale");
        return json(200, byLang.getOrDefault(String.valueOf(lang), Map.of()));
    }

    // ---- feature access -------------------------------------------------------

    static Resp featureAccess(Req r) throws IOException {
        Authed a = authed(r);
        return json(200, a.account().getOrDefault("FeatureAccess", Map.of()));
    }

    // ---- branding and web pages --------------------------------------------------------------

    /** The organization's branding files, naming only those that it or the shared folder holds. */
    static Resp mobileAssets(Req r) throws IOException {
        String lang = r.query("lang") == null ? "en-US" : r.query("lang");
        Map<String, Object> out = new LinkedHashMap<>();
        if (Files.exists(brandingPath(r.group("org"), "brandingsettings.css"))) out.put("BrandingSettings", lang + "/styles/brandingsettings.css");
        if (Files.exists(brandingPath(r.group("org"), "background_mobile.png"))) out.put("BackgroundImage", lang + "/images/background_mobile.png");
        out.put("BaseImageDirectory", lang + "/images/");
        return json(200, out);
    }

    /** An organization's own copy wins over the shared one. */
    static Path brandingPath(String org, String name) {
        Path p = dataDir.resolve("branding").resolve(org == null ? "" : org).resolve(name);
        return org == null || !Files.exists(p) ? dataDir.resolve("branding").resolve(name) : p;
    }

    static Resp brandingFile(Req r) throws IOException {
        String file = r.group("file");
        String name = file.substring(file.lastIndexOf('/') + 1);
        Path p = brandingPath(r.group("org"), name);
        if (!Files.exists(p)) return new Resp(404, "text/plain", "not found: " + file);
        String type = name.endsWith(".css") ? "text/css" : name.endsWith(".svg") ? "image/svg+xml"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Resp(200, type, Files.readAllBytes(p));
    }

    /** The search page: the search-as-you-type view, or (with q) the account's menu items and feed items that hold q. */
    static Resp searchPage(Req r) throws IOException {
        Authed a = authed(r);
        String q = r.query("q");
        StringBuilder results = new StringBuilder();
        if (q != null && !q.isEmpty()) {
            for (String kind : List.of("menus", "feed")) {
                for (Object item : list(obj(a.accountFile(kind)).get("Items"))) {
                    String title = String.valueOf(obj(item).get("Title"));
                    if (title.toLowerCase().contains(q.toLowerCase())) results.append("<li>").append(title).append("</li>");
                }
            }
        }
        String html = Files.readString(dataDir.resolve("pages/search.html")).replace("{{q}}", q == null ? "" : q.replace("<", "&lt;"))
                .replace("{{results}}", results.toString());
        return new Resp(200, "text/html", html);
    }

    static Resp webPage(Req r) throws IOException {
        if (r.group("page").equals("logout")) return new Resp(200, "text/html", Files.readString(dataDir.resolve("pages/logout.html")));
        Authed a = authed(r);
        Path p = dataDir.resolve("pages").resolve(r.group("page") + ".html");
        if (!Files.exists(p)) return new Resp(404, "text/html", "<html><body>No page " + r.group("page") + "</body></html>");
        String html = Files.readString(p).replace("{{name}}", String.valueOf(obj(a.account().get("User")).get("Name")))
                .replace("{{org}}", a.session().org());
        return new Resp(200, "text/html", html);
    }

    /** {key: <org>/web/<page>?<parameters>} for the Activity of the request; "init" opens the home page. */
    static Resp webSessionUrl(Req r, String key) throws IOException {
        Authed a = authed(r);
        Map<String, Object> sent = obj(r.json());
        String activity = String.valueOf(sent.get("Activity"));
        // Track My Health pages live at the server's root: /app/track-my-health/...
        StringBuilder url = new StringBuilder("trackmyhealth".equals(activity) ? "http://" + r.header("Host") + "/app/track-my-health"
                : orgUrl(r, a.session().org()) + "web/" + ("init".equals(activity) ? "home" : activity));
        Map<String, Object> params = sent.get("Parameters") == null ? Map.of() : obj(sent.get("Parameters"));
        String sep = "?";
        // the search page opens on its search-as-you-type view
        if ("search".equals(activity)) { url.append("?view=search-as-you-type"); sep = "&"; }
        for (Map.Entry<String, Object> p : params.entrySet()) {
            url.append(sep).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(p.getValue()), StandardCharsets.UTF_8));
            sep = "&";
        }
        return json(200, Map.of(key, url.toString()));
    }

    // ---- account settings ------------------------------------------------------------------------

    /** "org/username" -> the devices logged in to that account (from the account's "Devices" at first) */
    static final Map<String, List<Object>> DEVICES = new ConcurrentHashMap<>();
    /** device token -> "org/username" of the account the device was added to */
    static final Map<String, String> DEVICE_TOKENS = new ConcurrentHashMap<>();

    static List<Object> devices(Authed a) {
        return DEVICES.computeIfAbsent(a.key(), k -> new ArrayList<>(a.account().get("Devices") == null ? List.of() : list(a.account().get("Devices"))));
    }

    static Resp getDevices(Req r) throws IOException {
        Authed a = authed(r);
        return json(200, Map.of("Devices", devices(a)));
    }

    static Resp addDevice(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, Object> sent = obj(r.json());
        List<Object> devices = devices(a);
        devices.removeIf(d -> String.valueOf(obj(d).get("Uid")).equals(String.valueOf(sent.get("DeviceId"))));
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("Uid", sent.get("DeviceId"));
        device.put("Name", sent.get("Name"));
        device.put("PushStatus", "OFF");
        devices.add(device);
        String token = UUID.randomUUID().toString();
        DEVICE_TOKENS.put(token, a.key());
        return json(200, Map.of("Status", "ADD_DEVICE_SUCCEEDED", "DeviceToken", token));
    }

    static Resp removeDevice(Req r) throws IOException {
        Authed a = authed(r);
        Object uid = obj(r.json()).get("Uid");
        boolean removed = devices(a).removeIf(d -> String.valueOf(obj(d).get("Uid")).equals(String.valueOf(uid)));
        return removed ? json(200, Map.of("Success", true)) : json(404, Map.of("Error", "no device " + uid));
    }

    static Resp removeAllDevices(Req r) throws IOException {
        Authed a = authed(r);
        devices(a).clear();
        return json(200, Map.of("Success", true));
    }

    static Resp patientPreferences(Req r) throws IOException {
        Authed a = authed(r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Email", a.account().getOrDefault("Email", ""));
        out.put("Phone", a.account().getOrDefault("Phone", ""));
        return json(200, out);
    }

    // ---- health links ------------------------------------------------------------------------

    /**
     * Health data links of devices to accounts, per organization. The rows each source offers come
     * from data/healthlinks.json; links and the readings sent for them are kept in memory.
     */
    static final class HealthLinks {
        /** linkId -> {org, user, source, deviceName, platform, serverToken} */
        static final Map<String, Map<String, Object>> LINKS = new ConcurrentHashMap<>();
        /** linkId -> "row/time" -> reading */
        static final Map<String, Map<String, Map<String, Object>>> READINGS = new ConcurrentHashMap<>();

        static void routes() {
            route("GET", ORG + "healthlinks/account", HealthLinks::account);
            route("POST", ORG + "healthlinks/authorize", HealthLinks::authorize);
            route("POST", ORG + "healthlinks/link", HealthLinks::link);
            route("POST", ORG + "healthlinks/savelink", HealthLinks::saveLink);
            route("POST", ORG + "healthlinks/unlink", HealthLinks::unlink);
            route("GET", ORG + "healthlinks/syncdata", HealthLinks::syncData);
            route("POST", ORG + "healthlinks/readings", HealthLinks::upload);
            route("GET", ORG + "healthlinks/readings", HealthLinks::stored);
            route("GET", "/app/track-my-health(?<rest>/[\\w/-]*)?", HealthLinks::trackMyHealthPage);
        }

        static Resp account(Req r) throws IOException {
            Map<String, Object> source = obj(obj(load("healthlinks.json")).get(r.query("source")));
            if (source == null) return json(404, Map.of("Error", "unknown source " + r.query("source")));
            Map<String, Object> out = new LinkedHashMap<>(source);
            Map<String, Object> link = LINKS.get(String.valueOf(r.query("linkId")));
            boolean linked = link != null && r.group("org").equals(link.get("org")) && r.query("source").equals(link.get("source"));
            out.put("syncStatus", Map.of("ready", linked, "enabled", linked));
            String user = r.query("user") != null && !r.query("user").isEmpty() ? r.query("user") : linked ? (String) link.get("user") : null;
            List<Object> devices = new ArrayList<>();
            LINKS.forEach((id, other) -> {
                if (!id.equals(r.query("linkId")) && other.get("user").equals(user) && other.get("source").equals(r.query("source"))
                        && other.get("org").equals(r.group("org"))) {
                    devices.add(Map.of("id", id, "name", other.get("deviceName"), "subtitle", "", "platform", other.get("platform")));
                }
            });
            out.put("linkedDevices", devices);
            return json(200, out);
        }

        /** Tokens for a Google server auth code, derived from it. */
        static Resp authorize(Req r) {
            String code = String.valueOf(obj(r.json()).get("authCode"));
            if (code.isEmpty() || "null".equals(code)) return json(400, Map.of("Error", "no auth code"));
            String digest = Integer.toHexString((r.group("org") + "/" + code).hashCode());
            return json(200, Map.of("refreshToken", "rt-" + digest, "serverToken", "st-" + digest, "timestamp", System.currentTimeMillis()));
        }

        static Resp link(Req r) {
            Map<String, Object> body = obj(r.json());
            String id = "L" + UUID.randomUUID().toString().substring(0, 8);
            Map<String, Object> link = new ConcurrentHashMap<>();
            link.put("org", r.group("org"));
            for (String key : new String[]{"user", "source", "deviceName", "platform"}) link.put(key, String.valueOf(body.get(key)));
            LINKS.put(id, link);
            return json(200, Map.of("linkId", id));
        }

        static Resp saveLink(Req r) {
            Map<String, Object> body = obj(r.json());
            Map<String, Object> link = LINKS.get(String.valueOf(body.get("linkId")));
            if (link == null) return json(404, Map.of("Error", "unknown link"));
            link.put("serverToken", String.valueOf(body.get("serverToken")));
            return json(200, Map.of("linkId", body.get("linkId")));
        }

        /** The id is a link id (another device) or a user identifier (that user's links of the source). */
        static Resp unlink(Req r) {
            Map<String, Object> body = obj(r.json());
            String id = String.valueOf(body.get("id"));
            String source = String.valueOf(body.get("source"));
            boolean removed = LINKS.remove(id) != null || LINKS.entrySet().removeIf(e -> e.getValue().get("user").equals(id)
                    && e.getValue().get("source").equals(source) && e.getValue().get("org").equals(r.group("org")));
            return removed ? json(200, Map.of("id", id)) : json(404, Map.of("Error", "no link for " + id));
        }

        /** The time of the newest reading held per row of the link. */
        static Resp syncData(Req r) {
            Map<String, Object> latest = new LinkedHashMap<>();
            READINGS.getOrDefault(String.valueOf(r.query("linkId")), Map.of()).values().forEach(reading ->
                    latest.merge(String.valueOf(reading.get("row")), ((Number) reading.get("time")).longValue(),
                            (x, y) -> Math.max(((Number) x).longValue(), ((Number) y).longValue())));
            return json(200, Map.of("latest", latest));
        }

        /** Keeps the readings of a known link, one per row and time. */
        static Resp upload(Req r) {
            Map<String, Object> body = obj(r.json());
            String linkId = String.valueOf(body.get("linkId"));
            if (!LINKS.containsKey(linkId)) return json(200, Map.of("result", "DISCONNECTED"));
            Map<String, Map<String, Object>> stored = READINGS.computeIfAbsent(linkId, k -> new ConcurrentHashMap<>());
            int valid = 0, total = 0;
            for (Object o : list(body.get("readings"))) {
                Map<String, Object> reading = obj(o);
                total++;
                if (reading.get("row") instanceof Number && reading.get("time") instanceof Number
                        && reading.get("value") != null && !String.valueOf(reading.get("value")).isEmpty()) {
                    stored.put(reading.get("row") + "/" + reading.get("time"), reading);
                    valid++;
                }
            }
            String result = valid == total ? "SUCCESS" : valid > 0 ? "PARTIAL_SUCCESS" : "INVALID_DATA";
            return json(200, Map.of("result", result, "stored", valid));
        }

        static Resp stored(Req r) {
            return json(200, new ArrayList<>(READINGS.getOrDefault(String.valueOf(r.query("linkId")), Map.of()).values()));
        }

        /** The Track My Health page: what the app said of the device, and deep links to Health Links. */
        static Resp trackMyHealthPage(Req r) {
            String platform = xmlEscape(r.query("devicePlatform"));
            String available = xmlEscape(r.query("healthConnectAvailable"));
            String html = "<!DOCTYPE html><html><head><title>Track My Health</title></head><body><h1>Track My Health</h1>"
                    + "<p id=\"devicePlatform\">" + platform + "</p><p id=\"healthConnectAvailable\">" + available + "</p>"
                    + "<p><a href=\"epichttp://HEALTH_LINKS?sourceWorkflow=other\">Connect a health app</a></p>"
                    + ("true".equals(available) ? "<p><a href=\"epichttp://HEALTH_CONNECT_ONBOARDING\">Use Health Connect</a></p>" : "")
                    + (r.group("rest") == null ? "<p><a href=\"track-my-health/connection-details?devicePlatform=" + platform
                    + "&amp;healthConnectAvailable=" + available + "\">Connection details</a></p>" : "")
                    + "</body></html>";
            return new Resp(200, "text/html", html);
        }
    }

    // ---- helpers for handlers ----------------------------------------------------------------

    record Authed(Session session, Map<String, Object> account) {
        String key() { return session.org() + "/" + session.username(); }

        Object accountFile(String kind) throws IOException {
            Object perAccount = account.get(kind);
            return perAccount != null ? perAccount : obj(load(kind + ".json")).get(session.org());
        }

        /** The file of one of the account's proxies (by AccountID), else the account's own. */
        Object personFile(String kind, String accountId) throws IOException {
            Object proxies = account.get("Proxies");
            for (Object p : proxies == null ? List.of() : list(proxies)) {
                Map<String, Object> proxy = obj(p);
                if (String.valueOf(proxy.get("AccountID")).equals(accountId)) {
                    return proxy.get(kind) != null ? proxy.get(kind) : Map.of("Items", List.of());
                }
            }
            return accountFile(kind);
        }
    }

    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    /** The session of the token in X-Epic-Authenticator; refuses the call with 401 otherwise. */
    static Authed authed(Req r) throws IOException {
        String token = r.header("X-Epic-Authenticator");
        String[] parts = token == null ? new String[0] : token.split(":");
        Session s = parts.length == 3 ? SESSIONS.get(parts[1]) : null;
        String org = r.group("org");
        if (s == null || !s.username().equalsIgnoreCase(parts[0]) || (org != null && !org.equals(s.org()))) {
            throw new Refused(401, "invalid or missing ticket");
        }
        if (TWO_FACTOR_CODES.containsKey(s.ticket()) && !r.path.contains("/api/twofactor/")) throw new Refused(401, "two-factor verification pending");
        for (Object o : list(load("accounts.json"))) {
            Map<String, Object> a = obj(o);
            if (s.org().equals(a.get("Org")) && s.username().equals(a.get("Username"))) return new Authed(s, a);
        }
        throw new Refused(401, "unknown account");
    }

    static Map<String, Object> org(Req r) throws IOException {
        String id = r.group("org");
        for (Object o : list(obj(load("phonebook.json")).get("Orgs"))) {
            if (id.equals(obj(o).get("OrgId"))) {
                Map<String, Object> org = new LinkedHashMap<>(obj(o));
                Map<String, Object> settings = obj(obj(load("orgsettings.json")).get(id));
                if (settings != null) org.putAll(settings);
                return org;
            }
        }
        throw new Refused(404, "unknown organization " + id);
    }

    static String orgUrl(Req r, String orgId) {
        return "http://" + r.header("Host") + "/orgs/" + orgId + "/";
    }

    static Object load(String name) throws IOException {
        return Json.parse(Files.readString(dataDir.resolve(name)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }

    static String xmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=utf-8", Json.write(body));
    }

    // ---- request / response ------------------------------------------------------------------

    static final class Req {
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange ex;
        final String body;
        Matcher match;
        private Object json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String query(String name) { return query.get(name); }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String group(String name) {
            try { return match.group(name); } catch (IllegalArgumentException e) { return null; }
        }

        Object json() {
            if (json == null) json = body.isBlank() ? new LinkedHashMap<>() : Json.parse(body);
            return json;
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }

        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        Resp header(String name, String value) { headers.put(name, value); return this; }
    }

    static void dispatch(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req(ex);
            resp = null;
            for (Route route : ROUTES) {
                Matcher m = route.path().matcher(req.path);
                if (route.method().equals(req.method) && m.matches()) {
                    req.match = m;
                    resp = route.handler().handle(req);
                    break;
                }
            }
            if (resp == null) resp = json(404, Map.of("Error", "no route for " + req.method + " " + req.path));
        } catch (Refused e) {
            resp = json(e.status, Map.of("Error", e.getMessage()));
        } catch (Exception e) {
            resp = json(500, Map.of("Error", String.valueOf(e)));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath();
        routes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::dispatch);
        server.start();
        System.out.println("StubServer listening on " + server.getAddress().getPort());
    }

    // ---- a small JSON reader and writer (objects keep their key order) -----------------------

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) b.append(',');
                    write(b, l.get(k));
                }
                b.append(']');
            } else b.append(v);
        }
    }
}
