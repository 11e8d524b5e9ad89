/*
 * Stand-in (test scope): the data of the NAS replacement that answers the app's NAS SDK on loopback.
 * No NAS runs here; this keeps users, sessions, mail accounts, folders, mails, uploads, share links and
 * push devices in memory, seeded from stubs/nas/seed.json. The wire format is in NasServer.
 */
package nasstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the seed JSON once in the constructor into public system, mail-app, cloudlink, user,
 * account and mail fields; seeded mails get uids counting up from 1000, timestamps that many days
 * before the load time, and part ids numbered from 2 with attachments before inline parts. An
 * account whose seed lists no identities gets a single identity, id "1", built from its display
 * name, address and signature name. Lookups such as account, folder, mail and select scan the
 * in-memory collections by account id. The generators for tokens, uids, prefixed ids and six-digit
 * codes are synchronized on the store, but the mail list, users, accounts and devices are plain
 * collections without locking. deliver puts an unseen copy, with bcc cleared, into the INBOX of
 * each account whose address matches a recipient, and records every other recipient in
 * sentOutside; shareFile resolves a path under shareRoot and gives null when the file is missing
 * or falls outside that root.
 */
public class NasStore {

    public static class User {
        public String name, password, email;
        public boolean admin, passwordExpired, resetAdmin, forceTwoStep, lostPhone;
        public String twoStepCode, twoStepAnswer, twoStepQuestion;
        public int emergencyTryCount, emergencyTryLimit = 5;
    }

    public static class Part {
        public int mimeId;
        public String id, name, type, cid, link, kind = "file";
        public byte[] data;
    }

    public static class Mail {
        public long uid;
        public int account, zone;
        public String folder, subject = "", from = "", to = "", cc = "", bcc = "", replyTo = "", body = "", origin;
        public long timestamp;
        public boolean seen, flagged, deleted;
        public List<Part> parts = new ArrayList<>();
    }

    public static class Folder {
        public String name;
        public int zone;
        Folder(String name, int zone) { this.name = name; this.zone = zone; }
    }

    public static class Identity {
        public String id, name, email, signature;
    }

    public static class Account {
        public int id;
        public String user, name, displayName, signatureName, validateUrl = "", password = "";
        public boolean isDefault, needsValidation, pushEnabled = true, pushNewMail = true, pushInvalidAccount = true;
        public List<Folder> folders = new ArrayList<>();
        public List<Identity> identities = new ArrayList<>();
        public String drafts = "Drafts", sent = "Sent", junk = "Junk", trash = "Trash";
    }

    public static class ComposeArea {
        public String id;
        public Map<String, Part> parts = new LinkedHashMap<>();
    }

    public static class Device {
        public String pairId, deviceAndAppId, user;
        public boolean enabled;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, String> qtokens = new ConcurrentHashMap<>();
    public final Map<String, ComposeArea> composeAreas = new ConcurrentHashMap<>();
    public final Map<String, File> shareLinks = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<String> sentOutside = new ArrayList<>();
    public final File shareRoot;

    public String cuid, firmware, model, displayModel, hostname, mac;
    public int hal, zfs;
    public boolean forceSsl;
    public boolean mailAppInstalled, mailAppEnabled;
    public int mailAppInstallStep = -1;
    public int installToVolumeSelectable;
    public String mailAppVersion;
    public JsonNode volumes, pools;
    public boolean pushServiceEnabled, cloudlinkEnabled, hasGoogleAccount;
    public long maxFileSizeMb;
    public JsonNode cloudlinkHosts;

    private long nextUid = 1000;
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    public NasStore(File seed, File shareRoot) throws IOException {
        this.shareRoot = shareRoot;
        JsonNode root = new ObjectMapper().readTree(seed);
        JsonNode sys = root.path("system");
        cuid = sys.path("cuid").asText();
        firmware = sys.path("firmware").asText();
        model = sys.path("model").asText();
        displayModel = sys.path("display_model").asText();
        hostname = sys.path("hostname").asText();
        mac = sys.path("mac").asText();
        hal = sys.path("hal").asInt();
        zfs = sys.path("zfs").asInt();
        forceSsl = sys.path("force_ssl").asBoolean();
        JsonNode app = root.path("mail_app");
        mailAppInstalled = app.path("installed").asBoolean();
        mailAppEnabled = app.path("enabled").asBoolean();
        mailAppVersion = app.path("version").asText();
        installToVolumeSelectable = app.path("install_to_volume_selectable").asInt();
        volumes = root.path("volumes");
        pools = root.path("pools");
        pushServiceEnabled = root.path("push_service_enabled").asBoolean();
        JsonNode link = root.path("cloudlink");
        cloudlinkEnabled = link.path("enabled").asBoolean();
        hasGoogleAccount = link.path("has_google_account").asBoolean();
        maxFileSizeMb = link.path("max_file_size_mb").asLong();
        cloudlinkHosts = link.path("host_list");
        for (JsonNode u : root.path("users")) {
            User user = new User();
            user.name = u.path("name").asText();
            user.password = u.path("password").asText();
            user.email = u.path("email").asText();
            user.admin = u.path("admin").asBoolean();
            user.forceTwoStep = u.path("force_two_step").asBoolean();
            user.emergencyTryLimit = u.path("emergency_try_limit").asInt(5);
            if (u.has("two_step")) {
                user.twoStepCode = u.path("two_step").path("code").asText();
                user.twoStepAnswer = u.path("two_step").path("answer").asText();
                user.twoStepQuestion = u.path("two_step").path("question").asText();
            }
            users.put(user.name, user);
        }
        for (JsonNode a : root.path("accounts")) {
            Account acc = new Account();
            acc.id = a.path("id").asInt();
            acc.user = a.path("user").asText();
            acc.name = a.path("name").asText();
            acc.displayName = a.path("display_name").asText();
            acc.signatureName = a.path("signature_name").asText();
            acc.isDefault = a.path("default").asBoolean();
            acc.needsValidation = a.path("needs_validation").asBoolean();
            acc.validateUrl = a.path("validate_url").asText("");
            acc.password = a.path("password").asText();
            for (JsonNode f : a.path("folders")) acc.folders.add(new Folder(f.asText(), 0));
            for (JsonNode f : a.path("backup_folders")) acc.folders.add(new Folder(f.asText(), 1));
            int n = 1;
            for (JsonNode i : a.path("identities")) {
                Identity id = new Identity();
                id.id = String.valueOf(n++);
                id.name = i.path("name").asText();
                id.email = i.path("email").asText();
                id.signature = i.path("signature").asText();
                acc.identities.add(id);
            }
            if (acc.identities.isEmpty()) {
                Identity id = new Identity();
                id.id = "1";
                id.name = acc.displayName;
                id.email = acc.name;
                id.signature = acc.signatureName.isEmpty() ? "" : "<p>" + acc.signatureName + "</p>";
                acc.identities.add(id);
            }
            accounts.put(acc.id, acc);
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonNode m : root.path("mails")) {
            Mail mail = new Mail();
            mail.uid = nextUid++;
            mail.account = m.path("account").asInt();
            mail.folder = m.path("folder").asText();
            mail.zone = m.path("zone").asInt();
            mail.timestamp = now - (long) (m.path("days").asDouble() * 86400);
            mail.from = m.path("from").asText();
            mail.to = m.path("to").asText(accounts.get(mail.account).name);
            mail.cc = m.path("cc").asText();
            mail.subject = m.path("subject").asText();
            mail.body = m.path("body").asText();
            mail.seen = m.path("seen").asInt() == 1;
            mail.flagged = m.path("flagged").asInt() == 1;
            mail.deleted = m.path("deleted").asInt() == 1;
            mail.origin = m.path("origin").asText(null);
            int mimeId = 2;
            for (JsonNode p : m.path("attachments")) mail.parts.add(seedPart(p, mimeId++));
            for (JsonNode p : m.path("inline")) {
                Part part = seedPart(p, mimeId++);
                part.cid = p.path("cid").asText();
                mail.parts.add(part);
            }
            mails.add(mail);
        }
    }

    private Part seedPart(JsonNode p, int mimeId) throws IOException {
        Part part = new Part();
        part.mimeId = mimeId;
        part.id = String.valueOf(mimeId);
        part.name = p.path("name").asText();
        part.type = p.path("type").asText("application/octet-stream");
        part.data = p.has("file") ? Files.readAllBytes(new File(shareRoot, p.path("file").asText()).toPath())
                : p.path("text").asText().getBytes(StandardCharsets.UTF_8);
        return part;
    }

    public synchronized String newToken() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public synchronized long newUid() { return nextUid++; }

    public synchronized String newId(String prefix) { return prefix + (nextId++); }

    public synchronized String newCode() { return String.format("%06d", random.nextInt(1000000)); }

    public Account account(String user, int id) {
        Account acc = accounts.get(id);
        return acc != null && acc.user.equals(user) ? acc : null;
    }

    public List<Account> accountsOf(String user) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (a.user.equals(user)) list.add(a);
        return list;
    }

    public Folder folder(Account acc, String name, int zone) {
        for (Folder f : acc.folders) if (f.name.equals(name) && f.zone == zone) return f;
        return null;
    }

    public Mail mail(Account acc, long uid) {
        for (Mail m : mails) if (m.account == acc.id && m.uid == uid) return m;
        return null;
    }

    /** Mails of one account that satisfy the given test, newest first. */
    public List<Mail> select(Account acc, java.util.function.Predicate<Mail> test) {
        List<Mail> list = new ArrayList<>();
        for (Mail m : mails) if (m.account == acc.id && test.test(m)) list.add(m);
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp) != 0 ? Long.compare(b.timestamp, a.timestamp) : Long.compare(b.uid, a.uid));
        return list;
    }

    public void remove(Mail mail) {
        for (Iterator<Mail> it = mails.iterator(); it.hasNext(); ) if (it.next() == mail) it.remove();
    }

    /** Delivers a copy of a sent mail to every account of this NAS that one of its addresses names. */
    public void deliver(Mail sent) {
        List<String> addresses = new ArrayList<>();
        for (String field : new String[]{sent.to, sent.cc, sent.bcc}) addresses.addAll(addresses(field));
        for (String address : addresses) {
            boolean own = false;
            for (Account a : accounts.values()) {
                if (!a.name.equalsIgnoreCase(address)) continue;
                own = true;
                Mail copy = copy(sent);
                copy.account = a.id;
                copy.folder = "INBOX";
                copy.zone = 0;
                copy.seen = false;
                copy.bcc = "";
                mails.add(copy);
            }
            if (!own) sentOutside.add(address);
        }
    }

    public Mail copy(Mail src) {
        Mail m = new Mail();
        m.uid = newUid();
        m.account = src.account;
        m.folder = src.folder;
        m.zone = src.zone;
        m.subject = src.subject;
        m.from = src.from;
        m.to = src.to;
        m.cc = src.cc;
        m.bcc = src.bcc;
        m.replyTo = src.replyTo;
        m.body = src.body;
        m.timestamp = src.timestamp;
        m.seen = src.seen;
        m.flagged = src.flagged;
        m.parts.addAll(src.parts);
        return m;
    }

    /** The bare addresses of a comma-separated list of "Name <addr>" or "addr". */
    public static List<String> addresses(String field) {
        List<String> list = new ArrayList<>();
        if (field == null) return list;
        for (String item : field.split("[,;]")) {
            String s = item.trim();
            int lt = s.indexOf('<'), gt = s.indexOf('>');
            if (lt >= 0 && gt > lt) s = s.substring(lt + 1, gt).trim();
            if (!s.isEmpty()) list.add(s.toLowerCase(Locale.ROOT));
        }
        return list;
    }

    public File shareFile(String path) {
        File f = new File(shareRoot, path.startsWith("/") ? path.substring(1) : path);
        try {
            if (!f.getCanonicalPath().startsWith(shareRoot.getCanonicalPath())) return null;
        } catch (IOException e) {
            return null;
        }
        return f.exists() ? f : null;
    }
}
