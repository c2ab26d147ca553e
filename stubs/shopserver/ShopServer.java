// Stand-in for the ScanShop shop backend, which can't be had here: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers the client's 16 POST endpoints from its own data files
// (shopserver/data/) and from the state of earlier calls, plus a few admin calls and the payment
// and receipt pages. State lives in memory only.
package shopserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    // In-band error codes. 3, 4, 6 and 8 have special meaning in the client.
    static final int BAD_REQUEST = 2, UNKNOWN_DEVICE = 3, UNKNOWN_SESSION = 4, UNKNOWN_BRANCH = 5, PRICE_DIFF = 6,
            WRONG_STATE = 7, SESSION_EXPIRED = 8, PAYMENT_TYPE = 9;
    static final int REASON_AGE_CHECK = 0, REASON_RANDOM = 1, REASON_ASSISTANCE = 2;   // RescanReason ordinals

    enum State { OPEN, RESCAN, AWAITING_PAYMENT, PAID, CANCELLED }

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonNode args;
        ApiError(int code, String message) { this(code, message, null); }
        ApiError(int code, String message, JsonNode args) { super(message); this.code = code; this.args = args; }
    }

    static final class Device {
        final String id;
        final JsonNode metadata;
        final ArrayNode clubcardOps, feedback;
        boolean fastPayCard;   // a card registered for fast payment on the card-registration page
        Device(String id, JsonNode metadata, ObjectMapper json) {
            this.id = id; this.metadata = metadata;
            clubcardOps = json.createArrayNode(); feedback = json.createArrayNode();
        }
    }

    static final class Rescan {
        final List<Integer> reasons;
        final int ageCheck;
        boolean finished, cancelled;
        JsonNode diff, ageCheckDiff;
        Rescan(List<Integer> reasons, int ageCheck) { this.reasons = reasons; this.ageCheck = ageCheck; }
    }

    static final class Session {
        final String token, deviceId;
        final Catalog.Store store;
        final long created, expire;
        State state = State.OPEN;
        String clubCard, cashCode, receiptId, cancelReason;
        boolean rescanDone;
        Rescan rescan;
        Basket basket;           // the basket last accepted (or sent to rescan)
        JsonNode lastEnd;        // the last /shopping/end data as received
        final Map<Integer, JsonNode> log2 = new TreeMap<>();
        Double log2TotalPrice;
        final List<JsonNode> log = new ArrayList<>();
        Session(String token, String deviceId, Catalog.Store store, long created, long expire) {
            this.token = token; this.deviceId = deviceId; this.store = store; this.created = created; this.expire = expire;
        }
    }

    record Receipt(String id, String token, long time, Catalog.Store store, String clubCard, double totalPrice,
                   String currency, String method, Basket basket) {}

    private final ObjectMapper json = new ObjectMapper();
    private final Catalog catalog;
    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;
    private double rescanRate;
    private long rescanSeed;
    private Random random;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> cashCodes = new HashMap<>();   // cash code -> token
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private long cashCounter, lastReceiptTime;

    /** A server reading its data from the classpath resources shopserver/data/*.json; port 0 = any free port. */
    public ShopServer(int port) throws IOException { this(port, null); }

    /** A server reading its data from dataDir (stores.json, articles.json, config.json, storage.json); null = classpath. */
    public ShopServer(int port, Path dataDir) throws IOException {
        this.requestedPort = port;
        this.catalog = new Catalog(json, dataDir);
        setRandomRescan(catalog.config.path("rescanRate").asDouble(0.05), catalog.config.path("rescanSeed").asLong(42));
    }

    /** Random rescan rule: probability per checkout (0 switches it off) and the seed of its random sequence. */
    public synchronized ShopServer setRandomRescan(double rate, long seed) {
        this.rescanRate = rate; this.rescanSeed = seed; this.random = new Random(seed);
        return this;
    }

    /** Starts listening on 127.0.0.1 and returns the bound port. */
    public synchronized int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        return port();
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); executor.shutdownNow(); http = null; }
    }

    public synchronized int port() { return http == null ? requestedPort : http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** args[0] = port; options: --data=DIR, --rescan-rate=R, --seed=N. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java shopserver.ShopServer <port> [--data=DIR] [--rescan-rate=R] [--seed=N]");
            System.exit(2);
        }
        Path data = null;
        Double rate = null;
        Long seed = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--data=")) data = Path.of(args[i].substring(7));
            else if (args[i].startsWith("--rescan-rate=")) rate = Double.parseDouble(args[i].substring(14));
            else if (args[i].startsWith("--seed=")) seed = Long.parseLong(args[i].substring(7));
            else { System.err.println("unknown option " + args[i]); System.exit(2); }
        }
        ShopServer server = new ShopServer(Integer.parseInt(args[0]), data);
        if (rate != null || seed != null) server.setRandomRescan(rate != null ? rate : server.rescanRate, seed != null ? seed : server.rescanSeed);
        server.start();
        System.out.println("shop server listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("[?#].*$", "")
                .replaceAll("/{2,}", "/");   // not getPath(): "//api/..." would parse as a host name
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String method = ex.getRequestMethod();
        try {
            synchronized (this) {
                if (path.startsWith("/api/") || path.startsWith("/admin/")) {
                    boolean get = path.equals("/admin/state");
                    if (!method.equals(get ? "GET" : "POST")) { send(ex, 405, "application/json; charset=utf-8", "{\"error\":405}"); return; }
                    JsonNode body = get ? json.createObjectNode() : readBody(ex);
                    String reply;
                    try {
                        reply = route(path, body, ex);
                    } catch (ApiError e) {
                        ObjectNode err = json.createObjectNode().put("error", e.code);
                        if (e.args != null) err.set("args", e.args);
                        if (path.startsWith("/admin/")) err.put("message", e.getMessage());
                        reply = path.equals("/api/store/info") ? json.createArrayNode().add(err).toString() : err.toString();
                    }
                    if (reply == null) { send(ex, 404, "application/json; charset=utf-8", "{\"error\":404}"); return; }
                    send(ex, 200, "application/json; charset=utf-8", reply);
                } else if (method.equals("GET") && (path.startsWith("/pay/") || path.startsWith("/fastpay/") || path.startsWith("/receipt/"))) {
                    page(ex, path);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "not found");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private JsonNode readBody(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        try {
            JsonNode n = bytes.length == 0 ? null : json.readTree(bytes);
            return n != null && n.isObject() ? n : null;
        } catch (IOException e) {
            return null;   // reported as BAD_REQUEST by route()
        }
    }

    private static String query(HttpExchange ex) {
        String uri = ex.getRequestURI().toString();
        int i = uri.indexOf('?');
        return i < 0 ? null : uri.substring(i + 1);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Base URL for links handed to the client: the Host it used to reach us (emulator, tunnel), else 127.0.0.1. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String proto = ex.getRequestHeaders().getFirst("X-Forwarded-Proto");
        return host == null ? baseUrl() : (proto != null ? proto : "http") + "://" + host;
    }

    private String route(String path, JsonNode b, HttpExchange ex) throws IOException {
        if (b == null && path.equals("/api/user/register")) b = json.createObjectNode();   // register always answers
        if (b == null) throw new ApiError(BAD_REQUEST, "body is not a JSON object");
        ObjectNode r = json.createObjectNode();
        JsonNode data = b.path("data");
        switch (path) {
            case "/api/user/register" -> {
                String id = "dev-" + UUID.randomUUID().toString().substring(0, 13).replace("-", "");
                devices.put(id, new Device(id, b, json));
                return r.put("deviceId", id).toString();
            }
            case "/api/store/info" -> { return storeInfo(b).toString(); }
            case "/api/shopping/start" -> { return start(b).toString(); }
            case "/api/article" -> { return articles(b).toString(); }
            case "/api/shopping/end" -> { return end(b, ex).toString(); }
            case "/api/shopping/is-rescan-finished" -> {
                device(b);
                Session s = session(b, true, true);
                if (s.rescan == null) throw new ApiError(WRONG_STATE, "no rescan was asked for in this session");
                return rescanJson(s.rescan).toString();
            }
            case "/api/shopping/payment" -> { return payment(b, ex).toString(); }
            case "/api/shopping/is-payment-verified" -> {
                device(b);
                return r.put("verified", session(b, true, false).state == State.PAID).toString();
            }
            case "/api/shopping/receipt" -> {
                device(b);
                Session s = session(b, true, false);
                r.put("success", s.state == State.PAID);
                if (s.state == State.PAID) r.put("url", base(ex) + "/receipt/" + s.receiptId);
                return r.toString();
            }
            case "/api/shopping/receipt-history" -> { return receiptHistory(b, ex).toString(); }
            case "/api/shopping/log2" -> {
                device(b);
                Session s = session(b, true, false);
                for (JsonNode e : data.path("log")) {
                    if (e.path("id").canConvertToInt()) s.log2.putIfAbsent(e.path("id").asInt(), e);
                }
                if (data.path("totalPrice").isNumber()) s.log2TotalPrice = data.path("totalPrice").asDouble();
                return "{}";
            }
            case "/api/shopping/log" -> {
                device(b);
                Session s = session(b, true, false);
                for (JsonNode e : data.path("log")) s.log.add(e);
                return "{}";
            }
            case "/api/shopping/cancel" -> {
                device(b);
                Session s = session(b, false, false);
                s.state = State.CANCELLED;
                s.cancelReason = text(data, "reason");
                return "{}";
            }
            case "/api/user/clubcard" -> {
                Device d = device(b);
                String card = text(data, "clubCard"), op = text(data, "operation");
                if (card == null || !("add".equals(op) || "remove".equals(op))) throw new ApiError(BAD_REQUEST, "clubCard and operation add/remove required");
                d.clubcardOps.addObject().put("clubCard", card).put("operation", op).put("time", isoTime(System.currentTimeMillis()));
                return "{}";
            }
            case "/api/storage/get" -> {
                JsonNode v = catalog.storage.path(b.path("group_id").asText("")).path(b.path("key").asText(""));
                if (v.isMissingNode() || v.isNull()) r.putNull("value"); else r.put("value", v.isTextual() ? v.asText() : v.toString());
                return r.toString();
            }
            case "/api/feedback/submit" -> {
                Device d = device(b);
                ObjectNode f = d.feedback.addObject();
                for (String k : new String[]{"storeNumber", "feedbackGroup", "feedbackVersion", "language"}) f.set(k, b.path(k).isMissingNode() ? json.nullNode() : b.get(k));
                f.set("answers", b.path("answers").isArray() ? b.get("answers") : json.createArrayNode());
                f.put("time", isoTime(System.currentTimeMillis()));
                return "{}";
            }
            case "/admin/till/pay" -> { return adminPay(b, ex).toString(); }
            case "/admin/rescan/finish" -> { return adminRescanFinish(b).toString(); }
            case "/admin/state" -> { return adminState(ex).toString(); }
            case "/admin/config" -> {
                if (b.has("rescanRate") || b.has("rescanSeed"))
                    setRandomRescan(b.path("rescanRate").asDouble(rescanRate), b.path("rescanSeed").asLong(rescanSeed));
                return r.put("rescanRate", rescanRate).put("rescanSeed", rescanSeed).toString();
            }
            default -> { return null; }
        }
    }

    // ---------------------------------------------------------------- request helpers

    private static String text(JsonNode n, String field) {
        JsonNode v = n.path(field);
        return v.isMissingNode() || v.isNull() ? null : v.asText();
    }

    private Device device(JsonNode b) {
        Device d = devices.get(b.path("deviceId").asText(""));
        if (d == null) throw new ApiError(UNKNOWN_DEVICE, "unknown device");
        return d;
    }

    /** The session of the body's token; 4 for unknown/ended, 8 for expired sessions. */
    private Session session(JsonNode b, boolean allowPaid, boolean allowRescanCancelled) {
        Session s = sessions.get(b.path("token").asText(""));
        if (s == null) throw new ApiError(UNKNOWN_SESSION, "unknown session");
        if (s.state == State.CANCELLED && !(allowRescanCancelled && s.rescan != null && s.rescan.cancelled))
            throw new ApiError(UNKNOWN_SESSION, "session ended");
        if (s.state == State.PAID && !allowPaid) throw new ApiError(UNKNOWN_SESSION, "session already paid");
        if (System.currentTimeMillis() > s.expire) throw new ApiError(SESSION_EXPIRED, "session expired");
        return s;
    }

    static String isoTime(long ms) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC))
                + String.format(".%03d000Z", ms % 1000);   // six fraction digits: microseconds
    }

    private static final Pattern ISO = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d{1,9}))?Z?$");

    /** Parses the client's format (the fraction is of a second: six digits are microseconds). */
    static Long parseIsoTime(String s) {
        if (s == null) return null;
        Matcher m = ISO.matcher(s.trim());
        if (!m.matches()) return null;
        long ms = LocalDateTime.parse(m.group(1)).toInstant(ZoneOffset.UTC).toEpochMilli();
        return m.group(2) == null ? ms : ms + Long.parseLong((m.group(2) + "00").substring(0, 3));
    }

    // ---------------------------------------------------------------- client endpoints

    private ArrayNode storeInfo(JsonNode b) {
        device(b);
        JsonNode data = b.path("data"), loc = data.path("location");
        boolean byDistance = loc.path("lat").isNumber() && loc.path("lng").isNumber();
        List<Map.Entry<Catalog.Store, Double>> list = new ArrayList<>();
        for (Catalog.Store s : catalog.stores)
            list.add(new AbstractMap.SimpleEntry<>(s, byDistance ? distanceKm(loc.path("lat").asDouble(), loc.path("lng").asDouble(), s.lat(), s.lng()) : null));
        if (byDistance) list.sort(Map.Entry.comparingByValue());
        int max = data.path("maxRecords").asInt(0);
        if (max > 0 && list.size() > max) list = list.subList(0, max);
        if (list.isEmpty()) throw new ApiError(UNKNOWN_BRANCH, "no stores");
        ArrayNode out = json.createArrayNode();
        for (Map.Entry<Catalog.Store, Double> e : list) {
            Catalog.Store s = e.getKey();
            ObjectNode o = out.addObject().put("branchId", Integer.parseInt(s.branchId())).put("name", s.name());
            if (e.getValue() == null) o.putNull("distance"); else o.put("distance", Basket.round2(e.getValue()));
            o.put("city", s.city()).put("street", s.street());
        }
        return out;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private ObjectNode start(JsonNode b) {
        Device d = device(b);
        JsonNode data = b.path("data");
        Catalog.Store store = catalog.store(data.path("branchId").asText(""));
        if (store == null) throw new ApiError(UNKNOWN_BRANCH, "unknown branch");
        long now = System.currentTimeMillis();
        Session s = new Session(UUID.randomUUID().toString(), d.id, store, now,
                now + catalog.config.path("sessionValidMinutes").asLong(240) * 60_000);
        String card = text(data, "clubCard");
        s.clubCard = card == null || card.isEmpty() ? null : card;
        sessions.put(s.token, s);
        return json.createObjectNode().put("token", s.token).put("expire", s.expire).put("branchId", store.branchId())
                .put("name", store.name()).put("address", store.address()).put("currency", currency())
                .put("onlinePayment", store.onlinePayment()).put("fastEndOfTrip", store.fastEndOfTrip())
                .put("sessionExpirationTimeMin", catalog.config.path("sessionExpirationTimeMin").asInt(30));
    }

    private String currency() { return catalog.config.path("currency").asText("RM"); }

    private ObjectNode articles(JsonNode b) {
        device(b);
        JsonNode data = b.path("data");
        String token = b.path("token").asText("");
        String branchId;
        if (!token.isEmpty() && !b.path("token").isNull()) branchId = session(b, false, false).store.branchId();
        else {   // price check before a session: the branch asked for, else the default branch
            branchId = data.path("branchId").asText("");
            if (catalog.store(branchId) == null) branchId = catalog.config.path("defaultBranchId").asText(catalog.stores.get(0).branchId());
        }
        ObjectNode out = json.createObjectNode();
        for (JsonNode idNode : data.path("articles")) {
            String id = idNode.asText();
            Catalog.Article a = catalog.lookup(branchId, id);
            if (a != null) out.set(id, catalog.articleJson(a, branchId, id));
        }
        return out;
    }

    private ObjectNode end(JsonNode b, HttpExchange ex) {
        device(b);
        Session s = session(b, false, false);
        JsonNode data = b.path("data");
        s.lastEnd = data;
        String card = text(data, "clubCard");
        if (card != null && !card.isEmpty()) s.clubCard = card;
        ObjectNode r = json.createObjectNode().put("rescan", false).put("ageCheck", 0).put("assistanceRequested", false);
        r.putArray("invalidArticleIds");
        r.putNull("GoPayUrl").putNull("goPayUrl");
        if (s.state == State.RESCAN && !s.rescan.finished) return rescanAnswer(r, s.rescan);   // still waiting for staff

        List<Map.Entry<String, Integer>> items = new ArrayList<>();
        for (JsonNode a : data.path("articles")) items.add(new AbstractMap.SimpleEntry<>(a.path("id").asText(""), a.path("amount").asInt(0)));
        Basket basket = Basket.check(catalog, s.store.branchId(), items, s.clubCard);
        if (!basket.invalid.isEmpty()) {
            for (String id : basket.invalid) ((ArrayNode) r.get("invalidArticleIds")).add(id);
            return r;
        }
        if (!basket.unknown.isEmpty() || Math.abs(basket.total - data.path("totalPrice").asDouble(0)) > 0.005) {
            ObjectNode args = json.createObjectNode();
            ArrayNode diff = args.putArray("articles");
            for (Basket.Line l : basket.lines) {
                boolean known = l.article != null;
                diff.addObject().put("id", l.id).put("amount", known ? l.amount : 0).put("price", known ? Basket.round2(l.after) : 0.0);
            }
            args.put("totalPrice", basket.total);
            throw new ApiError(PRICE_DIFF, "price difference", args);
        }
        s.basket = basket;
        List<Integer> reasons = new ArrayList<>();
        if (!s.rescanDone) {
            if (basket.maxAge > 0) reasons.add(REASON_AGE_CHECK);
            if (rescanRate > 0 && random.nextDouble() < rescanRate) reasons.add(REASON_RANDOM);
            if (data.path("requestAssistance").asBoolean(false)) reasons.add(REASON_ASSISTANCE);
        }
        if (!reasons.isEmpty()) {
            s.rescan = new Rescan(reasons, reasons.contains(REASON_AGE_CHECK) ? basket.maxAge : 0);
            s.state = State.RESCAN;
            return rescanAnswer(r, s.rescan);
        }
        s.state = State.AWAITING_PAYMENT;
        if (s.store.onlinePayment()) r.put("GoPayUrl", payUrl(ex, s)).put("goPayUrl", payUrl(ex, s));
        return r;
    }

    private static ObjectNode rescanAnswer(ObjectNode r, Rescan rescan) {
        return r.put("rescan", rescan.reasons.contains(REASON_RANDOM))
                .put("ageCheck", rescan.ageCheck)
                .put("assistanceRequested", rescan.reasons.contains(REASON_ASSISTANCE));
    }

    private ObjectNode rescanJson(Rescan r) {
        ObjectNode o = json.createObjectNode().put("finished", r.finished).put("cancelled", r.cancelled);
        o.set("diff", r.diff != null ? r.diff : json.createArrayNode());
        o.set("ageCheckDiff", r.ageCheckDiff != null ? r.ageCheckDiff : json.createArrayNode());
        ArrayNode reasons = o.putArray("reasons");
        r.reasons.forEach(reasons::add);
        return o;
    }

    private String payUrl(HttpExchange ex, Session s) { return base(ex) + "/pay/" + s.token; }

    private ObjectNode payment(JsonNode b, HttpExchange ex) {
        Device d = device(b);
        String type = b.path("data").path("type").asText("");
        if (type.equals("gpwebpay-fast") && b.path("token").asText("").isEmpty())   // fast-payment setup: no basket, the device's card registration
            return json.createObjectNode().put("gpWebpayUrl", base(ex) + "/fastpay/" + d.id);
        Session s = session(b, true, false);
        if (s.state != State.AWAITING_PAYMENT && s.state != State.PAID) throw new ApiError(WRONG_STATE, "basket is not awaiting payment");
        ObjectNode r = json.createObjectNode();
        if (type.equals("cash")) {
            if (s.cashCode == null) {
                String prefix = catalog.config.path("cashCodePrefix").asText("24");
                String digits = prefix + String.format("%0" + (12 - prefix.length()) + "d", ++cashCounter);
                s.cashCode = digits + ean13CheckDigit(digits);
                cashCodes.put(s.cashCode, s.token);
            }
            return r.put("cashCode", s.cashCode);
        }
        if (type.equals("gpwebpay") || type.equals("gpwebpay-fast")) {
            if (!s.store.onlinePayment()) throw new ApiError(PAYMENT_TYPE, "no online payment in this store");
            return r.put("gpWebpayUrl", payUrl(ex, s));
        }
        throw new ApiError(PAYMENT_TYPE, "unknown payment type " + type);
    }

    static int ean13CheckDigit(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return (10 - sum % 10) % 10;
    }

    private Receipt markPaid(Session s, String method) {
        if (s.state == State.PAID) return receipts.get(s.receiptId);
        if (s.state != State.AWAITING_PAYMENT) throw new ApiError(WRONG_STATE, "basket is not awaiting payment");
        long time = Math.max(System.currentTimeMillis(), lastReceiptTime + 1);   // unique receipt times
        lastReceiptTime = time;
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), s.token, time, s.store, s.clubCard,
                s.basket.total, currency(), method, s.basket);
        receipts.put(receipt.id(), receipt);
        s.receiptId = receipt.id();
        s.state = State.PAID;
        return receipt;
    }

    private ObjectNode receiptHistory(JsonNode b, HttpExchange ex) {
        device(b);
        JsonNode data = b.path("data");
        String card = data.path("clubCard").asText("");
        Long from = parseIsoTime(text(data, "dateFrom"));
        if (from == null) from = System.currentTimeMillis();   // the client falls back to "NOW"
        Long to = parseIsoTime(text(data, "dateTo"));
        if (text(data, "dateTo") != null && to == null) throw new ApiError(BAD_REQUEST, "bad dateTo");
        int count = data.path("count").asInt(10);
        if (count <= 0) count = 10;
        List<Receipt> list = new ArrayList<>();
        for (Receipt r : receipts.values()) {
            // dateFrom: newest time included; dateTo (the oldest receipt the client lists): only older ones
            if (!card.isEmpty() && card.equals(r.clubCard()) && r.time() <= from && (to == null || r.time() < to)) list.add(r);
        }
        list.sort((x, y) -> Long.compare(y.time(), x.time()));
        ObjectNode out = json.createObjectNode();
        ArrayNode arr = out.putArray("receipts");
        for (Receipt r : list.subList(0, Math.min(count, list.size()))) {
            arr.addObject().put("time", isoTime(r.time())).put("store", r.store().name()).put("totalPrice", r.totalPrice())
                    .put("receipt", base(ex) + "/receipt/" + r.id()).put("currency", r.currency());
        }
        if (list.size() > count) out.put("date", isoTime(list.get(count).time())); else out.putNull("date");
        return out;
    }

    // ---------------------------------------------------------------- admin calls

    private Session adminSession(JsonNode b) {
        String token = text(b, "token");
        if (token == null && text(b, "cashCode") != null) token = cashCodes.get(text(b, "cashCode"));
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new ApiError(UNKNOWN_SESSION, "unknown token or cash code");
        return s;
    }

    private ObjectNode adminPay(JsonNode b, HttpExchange ex) {
        Session s = adminSession(b);
        Receipt r = markPaid(s, b.has("cashCode") ? "cash" : "till");
        return json.createObjectNode().put("paid", true).put("token", s.token).put("totalPrice", r.totalPrice())
                .put("receiptUrl", base(ex) + "/receipt/" + r.id());
    }

    private ObjectNode adminRescanFinish(JsonNode b) {
        Session s = adminSession(b);
        if (s.rescan == null || s.rescan.finished) throw new ApiError(WRONG_STATE, "no rescan is pending for this session");
        Rescan r = s.rescan;
        r.finished = true;
        if (b.path("cancel").asBoolean(false)) {
            r.cancelled = true;
            s.state = State.CANCELLED;
            s.cancelReason = "RescanCancel";
        } else {
            r.diff = b.path("diff").isArray() ? b.get("diff") : json.createArrayNode();
            r.ageCheckDiff = b.path("ageCheckDiff").isArray() ? b.get("ageCheckDiff") : json.createArrayNode();
            s.rescanDone = true;
            // no differences: the client goes straight to payment; otherwise it sends the corrected basket to /end
            s.state = r.diff.isEmpty() && r.ageCheckDiff.isEmpty() ? State.AWAITING_PAYMENT : State.OPEN;
        }
        return rescanJson(r).put("state", s.state.name());
    }

    private ObjectNode adminState(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String query = query(ex);
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        ObjectNode out = json.createObjectNode();
        if (q.containsKey("token")) {
            Session s = sessions.get(q.get("token"));
            if (s == null) throw new ApiError(UNKNOWN_SESSION, "unknown token");
            out.set("session", sessionJson(s));
            out.set("device", deviceJson(devices.get(s.deviceId)));
        } else if (q.containsKey("deviceId")) {
            Device d = devices.get(q.get("deviceId"));
            if (d == null) throw new ApiError(UNKNOWN_DEVICE, "unknown device");
            out.set("device", deviceJson(d));
        } else {
            ArrayNode ids = out.putArray("devices");
            devices.keySet().forEach(ids::add);
            ArrayNode arr = out.putArray("sessions");
            for (Session s : sessions.values()) arr.addObject().put("token", s.token).put("deviceId", s.deviceId).put("branchId", s.store.branchId()).put("state", s.state.name());
            out.put("receipts", receipts.size());
        }
        out.put("rescanRate", rescanRate).put("rescanSeed", rescanSeed);
        return out;
    }

    private ObjectNode sessionJson(Session s) {
        ObjectNode o = json.createObjectNode().put("token", s.token).put("deviceId", s.deviceId).put("branchId", s.store.branchId())
                .put("state", s.state.name()).put("created", isoTime(s.created)).put("expire", s.expire)
                .put("clubCard", s.clubCard).put("cashCode", s.cashCode).put("cancelReason", s.cancelReason)
                .put("receiptId", s.receiptId).put("rescanDone", s.rescanDone);
        o.set("rescan", s.rescan == null ? json.nullNode() : rescanJson(s.rescan));
        o.set("lastEnd", s.lastEnd == null ? json.nullNode() : s.lastEnd);
        if (s.basket == null) o.putNull("basket");
        else {
            ObjectNode bk = o.putObject("basket").put("totalPrice", s.basket.total).put("maxAge", s.basket.maxAge);
            ArrayNode lines = bk.putArray("lines");
            for (Basket.Line l : s.basket.lines) lines.addObject().put("id", l.id).put("amount", l.amount).put("price", Basket.round2(l.after));
        }
        o.putArray("log2").addAll(s.log2.values());
        o.put("log2TotalPrice", s.log2TotalPrice);
        o.putArray("log").addAll(s.log);
        return o;
    }

    private ObjectNode deviceJson(Device d) {
        ObjectNode o = json.createObjectNode().put("deviceId", d.id).put("fastPayCard", d.fastPayCard);
        o.set("metadata", d.metadata);
        o.set("clubcardOps", d.clubcardOps);
        o.set("feedback", d.feedback);
        return o;
    }

    // ---------------------------------------------------------------- pages (payment gateway, card registration, receipts)

    private void page(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");   // "", "pay"|"fastpay"|"receipt", token|device id|receipt id, [payment-complete]
        String query = query(ex);
        if (parts[1].equals("receipt")) {
            Receipt r = parts.length == 3 ? receipts.get(parts[2]) : null;
            if (r == null) { send(ex, 404, "text/html; charset=utf-8", html("Receipt", "<p>Unknown receipt.</p>")); return; }
            StringBuilder rows = new StringBuilder();
            for (Basket.Line l : r.basket().lines) {
                if (l.article == null || l.amount == 0) continue;
                rows.append("<tr><td>").append(esc(l.article.secondName())).append("</td><td>").append(l.amount)
                        .append("</td><td>").append(String.format("%.2f", l.after)).append("</td></tr>");
            }
            send(ex, 200, "text/html; charset=utf-8", html("Receipt", "<h1>" + esc(r.store().name()) + "</h1><p>" + esc(r.store().address())
                    + "</p><p>" + isoTime(r.time()) + "</p><table>" + rows + "</table><p>Total: " + String.format("%.2f", r.totalPrice())
                    + " " + esc(r.currency()) + " (" + r.method() + ")</p>"));
            return;
        }
        Session s = parts.length >= 3 && parts[1].equals("pay") ? sessions.get(parts[2]) : null;
        Device d = parts.length >= 3 && parts[1].equals("fastpay") ? devices.get(parts[2]) : null;
        if (s == null && d == null) { send(ex, 404, "text/html; charset=utf-8", html("Payment", "<p>Unknown payment.</p>")); return; }
        String links = "<p><a id=\"pay\" href=\"/" + parts[1] + "/" + parts[2] + "/payment-complete\">" + (d != null ? "Register card" : "Pay") + "</a></p>"
                + "<p><a id=\"cancel\" href=\"/" + parts[1] + "/" + parts[2] + "?action=cancelPayment\">Cancel</a></p>";
        if (d != null && parts.length == 4 && parts[3].equals("payment-complete")) {
            d.fastPayCard = true;
            send(ex, 200, "text/html; charset=utf-8", html("Fast payment", "<p>Your card is registered for fast payment.</p>"));
        } else if (d != null && parts.length == 3 && (query == null || !query.contains("action=cancelPayment"))) {
            send(ex, 200, "text/html; charset=utf-8", html("Fast payment", "<h1>Fast payment</h1><p>Register your card to pay with one tap at the end of your shopping.</p>" + links));
        } else if (parts.length == 4 && parts[3].equals("payment-complete")) {
            try {
                Receipt r = markPaid(s, "online");
                send(ex, 200, "text/html; charset=utf-8", html("Payment complete", "<p>Paid " + String.format("%.2f", r.totalPrice()) + " "
                        + esc(r.currency()) + ".</p><p><a href=\"/receipt/" + r.id() + "\">Receipt</a></p>"));
            } catch (ApiError e) {
                send(ex, 409, "text/html; charset=utf-8", html("Payment", "<p>This basket is not awaiting payment.</p>"));
            }
        } else if (query != null && query.contains("action=cancelPayment")) {
            send(ex, 200, "text/html; charset=utf-8", html("Payment cancelled", "<p>Payment cancelled.</p>"));
        } else if (parts.length == 3) {
            String total = s.basket == null ? "?" : String.format("%.2f", s.basket.total);
            send(ex, 200, "text/html; charset=utf-8", html("Payment", "<h1>" + esc(s.store.name()) + "</h1><p>State: " + s.state
                    + "</p><p>Total: " + total + " " + esc(currency()) + "</p>" + links));
        } else {
            send(ex, 404, "text/html; charset=utf-8", html("Payment", "<p>Not found.</p>"));
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
