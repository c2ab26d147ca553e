// Stand-in for the ScanShop shop backend, which can't be had here: the store directory, article
// master and settings, read from the small JSON files in shopserver/data/ (classpath) or a directory.
package shopserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Catalog {
    static final Pattern PRICE_TAG = Pattern.compile("^21[0-9]{4}[0-9][0-9]{5}[0-9]$");
    static final Pattern SALE_TAG = Pattern.compile("^971[0-9]{23}$");

    record Store(String branchId, String name, String city, String street, double lat, double lng,
                 boolean onlinePayment, boolean fastEndOfTrip) {
        String address() { return street + ", " + city; }
    }

    record Saver(JsonNode json, int promotionNumber, int rewardType, double reward, int thresholdQty,
                 double thresholdValue, boolean clubCard, boolean hasDependencies) {}

    record Article(String ean, String name, String secondName, Map<String, Double> prices, int ageLimit,
                   int weight, String articleType, boolean isForSale, String msgText, int departmentId,
                   Integer points, List<Saver> savers, boolean multipack, String depositKey) {}

    final ObjectMapper json;
    final JsonNode config;
    final List<Store> stores = new ArrayList<>();
    final Map<String, Article> articles = new LinkedHashMap<>();
    final JsonNode storage;

    Catalog(ObjectMapper json, Path dataDir) throws IOException {
        this.json = json;
        this.config = read(dataDir, "config.json", true);
        for (JsonNode s : read(dataDir, "stores.json", true)) {
            stores.add(new Store(s.path("branchId").asText(), s.path("name").asText(), s.path("city").asText(),
                    s.path("street").asText(), s.path("lat").asDouble(), s.path("lng").asDouble(),
                    s.path("onlinePayment").asBoolean(false), s.path("fastEndOfTrip").asBoolean(false)));
        }
        for (JsonNode a : read(dataDir, "articles.json", true)) {
            Map<String, Double> prices = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = a.path("prices").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                prices.put(e.getKey(), e.getValue().asDouble());
            }
            List<Saver> savers = new ArrayList<>();
            for (JsonNode s : a.path("savers")) {
                boolean deps = s.path("departmentDependencies").size() > 0 || s.path("articleDependencies").size() > 0;
                savers.add(new Saver(s, s.path("promotionNumber").asInt(), s.path("rewardType").asInt(),
                        s.path("reward").asDouble(), s.path("thresholdQty").asInt(), s.path("thresholdValue").asDouble(),
                        s.path("clubCard").asBoolean(false), deps));
            }
            String ean = stripZeros(a.path("ean").asText());
            articles.put(ean, new Article(ean, a.path("name").asText(""), a.path("secondName").asText(""), prices,
                    a.path("ageLimit").asInt(0), a.path("weight").asInt(0), a.path("articleType").asText("BASIC"),
                    a.path("isForSale").asBoolean(true), a.hasNonNull("msgText") ? a.get("msgText").asText() : null,
                    a.path("departmentId").asInt(0), a.hasNonNull("points") ? a.get("points").asInt() : null, savers,
                    a.path("multipack").asBoolean(false), a.hasNonNull("depositKey") ? a.get("depositKey").asText() : null));
        }
        JsonNode st = read(dataDir, "storage.json", false);
        this.storage = st == null ? json.createObjectNode() : st;
    }

    private JsonNode read(Path dataDir, String name, boolean required) throws IOException {
        InputStream in = dataDir != null
                ? (Files.exists(dataDir.resolve(name)) ? Files.newInputStream(dataDir.resolve(name)) : null)
                : Catalog.class.getResourceAsStream("/shopserver/data/" + name);
        if (in == null) {
            if (required) throw new IOException("missing data file " + name + (dataDir != null ? " in " + dataDir : " on the classpath (shopserver/data/)"));
            return null;
        }
        try (in) { return json.readTree(in); }
    }

    Store store(String branchId) {
        for (Store s : stores) if (s.branchId.equals(branchId)) return s;
        return null;
    }

    static String stripZeros(String id) {
        int i = 0;
        while (i < id.length() && id.charAt(i) == '0') i++;
        return id.substring(i);
    }

    /** The article key the client looks an id up under: leading zeros stripped, price tags under their base key, sale tags under their EAN. */
    static String normalise(String id) {
        String s = stripZeros(id == null ? "" : id.trim());
        if (PRICE_TAG.matcher(s).matches()) return s.substring(0, 6) + "0000000";
        if (SALE_TAG.matcher(s).matches()) return normalise(s.substring(3, 16));
        return s;
    }

    /** The tag price (digits 7-11 / 100) of a price-tag barcode, or null for other ids. */
    static Double tagPrice(String id) {
        String s = stripZeros(id == null ? "" : id.trim());
        return PRICE_TAG.matcher(s).matches() ? Integer.parseInt(s.substring(7, 12)) / 100.0 : null;
    }

    /** The article behind a (raw or normalised) id in a branch, or null when it is unknown or not listed there. */
    Article lookup(String branchId, String id) {
        Article a = articles.get(normalise(id));
        return a != null && a.prices.containsKey(branchId) ? a : null;
    }

    ObjectNode articleJson(Article a, String branchId, String key) {
        double price = a.prices.get(branchId);
        ObjectNode o = json.createObjectNode();
        o.put("articleKey", key);
        o.put("name", a.name);
        o.put("secondName", a.secondName);
        o.put("articlePrice", price);
        o.put("discountedPrice", price);
        o.put("ageLimit", a.ageLimit);
        o.put("weight", a.weight);
        o.put("articleType", a.articleType);
        o.put("departmentId", a.departmentId);
        o.put("subDepId", 0);
        o.put("taxType", 0);
        o.put("multipack", a.multipack);
        if (a.points == null) o.putNull("points"); else o.put("points", a.points);
        o.put("securityTaggedHostessNotif", false);
        o.put("depositKey", a.depositKey);
        ArrayNode savers = o.putArray("savers");
        for (Saver s : a.savers) savers.add(s.json);
        o.put("isForSale", a.isForSale);
        if (a.msgText == null) o.putNull("msgText"); else o.put("msgText", a.msgText);
        return o;
    }
}
