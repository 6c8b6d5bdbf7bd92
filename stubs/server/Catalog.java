// Stand-in for the app's own backend data (the book catalogue the real servers hold). The app's
// servers do not exist here; this reads the small catalogue that ships beside it
// (server/data/catalog.json) and answers the queries the local server needs.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Catalog {

    static final class Author { String id; String name; String about; }
    static final class Category { int id; String name; int gender; }
    static final class Tag { int id; String name; String desc; }
    static final class Chapter { String title; String text; }
    static final class Book {
        long id; String title; String author; int category; int[] tags; String desc;
        int finished; int score; int popularity; int gender; String published; int free; int cost;
        List<Chapter> chapters = new ArrayList<>(); int[] audio = new int[0];
    }
    static final class Episode { String title; int duration; }
    static final class Shorts {
        long id; String title; String synopsis; String owner; List<String> tags; long plays; long likes;
        int finished; int free; int cost; List<Episode> episodes = new ArrayList<>();
    }
    static final class Ranking { String name; String key; }
    static final class Task { String id; String module; String type; String title; int reward; int limit; }
    static final class Commodity { String product_id; String type; int book_coins; int extra_count; }
    static final class Coupon { int id; String title; int max_percent; long valid_secs; }
    static final class StackUp { List<String> products = new ArrayList<>(); long duration; }
    static final class Gift { int limit_days; int reward; }
    /** An official push: its notification names the book; a chapter above 0 opens that chapter, else the book's detail. */
    static final class Push { String id; long book; int chapter; String text; }
    /** The festival: its days from the account's first day, the top bonus, the turkeys each coin pack gives, the draw wheel. */
    static final class Festival { int days; int max_percent; int[] product_turkeys = new int[0]; List<JsonObject> draw_table = new ArrayList<>(); }
    /** The 24-hour reading challenge: its modes (id, chapter_num, success_percent, reward_num) and how long a joined one runs. */
    static final class Challenge { long duration_secs; List<JsonObject> modes = new ArrayList<>(); }

    private static final class Data {
        List<Author> authors = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        List<Book> books = new ArrayList<>();
        List<Shorts> shorts = new ArrayList<>();
        List<String> hot_search = new ArrayList<>();
        List<Ranking> rankings = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        int[] sign_rewards = new int[0];
        Map<String, String> switches = new LinkedHashMap<>();
        long switches_version;
        Map<String, String> ad_auto_cache = new LinkedHashMap<>();
        List<Commodity> commodities = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
        StackUp stack_up;
        Map<String, Gift> reading_gifts = new LinkedHashMap<>();
        List<Push> pushes = new ArrayList<>();
        Festival festival;
        Challenge reading_challenge;
        Map<String, String> ab_params = new LinkedHashMap<>();
    }

    private final Data data;
    final Map<Long, Book> booksById = new LinkedHashMap<>();

    private Catalog(Data data) {
        this.data = data;
        for (Book b : data.books) booksById.put(b.id, b);
    }

    /** Reads server/data/catalog.json from the class path, or from the path in -Dserver.data, or stubs/server/data beside the project. */
    static Catalog load() {
        Gson gson = new Gson();
        try {
            String override = System.getProperty("server.data");
            if (override != null) {
                try (Reader r = Files.newBufferedReader(new File(override).toPath(), StandardCharsets.UTF_8)) {
                    return new Catalog(gson.fromJson(r, Data.class));
                }
            }
            InputStream in = Catalog.class.getResourceAsStream("/server/data/catalog.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new Catalog(gson.fromJson(r, Data.class));
                }
            }
            File beside = new File("stubs/server/data/catalog.json");
            try (Reader r = Files.newBufferedReader(beside.toPath(), StandardCharsets.UTF_8)) {
                return new Catalog(gson.fromJson(r, Data.class));
            }
        } catch (Exception e) {
            throw new IllegalStateException("server catalogue not readable", e);
        }
    }

    List<Book> books() { return data.books; }
    List<Shorts> shorts() { return data.shorts; }
    List<Category> categories() { return data.categories; }
    List<Tag> tags() { return data.tags; }
    List<String> hotSearch() { return data.hot_search; }
    List<Ranking> rankings() { return data.rankings; }
    List<Task> tasks() { return data.tasks; }
    int[] signRewards() { return data.sign_rewards; }
    Map<String, String> switches() { return data.switches; }
    long switchesVersion() { return data.switches_version; }
    /** Ad spaces the ad config sets to auto-cache, each with its daily refill limit. */
    Map<String, String> adAutoCache() { return data.ad_auto_cache; }
    /** Coin packs sold through the store, the purchase coupons an account may receive, the stack-up offer, the reading gifts by term. */
    List<Commodity> commodities() { return data.commodities; }
    List<Coupon> coupons() { return data.coupons; }
    StackUp stackUp() { return data.stack_up; }
    Map<String, Gift> readingGifts() { return data.reading_gifts; }
    List<Push> pushes() { return data.pushes; }
    Festival festival() { return data.festival; }
    Challenge readingChallenge() { return data.reading_challenge; }
    /** The A/B test's default parameters, name to value. */
    Map<String, String> abParams() { return data.ab_params; }

    Book book(long id) { return booksById.get(id); }

    Shorts shorts(long id) {
        for (Shorts s : data.shorts) if (s.id == id) return s;
        return null;
    }

    Author author(String id) {
        for (Author a : data.authors) if (a.id.equals(id)) return a;
        return null;
    }

    Author authorByName(String name) {
        for (Author a : data.authors) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    Category category(int id) {
        for (Category c : data.categories) if (c.id == id) return c;
        return null;
    }

    Tag tag(int id) {
        for (Tag t : data.tags) if (t.id == id) return t;
        return null;
    }

    Tag tagByName(String name) {
        for (Tag t : data.tags) if (t.name.equalsIgnoreCase(name)) return t;
        return null;
    }

    static boolean hasTag(Book b, int tagId) {
        for (int t : b.tags) if (t == tagId) return true;
        return false;
    }

    List<Book> filter(Predicate<Book> p) {
        return data.books.stream().filter(p).collect(Collectors.toList());
    }

    /** Books ordered by one of the ranking keys: popularity, score or published (newest first). */
    List<Book> ranked(String key) {
        Comparator<Book> c;
        if ("score".equals(key)) c = Comparator.comparingInt((Book b) -> b.score).thenComparingInt(b -> b.popularity);
        else if ("published".equals(key) || "new".equals(key)) c = Comparator.comparing((Book b) -> b.published);
        else c = Comparator.comparingInt((Book b) -> b.popularity);
        List<Book> list = new ArrayList<>(data.books);
        list.sort(c.reversed());
        return list;
    }

    /** Keyword search over title, author, description, category and tag names; title hits first. */
    List<Book> search(String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return new ArrayList<>();
        List<Book> titleHits = new ArrayList<>();
        List<Book> otherHits = new ArrayList<>();
        for (Book b : data.books) {
            if (b.title.toLowerCase(Locale.ROOT).contains(k)) { titleHits.add(b); continue; }
            StringBuilder sb = new StringBuilder();
            Author a = author(b.author);
            if (a != null) sb.append(a.name).append(' ');
            sb.append(b.desc).append(' ');
            Category c = category(b.category);
            if (c != null) sb.append(c.name).append(' ');
            for (int t : b.tags) { Tag tag = tag(t); if (tag != null) sb.append(tag.name).append(' '); }
            if (sb.toString().toLowerCase(Locale.ROOT).contains(k)) otherHits.add(b);
        }
        titleHits.addAll(otherHits);
        return titleHits;
    }

    static <T> List<T> page(List<T> list, int page, int size, boolean zeroBased) {
        if (size <= 0) return list;
        int p = zeroBased ? page : Math.max(page, 1) - 1;
        int from = Math.max(p, 0) * size;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    // ---- chapter text and its zip name ----

    /** The .txt the app stores for a chapter: the title line, then the text. */
    static String chapterText(Chapter ch) {
        return ch.title + "\n" + ch.text;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int words(String s) {
        String t = s.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    static int totalWords(Book b) {
        int n = 0;
        for (Chapter c : b.chapters) n += words(c.text);
        return n;
    }

    static JsonArray ints(int[] v) {
        JsonArray a = new JsonArray();
        for (int i : v) a.add(i);
        return a;
    }

    static JsonObject tagJson(Tag t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("desc", t.desc);
        return o;
    }
}
