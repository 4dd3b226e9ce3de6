package com.beltavel.addleads.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two servers the app talks to, used by the tests and by the README start command:
 * the leads API that SessionHandler calls (multipart POSTs to {@link #apiUrl()} + "/login/" etc., JSON
 * answers with "returnCode" in the body and always HTTP 200, because Volley hands only 2xx answers to
 * the app's listeners) and the OCR cloud that AbbyInstance calls ({@link #ocrUrl()} + "processBusinessCard",
 * "getTaskStatus?taskId=", then the task's resultUrl), which reads the card with Debian's tesseract.
 * JDK only; binds 127.0.0.1. Users, instances, lead forms, mail templates, tickets and branding come from
 * stubs/server/data.json (override: system property addleads.stubdata or {@link #start(int, Path)}).
 * Leads, forwards and OCR tasks live in memory.
 */
public final class StubServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final Pattern EMAIL = Pattern.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Map<String, Object>> leads = new ArrayList<>();
    private final List<Map<String, Object>> forwards = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, OcrTask> ocrTasks = new ConcurrentHashMap<>();
    private String dataVersion;
    private int nextGuestId = 5001;

    private static final class Session { final Map<String, Object> user; boolean agbAccepted; Session(Map<String, Object> u, boolean a) { user = u; agbAccepted = a; } }
    private static final class OcrTask { volatile String status = "Queued", changed = Instant.now().toString(); volatile List<String> lines = List.of(); final String registered = changed; }
    /** One multipart / form field: text fields have filename null. */
    public record Part(String name, String filename, String contentType, byte[] data) {
        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    // ------------------------------------------------------------------ public API

    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("addleads.stubdata", DEFAULT_DATA)));
    }

    @SuppressWarnings("unchecked")
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, (Map<String, Object>) Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8)));
    }

    private StubServer(int port, Map<String, Object> data) throws IOException {
        this.data = data;
        this.dataVersion = str(data.get("dataVersion"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/leadsApi/", ex -> handle(ex, this::api));
        http.createContext("/ocr/", ex -> handle(ex, this::ocr));
        http.createContext("/files/", ex -> handle(ex, this::files));
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    /** Base URI as Utils.getEventitUri() returns it (no trailing slash; the app appends "/login/" etc.). */
    public String apiUrl() { return "http://127.0.0.1:" + port() + "/leadsApi"; }
    /** Host as AbbyInstance.HOST_URL has it (trailing slash; the app appends "processBusinessCard" etc.). */
    public String ocrUrl() { return "http://127.0.0.1:" + port() + "/ocr/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Stored leads (deep copies): guestId, files [{field, filename, contentType, size}], uploads (count of saves), user, instanceId,
     *  eventId, leadFormId, time (timeFinished, epoch seconds), leadData (the posted JSON, parsed). Numbers are Long. */
    public synchronized List<Map<String, Object>> leads() { return copy(leads); }
    /** Recorded forwards: user, forwardTo, guestId, instanceId, eventId, leadData. */
    public synchronized List<Map<String, Object>> forwards() { return copy(forwards); }
    /** User names for which a password reset was requested. */
    public synchronized List<String> passwordResets() { return new ArrayList<>(passwordResets); }
    /** Paths of every request, in order, e.g. "/leadsApi/login/" or "/ocr/getTaskStatus". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    /** Removes a stored lead, as if deleted in the web back end; true when it existed. */
    public synchronized boolean deleteLead(String guestId) { return leads.removeIf(l -> guestId.equals(l.get("guestId"))); }
    public synchronized String dataVersion() { return dataVersion; }
    /** Changes the current dataVersion, so the next /getData/ with the old one answers 200 instead of 304. */
    public synchronized void setDataVersion(String version) { dataVersion = version; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Stub server on port " + s.port());
        System.out.println("-Daddleads.api=" + s.apiUrl());
        System.out.println("-Daddleads.ocr=" + s.ocrUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private interface Handler { void serve(HttpExchange ex, String path, Map<String, Part> form) throws IOException; }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) { requests.add(path); }
            h.serve(ex, path, parseForm(ex));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Query parameters, url-encoded bodies and multipart/form-data bodies (fields and files), by name. */
    static Map<String, Part> parseForm(HttpExchange ex) throws IOException {
        Map<String, Part> form = new LinkedHashMap<>();
        urlEncoded(ex.getRequestURI().getRawQuery(), form);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) multipart(body, b.group(2), form);
        else if (type.startsWith("application/x-www-form-urlencoded")) urlEncoded(new String(body, StandardCharsets.UTF_8), form);
        return form;
    }

    private static void urlEncoded(String s, Map<String, Part> form) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            form.put(k, new Part(k, null, null, v.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, Part> form) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = match(headers, "(?i)content-disposition:[^\\r\\n]*?[; ]name=\"([^\"]*)\"");
                String filename = match(headers, "(?i)filename=\"([^\"]*)\"");
                String ctype = match(headers, "(?i)content-type:\\s*([^\\r\\n]+)");
                if (name != null) form.put(name, new Part(name, filename, ctype, Arrays.copyOfRange(body, headerEnd + 4, end)));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------ leads API

    private void api(HttpExchange ex, String path, Map<String, Part> f) throws IOException {
        String name = path.substring("/leadsApi/".length()).replaceAll("/+$", "");
        Map<String, Object> out;
        synchronized (this) { out = answer(name, f); }
        send(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
                Json.write(out == null ? code(404, "unknown call " + name) : out).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String name, Map<String, Part> f) {
        switch (name) {
            case "login": return login(field(f, "user"), field(f, "password"));
            case "getVersion": {
                String current = str(data.get("apiVersion"));
                return current.equals(field(f, "apiVersion")) ? ok() : map("returnCode", 400, "message", "version mismatch", "desiredVersion", current);
            }
            case "apiResetPassword": {
                if (user(field(f, "user")) == null) return code(404, "unknown user");
                passwordResets.add(field(f, "user"));
                return code(200, "password reset mail sent");
            }
            case "tokenValid": return sessions.containsKey(field(f, "token")) ? ok() : code(450, "token invalid");
            case "acceptAGB": {
                Session s = sessions.get(field(f, "token"));
                if (s == null) return code(450, "token invalid");
                s.agbAccepted = true;
                s.user.put("agbAccepted", true);
                return code(200, "terms accepted");
            }
            default: break;
        }
        // every other call needs a valid token of a user who has accepted the terms
        Session s = sessions.get(field(f, "token"));
        if (s == null) return code(450, "token invalid");
        if (!s.agbAccepted) return code(451, "terms not accepted");
        String instanceId = field(f, "instanceId"), eventId = field(f, "eventId");
        switch (name) {
            case "getData": {
                if (!((List<Object>) s.user.get("instances")).contains(instanceId) || event(instanceId, eventId) == null)
                    return code(404, "unknown instance or event");
                if (dataVersion.equals(field(f, "dataVersion"))) return code(304, "not modified");
                List<Object> templates = new ArrayList<>();
                for (Map<String, Object> t : list(data.get("mailTemplates")))
                    templates.add(pick(t, "mailTemplateId", "displayStringShort", "displayStringLong", "name", "languageCode", "languageFullName"));
                return ok("dataVersion", dataVersion, "leadForms", data.get("leadForms"), "mailTemplates", templates);
            }
            case "saveLead": return saveLead(s, f, instanceId, eventId);
            case "GetLeadIds": {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> l : leads) if (instanceId.equals(l.get("instanceId"))) ids.add(l.get("guestId"));
                return ok("guestIds", ids);
            }
            case "DataTypistLeadsStatistics": {
                long[] c = counts(instanceId, eventId);
                return ok("todayStats", c[0], "yesterdayStats", c[1], "totalStats", c[2]);
            }
            case "statistic": return ok("html", statisticHtml(eventId));
            case "scanTicket": {
                String barcode = field(f, "barcode");
                for (Map<String, Object> t : list(data.get("tickets"))) {
                    if (!barcode.equalsIgnoreCase(str(t.get("barcode")))) continue;
                    if (t.get("returnCode") != null) return code(((Number) t.get("returnCode")).intValue(), str(t.get("message")));
                    if (t.get("eventId") != null && !t.get("eventId").equals(eventId)) return code(514, "ticket not valid for this event");
                    return ok("scannedData", t.get("scannedData"));
                }
                return code(500, "unknown ticket");
            }
            case "getMailPreview": {
                Map<String, Object> lead = leadData(f);
                if (lead == null) return code(502, "leadData missing or invalid");
                Map<String, Object> t = template(str(lead.get("selectedMailTemplateId")), str(lead.get("selectedMailTemplateLanguageCode")));
                if (t == null) return code(501, "unknown mail template");
                String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + fill(str(t.get("subject")), lead, eventId)
                        + "</h3>" + fill(str(t.get("body")), lead, eventId) + "</body></html>";
                return ok("htmlText", html);
            }
            case "forwardLead": {
                Map<String, Object> lead = leadData(f);
                if (lead == null) return code(502, "leadData missing or invalid");
                String to = field(f, "forwardTo").trim();
                for (String a : to.split("\\s*[,;]\\s*")) if (!EMAIL.matcher(a).matches()) return code(400, "invalid forwardTo " + a);
                forwards.add(map("user", s.user.get("user"), "forwardTo", to, "guestId", str(lead.get("guestId")),
                        "instanceId", instanceId, "eventId", eventId, "leadData", lead));
                return code(200, "lead forwarded");
            }
            case "getBrandingConfigData": {
                Map<String, Object> ev = event(null, eventId);
                Map<String, Object> b = ev == null ? null : (Map<String, Object>) ev.get("branding");
                if (b == null) return code(502, "no branding for this event");
                return ok("brandingLogoUrl", "http://127.0.0.1:" + port() + "/files/logo-" + eventId + ".png", "brandingHexColor", b.get("hexColor"));
            }
            default: return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> login(String userName, String password) {
        Map<String, Object> u = user(userName);
        if (u == null || !str(u.get("password")).equals(password)) return code(402, "wrong user or password");
        if (!Boolean.TRUE.equals(u.get("active"))) return code(400, "account deactivated");
        if (!list(data.get("allowedRoles")).contains(u.get("role"))) return code(403, "wrong role");
        List<Object> instances = new ArrayList<>();
        for (Map<String, Object> inst : list(data.get("instances"))) {
            if (!((List<Object>) u.get("instances")).contains(inst.get("instanceId"))) continue;
            List<Object> events = new ArrayList<>();
            for (Map<String, Object> e : list(inst.get("events")))
                events.add(pick(e, "eventId", "name", "displayStringShort", "displayStringLong"));
            instances.add(map("instanceId", inst.get("instanceId"), "name", inst.get("name"), "events", events));
        }
        if (instances.isEmpty()) return code(401, "no instances");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        boolean agb = Boolean.TRUE.equals(u.get("agbAccepted"));
        sessions.put(token, new Session(u, agb));
        return ok("token", token, "needsToAcceptAGB", !agb, "instances", instances,
                "module_businesscard_activated", u.get("businessCardModule") == null ? 1 : u.get("businessCardModule"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> saveLead(Session s, Map<String, Part> f, String instanceId, String eventId) {
        Map<String, Object> lead = leadData(f);
        if (lead == null) return code(502, "leadData missing or invalid");
        if (form(str(lead.get("leadFormId"))) == null) return code(501, "unknown lead form");
        String guestId = str(lead.get("guestId"));
        Map<String, Object> stored = null;
        for (Map<String, Object> l : leads) if (!guestId.isEmpty() && guestId.equals(l.get("guestId"))) stored = l;
        if (stored == null) { // a new lead gets the next guestId; one that has a guestId keeps it
            leads.add(stored = map("guestId", guestId.isEmpty() ? String.valueOf(nextGuestId++) : guestId, "files", new ArrayList<Object>(), "uploads", 0L));
        }
        Object t = lead.get("timeFinished");
        stored.putAll(map("user", s.user.get("user"), "instanceId", instanceId, "eventId", eventId, "leadFormId", str(lead.get("leadFormId")),
                "time", t instanceof Number ? ((Number) t).longValue() : Instant.now().getEpochSecond(), "leadData", lead,
                "uploads", (Long) stored.get("uploads") + 1));
        for (Part p : f.values())
            if (p.filename() != null)
                ((List<Object>) stored.get("files")).add(map("field", p.name(), "filename", p.filename(), "contentType", p.contentType(), "size", (long) p.data().length));
        return ok("guestId", stored.get("guestId"));
    }

    /** [today, yesterday, total] by the leads' timeFinished, in the server's time zone. */
    private long[] counts(String instanceId, String eventId) {
        LocalDate today = LocalDate.now();
        long[] c = new long[3];
        for (Map<String, Object> l : leads) {
            if ((instanceId != null && !instanceId.equals(l.get("instanceId"))) || !eventId.equals(l.get("eventId"))) continue;
            LocalDate d = LocalDate.ofInstant(Instant.ofEpochSecond((Long) l.get("time")), ZoneId.systemDefault());
            if (d.equals(today)) c[0]++;
            if (d.equals(today.minusDays(1))) c[1]++;
            c[2]++;
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private String statisticHtml(String eventId) {
        Map<String, Object> ev = event(null, eventId);
        long[] c = counts(null, eventId);
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Statistics</title></head><body><h2>")
                .append(esc(ev == null ? "Event " + eventId : str(ev.get("name")))).append("</h2>")
                .append("<p id=\"counts\">Today: ").append(c[0]).append(" &middot; Yesterday: ").append(c[1])
                .append(" &middot; Total: ").append(c[2]).append("</p><table><tr><th>Lead form</th><th>Leads</th></tr>");
        Map<String, Integer> perForm = new TreeMap<>();
        for (Map<String, Object> l : leads) if (eventId.equals(l.get("eventId"))) {
            Map<String, Object> form = form(str(l.get("leadFormId")));
            perForm.merge(form == null ? str(l.get("leadFormId")) : str(form.get("displayStringLong")), 1, Integer::sum);
        }
        perForm.forEach((k, v) -> h.append("<tr><td>").append(esc(k)).append("</td><td>").append(v).append("</td></tr>"));
        h.append("</table><table><tr><th>Guest</th><th>Time</th><th>Company</th><th>Name</th><th>Captured by</th></tr>");
        for (Map<String, Object> l : leads) if (eventId.equals(l.get("eventId"))) {
            Map<String, Object> contact = (Map<String, Object>) ((Map<String, Object>) l.get("leadData")).getOrDefault("dataContact", Map.of());
            h.append("<tr><td>").append(esc(str(l.get("guestId")))).append("</td><td>")
                    .append(Instant.ofEpochSecond((Long) l.get("time"))).append("</td><td>").append(esc(str(contact.get("company"))))
                    .append("</td><td>").append(esc((str(contact.get("firstname")) + " " + str(contact.get("lastname"))).trim()))
                    .append("</td><td>").append(esc(str(l.get("user")))).append("</td></tr>");
        }
        return h.append("</table></body></html>").toString();
    }

    /** Replaces {{field}} with the lead's value (option keys shown as their labels), {{event}} with the event name. */
    @SuppressWarnings("unchecked")
    private String fill(String text, Map<String, Object> lead, String eventId) {
        Map<String, Object> values = new HashMap<>();
        for (String part : List.of("dataCustom", "dataContact"))
            if (lead.get(part) instanceof Map) values.putAll((Map<String, Object>) lead.get(part));
        Map<String, Object> ev = event(null, eventId);
        values.putIfAbsent("event", ev == null ? "" : ev.get("name"));
        Map<String, Object> form = form(str(lead.get("leadFormId")));
        Matcher m = Pattern.compile("\\{\\{(\\w+)}}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object v = values.get(m.group(1));
            Map<String, Object> labels = Map.of();
            if (form != null) for (Map<String, Object> e : elements(form))
                if (m.group(1).equals(e.get("fieldInternalName")) && e.get("fieldValues") instanceof Map) labels = (Map<String, Object>) e.get("fieldValues");
            List<String> shown = new ArrayList<>();
            for (Object o : v instanceof List ? (List<Object>) v : v == null ? List.of() : List.of(v))
                shown.add(str(labels.getOrDefault(str(o), o)));
            m.appendReplacement(out, Matcher.quoteReplacement(esc(String.join(", ", shown))));
        }
        return m.appendTail(out).toString();
    }

    // ------------------------------------------------------------------ OCR cloud

    private void ocr(HttpExchange ex, String path, Map<String, Part> f) throws IOException {
        String call = path.substring("/ocr/".length());
        if (call.startsWith("result/")) {
            OcrTask t = ocrTasks.get(call.substring("result/".length()));
            if (t == null || !"Completed".equals(t.status)) { xml(ex, 404, "<error><message>no such result</message></error>"); return; }
            StringBuilder x = new StringBuilder("<document><businessCard>");
            for (String line : t.lines)
                x.append("<field type=\"").append(lineType(line)).append("\"><value>").append(esc(line)).append("</value></field>");
            xml(ex, 200, x.append("</businessCard></document>").toString());
            return;
        }
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        if (!basicAuthOk(auth)) { xml(ex, 401, "<error><message>Basic authorization required</message></error>"); return; }
        if (call.equals("processBusinessCard") && ex.getRequestMethod().equals("POST")) {
            Part image = null;
            for (Part p : f.values()) if (p.filename() != null && image == null) image = p;
            if (image == null || image.data().length == 0) { xml(ex, 400, "<error><message>no image</message></error>"); return; }
            String id = UUID.randomUUID().toString();
            OcrTask task = new OcrTask();
            ocrTasks.put(id, task);
            byte[] bytes = image.data();
            String suffix = image.filename().contains(".") ? image.filename().substring(image.filename().lastIndexOf('.')) : ".img";
            pool.submit(() -> recognize(task, bytes, suffix));
            xml(ex, 200, "<response>" + taskXml(id, task) + "</response>");
        } else if (call.equals("getTaskStatus")) {
            String id = f.containsKey("taskId") ? f.get("taskId").text() : "";
            OcrTask task = ocrTasks.get(id);
            if (task == null) { xml(ex, 400, "<error><message>unknown taskId</message></error>"); return; }
            xml(ex, 200, "<response>" + taskXml(id, task) + "</response>");
        } else {
            xml(ex, 404, "<error><message>unknown call</message></error>");
        }
    }

    private boolean basicAuthOk(String header) {
        if (!header.startsWith("Basic ")) return false;
        String b64 = header.substring(6).trim();
        try {
            String decoded = new String(b64.contains("-") || b64.contains("_") ? Base64.getUrlDecoder().decode(b64) : Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            Object expected = data.get("ocrCredentials"); // "id:password"; absent = the app's are placeholders, any pair is accepted
            return decoded.contains(":") && (expected == null || expected.equals(decoded));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String taskXml(String id, OcrTask t) {
        return "<task id=\"" + id + "\" registrationTime=\"" + t.registered + "\" statusChangeTime=\"" + t.changed + "\" status=\"" + t.status
                + "\" filesCount=\"1\" credits=\"0\" estimatedProcessingTime=\"1\""
                + ("Completed".equals(t.status) ? " resultUrl=\"" + esc(ocrUrl() + "result/" + id) + "\"" : "") + "/>";
    }

    private void recognize(OcrTask task, byte[] image, String suffix) {
        status(task, "InProgress");
        Path file = null;
        try {
            file = Files.createTempFile("stub-ocr-", suffix);
            Files.write(file, image);
            Process p = new ProcessBuilder(System.getProperty("addleads.tesseract", "tesseract"), file.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("tesseract failed");
            List<String> lines = new ArrayList<>();
            for (String l : text.split("\\R")) if (!l.isBlank()) lines.add(l.trim());
            task.lines = lines;
            status(task, "Completed");
        } catch (Exception e) {
            status(task, "ProcessingFailed");
        } finally {
            if (file != null) try { Files.deleteIfExists(file); } catch (IOException ignored) { }
        }
    }

    private static void status(OcrTask t, String status) { t.changed = Instant.now().toString(); t.status = status; }

    private static String lineType(String line) {
        if (line.matches(".*[\\w.+-]+@[\\w-]+\\.[\\w.-]+.*")) return "Email";
        if (line.matches("(?i).*(www\\.|https?://).*")) return "Web";
        if (line.replaceAll("\\D", "").length() >= 6 && line.matches("[^A-Za-z]*(?i)(tel|phone|fon|fax|mobile)?[^A-Za-z]*")) return "Phone";
        return "Text";
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        body.codePoints().forEach(cp -> { if (cp < 128) b.append((char) cp); else b.append("&#").append(cp).append(';'); });
        send(ex, status, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ branding logo

    @SuppressWarnings("unchecked")
    private void files(HttpExchange ex, String path, Map<String, Part> f) throws IOException {
        Matcher m = Pattern.compile("/files/logo-(\\w+)\\.png").matcher(path);
        Map<String, Object> ev = m.matches() ? event(null, m.group(1)) : null;
        Map<String, Object> b = ev == null ? null : (Map<String, Object>) ev.get("branding");
        if (b == null) { send(ex, 404, "text/plain", "no logo".getBytes(StandardCharsets.UTF_8)); return; }
        int w = ((Number) b.get("logoWidth")).intValue(), h = ((Number) b.get("logoHeight")).intValue();
        int rgb = Integer.parseInt(str(b.get("logoColor")).substring(1), 16);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, (y > h / 3 && y < 2 * h / 3 && x > w / 8 && x < 7 * w / 8) ? 0xFFFFFF : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ------------------------------------------------------------------ data helpers

    private Map<String, Object> user(String name) {
        for (Map<String, Object> u : list(data.get("users"))) if (str(u.get("user")).equalsIgnoreCase(name)) return u;
        return null;
    }

    /** The event with this id (in the given instance, or in any when instanceId is null). */
    private Map<String, Object> event(String instanceId, String eventId) {
        for (Map<String, Object> i : list(data.get("instances")))
            if (instanceId == null || instanceId.equals(i.get("instanceId")))
                for (Map<String, Object> e : list(i.get("events"))) if (e.get("eventId").equals(eventId)) return e;
        return null;
    }

    private Map<String, Object> form(String id) {
        for (Map<String, Object> lf : list(data.get("leadForms"))) if (lf.get("leadFormId").equals(id)) return lf;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> elements(Map<String, Object> form) {
        List<Map<String, Object>> all = new ArrayList<>(list(form.get("elementsContact")));
        Object custom = form.get("elementsCustom");
        all.addAll(custom instanceof Map ? (Collection<Map<String, Object>>) (Collection<?>) ((Map<String, Object>) custom).values() : list(custom));
        return all;
    }

    private Map<String, Object> template(String id, String language) {
        Map<String, Object> any = null;
        for (Map<String, Object> t : list(data.get("mailTemplates"))) {
            if (!t.get("mailTemplateId").equals(id)) continue;
            if (t.get("languageCode").equals(language)) return t;
            any = t;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> leadData(Map<String, Part> f) {
        try {
            Object o = Json.parse(field(f, "leadData"));
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String field(Map<String, Part> f, String name) { return f.containsKey(name) ? f.get(name).text() : ""; }
    private static String str(Object o) { return o == null ? "" : o instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : o.toString(); }
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : List.of(); }
    private static Map<String, Object> code(int c, String message) { return map("returnCode", c, "message", message); }
    private static Map<String, Object> ok(Object... kv) { Map<String, Object> m = code(200, "ok"); m.putAll(map(kv)); return m; }
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
    private static Map<String, Object> pick(Map<String, Object> m, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, m.get(k));
        return out;
    }
    @SuppressWarnings("unchecked") // a deep copy; all numbers come back as Long
    private static List<Map<String, Object>> copy(List<Map<String, Object>> l) { return (List<Map<String, Object>>) Json.parse(Json.write(l)); }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ------------------------------------------------------------------ tiny JSON reader / writer

    /** Objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.err();
            return v;
        }

        private RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); if (!eat(':')) throw err(); m.put(k, value()); } while (eat(','));
                if (!eat('}')) throw err();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                if (!eat(']')) throw err();
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw err();
            i = m.end();
            return m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(m.group()) : (Object) Double.valueOf(m.group());
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                int k = "nrtbf".indexOf(e);
                if (k >= 0) b.append("\n\r\t\b\f".charAt(k));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else b.append(e);
            }
            throw err();
        }

        @SuppressWarnings("unchecked")
        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Boolean || o instanceof Number) return o.toString();
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<Object, Object>) o).forEach((k, v) -> j.add(quote(k.toString()) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object v : (Collection<Object>) o) j.add(write(v));
                return j.toString();
            }
            return quote(o.toString());
        }

        private static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c)); // ASCII only: the app decodes with the default charset
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
