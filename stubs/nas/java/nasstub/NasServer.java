/*
 * Stand-in (test scope): a small working replacement of the NAS that the app's SDK talks to, on loopback.
 * No NAS runs here. It serves the system login (with two-step verification), system info, the app center
 * status of the mail app, the mail app's API (api.php / filemanager.php), share links, and answers the LAN
 * discovery packet on a UDP port. Data: NasStore, seeded from stubs/nas/seed.json; shares: stubs/nas/share.
 * Wire format: the same that com.zendavel.qdk.* sends and reads (status 1 = ok, else the error code).
 *
 * Run alone: java -cp <test class path> nasstub.NasServer [httpPort [httpsPort [udpPort]]]
 */
package nasstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NasServer {

    static final File HOME = new File(System.getProperty("nasstub.home", "stubs/nas"));
    private static final ObjectMapper JSON = new ObjectMapper();

    private final NasStore store;
    private HttpServer http;
    private HttpsServer https;
    private DatagramSocket udp;
    private Thread udpThread;

    public NasServer() throws IOException {
        store = new NasStore(new File(HOME, "seed.json"), new File(HOME, "share"));
    }

    public NasStore store() { return store; }

    public int getPort() { return http.getAddress().getPort(); }

    public int getSslPort() { return https.getAddress().getPort(); }

    public int getUdpPort() { return udp.getLocalPort(); }

    /** Starts HTTP, HTTPS (self-signed certificate) and the discovery answer on loopback; 0 takes a free port. */
    public static NasServer start(int httpPort, int httpsPort, int udpPort) throws Exception {
        NasServer s = new NasServer();
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.http.createContext("/", ex -> s.handle(ex, false));
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.https.createContext("/", ex -> s.handle(ex, true));
        s.https.setExecutor(Executors.newCachedThreadPool());
        s.https.start();
        s.udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        s.udpThread = new Thread(s::answerDiscovery, "nas-discovery");
        s.udpThread.setDaemon(true);
        s.udpThread.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        udp.close();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HOME, "nas.p12"))) {
            ks.load(in, "nasstub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "nasstub".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        int[] p = new int[3];
        for (int i = 0; i < args.length && i < 3; i++) p[i] = Integer.parseInt(args[i]);
        NasServer s = start(p[0], p[1], p[2]);
        System.out.println("NAS replacement on 127.0.0.1: http " + s.getPort() + ", https " + s.getSslPort() + ", discovery udp " + s.getUdpPort());
    }

    // ---- LAN discovery ----

    private void answerDiscovery() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
                if (!req.startsWith("LMDISCOVER/1 SEARCH")) continue;
                String answer = "LMDISCOVER/1 ANSWER " + store.mac + "\nname=" + store.hostname + "\nmodel=" + store.model
                        + "\ndisplay_model=" + store.displayModel + "\nfw_version=" + store.firmware + "\nfw_build=\nlan_ip=127.0.0.1"
                        + "\nsystem_port=" + getPort() + "\nsystem_ssl_port=" + getSslPort() + "\nweb_port=" + getPort()
                        + "\nweb_ssl_port=" + getSslPort() + "\ncuid=" + store.cuid + "\nmycloudnas=\n";
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // ---- HTTP ----

    static class Request {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final boolean secure;
        byte[] body = new byte[0];
        String contentType = "";

        Request(boolean secure) { this.secure = secure; }

        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String get(String key, String def) {
            String v = get(key);
            return v == null ? def : v;
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (Exception e) {
                return def;
            }
        }

        List<String> list(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<>() : v;
        }
    }

    static class Reply {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
    }

    static void parse(String query, Map<String, List<String>> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        Reply reply;
        try {
            Request req = new Request(secure);
            parse(ex.getRequestURI().getRawQuery(), req.params);
            req.body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            req.contentType = ct == null ? "" : ct;
            if (req.contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            String path = ex.getRequestURI().getPath();
            synchronized (store) {
                reply = route(path, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(status(0).put("error_msg", String.valueOf(e)));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(String path, Request req) throws IOException {
        switch (path) {
            case "/cgi-bin/authLogin.cgi":
                return authLogin(req);
            case "/cgi-bin/sysinfo.cgi":
                return sysInfo(req);
            case "/cgi-bin/appcenter.cgi":
                return appCenter(req);
            case "/share.cgi":
                return shareLink(req);
            case "/qmail/mailapi/api.php":
            case "/qmail/mailapi/filemanager.php":
                if (!store.mailAppEnabled) {
                    Reply r = json(status(116));
                    r.code = 404;
                    return r;
                }
                return path.endsWith("api.php") ? mailApi(req) : fileManager(req);
            default:
                Reply r = json(status(2));
                r.code = 404;
                return r;
        }
    }

    static ObjectNode status(int status) {
        ObjectNode o = JSON.createObjectNode();
        o.put("status", status);
        return o;
    }

    static Reply json(JsonNode node) {
        Reply r = new Reply();
        r.body = node.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply bytes(byte[] data, String type) {
        Reply r = new Reply();
        r.body = data;
        r.type = type;
        return r;
    }

    static Reply notFound() {
        Reply r = json(status(0));
        r.code = 404;
        return r;
    }

    // ---- system ----

    private Reply authLogin(Request req) {
        String action = req.get("action", "login");
        if ("logout".equals(action)) {
            store.sessions.remove(req.get("sid", ""));
            return json(status(1));
        }
        if ("login".equals(action) && store.forceSsl && !req.secure) {
            return json(status(129).put("redirect_ip", "127.0.0.1").put("redirect_port", String.valueOf(getSslPort())));
        }
        String name = req.get("user", "");
        if (name.isEmpty()) return json(status(2));
        NasStore.User user = store.users.get(name);
        if (user == null || !user.password.equals(req.get("pwd", ""))) return json(status(3));
        if (user.passwordExpired) return json(status(4));
        if (user.resetAdmin) return json(status(5));
        switch (action) {
            case "send_mail":
                if (user.email == null || user.email.isEmpty()) return json(status(151));
                if (user.emergencyTryCount >= user.emergencyTryLimit) {
                    return json(status(150).put("emergency_try_count", user.emergencyTryCount).put("emergency_try_limit", user.emergencyTryLimit));
                }
                user.emergencyTryCount++;
                user.twoStepCode = store.newCode();
                // The security code is not mailed here: it is only printed to standard output,
                // unlike a NAS, which sends it to the user's address. Whoever runs this server or
                // a test reads the code from the console and sends it back as security_code.
                System.out.println("NAS replacement: security code for " + user.name + " mailed to " + user.email + ": " + user.twoStepCode);
                return json(status(1).put("emergency_try_count", user.emergencyTryCount).put("emergency_try_limit", user.emergencyTryLimit));
            case "get_question":
                if (user.twoStepQuestion == null) return json(status(2));
                return json(status(1).put("question", user.twoStepQuestion));
            case "login":
                break;
            default:
                return json(status(2));
        }
        if (user.twoStepCode == null && user.forceTwoStep) return json(status(134));
        if (user.twoStepCode != null) {
            String qtoken = req.get("qtoken", "");
            boolean passed = !qtoken.isEmpty() && user.name.equals(store.qtokens.get(qtoken));
            String code = req.get("security_code");
            String answer = req.get("security_answer");
            if (code != null && code.trim().equals(user.twoStepCode)) passed = true;
            if (answer != null && answer.trim().equalsIgnoreCase(user.twoStepAnswer.trim())) passed = true;
            if (!passed) {
                return json(status(49).put("lost_phone", user.lostPhone ? 1 : 0)
                        .put("emergency_try_count", user.emergencyTryCount).put("emergency_try_limit", user.emergencyTryLimit));
            }
        }
        String sid = store.newToken();
        store.sessions.put(sid, user.name);
        String qtoken = "";
        if ("1".equals(req.get("remember"))) {
            qtoken = store.newToken();
            store.qtokens.put(qtoken, user.name);
        }
        return json(status(1).put("sid", sid).put("user", user.name).put("is_admin", user.admin ? 1 : 0).put("qtoken", qtoken));
    }

    private NasStore.User sessionUser(Request req) {
        String name = store.sessions.get(req.get("sid", ""));
        return name == null ? null : store.users.get(name);
    }

    private Reply sysInfo(Request req) {
        NasStore.User user = sessionUser(req);
        // without a session: only what the discovery answer tells anyone (id, firmware, model)
        ObjectNode o = status(1).put("cuid", store.cuid).put("firmware", store.firmware).put("model", store.model)
                .put("display_model", store.displayModel).put("hostname", store.hostname);
        if (user == null) return json(o);
        return json(o.put("is_admin", user.admin ? 1 : 0).put("hal", store.hal).put("zfs", store.zfs));
    }

    private Reply appCenter(Request req) {
        NasStore.User user = sessionUser(req);
        if (user == null) return json(status(3));
        String func = req.get("func", "");
        if (!"get_status".equals(func) && !user.admin) return json(status(3));
        switch (func) {
            case "get_status": {
                int percent = -1;
                if (store.mailAppInstallStep >= 0) {
                    // an install in progress moves one step on per poll: 0 queued, 1 downloading, 2 downloaded, 3 installing, 5 done
                    int[] steps = {0, 1, 1, 2, 3, 5};
                    int step = steps[Math.min(store.mailAppInstallStep, steps.length - 1)];
                    percent = step == 1 ? 50 * store.mailAppInstallStep : -1;
                    store.mailAppInstallStep++;
                    if (step == 5) {
                        store.mailAppInstallStep = -1;
                        store.mailAppInstalled = true;
                        store.mailAppEnabled = true;
                    }
                    return json(status(1).put("name", "qmail").put("installed", step == 5 ? 1 : 0).put("enabled", step == 5 ? 1 : 0)
                            .put("qpkg_status", step).put("download_percent", step == 1 ? percent : -1)
                            .put("install_percent", step == 5 ? 100 : -1).put("version", store.mailAppVersion));
                }
                return json(status(1).put("name", "qmail").put("installed", store.mailAppInstalled ? 1 : 0)
                        .put("enabled", store.mailAppEnabled ? 1 : 0).put("qpkg_status", store.mailAppInstalled ? 5 : -1)
                        .put("download_percent", percent).put("install_percent", percent).put("version", store.mailAppVersion));
            }
            case "enable":
                if (!store.mailAppInstalled) return json(status(2));
                store.mailAppEnabled = true;
                return json(status(1));
            case "install":
                if (store.mailAppInstalled) return json(status(2));
                store.mailAppInstallStep = 0;
                return json(status(1));
            case "available_apps": {
                ObjectNode o = status(1);
                o.putArray("apps").addObject().put("name", "qmail").put("install_to_volume_selectable", store.installToVolumeSelectable);
                return json(o);
            }
            case "volumes": {
                ObjectNode o = status(1);
                o.set("volumes", store.volumes);
                return json(o);
            }
            case "pools": {
                ObjectNode o = status(1);
                o.set("pools", store.pools);
                return json(o);
            }
            default:
                return json(status(2));
        }
    }

    private Reply shareLink(Request req) throws IOException {
        File f = store.shareLinks.get(req.get("ssid", ""));
        if (f == null || !f.isFile()) return notFound();
        return bytes(Files.readAllBytes(f.toPath()), mimeType(f.getName()));
    }

    // ---- mail API ----

    private Reply mailApi(Request req) throws IOException {
        String func = req.get("func", "");
        if ("login".equals(func)) {
            if (store.forceSsl && !req.secure) {
                return json(status(129).put("redirect_ip", "127.0.0.1").put("redirect_port", String.valueOf(getSslPort())));
            }
            String userName = req.get("ssid") != null ? store.sessions.get(req.get("ssid")) : null;
            if (userName == null && req.get("user") != null) {
                NasStore.User u = store.users.get(req.get("user"));
                if (u != null && u.password.equals(req.get("pwd", "")) && u.twoStepCode == null) userName = u.name;
            }
            if (userName == null) return json(status(3));
            NasStore.User u = store.users.get(userName);
            String sid = req.get("ssid") != null ? req.get("ssid") : store.newToken();
            store.sessions.put(sid, userName);
            return json(status(1).put("sid", sid).put("user", userName).put("is_admin", u.admin ? 1 : 0)
                    .put("app_version", store.mailAppVersion).put("builtin_firmware_version", store.firmware)
                    .put("model_name", store.model).put("display_model_name", store.displayModel));
        }
        NasStore.User user = sessionUser(req);
        if (user == null) return json(status(3));
        switch (func) {
            case "logout":
                store.sessions.remove(req.get("sid"));
                return json(status(1));
            case "get_account_list":
                return accountList(user);
            case "get_domain_ip":
                return json(status(1).put("EXTIP", "").put("LANIP", "127.0.0.1").put("MyCloudNAS", "").put("LANIP_LIST", "127.0.0.1")
                        .put("EXTPORT", "").put("INNERPORT", String.valueOf(getPort())).put("DDNS", "").put("DDNS_LIST", "")
                        .put("EXTPORT_SSL", "").put("INNERPORT_SSL", String.valueOf(getSslPort())));
            case "get_push_notification_status":
                return json(status(1).put("push_service_enabled", store.pushServiceEnabled));
            case "create_push_notification_device":
                return createDevice(req, user);
            case "delete_push_notification_device":
                store.devices.remove(req.get("pair_id", ""));
                return json(status(1));
            case "get_push_notification_device_status": {
                NasStore.Device d = store.devices.get(req.get("pair_id", ""));
                return json(status(1).put("device_status", d == null ? "deleted" : d.enabled ? "enabled" : "disabled"));
            }
            case "set_push_notification_device_status": {
                NasStore.Device d = store.devices.get(req.get("pair_id", ""));
                if (d == null) return json(status(0));
                d.enabled = "1".equals(req.get("enabled"));
                return json(status(1));
            }
            case "get_push_notification_config": {
                ObjectNode o = status(1);
                ArrayNode datas = o.putArray("datas");
                for (NasStore.Account a : store.accountsOf(user.name)) {
                    datas.addObject().put("account_id", a.id).put("account_name", a.name).put("enabled", a.pushEnabled ? 1 : 0)
                            .put("new_mail", a.pushNewMail ? 1 : 0).put("invalid_account", a.pushInvalidAccount ? 1 : 0);
                }
                return json(o);
            }
            case "set_push_notification_config": {
                JsonNode datas = JSON.readTree(req.get("datas", "[]"));
                for (JsonNode d : datas) {
                    NasStore.Account a = store.account(user.name, d.path("account_id").asInt());
                    if (a == null) continue;
                    if (d.has("enabled")) a.pushEnabled = d.path("enabled").asInt() == 1;
                    if (d.has("new_mail")) a.pushNewMail = d.path("new_mail").asInt() == 1;
                    if (d.has("invalid_account")) a.pushInvalidAccount = d.path("invalid_account").asInt() == 1;
                }
                return json(status(1));
            }
            default:
                break;
        }
        NasStore.Account acc = store.account(user.name, req.getInt("account_id", -1));
        if (acc == null) return json(status(6001));
        switch (func) {
            case "get_folder_list":
                return folderList(acc);
            case "get_identities": {
                ObjectNode o = status(1);
                ArrayNode list = o.putArray("list");
                for (NasStore.Identity i : acc.identities) {
                    list.addObject().put("identity_id", i.id).put("name", i.name).put("email", i.email).put("bcc", "")
                            .put("signature", i.signature).put("html_signature", "1").put("standard", "1".equals(i.id) ? "1" : "0");
                }
                return json(o);
            }
            case "get_cloudlink_status": {
                ObjectNode o = status(1).put("cloudlink_enabled", store.cloudlinkEnabled ? 1 : 0)
                        .put("has_google_account", store.hasGoogleAccount ? 1 : 0).put("max_file_size_mb", store.maxFileSizeMb);
                o.set("host_list", store.cloudlinkHosts);
                return json(o);
            }
            case "account_save": {
                String pass = req.get("pass", "");
                if (pass.isEmpty()) return json(status(2).put("error_msg", "The password is empty."));
                // a password must be the one the mail server has; a validation page hands over a new token
                if (acc.validateUrl.isEmpty() && !pass.equals(acc.password)) {
                    return json(status(31).put("error_msg", "Authentication failed for " + acc.name + "."));
                }
                acc.password = pass;
                acc.needsValidation = false;
                return json(status(1));
            }
            case "get_mail_list":
                return mailList(req, acc);
            case "search_mail":
                return searchMail(req, acc);
            case "get_mail_content":
                return mailContent(req, acc);
            case "get_content_file":
            case "save_attachment": {
                NasStore.Mail m = store.mail(acc, parseUid(req.get("uid")));
                NasStore.Part p = m == null ? null : part(m, req.getInt("part", -1));
                if (p == null) return notFound();
                Reply r = bytes(p.data, p.type);
                if ("save_attachment".equals(func)) {
                    r.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(p.name, "UTF-8").replace("+", "%20"));
                }
                return r;
            }
            case "get_attachment_list": {
                NasStore.Mail m = store.mail(acc, parseUid(req.get("uid")));
                if (m == null) return json(status(0));
                ObjectNode o = status(1);
                ArrayNode list = o.putArray("list");
                for (NasStore.Part p : m.parts) if (p.cid == null) list.add(partJson(p, ""));
                o.put("total", list.size());
                return json(o);
            }
            case "mark_mail":
            case "move_mail":
            case "delete_mail":
            case "restore_mail":
            case "archive_mail":
                return action(func, req, acc);
            case "compose_mail":
            case "reply_mail":
            case "forward_mail":
            case "send_draft_mail":
            case "draft_mail":
                return send(func, req, acc);
            case "upload_attachment":
                return upload(req, acc);
            case "gen_cloudlink":
                return genCloudLink(req, acc);
            default:
                return json(status(2));
        }
    }

    private Reply accountList(NasStore.User user) {
        ObjectNode o = status(1);
        ArrayNode list = o.putArray("list");
        int def = -1;
        for (NasStore.Account a : store.accountsOf(user.name)) {
            if (a.isDefault || def < 0) def = a.isDefault ? a.id : (def < 0 ? a.id : def);
            list.addObject().put("account_id", a.id).put("account_name", a.name).put("display_name", a.displayName)
                    .put("signature_name", a.signatureName).put("drafts_mbox", a.drafts).put("sent_mbox", a.sent)
                    .put("junk_mbox", a.junk).put("trash_mbox", a.trash);
        }
        o.put("total", list.size());
        o.put("default_account_id", def);
        return json(o);
    }

    private Reply folderList(NasStore.Account acc) {
        ObjectNode o = status(1);
        ArrayNode list = o.putArray("list");
        for (NasStore.Folder f : acc.folders) {
            List<NasStore.Mail> in = store.select(acc, m -> m.folder.equals(f.name) && m.zone == f.zone && !m.deleted);
            int unread = 0;
            for (NasStore.Mail m : in) if (!m.seen) unread++;
            String display = "INBOX".equals(f.name) ? "Inbox" : f.name.substring(f.name.lastIndexOf('/') + 1);
            list.addObject().put("folder_name", f.name).put("display_name", display).put("size", in.size())
                    .put("unread_size", unread).put("zone", f.zone);
        }
        o.put("total", list.size());
        return json(o);
    }

    private static boolean matchesFilter(NasStore.Mail m, int filter) {
        switch (filter) {
            case 1: return m.flagged && !m.deleted;
            case 2: return !m.seen && !m.deleted;
            case 3: return hasAttachment(m) && !m.deleted;
            case 4: return m.deleted;
            default: return !m.deleted;
        }
    }

    private static boolean hasAttachment(NasStore.Mail m) {
        for (NasStore.Part p : m.parts) if (p.cid == null) return true;
        return false;
    }

    private Reply page(List<NasStore.Mail> all, int page, int pageSize, NasStore.Account acc) {
        ObjectNode o = status(1).put("total", all.size()).put("page", page).put("page_size", pageSize)
                .put("validate", acc.needsValidation ? 0 : 1).put("validate_username", acc.needsValidation ? acc.name : "")
                .put("validate_url", acc.needsValidation ? acc.validateUrl : "");
        ArrayNode list = o.putArray("list");
        if (acc.needsValidation) return json(o.put("total", 0));
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = from; i < all.size() && i < from + pageSize; i++) list.add(mailJson(all.get(i)));
        return json(o);
    }

    private Reply mailList(Request req, NasStore.Account acc) {
        String folder = req.get("folder", "INBOX");
        int zone = req.getInt("zone", 0);
        if (store.folder(acc, folder, zone) == null) return json(status(6002));
        int days = req.getInt("days", 0);
        int filter = req.getInt("filter", 0);
        long since = days > 0 ? System.currentTimeMillis() / 1000 - days * 86400L : Long.MIN_VALUE;
        List<NasStore.Mail> all = store.select(acc, m -> m.folder.equals(folder) && m.zone == zone && m.timestamp >= since && matchesFilter(m, filter));
        return page(all, Math.max(1, req.getInt("page", 1)), Math.max(1, req.getInt("page_size", 50)), acc);
    }

    private Reply searchMail(Request req, NasStore.Account acc) {
        String folder = req.get("folder", "INBOX");
        String keyword = req.get("keyword", "").toLowerCase(Locale.ROOT);
        int filter = req.getInt("filter", 0);
        int scope = req.getInt("scope", 0);
        int zone = req.getInt("zone", 0);
        boolean all = req.getInt("search_all", 0) == 1;
        List<NasStore.Mail> found = store.select(acc, m -> {
            if (m.zone != zone || m.deleted) return false;
            if (scope == 1 && !m.folder.equals(folder)) return false;
            if (scope == 2 && !m.folder.equals(folder) && !m.folder.startsWith(folder + "/")) return false;
            if (filter == 1 && !m.flagged || filter == 2 && m.seen) return false;
            if (keyword.isEmpty()) return true;
            String[][] fields = {{"search_subject", m.subject}, {"search_from", m.from}, {"search_to", m.to},
                    {"search_cc", m.cc}, {"search_bcc", m.bcc}, {"search_content", m.body}};
            for (String[] f : fields) {
                if ((all || req.getInt(f[0], 0) == 1) && f[1] != null && f[1].toLowerCase(Locale.ROOT).contains(keyword)) return true;
            }
            return false;
        });
        return page(found, Math.max(1, req.getInt("page", 1)), Math.max(1, req.getInt("page_size", 50)), acc);
    }

    private Reply mailContent(Request req, NasStore.Account acc) {
        NasStore.Mail m = store.mail(acc, parseUid(req.get("uid")));
        if (m == null) return json(status(0));
        if (req.getInt("unread", 1) == 0) m.seen = true;
        String content = m.body;
        for (NasStore.Part p : m.parts) {
            if (p.cid == null) continue;
            content = content.replace("cid:" + p.cid, "./api.php?func=get_content_file&uid=" + m.uid + "&account_id=" + acc.id
                    + "&folder=" + m.folder + "&part=" + p.mimeId + "&sid=" + req.get("sid"));
        }
        if ("text".equals(req.get("mimetype"))) content = content.replaceAll("<br>", "\n").replaceAll("<[^>]+>", "");
        return json(status(1).put("uid", m.uid).put("content", content));
    }

    private static long parseUid(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static NasStore.Part part(NasStore.Mail m, int mimeId) {
        for (NasStore.Part p : m.parts) if (p.mimeId == mimeId) return p;
        return null;
    }

    private List<NasStore.Mail> uidMails(Request req, NasStore.Account acc) {
        List<String> uids = new ArrayList<>(req.list("uid[]"));
        uids.addAll(req.list("uid"));
        List<NasStore.Mail> list = new ArrayList<>();
        for (String u : uids) {
            NasStore.Mail m = store.mail(acc, parseUid(u));
            if (m != null) list.add(m);
        }
        return list;
    }

    private Reply action(String func, Request req, NasStore.Account acc) {
        List<NasStore.Mail> mails = uidMails(req, acc);
        if (mails.isEmpty()) return json(status(0));
        int zone = req.getInt("zone", 0);
        switch (func) {
            case "mark_mail": {
                String flag = req.get("flag", "");
                for (NasStore.Mail m : mails) {
                    switch (flag) {
                        case "read": m.seen = true; break;
                        case "unread": m.seen = false; break;
                        case "flagged": m.flagged = true; break;
                        case "unflagged": m.flagged = false; break;
                        case "restore": m.deleted = false; break;
                        default: return json(status(2));
                    }
                }
                break;
            }
            case "move_mail": {
                String target = req.get("target_folder", "");
                if (store.folder(acc, target, zone) == null) return json(status(6002));
                for (NasStore.Mail m : mails) {
                    m.folder = target;
                    m.zone = zone;
                }
                break;
            }
            case "delete_mail":
                for (NasStore.Mail m : mails) {
                    if (m.zone == 1) {
                        m.deleted = true;
                    } else if (m.folder.equals(acc.trash)) {
                        store.remove(m);
                    } else {
                        m.origin = m.folder;
                        m.folder = acc.trash;
                    }
                }
                break;
            case "restore_mail":
                for (NasStore.Mail m : mails) {
                    m.deleted = false;
                    if (m.zone == 0 && m.folder.equals(acc.trash)) {
                        m.folder = m.origin != null && store.folder(acc, m.origin, 0) != null ? m.origin : "INBOX";
                        m.origin = null;
                    }
                }
                break;
            case "archive_mail":
                if (store.folder(acc, "Archived", zone) == null) acc.folders.add(new NasStore.Folder("Archived", zone));
                for (NasStore.Mail m : mails) {
                    m.folder = "Archived";
                    m.zone = zone;
                }
                break;
            default:
                return json(status(2));
        }
        return json(status(1));
    }

    private Reply send(String func, Request req, NasStore.Account acc) {
        boolean draft = "1".equals(req.get("draft")) || "draft_mail".equals(func);
        NasStore.Mail m = new NasStore.Mail();
        m.account = acc.id;
        m.to = req.get("to", "");
        m.cc = req.get("cc", "");
        m.bcc = req.get("bcc", "");
        m.subject = req.get("subject", "");
        m.body = req.get("content", "").replace("\n", "<br>");
        m.timestamp = System.currentTimeMillis() / 1000;
        m.seen = true;
        m.from = acc.displayName + " <" + acc.name + ">";
        String identityId = req.get("identity_id");
        for (NasStore.Identity i : acc.identities) {
            if (!i.id.equals(identityId)) continue;
            m.from = i.name + " <" + i.email + ">";
            // the chosen identity signs the mail
            if (!i.signature.isEmpty()) m.body += "<br>" + i.signature;
        }
        NasStore.Mail source = null;
        String sourceKey = "reply_mail".equals(func) ? "reply_uid" : "forward_mail".equals(func) ? "forward_uid" : "send_draft_mail".equals(func) ? "draft_uid" : null;
        if (sourceKey != null) {
            source = store.mail(acc, parseUid(req.get(sourceKey, "")));
            if (source == null) return json(status(17).put("error_msg", "The original mail was not found."));
        }
        if ("reply_mail".equals(func) && req.getInt("take_source", 0) == 1) {
            m.body += "<br><blockquote>" + source.body + "</blockquote>";
        }
        if ("forward_mail".equals(func) && req.getInt("take_source", 0) == 1) {
            m.body += "<br><blockquote>" + source.body + "</blockquote>";
        }
        // attachments: the source's parts carried over (forward, draft) less the removed ones, then the listed ids
        Set<String> removed = new HashSet<>(Arrays.asList(req.get("deleted_attachment_id", "").split(",")));
        List<String> ids = new ArrayList<>();
        if (source != null && !"reply_mail".equals(func)) {
            for (NasStore.Part p : source.parts) if (p.cid == null) ids.add(String.valueOf(p.mimeId));
        }
        for (String id : req.get("attachment_id", "").split(",")) if (!id.trim().isEmpty() && !ids.contains(id.trim())) ids.add(id.trim());
        NasStore.ComposeArea area = store.composeAreas.get(req.get("compose_id", ""));
        int mimeId = 2;
        for (String id : ids) {
            if (removed.contains(id)) continue;
            NasStore.Part p = null;
            if (Character.isDigit(id.charAt(0)) && source != null) {
                p = part(source, Integer.parseInt(id));
            } else if (area != null) {
                p = area.parts.get(id);
            }
            if (p == null) continue;
            if ("file".equals(p.kind)) {
                NasStore.Part copy = new NasStore.Part();
                copy.mimeId = mimeId++;
                copy.id = String.valueOf(copy.mimeId);
                copy.name = p.name;
                copy.type = p.type;
                copy.data = p.data;
                m.parts.add(copy);
            } else {
                m.body += "<p><a href=\"" + p.link + "\">" + p.name + "</a></p>";
            }
        }
        if (source != null && ("reply_mail".equals(func) || "forward_mail".equals(func))) {
            for (NasStore.Part p : source.parts) if (p.cid != null) m.parts.add(p);
        }
        if (draft) {
            if ("send_draft_mail".equals(func)) store.remove(source);
            m.folder = acc.drafts;
            store.mails.add(m);
            m.uid = store.newUid();
            return json(status(1).put("uid", m.uid));
        }
        List<String> all = new ArrayList<>();
        all.addAll(NasStore.addresses(m.to));
        all.addAll(NasStore.addresses(m.cc));
        all.addAll(NasStore.addresses(m.bcc));
        if (all.isEmpty()) return json(status(17).put("error_msg", "No recipient."));
        for (String a : all) {
            if (!a.contains("@")) return json(status(17).put("error_msg", "Invalid address: " + a));
        }
        if ("send_draft_mail".equals(func)) store.remove(source);
        m.folder = acc.sent;
        m.uid = store.newUid();
        store.mails.add(m);
        store.deliver(m);
        return json(status(1).put("uid", m.uid));
    }

    private ObjectNode partJson(NasStore.Part p, String composeId) {
        ObjectNode o = JSON.createObjectNode();
        o.put("mime_id", "file".equals(p.kind) && Character.isDigit(p.id.charAt(0)) ? p.mimeId : 0);
        o.put("attachment_id", p.id).put("file_name", p.name).put("mime_type", p.type)
                .put("encoding", "file".equals(p.kind) ? "base64" : "").put("size", p.data == null ? 0 : p.data.length)
                .put("compose_id", composeId).put("type", p.kind).put("link", p.link == null ? "" : p.link);
        return o;
    }

    private NasStore.ComposeArea area(String id) {
        NasStore.ComposeArea area = id == null || id.isEmpty() ? null : store.composeAreas.get(id);
        if (area == null) {
            area = new NasStore.ComposeArea();
            area.id = id == null || id.isEmpty() ? store.newId("c") : id;
            store.composeAreas.put(area.id, area);
        }
        return area;
    }

    private Reply upload(Request req, NasStore.Account acc) {
        String boundary = null;
        for (String p : req.contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return json(status(2));
        NasStore.Part part = null;
        byte[] body = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delim, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                part = new NasStore.Part();
                part.name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                part.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                part.type = mimeType(part.name);
            }
            pos = next;
        }
        if (part == null) return json(status(2));
        if (req.get("link_host", "").isEmpty() && tooLarge(part.data.length)) return json(tooLargeStatus());
        NasStore.ComposeArea area = area(req.get("compose_id"));
        part.id = store.newId("u");
        area.parts.put(part.id, part);
        ObjectNode o = status(1).put("compose_id", area.id);
        o.set("attachment", partJson(part, area.id));
        return json(o);
    }

    /** Above the size limit that get_cloudlink_status reports: only a link with a chosen host may carry it. */
    private boolean tooLarge(long bytes) {
        return bytes > store.maxFileSizeMb * 1024 * 1024;
    }

    private ObjectNode tooLargeStatus() {
        return status(2).put("error_msg", "The file is larger than " + store.maxFileSizeMb + " MB.");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply genCloudLink(Request req, NasStore.Account acc) throws IOException {
        if (!"0".equals(req.get("link_type", "0"))) return json(status(2));
        List<File> files = new ArrayList<>();
        for (String path : req.list("file[]")) {
            File f = store.shareFile(path);
            if (f == null) return json(status(2));
            if (req.get("link_host", "").isEmpty() && tooLarge(f.length())) return json(tooLargeStatus());
            files.add(f);
        }
        if (files.isEmpty()) return json(status(2));
        NasStore.ComposeArea area = area(req.get("compose_id"));
        ObjectNode o = status(1).put("compose_id", area.id);
        ArrayNode list = o.putArray("list");
        boolean ssl = req.getInt("is_ssl", 0) == 1;
        for (File f : files) {
            String token = store.newToken().substring(0, 8);
            store.shareLinks.put(token, f);
            NasStore.Part p = new NasStore.Part();
            p.id = store.newId("l");
            p.name = f.getName();
            p.type = mimeType(f.getName());
            p.kind = "nas_link";
            p.data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // no link host chosen: the NAS's own address
            String host = req.get("link_host", "").isEmpty() ? "127.0.0.1" : req.get("link_host");
            p.link = (ssl ? "https" : "http") + "://" + host + ":" + (ssl ? getSslPort() : getPort()) + "/share.cgi?ssid=" + token;
            area.parts.put(p.id, p);
            list.add(partJson(p, area.id));
        }
        return json(o);
    }

    private Reply createDevice(Request req, NasStore.User user) {
        String key = req.get("device_and_app_id", "");
        NasStore.Device d = null;
        for (NasStore.Device x : store.devices.values()) if (x.deviceAndAppId.equals(key) && x.user.equals(user.name)) d = x;
        if (d == null) {
            d = new NasStore.Device();
            d.pairId = store.newId("p");
            d.deviceAndAppId = key;
            d.user = user.name;
            store.devices.put(d.pairId, d);
        }
        d.enabled = !"0".equals(req.get("enabled", "1"));
        return json(status(1).put("pair_id", d.pairId));
    }

    // ---- NAS files ----

    private Reply fileManager(Request req) throws IOException {
        if (sessionUser(req) == null) return json(status(3));
        String func = req.get("func", "");
        if ("get_thumb".equals(func)) {
            File f = store.shareFile(req.get("path", "") + "/" + req.get("name", ""));
            if (f == null || !f.isFile() || !mimeType(f.getName()).startsWith("image/")) return notFound();
            return bytes(Files.readAllBytes(f.toPath()), mimeType(f.getName()));
        }
        boolean tree = "get_tree".equals(func);
        if (!tree && !"get_list".equals(func)) return json(status(2));
        String path = tree ? "/" : req.get("path", "/");
        File dir = tree ? store.shareRoot : store.shareFile(path);
        if (dir == null || !dir.isDirectory()) return json(status(2));
        File[] children = dir.listFiles();
        List<File> items = new ArrayList<>();
        for (File f : children == null ? new File[0] : children) {
            if (tree && !f.isDirectory()) continue;
            if (!tree && req.getInt("hidden", 0) == 0 && f.getName().startsWith(".")) continue;
            items.add(f);
        }
        int sort = req.getInt("sort", 0);
        Comparator<File> cmp = sort == 1 ? Comparator.comparingLong(File::lastModified)
                : sort == 2 ? Comparator.comparingLong(File::length)
                : sort == 3 ? Comparator.comparing(f -> ext(f.getName())) : Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
        if (req.getInt("dir", 0) == 1) cmp = cmp.reversed();
        Comparator<File> foldersFirst = Comparator.comparing(f -> !f.isDirectory());
        items.sort(foldersFirst.thenComparing(cmp));
        int start = tree ? 0 : Math.max(0, req.getInt("start", 0));
        int limit = tree ? items.size() : Math.max(0, req.getInt("limit", items.size()));
        ObjectNode o = status(1).put("total", items.size());
        ArrayNode list = o.putArray("list");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String parent = tree ? "/" : (path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
        for (int i = start; i < items.size() && i < start + limit; i++) {
            File f = items.get(i);
            list.addObject().put("name", f.getName()).put("path", parent).put("is_folder", f.isDirectory() ? 1 : 0)
                    .put("size", f.isDirectory() ? 0 : f.length()).put("mtime", fmt.format(new Date(f.lastModified())))
                    .put("ext", f.isDirectory() ? "" : ext(f.getName()));
        }
        return json(o);
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String mimeType(String name) {
        switch (ext(name)) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private ObjectNode mailJson(NasStore.Mail m) {
        ObjectNode o = JSON.createObjectNode();
        o.put("uid", m.uid).put("folder", m.folder).put("subject", m.subject).put("from", m.from).put("to", m.to)
                .put("cc", m.cc).put("bcc", m.bcc).put("reply_to", m.replyTo).put("timestamp", m.timestamp)
                .put("seen", m.seen ? 1 : 0).put("flagged", m.flagged ? 1 : 0).put("has_attachment", hasAttachment(m) ? 1 : 0)
                .put("deleted", m.deleted ? 1 : 0).put("zone", m.zone).put("charset", "UTF-8").put("encoding", "8bit")
                .put("content_type", "text/html");
        return o;
    }
}
