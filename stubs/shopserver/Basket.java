// Stand-in for the ScanShop shop backend, which can't be had here: the checkout price check. It
// prices a basket from the server's own article data the way the client's PricingCalculatorLocal
// does (tag/weight prices, percentage savers, quantity/value savers of reward types 1, 2, 7 and 8,
// the 10 % employee discount, deposits), so a plain basket gives the same total on both sides.
package shopserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Basket {
    static final class Line {
        final String id;
        final int amount;
        final Catalog.Article article;   // null when unknown in this branch
        double before, after, priceForItem;
        int weight, activations;
        Line(String id, int amount, Catalog.Article article) { this.id = id; this.amount = amount; this.article = article; }
        int packSize() { return "PRICE_TAG".equals(article.articleType()) && weight < -1000 ? Math.abs(weight + 1000) : 1; }
    }

    final List<Line> lines = new ArrayList<>();
    final Set<String> invalid = new LinkedHashSet<>();   // not for sale
    final Set<String> unknown = new LinkedHashSet<>();   // not sold in this branch
    int maxAge;
    double total;

    static double round2(double x) { return Math.round(x * 100) / 100.0; }

    /** clubCard: the member card sent with the basket (null/"" for none). */
    static Basket check(Catalog catalog, String branchId, List<Map.Entry<String, Integer>> items, String clubCard) {
        Basket b = new Basket();
        boolean hasCard = clubCard != null && !clubCard.isEmpty();
        boolean member = hasCard && clubCard.matches("^63[0-9]{16}$|^9799100[0-9]{9}$");
        for (Map.Entry<String, Integer> item : items) {
            Line l = new Line(item.getKey(), item.getValue(), catalog.lookup(branchId, item.getKey()));
            b.lines.add(l);
            if (l.article == null) {
                if (l.amount > 0) b.unknown.add(l.id);
                continue;
            }
            if (l.amount > 0 && !l.article.isForSale()) b.invalid.add(l.id);
            if (l.amount > 0) b.maxAge = Math.max(b.maxAge, l.article.ageLimit());
            Catalog.Article deposit = l.article.depositKey() == null ? null : catalog.lookup(branchId, l.article.depositKey());
            b.priceLine(l, l.article.prices().get(branchId), deposit == null ? 0 : deposit.prices().get(branchId), hasCard);
        }
        Map<Integer, Catalog.Saver> promotions = new LinkedHashMap<>();
        for (Line l : b.lines) {
            if (l.article == null) continue;
            for (Catalog.Saver s : l.article.savers()) if (eligible(s)) promotions.putIfAbsent(s.promotionNumber(), s);
        }
        for (Catalog.Saver s : promotions.values()) {
            if (s.clubCard() && !member) continue;
            List<Line> units = new ArrayList<>();
            for (Line l : b.lines) {
                if (l.article != null && l.article.savers().stream().anyMatch(x -> x.promotionNumber() == s.promotionNumber())) units.add(l);
            }
            if (s.thresholdQty() > 0) quantitySaver(s, units);
            else if (s.thresholdValue() > 0) valueSaver(s, units);
        }
        double sum = 0, employeeBase = 0;
        boolean employee = false;
        for (Line l : b.lines) {
            if (l.article == null) continue;
            sum += l.after;
            if (l.article.points() == null) employeeBase += l.after;
            if ("EMPLOYEE_CODE".equals(l.article.articleType())) employee = true;
        }
        b.total = round2(employee && hasCard ? sum - employeeBase * 0.1 : sum);
        return b;
    }

    /** deposit: the unit price of the article's deposit article (0 for none), added to the line as the client adds it. */
    private void priceLine(Line l, double price, double deposit, boolean hasCard) {
        Catalog.Article a = l.article;
        Double tag = Catalog.tagPrice(l.id);
        double unit = tag != null ? tag : price;
        l.weight = a.weight();
        if (tag != null && price > 0 && tag / price > 1.0 && tag % price == 0.0) l.weight = -1000 - (int) Math.floor(tag / price);
        double before = l.weight > 0 ? l.amount * l.weight * price / 1000 : l.amount * price;
        double after = l.weight > 0 ? l.amount * l.weight * unit / 1000 : l.amount * unit;
        if ("EMPLOYEE_CODE".equals(a.articleType())) { before = 0; after = 0; }
        else {
            double percent = 0;
            for (Catalog.Saver s : a.savers()) {
                if (!s.hasDependencies() && s.rewardType() == 2 && s.thresholdQty() == 0 && s.thresholdValue() == 0.0
                        && (!s.clubCard() || hasCard)) percent += s.reward();
            }
            after -= after * percent / 100;
        }
        after += l.amount * deposit;
        l.priceForItem = l.weight > 0 ? l.weight * price / 1000 : price;
        boolean special = price == 0.01;   // coupon article
        l.before = special ? 0 : round2(before);
        l.after = special || l.amount == 0 ? 0 : round2(after);
    }

    private static boolean eligible(Catalog.Saver s) {
        boolean threshold = s.thresholdQty() > 0 || s.thresholdValue() > 0.0;
        int t = s.rewardType();
        return !s.hasDependencies() && (t == 1 || ((t == 2 || t == 7 || t == 8) && threshold));
    }

    private static void quantitySaver(Catalog.Saver s, List<Line> units) {
        int n = s.thresholdQty();
        switch (s.rewardType()) {
            case 1 -> {   // reward off per n units
                int rem = 0;
                for (Line u : units) {
                    int count = rem + u.amount;
                    u.after -= (count / n) * s.reward();
                    rem = count % n;
                }
            }
            case 2 -> {   // reward % off every complete group of n units
                int rem = 0;
                double remValue = 0;
                for (Line u : units) {
                    int count = u.amount + rem, factor = count / n, newRem = count % n;
                    if (factor > 0) u.after = round2(u.after - ((factor * n - rem) * u.priceForItem + remValue) * s.reward() / 100);
                    remValue = newRem * u.priceForItem;
                    rem = newRem;
                }
            }
            case 7 -> {   // the cheapest unit free per n units
                int sum = 0;
                for (Line u : units) sum += u.amount * u.packSize();
                for (int round = 0; round < sum / n; round++) {
                    Line best = null;
                    for (Line u : units) {
                        if (u.amount - u.activations > 0 && (best == null
                                || u.priceForItem / u.packSize() <= best.priceForItem / best.packSize())) best = u;
                    }
                    if (best == null) break;
                    best.after -= best.priceForItem / best.packSize();
                    best.activations++;
                }
            }
            case 8 -> {   // n units for the price `reward`
                Map<Integer, List<Line>> byPack = new TreeMap<>((x, y) -> y - x);
                for (Line u : units) byPack.computeIfAbsent(u.packSize(), k -> new ArrayList<>()).add(u);
                int left = 0;
                for (Map.Entry<Integer, List<Line>> e : byPack.entrySet()) {
                    for (Line u : e.getValue()) {
                        int temp = left + e.getKey() * u.amount, packs = temp / n;
                        left = temp % n;
                        if (packs > 0) u.after -= packs * ((u.priceForItem / e.getKey()) * n - s.reward());
                    }
                }
            }
            default -> { }
        }
    }

    private static void valueSaver(Catalog.Saver s, List<Line> units) {
        double threshold = s.thresholdValue();
        if (s.rewardType() == 1) {   // reward off per `threshold` spent
            double rem = 0;
            for (Line u : units) {
                double valueSum = rem + u.before;
                u.after -= Math.floor(valueSum / threshold) * s.reward();
                rem = valueSum % threshold;
            }
        } else if (s.rewardType() == 2) {   // reward % off once `threshold` is spent
            double sum = 0;
            for (Line u : units) sum += u.before;
            if (sum >= threshold) for (Line u : units) u.after -= u.after * s.reward() / 100;
        }
    }
}
