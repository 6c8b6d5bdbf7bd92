// Stand-in for the endpoints of the app's own backend and of its SDKs' collectors (not present
// here). Each answer is computed from the request, the shipped catalogue and the account state;
// JSON keys follow the app's Gson beans (@SerializedName). Envelopes:
//   HttpResult / BookResponse / ChapterResponse / RespBook: {"result_code":2000,"code":2000,"err_msg":"","result":...}
//   JLHttpBaseResBean (a/api/go/...):                       {"error_code":0,"msg":"","data":...,"resp_ms":...}
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Routes {

    private final AppServer server;
    private final Catalog cat;
    private final Map<String, Function<AppServer.Req, AppServer.Resp>> exact = new HashMap<>();
    private final Map<String, Function<AppServer.Req, AppServer.Resp>> prefix = new LinkedHashMap<>();
    private final Set<String> collectorPrefixes = new HashSet<>();
    /** Activation: the token issued to each device uuid. */
    private final Map<String, String> activations = new HashMap<>();

    Routes(AppServer server, Catalog cat) {
        this.server = server;
        this.cat = cat;
        registerBooks();
        registerStore();
        registerSearch();
        registerShelfAndRecords();
        registerCoins();
        registerWelfare();
        registerAudioAndShorts();
        registerAccount();
        registerSdk();
        registerStatic();
    }

    AppServer.Resp route(AppServer.Req r) {
        Function<AppServer.Req, AppServer.Resp> h = exact.get(r.path);
        if (h == null) {
            for (Map.Entry<String, Function<AppServer.Req, AppServer.Resp>> e : prefix.entrySet()) {
                if (r.path.startsWith(e.getKey())) { h = e.getValue(); break; }
            }
        }
        if (h != null) return h.apply(r);
        // Unknown POSTs are reports from an SDK whose interface names its own path: kept, acknowledged.
        if ("POST".equals(r.method)) return ack();
        return new AppServer.Resp(404, "text/plain", ("no route: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    boolean isCollector(String path) {
        for (String p : collectorPrefixes) if (path.startsWith(p)) return true;
        if (exact.containsKey(path)) return false;
        for (String p : prefix.keySet()) if (path.startsWith(p)) return false;
        return true;
    }

    // ---------------------------------------------------------------- envelopes

    private static AppServer.Resp json(JsonElement e) {
        return new AppServer.Resp(200, "application/json; charset=utf-8", AppServer.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    /** HttpResult, BookResponse, RespBook, ChapterResponse: result_code 2000 is success. */
    private static AppServer.Resp hr(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", 2000);
        o.addProperty("code", 2000);
        o.addProperty("err_msg", "");
        o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        o.addProperty("req_id", 0);
        o.addProperty("is_ios", false);
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        return json(o);
    }

    private static AppServer.Resp hrErr(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("code", code);
        o.addProperty("err_msg", msg);
        o.add("result", JsonNull.INSTANCE);
        return json(o);
    }

    /** JLHttpBaseResBean: error_code 0 is success. */
    private static AppServer.Resp jl(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", 0);
        o.addProperty("msg", "");
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        o.addProperty("resp_ms", System.currentTimeMillis());
        return json(o);
    }

    private static AppServer.Resp jlErr(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("msg", msg);
        o.add("data", JsonNull.INSTANCE);
        o.addProperty("resp_ms", System.currentTimeMillis());
        return json(o);
    }

    /** Acknowledgement for reports: readable by every envelope the SDKs use. */
    private static AppServer.Resp ack() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("error_code", 0);
        o.addProperty("result_code", 2000);
        o.addProperty("msg", "ok");
        return json(o);
    }

    // ---------------------------------------------------------------- rendering

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static long parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String ntu(String where) {
        return "ntu_" + where + "_" + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    private JsonObject book(Catalog.Book b, AppServer.Req r) {
        Catalog.Author a = cat.author(b.author);
        Catalog.Category c = cat.category(b.category);
        UserState u = server.user(r.token);
        JsonObject o = new JsonObject();
        int n = b.chapters.size();
        o.addProperty("bookId", b.id);
        o.addProperty("bookTitle", b.title);
        o.addProperty("bookAuthor", a == null ? "" : a.name);
        o.addProperty("bookAuthorId", b.author);
        o.addProperty("author_id", b.author);
        o.addProperty("bookDesc", b.desc);
        o.addProperty("bookRecommendWords", b.desc);
        o.addProperty("bookAClassification", b.gender);
        o.addProperty("bookBClassification", b.category);
        o.addProperty("bookBClassificationName", c == null ? "" : c.name);
        o.addProperty("bookChapterNumber", n);
        o.addProperty("bookChapterNewest", n);
        o.addProperty("bookChapterNumberNewest", n);
        o.addProperty("bookChapterTitleNewest", n == 0 ? "" : b.chapters.get(n - 1).title);
        int words = Catalog.totalWords(b);
        o.addProperty("bookWordsNum", words);
        o.addProperty("book_words_num_orig", words);
        o.addProperty("bookIsFinished", b.finished);
        o.addProperty("bookShowStatusV2", "1");
        o.addProperty("bookCoverImage", r.base + "/static/cover/" + b.id + ".png");
        o.addProperty("bookScore", b.score);
        o.addProperty("crazy_rating", String.format(Locale.ROOT, "%.1f", (double) b.score));
        o.addProperty("crazy_popularity", b.popularity);
        o.addProperty("readers_count", (double) b.popularity);
        o.addProperty("bookLatestUpdateTime", b.published);
        o.addProperty("chapters_update_time", b.published);
        o.addProperty("publish_time", parseTime(b.published) / 1000);
        o.addProperty("is_support_audio", b.audio.length > 0 ? 1 : 0);
        o.addProperty("audio_chapter_number", b.audio.length);
        o.addProperty("gender", b.gender);
        o.addProperty("language", "en");
        o.addProperty("unlockMode", "basic");
        o.addProperty("unlockFree", b.free);
        o.addProperty("copyright_owner", a == null ? "" : a.name);
        o.addProperty("share_url", r.base + "/share/book/" + b.id);
        o.addProperty("firstChapterContent", n == 0 ? "" : b.chapters.get(0).text);
        JsonArray tags = new JsonArray();
        JsonArray labels = new JsonArray();
        for (int t : b.tags) {
            Catalog.Tag tag = cat.tag(t);
            if (tag != null) { tags.add(Catalog.tagJson(tag)); labels.add(tag.name); }
        }
        o.add("bookTags", tags);
        o.add("labels", labels);
        JsonArray genres = new JsonArray();
        if (c != null) genres.add(c.name);
        o.add("sub_genres", genres);
        UserState.ShelfEntry s = u.shelf.get(b.id);
        o.addProperty("shelfed", s != null);
        UserState.ReadRecord rec = u.records.get(b.id);
        if (rec != null) {
            o.addProperty("last_read_time", rec.time / 1000);
            o.addProperty("lastReadTime", time(rec.time));
            o.addProperty("lastReadChapterId", rec.chapterId);
            o.addProperty("lastReadChapterTitle", rec.chapterTitle);
            o.addProperty("readChapterId", rec.chapterId);
            o.addProperty("readWordLen", rec.readWordLen);
        }
        return o;
    }

    private JsonArray books(List<Catalog.Book> list, AppServer.Req r) {
        JsonArray a = new JsonArray();
        for (Catalog.Book b : list) a.add(book(b, r));
        return a;
    }

    /** One chapter as Chapter reads it; the zip and the content only when this account may read it. */
    private JsonObject chapter(Catalog.Book b, int chapterId, AppServer.Req r, boolean withContent) {
        Catalog.Chapter ch = b.chapters.get(chapterId - 1);
        UserState u = server.user(r.token);
        boolean open = u.isUnlocked(b, chapterId);
        String text = Catalog.chapterText(ch);
        JsonObject o = new JsonObject();
        o.addProperty("chapterId", chapterId);
        o.addProperty("bookId", b.id);
        o.addProperty("chapterTitle", ch.title);
        o.addProperty("words_num", Catalog.words(ch.text));
        o.addProperty("publish_status", 1);
        o.addProperty("audit_status", 1);
        o.addProperty("unlockCost", open ? 0 : b.cost);
        o.addProperty("isUnlocked", open);
        if (open) {
            o.addProperty("zip_content_url", r.base + "/static/chapters/" + b.id + "_" + chapterId + "_" + Catalog.md5(text) + ".zip");
            if (withContent) o.addProperty("chapterContent", text);
        }
        if (hasAudio(b, chapterId)) {
            o.addProperty("duration", Catalog.words(ch.text) * 400L);
            o.addProperty("file_id", b.id + "-" + chapterId);
            o.addProperty("psign", Catalog.md5(b.id + "-" + chapterId + "-" + u.userId));
        }
        return o;
    }

    private static boolean hasAudio(Catalog.Book b, int chapterId) {
        for (int a : b.audio) if (a == chapterId) return true;
        return false;
    }

    private JsonObject shorts(Catalog.Shorts s, AppServer.Req r, boolean withEpisodes) {
        UserState u = server.user(r.token);
        JsonObject o = new JsonObject();
        o.addProperty("shorts_id", s.id);
        o.addProperty("shorts_title", s.title);
        o.addProperty("shorts_synopsis", s.synopsis);
        o.addProperty("shorts_cover", r.base + "/static/cover/s" + s.id + ".png");
        o.addProperty("shorts_owner", s.owner);
        o.addProperty("episode_number", s.episodes.size());
        long dur = 0;
        for (Catalog.Episode e : s.episodes) dur += e.duration;
        o.addProperty("shorts_duration", dur);
        o.addProperty("play_num", s.plays);
        o.addProperty("finished_status", s.finished);
        o.addProperty("published_status", 1);
        JsonArray tags = new JsonArray();
        for (String t : s.tags) tags.add(t);
        o.add("shorts_tags", tags);
        boolean liked = u.likedShorts.contains(s.id);
        o.addProperty("like_num", s.likes + (liked ? 1 : 0));
        o.addProperty("is_liked", liked ? 1 : 0);
        o.addProperty("free_sub", u.followedShorts.contains(s.id) ? 1 : 0);
        o.addProperty("unlockMode", "basic");
        o.addProperty("unlockFree", s.free);
        if (withEpisodes) {
            JsonArray eps = new JsonArray();
            for (int i = 0; i < s.episodes.size(); i++) {
                Catalog.Episode e = s.episodes.get(i);
                int id = i + 1;
                boolean open = id <= s.free || u.isUnlocked(shortsAsBook(s), id);
                JsonObject ep = new JsonObject();
                ep.addProperty("shorts_id", s.id);
                ep.addProperty("index_id", id);
                ep.addProperty("episode_title", e.title);
                ep.addProperty("episode_synopsis", s.title + ": " + e.title);
                ep.addProperty("cover_img", r.base + "/static/cover/s" + s.id + ".png");
                ep.addProperty("episode_duration", e.duration);
                ep.addProperty("unlockCost", open ? 0 : s.cost);
                ep.addProperty("isUnlocked", open);
                // a locked episode carries its media too (the app plays it right after its unlock): the stream lookup
                // answers only for an open one
                if (open) ep.addProperty("episode_url", r.base + "/static/shorts/" + s.id + "/" + id + ".mp4");
                ep.addProperty("media_id", s.id + "-" + id);
                ep.addProperty("media_key", Catalog.md5(s.id + "-" + id + "-" + u.userId));
                eps.add(ep);
            }
            o.add("episodes", eps);
        }
        return o;
    }

    /** Shorts share the unlock ledger with books: their ids live in another range (the app's shorts range, 40000000+). */
    private static Catalog.Book shortsAsBook(Catalog.Shorts s) {
        Catalog.Book b = new Catalog.Book();
        b.id = s.id;
        b.free = s.free;
        return b;
    }

    private Catalog.Book bookArg(AppServer.Req r) {
        long id = r.ql("book_id", r.ql("bookId", r.l("book_id", r.l("bookId", 0))));
        return cat.book(id);
    }

    private List<Catalog.Book> byGender(int gender, List<Long> exclude) {
        // Books of the reader's gender first, then the rest; each group by popularity.
        List<Catalog.Book> ranked = cat.ranked("popularity");
        List<Catalog.Book> first = new ArrayList<>();
        List<Catalog.Book> rest = new ArrayList<>();
        for (Catalog.Book b : ranked) {
            if (exclude != null && exclude.contains(b.id)) continue;
            if (gender > 0 && b.gender == gender) first.add(b); else rest.add(b);
        }
        first.addAll(rest);
        return first;
    }

    private static List<Long> longs(List<String> v) {
        List<Long> out = new ArrayList<>();
        for (String s : v) {
            for (String p : s.split(",")) {
                try { if (!p.trim().isEmpty()) out.add(Long.parseLong(p.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    private static List<Long> longs(JsonElement e) {
        List<Long> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) {
            try { out.add(x.getAsLong()); } catch (RuntimeException ignored) { }
        }
        return out;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    // ---------------------------------------------------------------- book, detail, chapters

    private void registerBooks() {
        // BookService.fetchBook: BookResponse{result: BookResult}
        exact.put("hiReader/api/enter_bookinfo_index", r -> {
            Catalog.Book b = bookArg(r);
            if (b == null) return hrErr(4004, "book not found");
            return hr(bookResult(b, r));
        });
        // BookService.fetchBookInfo: BookResponse{result: BookResult}, chapters when need_chapters=1
        exact.put("hiReader/api/book", r -> {
            Catalog.Book b = bookArg(r);
            if (b == null) return hrErr(4004, "book not found");
            JsonObject res = bookResult(b, r);
            if (r.qi("need_chapters", 0) == 1) res.getAsJsonObject("detailedBookInfo").add("bookChapterAllInfo", chapters(b, r, false, 1, 0));
            // BookResult.book (no serialized name): the book itself, as BookService.fetchBookInfo's callers read it
            res.add("book", res.get("detailedBookInfo"));
            return hr(res);
        });
        // BookDetailService.fetchBook: HttpResult<BookDetailResult>, with the chapters catalog
        exact.put("hiReader/api/book/detail", r -> {
            Catalog.Book b = bookArg(r);
            if (b == null) return hrErr(4004, "book not found");
            JsonObject res = bookResult(b, r);
            res.getAsJsonObject("detailedBookInfo").add("bookChapterAllInfo", chapters(b, r, false, 1, 0));
            return hr(res);
        });
        // BookService.fetchBookChapters / fetchAudioBookChapters: ChapterResult{chapters,total}
        exact.put("hiReader/api/book/chapters", r -> {
            Catalog.Book b = bookArg(r);
            if (b == null) return hrErr(4004, "book not found");
            boolean onlyAudio = r.qi("only_audio", 0) == 1;
            int page = r.qi("page", 0);
            int count = r.qi("count", 0);
            JsonArray all = chapters(b, r, onlyAudio, 1, 0);
            JsonArray paged = new JsonArray();
            int from = count > 0 ? Math.max(page - 1, 0) * count : 0;
            int to = count > 0 ? Math.min(all.size(), from + count) : all.size();
            for (int i = from; i < to; i++) paged.add(all.get(i));
            return hr(obj("chapters", paged, "total", all.size()));
        });
        // BookService.fetchChapter (other languages): ChapterResponse{result:{content:[Chapter]}}
        exact.put("hiReader/api/get_content_by_chapterId", r -> {
            Catalog.Book b = bookArg(r);
            int chapterId = (int) r.ql("chapterId", 1);
            if (b == null || chapterId < 1 || chapterId > b.chapters.size()) return hrErr(4004, "chapter not found");
            if (!server.user(r.token).isUnlocked(b, chapterId)) return hrErr(4030, "chapter locked");
            int count = Math.max(1, r.qi("chapterCount", 1));
            JsonArray content = new JsonArray();
            for (int i = chapterId; i < chapterId + count && i <= b.chapters.size(); i++) {
                if (server.user(r.token).isUnlocked(b, i)) content.add(chapter(b, i, r, true));
            }
            return hr(obj("content", content, "total", b.chapters.size()));
        });
        // BookService.fetchEnChapter (English/Spanish): JL<ChapterResponse{content: text}>
        exact.put("a/api/go/joylit/fetch_chapter_content", r -> {
            Catalog.Book b = cat.book(r.l("book_id", 0));
            int chapterId = (int) r.l("chapter_id", 1);
            if (b == null || chapterId < 1 || chapterId > b.chapters.size()) return jlErr(40404, "chapter not found");
            // A locked chapter answers with its opening only (title and first line), which the reader
            // shows on the chapter's one page under the unlock view; the rest comes once it is unlocked.
            if (!server.user(r.token).isUnlocked(b, chapterId)) {
                Catalog.Chapter ch = b.chapters.get(chapterId - 1);
                return jl(obj("result_code", 2000, "content", ch.title + "\n" + ch.text.split("\n")[0]));
            }
            JsonArray content = new JsonArray();
            content.add(chapter(b, chapterId, r, true));
            return jl(obj("result_code", 2000, "content", Catalog.chapterText(b.chapters.get(chapterId - 1)), "result", obj("content", content)));
        });
        // BookService.fetchDownLoadBookInfo: RespBook{result: Book with attachment (zip of all open chapters)}
        exact.put("hiReader/pay_vip/attachment", r -> {
            Catalog.Book b = bookArg(r);
            if (b == null) return hrErr(4004, "book not found");
            JsonObject o = book(b, r);
            o.addProperty("attachment", r.base + "/static/books/" + b.id + "_" + server.user(r.token).userId + ".zip");
            return hr(o);
        });
        // AuthorBooksService.fetchAuthorBooks: AuthorBooksResult{books, author}
        exact.put("hiReader/author", r -> {
            Catalog.Author a = cat.authorByName(r.q("author_name") == null ? "" : r.q("author_name"));
            if (a == null) return hr(obj("books", new JsonArray(), "author", JsonNull.INSTANCE));
            List<Catalog.Book> list = cat.filter(b -> b.author.equals(a.id));
            long words = 0;
            for (Catalog.Book b : list) words += Catalog.totalWords(b);
            Catalog.Category c = list.isEmpty() ? null : cat.category(list.get(0).category);
            return hr(obj("books", books(list, r), "author", obj("name", a.name, "book_type_id", c == null ? 0 : c.id,
                    "book_type_name", c == null ? "" : c.name, "book_type_class_id", c == null ? 0 : c.gender, "total_words", words)));
        });
        // BookService.authorPage: AuthorPageResult{author_info, books, ntu}
        exact.put("a/api/go/joylit/author_page", r -> {
            String id = r.s("author_id");
            Catalog.Author a = id != null && !id.isEmpty() ? cat.author(id) : null;
            if (a == null) a = cat.authorByName(r.s("author_name") == null ? "" : r.s("author_name"));
            if (a == null) return jlErr(40404, "author not found");
            final String aid = a.id;
            return jl(obj("author_info", obj("icon_url", r.base + "/static/cover/" + a.id + ".png", "author_name", a.name,
                    "share_url", r.base + "/share/author/" + a.id, "about", a.about),
                    "books", books(cat.filter(b -> b.author.equals(aid)), r), "ntu", ntu("author")));
        });
        // BookDetailService / StoreSecondaryService / StoreServiceV2: RecommendBooksResult{books, nid, ntu}
        exact.put("hiReader/single_novel_recommend/v1", r -> {
            List<Long> read = longs(r.qs("ntu_info"));
            List<Catalog.Book> list = byGender(r.qi("gender", 0), read);
            int count = r.qi("count", 6);
            int page = r.qi("page", 1);
            List<Catalog.Book> paged = Catalog.page(list, page, count, false);
            JsonArray cards = new JsonArray();
            for (JsonElement e : books(paged, r)) cards.add(obj("book", e));
            return hr(obj("books", books(paged, r), "cards", cards, "nid", r.q("nid") == null ? "" : r.q("nid"), "ntu", ntu("rec")));
        });
        // BookService.fetchFontData: fonts are part of the app's assets; the server lists none.
        exact.put("hiReader/app/cfg", r -> {
            JsonObject o = new JsonObject();
            for (String scene : r.qs("scenes")) o.add(scene, new JsonArray());
            return hr(o);
        });
        // BookService.queryIP: QueryIPResult
        exact.put("hiReader/user/query_ip", r -> hr(obj("ip", r.clientIp, "ip_city", "")));
        // BookService.doVirtualSerial: ActionResult
        exact.put("a/api/go/joylit/landing_book_lock", r -> {
            Catalog.Book b = cat.book(r.l("book_id", 0));
            if (b == null) return jlErr(40404, "book not found");
            return jl(obj("book_id", b.id, "result", true));
        });
    }

    private JsonObject bookResult(Catalog.Book b, AppServer.Req r) {
        List<Catalog.Book> same = cat.filter(x -> x.id != b.id && x.category == b.category);
        List<Catalog.Book> other = cat.filter(x -> x.id != b.id && x.category != b.category);
        return obj("detailedBookInfo", book(b, r), "similarBooks", books(same, r), "hotBookSimilar", books(other, r));
    }

    private JsonArray chapters(Catalog.Book b, AppServer.Req r, boolean onlyAudio, int from, int count) {
        JsonArray a = new JsonArray();
        for (int i = from; i <= b.chapters.size() && (count <= 0 || a.size() < count); i++) {
            if (onlyAudio && !hasAudio(b, i)) continue;
            a.add(chapter(b, i, r, false));
        }
        return a;
    }

    // ---------------------------------------------------------------- store (feed, rankings, categories)

    private void registerStore() {
        // StoreFlowService.fetchBookCity: StoreFlowResponse{flows, you_may_like_tags, exp_groups}
        exact.put("a/api/go/joylit/bookcity", r -> {
            List<Long> read = longs(r.json.get("read_book_ids"));
            JsonArray flows = new JsonArray();
            flows.add(obj("module", "popular_picks", "module_type", "popular_picks", "title", "Popular Picks",
                    "books", books(Catalog.page(cat.ranked("popularity"), 1, 4, false), r), "ntu", ntu("picks")));
            JsonArray ranks = new JsonArray();
            for (Catalog.Ranking k : cat.rankings()) {
                ranks.add(obj("name", k.name, "books", books(cat.ranked(k.key), r), "ntu", ntu("rank")));
            }
            flows.add(obj("module", "ranking", "module_type", "ranking", "title", "Rankings", "ranks", ranks));
            flows.add(obj("module", "new_arrivals", "module_type", "new_arrivals", "title", "New Arrivals",
                    "books", books(Catalog.page(cat.ranked("published"), 1, 4, false), r), "ntu", ntu("new")));
            List<Catalog.Book> like = cat.filter(b -> !read.contains(b.id));
            flows.add(obj("module", "you_might_like", "module_type", "you_might_like", "title", "You Might Like",
                    "books", books(like, r), "ntu", ntu("yml")));
            JsonArray banner = new JsonArray();
            for (Catalog.Tag t : cat.tags()) banner.add(obj("name", t.name));
            JsonArray flowTags = new JsonArray();
            for (Catalog.Category c : cat.categories()) {
                JsonArray tags = new JsonArray();
                Set<Integer> seen = new HashSet<>();
                for (Catalog.Book b : cat.filter(b -> b.category == c.id)) for (int t : b.tags) {
                    if (seen.add(t)) tags.add(obj("name", cat.tag(t).name));
                }
                flowTags.add(obj("classification", c.name, "is_hot", c.id == 1, "tags", tags));
            }
            JsonElement exp = r.json.get("exp_groups");
            return jl(obj("flows", flows, "you_may_like_tags", obj("banner_tags", banner, "flow_tags", flowTags),
                    "exp_groups", exp == null ? new JsonArray() : exp));
        });
        // StoreFlowService.fetchNewArrivals: {books, ntu}, newest first
        exact.put("a/api/go/joylit/new_arrivals", r -> jl(obj("books", books(cat.ranked("published"), r), "ntu", ntu("new"))));
        // StoreFlowService.fetchSearchSelectList: {books:[{title, book_id, is_with_hot_tag}]}
        exact.put("a/api/go/joylit/search_select_list", r -> {
            JsonArray a = new JsonArray();
            for (Catalog.Book b : cat.ranked("popularity")) a.add(obj("title", b.title, "book_id", b.id, "is_with_hot_tag", b.popularity > 40000));
            return jl(obj("books", a));
        });
        // StoreFlowService.fetchBookCategory / BookService.activateRcdBook: books of one tag (or category) name
        Function<AppServer.Req, AppServer.Resp> byTag = r -> {
            String name = r.s("tag") == null ? "" : r.s("tag");
            Catalog.Tag t = cat.tagByName(name);
            List<Catalog.Book> list;
            if (t != null) list = cat.filter(b -> Catalog.hasTag(b, t.id));
            else list = cat.filter(b -> { Catalog.Category c = cat.category(b.category); return c != null && c.name.equalsIgnoreCase(name); });
            if (list.isEmpty()) list = cat.ranked("popularity");
            return jl(obj("books", books(list, r), "ntu", ntu("tag")));
        };
        exact.put("a/api/go/joylit/tag_rcd_books", byTag);
        exact.put("a/api/go/joylit/activate_rcd_book", byTag);
        // StoreFlowService.queryReadFinishRecommend: StoreFlowResponse with book_rec modules
        exact.put("hiReader/book/chapter_end", r -> {
            Catalog.Book b = bookArg(r);
            List<Long> done = longs(r.qs("finished_books"));
            if (b != null) done.add(b.id);
            JsonArray flows = new JsonArray();
            if (b != null) {
                List<Catalog.Book> same = cat.filter(x -> x.author.equals(b.author) && !done.contains(x.id));
                Catalog.Author a = cat.author(b.author);
                if (!same.isEmpty()) flows.add(obj("module_type", "same_author_rec",
                        "book_rec", obj("title", "More from " + (a == null ? "the author" : a.name), "books", books(same, r), "ntu", ntu("same"))));
            }
            List<Catalog.Book> other = byGender(r.qi("gender", 0), done);
            flows.add(obj("module_type", "other_also_read", "book_rec", obj("title", "Readers Also Read", "books", books(other, r), "ntu", ntu("also"))));
            return hr(obj("flows", flows));
        });
        // StoreServiceV2.fetchBookCity: StoreResult{sections, nid, lastPage}
        exact.put("hiReader/bookcity/v3", r -> {
            int page = r.qi("page_num", 1);
            int size = r.qi("page_size", 10);
            List<JsonObject> sections = new ArrayList<>();
            sections.add(obj("id", 1, "style", "banner", "title", "Featured", "books", books(Catalog.page(cat.ranked("score"), 1, 3, false), r), "ntu", ntu("v3")));
            for (Catalog.Ranking k : cat.rankings()) {
                sections.add(obj("id", sections.size() + 1, "style", "ranking", "title", k.name, "books", books(cat.ranked(k.key), r), "ntu", ntu("v3")));
            }
            for (Catalog.Category c : cat.categories()) {
                sections.add(obj("id", sections.size() + 1, "style", "grid", "title", c.name, "gender", c.gender,
                        "books", books(cat.filter(b -> b.category == c.id), r), "ntu", ntu("v3")));
            }
            List<JsonObject> paged = Catalog.page(sections, page, size, false);
            JsonArray a = new JsonArray();
            paged.forEach(a::add);
            boolean last = (long) Math.max(page, 1) * size >= sections.size();
            return hr(obj("nid", r.q("nid"), "sections", a, "lastPage", last));
        });
        // StoreServiceV2.fetchRecommendHotTagBooks / fetchStoreRankBooks: {books} of one tag
        Function<AppServer.Req, AppServer.Resp> tagBooks = r -> {
            int tag = r.qi("tag_id", 0);
            List<Catalog.Book> list = cat.filter(b -> Catalog.hasTag(b, tag));
            list.sort((x, y) -> y.popularity - x.popularity);
            int count = r.qi("count", 0);
            return hr(obj("books", books(count > 0 ? Catalog.page(list, 1, count, false) : list, r)));
        };
        exact.put("hiReader/bookcity/v3/section", tagBooks);
        exact.put("hiReader/bookcity/v3/tagRanking", tagBooks);
        // StoreSecondaryService.fetchBooksByTagIds: {tag, books}
        exact.put("hiReader/get_books_by_tag_id", r -> {
            int tag = r.qi("tag_id", 0);
            Catalog.Tag t = cat.tag(tag);
            return hr(obj("tag", t == null ? null : Catalog.tagJson(t), "books", books(cat.filter(b -> Catalog.hasTag(b, tag)), r)));
        });
        // StoreSecondaryService.fetchStoreRanking: StoreSecondaryData{sections:[{style, title, ranking:{kind, books}}]}
        exact.put("hiReader/bookcity/ranking", r -> {
            JsonArray sections = new JsonArray();
            String kind = r.q("kind");
            for (Catalog.Ranking k : cat.rankings()) {
                if (kind != null && !kind.isEmpty() && !kind.equalsIgnoreCase(k.key) && !kind.equalsIgnoreCase(k.name)) continue;
                List<Catalog.Book> list = byGenderRanked(k.key, r.qi("gender", 0));
                sections.add(obj("id", sections.size() + 1, "style", "ranking", "title", k.name, "books", books(list, r),
                        "ranking", obj("kind", k.key, "title", k.name, "books", books(list, r), "ntu", ntu("rank")), "ntu", ntu("rank")));
            }
            return hr(obj("sections", sections, "nid", r.q("nid")));
        });
        // StoreSecondaryService.searchBookInfoByTag: StoreCategoryResult{tag, books, filter, page, page_size, total_num, total_page, tags}
        exact.put("hiReader/bookcity/tag/search", r -> {
            int tag = r.qi("tag_id", 0);
            int finished = r.qi("book_finished", -1);
            int sort = r.qi("sort_title", 0);
            int wordRange = r.qi("book_word_num", 0);
            List<Catalog.Book> list = cat.filter(b -> (tag <= 0 || Catalog.hasTag(b, tag)) && (finished < 0 || finished > 1 || b.finished == finished)
                    && inWordRange(b, wordRange));
            list = sortBy(list, sort);
            int page = r.qi("page_num", 1);
            int size = r.qi("page_size", 20);
            JsonArray tags = new JsonArray();
            for (Catalog.Tag t : cat.tags()) tags.add(Catalog.tagJson(t));
            Catalog.Tag t = cat.tag(tag);
            return hr(obj("tag", t == null ? null : Catalog.tagJson(t), "books", books(Catalog.page(list, page, size, false), r),
                    "filter", categoryFilter(), "page", page, "page_size", size, "total_num", list.size(),
                    "total_page", size <= 0 ? 1 : (list.size() + size - 1) / size, "tags", tags, "nid", r.q("nid")));
        });
        // StoreService.fetchChoice: ChoiceBean{handpick_info: one list per category}
        exact.put("hiReader/handpick_info_get", r -> {
            JsonArray a = new JsonArray();
            for (Catalog.Category c : cat.categories()) a.add(bookList(c, r, false));
            return hr(obj("handpick_info", a));
        });
        // StoreService.fetchBookList: BookListResult{book_list_info}
        exact.put("hiReader/book_list_info_get", r -> {
            int id = 0;
            try { id = Integer.parseInt(r.q("book_list_id")); } catch (RuntimeException ignored) { }
            Catalog.Category c = cat.category(id);
            if (c == null) return hrErr(4004, "book list not found");
            return hr(obj("book_list_info", bookList(c, r, true)));
        });
        // StoreService.fetchNewBookBestRecommend: {books, lastPage, nid, ntu}
        exact.put("hiReader/bookcity/new_book/v2/books", r -> {
            int category = r.qi("category", 0);
            List<Catalog.Book> list = cat.ranked("published");
            if (category > 0) list.removeIf(b -> b.category != category);
            int page = r.qi("page", 1);
            List<Catalog.Book> paged = Catalog.page(list, page, 10, false);
            return hr(obj("books", books(paged, r), "lastPage", (long) Math.max(page, 1) * 10 >= list.size(), "nid", "", "ntu", ntu("newbook")));
        });
        // StoreService.fetchRankBookTable: NewRankResultV2{labels, books, ranks, groups}
        exact.put("hiReader/bookcity/booktable", r -> {
            String title = r.q("rank_title");
            Catalog.Ranking chosen = cat.rankings().get(0);
            for (Catalog.Ranking k : cat.rankings()) if (k.name.equalsIgnoreCase(title) || k.key.equalsIgnoreCase(title)) chosen = k;
            int label = r.qi("label_id", 0);
            List<Catalog.Book> list = cat.ranked(chosen.key);
            if (label > 0) list.removeIf(b -> b.category != label);
            JsonArray labels = new JsonArray();
            for (Catalog.Category c : cat.categories()) labels.add(obj("name", c.name));
            JsonArray ranks = new JsonArray();
            for (Catalog.Ranking k : cat.rankings()) ranks.add(k.name);
            return hr(obj("labels", labels, "books", books(list, r), "ranks", ranks, "nid", "", "ntu", ntu("table")));
        });
        // SortContainerService.fetchBookSort: FetchBookSortResult{classificationInfo}
        exact.put("hiReader/get_completed_classification", r -> {
            JsonArray groups = new JsonArray();
            for (String g : new String[]{"Male", "Female", "All"}) {
                int gender = "Male".equals(g) ? 1 : "Female".equals(g) ? 2 : 0;
                JsonArray items = new JsonArray();
                for (Catalog.Category c : cat.categories()) {
                    if (gender != 0 && c.gender != 0 && c.gender != gender) continue;
                    JsonArray covers = new JsonArray();
                    for (Catalog.Book b : cat.filter(b -> b.category == c.id)) covers.add(r.base + "/static/cover/" + b.id + ".png");
                    items.add(obj("cover_image", covers.size() > 0 ? covers.get(0).getAsString() : "", "show_book_cover_image", covers,
                            "Bclassification", c.name, "BclassificationId", c.id, "gender", String.valueOf(c.gender)));
                }
                groups.add(obj("classficationdesc", g, "classficationBooks", items));
            }
            return hr(obj("classificationInfo", groups));
        });
        // SortContainerService.fetchRankBySort: FetchRankResult
        exact.put("hiReader/get_books_by_classificationId", r -> {
            int id = r.qi("classificationId", 0);
            List<Catalog.Book> inClass = cat.filter(b -> id <= 0 || b.category == id);
            return hr(obj("classificationInfoBooks", books(inClass, r), "rankingBooks", books(cat.ranked("popularity"), r),
                    "hotSearchRanking", books(cat.ranked("popularity"), r), "crazyReadRanking", books(cat.ranked("score"), r),
                    "ReadOverRanking", books(cat.filter(b -> b.finished == 1), r), "SoaringRanking", books(cat.ranked("score"), r),
                    "newBookRanking", books(cat.ranked("published"), r)));
        });
        // CategoryService.getBookInfoByTab / getAudioBookInfoByTab: {books, page, count, total}
        Function<AppServer.Req, AppServer.Resp> byTab = r -> {
            boolean audio = r.path.contains("audio_book");
            int cls = r.qi("classificationId", 0);
            int finished = r.qi("bookIsFinished", -1);
            int gender = r.qi("gender", 0);
            List<Long> tagIds = longs(r.qs("tag_ids"));
            int wordRange = r.qi("wordsNum", 0);
            List<Catalog.Book> list = cat.filter(b -> (cls <= 0 || b.category == cls)
                    && (finished < 0 || finished > 1 || b.finished == finished)
                    && (gender <= 0 || b.gender == 0 || b.gender == gender)
                    && (!audio || b.audio.length > 0) && inWordRange(b, wordRange)
                    && tagIds.stream().allMatch(t -> Catalog.hasTag(b, t.intValue())));
            list = sortBy(list, r.qi("sortTitle", 0));
            int page = r.qi("page", 1);
            int count = r.qi("count", 20);
            JsonArray paged = books(Catalog.page(list, page, count, false), r);
            // CategoryResult reads the page as classficationBooks + page_info, with the filter lists beside them
            JsonObject res = obj("books", paged, "classficationBooks", paged, "page", page, "count", count, "total", list.size(), "nid", r.q("nid"),
                    "page_info", obj("page", page, "total_page", count <= 0 ? 1 : (list.size() + count - 1) / count));
            JsonArray tags = new JsonArray();
            for (Catalog.Tag t : cat.tags()) tags.add(Catalog.tagJson(t));
            res.add("tags", tags);
            for (java.util.Map.Entry<String, JsonElement> e : categoryFilter().entrySet()) res.add(e.getKey(), e.getValue());
            return hr(res);
        };
        exact.put("hiReader/get_book_info_by_tab", byTab);
        exact.put("a/fict/fiction_fm/audio_book/query_by_cond", byTab);
        // CategoryService.getBookClassifyGroup: categories with their tags
        exact.put("hiReader/classify/groups", r -> {
            int gender = r.qi("gender", 0);
            JsonArray groups = new JsonArray();
            for (Catalog.Category c : cat.categories()) {
                if (gender > 0 && c.gender != 0 && c.gender != gender) continue;
                JsonArray tags = new JsonArray();
                Set<Integer> seen = new HashSet<>();
                for (Catalog.Book b : cat.filter(b -> b.category == c.id)) for (int t : b.tags) if (seen.add(t)) tags.add(Catalog.tagJson(cat.tag(t)));
                groups.add(obj("BclassificationId", c.id, "Bclassification", c.name, "tags", tags));
            }
            return hr(obj("groups", groups, "filter", categoryFilter()));
        });
    }

    private List<Catalog.Book> byGenderRanked(String key, int gender) {
        List<Catalog.Book> list = cat.ranked(key);
        if (gender > 0) list.removeIf(b -> b.gender != 0 && b.gender != gender);
        return list;
    }

    /** sort_title: 0 popularity, 1 newest, 2 score, 3 word count. */
    private List<Catalog.Book> sortBy(List<Catalog.Book> list, int sort) {
        List<Catalog.Book> out = new ArrayList<>(list);
        switch (sort) {
            case 1: out.sort((x, y) -> y.published.compareTo(x.published)); break;
            case 2: out.sort((x, y) -> y.score - x.score); break;
            case 3: out.sort((x, y) -> Catalog.totalWords(y) - Catalog.totalWords(x)); break;
            default: out.sort((x, y) -> y.popularity - x.popularity);
        }
        return out;
    }

    private JsonObject categoryFilter() {
        JsonArray classes = new JsonArray();
        for (Catalog.Category c : cat.categories()) classes.add(obj("BclassificationId", c.id, "Bclassification", c.name));
        JsonArray finished = new JsonArray();
        finished.add(obj("book_finish_id", 2, "book_finish_title", "All"));
        finished.add(obj("book_finish_id", 0, "book_finish_title", "Ongoing"));
        finished.add(obj("book_finish_id", 1, "book_finish_title", "Completed"));
        JsonArray words = new JsonArray();
        for (int i = 0; i < WORD_RANGES.length; i++) words.add(obj("word_num_id", i, "word_num_title", WORD_TITLES[i]));
        JsonArray sort = new JsonArray();
        String[] names = {"Popular", "Newest", "Top Rated", "Longest"};
        for (int i = 0; i < names.length; i++) sort.add(obj("id", i, "name", names[i]));
        return obj("classifications", classes, "bookFinished", finished, "sortTitle", sort, "bookWordsNum", words);
    }

    /** wordsNum / book_word_num filter: 0 any length, then ranges of total words [from, to). */
    private static final int[][] WORD_RANGES = {{0, Integer.MAX_VALUE}, {0, 100}, {100, 300}, {300, Integer.MAX_VALUE}};
    private static final String[] WORD_TITLES = {"All", "Short", "Medium", "Long"};

    private static boolean inWordRange(Catalog.Book b, int range) {
        if (range <= 0 || range >= WORD_RANGES.length) return true;
        int w = Catalog.totalWords(b);
        return w >= WORD_RANGES[range][0] && w < WORD_RANGES[range][1];
    }

    private JsonObject bookList(Catalog.Category c, AppServer.Req r, boolean withBooks) {
        List<Catalog.Book> list = cat.filter(b -> b.category == c.id);
        JsonArray ids = new JsonArray();
        for (Catalog.Book b : list) ids.add(b.id);
        JsonObject o = obj("book_list_id", c.id, "book_list_name", c.name, "book_list_desc", "The best of " + c.name,
                "book_list_cover_img", list.isEmpty() ? "" : r.base + "/static/cover/" + list.get(0).id + ".png",
                "book_list_all_book_id", ids, "type", "book_list", "jump_type", 0);
        if (withBooks) o.add("book_list_all_book_info", books(list, r));
        return o;
    }

    // ---------------------------------------------------------------- search

    private void registerSearch() {
        // SearchServiceNew.getHotSearchTag: [ {tag_name} ]
        exact.put("hiReader/search_book", r -> {
            JsonArray a = new JsonArray();
            for (String s : cat.hotSearch()) a.add(obj("tag_name", s));
            return hr(a);
        });
        // SearchServiceNew.getSearchBookResultEn / getSearchBookResult: SearchResult{ntu, books, tag_rcd, no_result_rcd}
        Function<AppServer.Req, JsonObject> search = r -> {
            String kw = r.s("query");
            if (kw == null || kw.isEmpty()) kw = r.s("title");
            if (kw == null || kw.isEmpty()) kw = r.q("title");
            List<Catalog.Book> hits = cat.search(kw);
            JsonObject o = obj("ntu", ntu("search"), "books", books(hits, r), "is_koc_search", false);
            Catalog.Tag t = kw == null ? null : cat.tagByName(kw.trim());
            if (t != null) o.add("tag_rcd", obj("ntu", ntu("tag"), "books", books(cat.filter(b -> Catalog.hasTag(b, t.id)), r)));
            if (hits.isEmpty()) o.add("no_result_rcd", obj("ntu", ntu("norc"), "books", books(Catalog.page(cat.ranked("popularity"), 1, 3, false), r)));
            return o;
        };
        exact.put("a/api/go/joylit/search_en", r -> jl(search.apply(r)));
        exact.put("hiReader/book/joylit_search", r -> hr(search.apply(r)));
        // SearchServiceNew.getSearchBookPredict: {book_ntu, candidates:[{candidate_action (book_detail or tag), book_id, candidate_text, candidate_highlight}]}
        exact.put("a/api/go/joylit/search_predict", r -> {
            String kw = r.s("query");
            if (kw == null || kw.isEmpty()) kw = r.s("title");
            String k = kw == null ? "" : kw.trim().toLowerCase(Locale.ROOT);
            JsonArray cands = new JsonArray();
            if (!k.isEmpty()) {
                for (Catalog.Book b : cat.books()) {
                    Catalog.Author a = cat.author(b.author);
                    boolean byTitle = b.title.toLowerCase(Locale.ROOT).contains(k);
                    if (!byTitle && (a == null || !a.name.toLowerCase(Locale.ROOT).contains(k))) continue;
                    cands.add(obj("candidate_action", "book_detail", "book_id", b.id, "candidate_text", b.title, "candidate_highlight", byTitle ? highlight(b.title, k) : b.title));
                }
                for (Catalog.Tag t : cat.tags()) if (t.name.toLowerCase(Locale.ROOT).contains(k)) cands.add(obj("candidate_action", "tag", "candidate_text", t.name, "candidate_highlight", highlight(t.name, k)));
            }
            return jl(obj("book_ntu", ntu("predict"), "candidates", cands));
        });
        // SearchServiceNew.getSearchFlow: {adv_book_title, ntu, rec_books:[{book_info}]}
        exact.put("a/api/go/joylit/search_page_flows", r -> {
            JsonArray rec = new JsonArray();
            List<Catalog.Book> list = cat.ranked("popularity");
            for (Catalog.Book b : list) {
                // the card's blurb (Book.recommendations): the book's own description
                JsonObject info = book(b, r);
                JsonArray blurbs = new JsonArray();
                blurbs.add(obj("id", "desc", "content", b.desc));
                info.add("recommendations", blurbs);
                rec.add(obj("book_info", info));
            }
            return jl(obj("adv_book_title", list.isEmpty() ? "" : list.get(0).title, "ntu", ntu("flow"), "rec_books", rec));
        });
    }

    private static String highlight(String text, String k) {
        int i = text.toLowerCase(Locale.ROOT).indexOf(k);
        if (i < 0) return text;
        return text.substring(0, i) + "<em>" + text.substring(i, i + k.length()) + "</em>" + text.substring(i + k.length());
    }

    // ---------------------------------------------------------------- shelf and reading records

    private void registerShelfAndRecords() {
        // BookService/ShelfTabService: GET reads the shelf, POST replaces it with {"book_info":[{book_id, ntu_src, ntu_action}]}
        exact.put("hiReader/user/bookrack", r -> {
            UserState u = server.user(r.token);
            if ("POST".equals(r.method)) {
                JsonElement info = r.json.get("book_info");
                if (info == null || !info.isJsonArray()) return hrErr(4000, "book_info missing");
                LinkedHashMap<Long, UserState.ShelfEntry> next = new LinkedHashMap<>();
                for (JsonElement e : info.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    long id = o.has("book_id") ? o.get("book_id").getAsLong() : 0;
                    if (cat.book(id) == null) continue;
                    UserState.ShelfEntry s = u.shelf.get(id);
                    if (s == null) { s = new UserState.ShelfEntry(); s.bookId = id; s.addedAt = System.currentTimeMillis(); }
                    s.ntuSrc = o.has("ntu_src") && !o.get("ntu_src").isJsonNull() ? o.get("ntu_src").getAsString() : null;
                    s.ntuAction = o.has("ntu_action") ? o.get("ntu_action").getAsString() : "0";
                    next.put(id, s);
                }
                synchronized (u) {
                    u.shelf.clear();
                    u.shelf.putAll(next);
                }
                return hr(obj("result", true, "count", next.size()));
            }
            List<Catalog.Book> list = new ArrayList<>();
            for (Long id : u.shelf.keySet()) list.add(cat.book(id));
            return hr(obj("books", books(list, r), "nid", "", "ntu", ntu("shelf")));
        });
        // ShelfTabService.fetchShelfBooksRemoveCache: ids that the catalogue no longer has
        exact.put("hiReader/bookrack_cache_book_remove", r -> {
            JsonArray gone = new JsonArray();
            for (Long id : longs(r.qs("book_id_list"))) if (cat.book(id) == null) gone.add(id);
            return hr(obj("remove_book_id_list", gone));
        });
        // BookService/ShelfTabService.fetchShelfBookUpdateInfo: BookUpdateInfo{books, updateCount}
        exact.put("hiReader/book/custom", r -> {
            JsonArray a = new JsonArray();
            UserState u = server.user(r.token);
            int updated = 0;
            for (Long id : longs(r.qs("book_ids"))) {
                Catalog.Book b = cat.book(id);
                if (b == null) continue;
                UserState.ReadRecord rec = u.records.get(id);
                if (rec == null || rec.chapterId < b.chapters.size()) updated++;
                Catalog.Category c = cat.category(b.category);
                a.add(obj("bookId", b.id, "bookTitle", b.title, "bookCoverImage", r.base + "/static/cover/" + b.id + ".png",
                        "bookShowStatusV2", "1", "bookLatestUpdateTime", b.published,
                        "bookBClassificationName", c == null ? "" : c.name, "crazy_rating", String.valueOf(b.score),
                        "bookChapterNumber", b.chapters.size(), "bookChapterNumberNewest", b.chapters.size(), "is_auto_download", 0,
                        "week_update_words_num", b.finished == 1 ? 0 : Catalog.totalWords(b)));
            }
            return hr(obj("books", a, "updateCount", updated));
        });
        // MineService / BookService read records: ReadRecordResult{read_record}
        Function<AppServer.Req, AppServer.Resp> records = r -> hr(obj("read_record", recordsJson(r)));
        exact.put("hiReader/read_record/get", records);
        exact.put("novelHub/read_record/get", records);
        exact.put("novelHub/read_record/del", r -> {
            UserState u = server.user(r.token);
            long id = r.ql("bookId", 0);
            synchronized (u) {
                if (id > 0) u.records.remove(id); else u.records.clear();
            }
            return hr(obj("read_record", recordsJson(r)));
        });
        // MineService.uploadReadRecord: multipart field readRecord = [RecordUpload]
        exact.put("novelHub/read_record/upload", r -> {
            String field = multipartField(r, "readRecord");
            if (field == null) field = r.body;
            JsonArray arr;
            try { arr = JsonParser.parseString(field).getAsJsonArray(); } catch (RuntimeException e) { return hrErr(4000, "readRecord missing"); }
            UserState u = server.user(r.token);
            int n = 0;
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                long id = o.has("bookId") ? o.get("bookId").getAsLong() : 0;
                if (cat.book(id) == null) continue;
                UserState.ReadRecord rec = new UserState.ReadRecord();
                rec.bookId = id;
                rec.chapterId = o.has("lastReadChapterId") ? o.get("lastReadChapterId").getAsLong() : 1;
                rec.chapterTitle = o.has("lastReadChapterTitle") ? o.get("lastReadChapterTitle").getAsString() : "";
                rec.readWordLen = o.has("readWordLen") ? o.get("readWordLen").getAsInt() : 0;
                rec.time = System.currentTimeMillis();
                synchronized (u) {
                    u.records.remove(id);
                    u.records.put(id, rec);
                    if (o.has("auto_shelf") && o.get("auto_shelf").getAsBoolean() && !u.shelf.containsKey(id)) {
                        UserState.ShelfEntry s = new UserState.ShelfEntry();
                        s.bookId = id;
                        s.addedAt = rec.time;
                        s.ntuAction = "auto";
                        u.shelf.put(id, s);
                    }
                }
                n++;
            }
            return hr(obj("count", n));
        });
        // BookService.fetchSplashBook / WelfareService.fetchWelfareBooks: WelfareBookResult
        Function<AppServer.Req, AppServer.Resp> rcd = r -> {
            List<Long> seen = longs(r.qs("all_browse_book_ids"));
            seen.addAll(longs(r.qs("today_browse_book_ids")));
            List<Catalog.Book> list = byGender(r.qi("gender", 0), seen);
            if (list.isEmpty()) list = cat.ranked("popularity");
            long campaign = r.ql("campaign_bid", 0);
            Catalog.Book forced = campaign > 0 ? cat.book(campaign) : null;
            if (forced != null) { list.remove(forced); list.add(0, forced); }
            JsonObject o = obj("books", books(list, r), "ntu", ntu("welfare"),
                    "show_conf", obj("splash_book_start_time", 0, "splash_book_show_no_video_time", 5, "splash_book_show_video_time", 8,
                            "splash_good_book_show_times", 1, "splash_good_book_show_lang_list", new JsonArray()));
            if (!list.isEmpty()) o.add("bookChapterAllInfo", chapters(list.get(0), r, false, 1, 1));
            return hr(o);
        };
        exact.put("hiReader/book/splash_screen_rcd", rcd);
        exact.put("hiReader/book/joylit_reading_benefits_rcd", rcd);
    }

    private JsonArray recordsJson(AppServer.Req r) {
        UserState u = server.user(r.token);
        List<UserState.ReadRecord> list = new ArrayList<>(u.records.values());
        list.sort((x, y) -> Long.compare(y.time, x.time));
        JsonArray a = new JsonArray();
        for (UserState.ReadRecord rec : list) {
            Catalog.Book b = cat.book(rec.bookId);
            if (b != null) a.add(book(b, r));
        }
        return a;
    }

    /** The text of one form-data part of a multipart body. */
    private static String multipartField(AppServer.Req r, String name) {
        String ct = r.contentType;
        int i = ct.indexOf("boundary=");
        if (i < 0) return null;
        String boundary = "--" + ct.substring(i + "boundary=".length()).replace("\"", "").trim();
        for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            if (!part.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String v = part.substring(head + 4);
            return v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v;
        }
        return null;
    }

    // ---------------------------------------------------------------- coins, unlocking, purchases

    private void registerCoins() {
        // BookCoinService.getBalance: UserBalanceInfo
        exact.put("a/api/go/motivation/balance", r -> jl(balance(server.user(r.token))));
        // BookCoinService.queryRCoinsDetailList: {records}, offset/limit over the ledger
        exact.put("a/api/s/motivation/coin_records", r -> {
            UserState u = server.user(r.token);
            int offset = (int) r.l("offset", 0);
            int limit = (int) r.l("limit", 20);
            JsonArray a = new JsonArray();
            List<UserState.CoinRecord> ledger;
            synchronized (u) { ledger = new ArrayList<>(u.ledger); }
            for (int i = offset; i < ledger.size() && a.size() < limit; i++) {
                UserState.CoinRecord c = ledger.get(i);
                Catalog.Book b = cat.book(c.bookId);
                JsonArray ids = new JsonArray();
                c.chapterIds.forEach(ids::add);
                a.add(obj("amount", c.amount, "coin_type", c.coinType, "tag", c.tag, "tag_name", c.tagName,
                        "create_time", time(c.time), "create_time_unix", c.time / 1000, "date_name", time(c.time).substring(0, 10),
                        "book_name", b == null ? "" : b.title, "related_book_id", c.bookId, "chapter_ids", ids, "expire_timestamp", 0));
            }
            return jl(obj("records", a));
        });
        // BookCoinService.getBookCostInfo: {chapters:[{chapter_id, cost}]} for the chapters still locked
        exact.put("a/api/go/joylit/chapter_cost", r -> {
            Catalog.Book b = cat.book(r.l("book_id", 0));
            if (b == null) return jlErr(40404, "book not found");
            UserState u = server.user(r.token);
            JsonArray a = new JsonArray();
            for (int i = 1; i <= b.chapters.size(); i++) a.add(obj("chapter_id", i, "cost", u.isUnlocked(b, i) ? 0 : b.cost));
            return jl(obj("chapters", a));
        });
        // BookCoinService.getBookPurchaseInfo: BookPurchaseInfo, of a book or a shorts (its episodes' costs)
        exact.put("a/api/go/joylit/book_unlock_info", r -> {
            Catalog.Book b = cat.book(r.l("book_id", 0));
            Catalog.Shorts s = b == null ? cat.shorts(r.l("book_id", 0)) : null;
            // a shorts' start_unlock_index is its last free episode, as the app takes it (ShortsHelper's episode limit)
            if (s != null) { b = shortsAsBook(s); b.cost = s.cost; }
            if (b == null) return jlErr(40404, "book not found");
            UserState u = server.user(r.token);
            JsonArray range = new JsonArray();
            JsonArray audioRange = new JsonArray();
            boolean all = true;
            int last = s != null ? s.episodes.size() : b.chapters.size();
            for (int i = 1; i <= last; i++) {
                if (i > b.free && u.isUnlocked(b, i)) { range.add(String.valueOf(i)); if (hasAudio(b, i)) audioRange.add(String.valueOf(i)); }
                if (!u.isUnlocked(b, i)) all = false;
            }
            return jl(obj("book_coin", u.balance, "chapter_cost", b.cost, "chapter_cost_original", b.cost, "chapter_cost_continue", b.cost,
                    "unlock_mod", "basic", "start_unlock_index", s != null ? s.free : b.free + 1, "has_buy", range.size() > 0 ? 1 : 0, "has_unlock", all ? 1 : 0,
                    "chapter_range", range, "audio_chapter_range", audioRange, "first_buy_bids", new JsonArray(),
                    "chapters_white_list", new JsonArray(), "user_rate_d", 1.0, "audio_rate", 1.0));
        });
        // JLPurchaseService.consumeRCoinsFreeAds: spend coins (or unlock coupons) on a chapter/episode
        exact.put("a/api/go/motivation/reduce_coin", r -> {
            UserState u = server.user(r.token);
            long bookId = r.l("book_id", 0);
            int chapterId = (int) r.l("chapter_id", 0);
            Catalog.Book b = cat.book(bookId);
            // the app names the shorts by book_id (its shorts_id field is sent as 0)
            long shortsId = r.l("shorts_id", 0);
            Catalog.Shorts s = b == null ? cat.shorts(shortsId > 0 ? shortsId : bookId) : null;
            if (b == null && s != null) { b = shortsAsBook(s); b.cost = s.cost; b.chapters = null; }
            if (b == null) return jlErr(40404, "book not found");
            int last = b.chapters == null ? s.episodes.size() : b.chapters.size();
            if (chapterId < 1 || chapterId > last) return jlErr(40404, "chapter not found");
            synchronized (u) {
                if (u.isUnlocked(b, chapterId)) return jl(balance(u));
                String type = r.s("coin_type");
                List<Integer> ids = new ArrayList<>();
                ids.add(chapterId);
                if ("unlock_coupon".equals(type)) {
                    int n = (int) r.l("unlock_coupon_num", 1);
                    if (n < 1 || u.unlockCoupons < n) return jlErr(30002, "not enough unlock coupons");
                    u.unlockCoupons -= n;
                    u.unlock(b.id, chapterId);
                    u.addCoins(0, "unlock_coupon", r.s("tag"), "Unlock coupon", b.id, ids, System.currentTimeMillis());
                } else {
                    int cost = b.cost;
                    if (u.balance < cost) return jlErr(30001, "not enough coins");
                    u.unlock(b.id, chapterId);
                    u.addCoins(-cost, "rcoin", r.s("tag"), "Chapter unlock", b.id, ids, System.currentTimeMillis());
                }
                return jl(balance(u));
            }
        });
        // Purchases go through the store's billing, which is not here: nothing is ever verified (unpaid).
        for (String p : new String[]{"a/api/go/joylit/add_coin_purchase", "a/api/go/joylit/no_ad_card_pay_callback",
                "a/api/go/joylit/subscribe_callback", "a/api/go/reader/rcoin_restore", "a/api/go/joylit/rcoin_restore_subscribe"}) {
            exact.put(p, r -> jlErr(40120, "purchase not verified"));
        }
        exact.put("a/api/go/purchase/not_consumed_orders", r -> jl(obj("orders", new JsonArray())));
        exact.put("a/api/go/purchase/consume_orders", r -> jl(null));
        // BookCoinService.getPurchaseConfig: PurchaseConfig
        exact.put("a/api/go/joylit/g_conf", r -> {
            UserState u = server.user(r.token);
            return jl(obj("coin_account", u.balance, "unlock_coupon_info", tickets(u), "first_discount_when_show_times", 0,
                    "all_commodities", productIds(), "no_ad_card_products", null, "no_ad_card_remain_dur", 0,
                    "no_ad_card_remain_expire_at", 0, "an_coin_subscribe_product_ids", new JsonArray(), "an_games_schema", new JsonArray(),
                    "can_show_user_rate", false, "shorts_trailer_entrance_show", cat.shorts().isEmpty() ? 0 : 1,
                    "user_order_num", 0, "is_shorts_unlocked", false));
        });
        // BookCoinService.receiveUnlockTicket / firstPayUnlockTicket: UnlockTicketAccount
        exact.put("a/api/go/joylit/unlock_coupon_recv", r -> {
            UserState u = server.user(r.token);
            String today = time(System.currentTimeMillis()).substring(0, 10);
            synchronized (u) {
                if (u.taskDone.containsKey("unlock_coupon_recv:" + today)) return jlErr(530012, "already received today");
                u.taskDone.put("unlock_coupon_recv:" + today, 1);
                u.unlockCoupons += 1;
            }
            return jl(tickets(u));
        });
        exact.put("a/api/go/joylit/unlock_coupon_recv_after_purchase", r -> jlErr(40120, "no verified purchase"));
        // BookCoinService.queryCoupon: {coupons:[CouponRecord]} of this account by tab (available, used, expired), offset/limit
        exact.put("a/api/go/joylit/coupon_list", r -> {
            UserState u = server.user(r.token);
            String tag = r.s("tag");
            long now = System.currentTimeMillis();
            List<JsonObject> list = new ArrayList<>();
            synchronized (u) {
                for (Catalog.Coupon c : cat.coupons()) {
                    Long exp = u.coupons.get(c.id);
                    if (exp == null) continue;
                    String status = exp > now ? "available" : "expired"; // no purchase is verified here, so none is used
                    if (tag == null || tag.equals(status)) list.add(obj("coupon_id", c.id, "status", status, "max_percent", c.max_percent, "expire_at", exp / 1000));
                }
            }
            JsonArray a = new JsonArray();
            int offset = (int) r.l("offset", 0), limit = (int) r.l("limit", 20);
            for (int i = offset; i < list.size() && a.size() < limit; i++) a.add(list.get(i));
            return jl(obj("coupons", a));
        });
        // BookCoinService.receiveCoupon: CouponRecvResult{expire_remain}; a coupon is received once
        exact.put("a/api/go/joylit/coupon_recv", r -> {
            UserState u = server.user(r.token);
            Catalog.Coupon c = coupon((int) r.l("coupon_id", 0));
            if (c == null) return jlErr(40404, "no coupon to receive");
            synchronized (u) {
                if (u.coupons.containsKey(c.id)) return jlErr(530012, "already received");
                u.coupons.put(c.id, System.currentTimeMillis() + c.valid_secs * 1000);
            }
            return jl(obj("expire_remain", c.valid_secs));
        });
        exact.put("a/api/go/joylit/expansion_card_info", r -> jl(obj("status", 0, "version", "", "cards", new JsonArray())));
        exact.put("a/api/go/joylit/me_subscribe_commodities", r -> jl(obj("subscribe_commodities", new JsonArray(), "remain_dur", 0, "in_products", new JsonArray())));
        // BookCoinService.getSkuList: SkuResult: the coin packs, the account's unexpired coupons, the stack-up offer
        exact.put("a/api/go/joylit/commodities", r -> {
            UserState u = server.user(r.token);
            JsonArray packs = new JsonArray();
            for (Catalog.Commodity c : cat.commodities()) packs.add(commodity(c));
            JsonArray coupons = new JsonArray();
            long now = System.currentTimeMillis();
            synchronized (u) {
                for (Catalog.Coupon c : cat.coupons()) {
                    Long exp = u.coupons.get(c.id);
                    if (exp == null || exp <= now) continue;
                    JsonArray relate = new JsonArray();
                    for (Catalog.Commodity p : cat.commodities())
                        relate.add(obj("product_id", p.product_id, "extra_count", p.book_coins * c.max_percent / 100, "percent", c.max_percent));
                    coupons.add(obj("coupon_id", c.id, "category", "purchase", "max_percent", c.max_percent,
                            "expire_remain", (exp - now) / 1000, "relate_products", relate));
                }
            }
            JsonObject stackUp = null;
            Catalog.StackUp su = cat.stackUp();
            if (su != null) {
                JsonArray steps = new JsonArray();
                JsonArray stepCoupons = new JsonArray();
                for (String id : su.products) for (Catalog.Commodity c : cat.commodities()) if (c.product_id.equals(id)) { steps.add(commodity(c)); stepCoupons.add(0); }
                // no purchase is ever verified here, so every account stands at the first step
                stackUp = obj("products", steps, "coupon_list", stepCoupons, "step", 0, "remain", su.duration, "is_first_buy", true);
            }
            return jl(obj("commodities", packs, "stage", "normal", "coupons", coupons, "has_coupon_count", coupons.size(),
                    "no_ad_cards", noAdCards(), "an_store_coins", stackUp));
        });
        exact.put("a/api/go/joylit/commodity_status", r -> jl(noAdCards()));
        exact.put("a/api/go/joylit/no_ad_card_start_term", r -> jl(noAdCards()));
        // BookCoinService.syncBizLog: a report, kept with the other collected events
        exact.put("a/api/go/joylit/sync_biz_log", r -> jl(null));
        collectorPrefixes.add("a/api/go/joylit/sync_biz_log");
    }

    private Catalog.Coupon coupon(int id) {
        for (Catalog.Coupon c : cat.coupons()) if (c.id == id) return c;
        return null;
    }

    private JsonArray productIds() {
        JsonArray a = new JsonArray();
        for (Catalog.Commodity c : cat.commodities()) a.add(c.product_id);
        return a;
    }

    private static JsonObject commodity(Catalog.Commodity c) {
        return obj("product_id", c.product_id, "product_type", 1, "type", c.type, "book_coins", c.book_coins, "extra_count", c.extra_count,
                "total_reward_count", c.book_coins + c.extra_count, "all_reward_count", c.book_coins + c.extra_count);
    }

    private static JsonObject balance(UserState u) {
        return obj("balance", u.balance, "no_ad_card_remain_dur", 0, "no_ad_card_remain_expire_at", 0, "coin_subscribe_expire_remain", 0);
    }

    private static JsonObject tickets(UserState u) {
        JsonArray coupons = new JsonArray();
        if (u.unlockCoupons > 0) coupons.add(obj("can_use_coupon_num", u.unlockCoupons, "remain_times", 0, "coin_replace_num", 0,
                "coupon_reward_every_num", 1, "original_coupon_num", u.unlockCoupons));
        return obj("coupons", coupons, "count", u.unlockCoupons, "mTimestamp", System.currentTimeMillis());
    }

    private static JsonObject noAdCards() {
        // No card is ever bought here, so the account is never in an ad-free term.
        return obj("stage", "normal", "no_ad_cards_stage", "normal", "no_ad_cards_remain_dur", 0, "in_no_ads_term", 0, "remain_dur", 0,
                "commodities", new JsonArray());
    }

    // ---------------------------------------------------------------- welfare (sign-in, tasks)

    private void registerWelfare() {
        // WelfareService.fetchWelfareCenter: {acts:[sign, reading_benefits, special_benefits]}
        exact.put("a/api/go/joylit/incentive_center", r -> jl(obj("acts", welfareModules(server.user(r.token)))));
        // WelfareService.doSignIn: {day, reward_num}; once a day
        exact.put("a/api/go/joylit/do_sign", r -> {
            UserState u = server.user(r.token);
            String today = time(System.currentTimeMillis()).substring(0, 10);
            synchronized (u) {
                if (u.signDays.contains(today)) return jlErr(530023, "already signed in today"); // DoSignInObserver: 530023 = already signed
                int[] rewards = cat.signRewards();
                int idx = u.signDays.size() % Math.max(rewards.length, 1);
                int reward = rewards.length == 0 ? 0 : rewards[idx];
                u.signDays.add(today);
                u.addCoins(reward, "coin", "sign", "Daily check-in", 0, null, System.currentTimeMillis());
                return jl(obj("day", "Day " + (idx + 1), "reward_num", reward));
            }
        });
        // WelfareService.doTask / doBatchTask: WelfareDoTaskResult; each task up to its limit
        exact.put("a/api/go/joylit/finish_task", r -> {
            String id = r.s("task_id");
            return finishTask(server.user(r.token), id);
        });
        exact.put("a/api/go/joylit/finish_task_batch", r -> {
            UserState u = server.user(r.token);
            JsonElement ids = r.json.get("task_ids");
            int total = 0;
            if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) {
                Catalog.Task t = task(e.getAsString());
                if (t == null) continue;
                synchronized (u) {
                    int done = u.taskDone.getOrDefault(t.id, 0);
                    if (done >= t.limit) continue;
                    u.taskDone.put(t.id, done + 1);
                    u.addCoins(t.reward, "coin", t.id, t.title, 0, null, System.currentTimeMillis());
                    total += t.reward;
                }
            }
            if (total == 0) return jlErr(530012, "already done");
            return jl(obj("reward_num", total, "reward_type", "coins", "reward_status", 1, "tips", "+" + total + " coins"));
        });
        // WelfareService.fetchReadingAct: WelfareTaskEntity (the reading tasks)
        exact.put("a/api/go/joylit/reading_activities", r -> jl(readingActTask(server.user(r.token))));
        // WelfareService.claimReadingGift: WelfareDoTaskResult; a term's gift is claimed once, when its days are done
        exact.put("a/api/go/joylit/reading_activities_gift_recv", r -> {
            UserState u = server.user(r.token);
            String scene = r.s("task_type");
            Catalog.Gift g = scene == null ? null : cat.readingGifts().get(scene);
            if (g == null) return jlErr(40404, "gift not found");
            synchronized (u) {
                if (giftStatus(u, scene, g) != 101) return jlErr(530012, "gift not claimable");
                u.taskDone.put("gift:" + scene, 1);
                u.addCoins(g.reward, "coin", "reading_gift", "Reading gift", 0, null, System.currentTimeMillis());
            }
            return jl(obj("reward_num", g.reward, "reward_type", "coins", "reward_status", 1, "tips", "+" + g.reward + " coins"));
        });
        // The festival (catalogue's festival): WelfareActThanksGiving for the account. Its draws and big coins need
        // turkeys, which come with purchases; no purchase is verified here, so no account has any.
        exact.put("a/api/go/joylit/thanksgivings2024_detail", r -> cat.festival() == null ? jlErr(40410, "activity not running")
                : jl(festival(server.user(r.token))));
        for (String p : new String[]{"thanksgivings2024_draw", "thanksgivings2024_big_coins_recv"}) {
            exact.put("a/api/go/joylit/" + p, r -> jlErr(530012, "no turkeys"));
        }
        // The 24-hour reading challenge (catalogue's reading_challenge): joining a mode (select_id) starts it; its reward is
        // paid once the account has unlocked the mode's chapters since joining, which ends it.
        exact.put("a/api/go/joylit/reading_challenge_start", r -> {
            UserState u = server.user(r.token);
            JsonObject mode = challengeMode((int) r.l("select_id", 0));
            synchronized (u) {
                if (mode == null || challengeMode(u) != null) return jlErr(530012, "cannot join");
                u.challengeMode = mode.get("id").getAsInt();
                u.challengeJoinedAt = System.currentTimeMillis();
                u.challengeUnlockedBefore = unlockedChapters(u);
                return jl(challenge(u));
            }
        });
        exact.put("a/api/go/joylit/reading_challenge_recv", r -> {
            UserState u = server.user(r.token);
            synchronized (u) {
                JsonObject mode = challengeMode(u);
                if (mode == null || unlockedChapters(u) - u.challengeUnlockedBefore < mode.get("chapter_num").getAsInt()) {
                    return jlErr(530012, "challenge not finished");
                }
                int reward = mode.get("reward_num").getAsInt();
                u.challengeJoinedAt = 0;
                u.addCoins(reward, "coin", "reading_challenge", "Reading challenge", 0, null, System.currentTimeMillis());
                return jl(obj("reward_num", reward, "reward_type", "coins", "reward_status", 1, "tips", "+" + reward + " coins"));
            }
        });
        // Seasonal activities are not running on this server.
        for (String p : new String[]{"purchase_act", "series_book_act_start", "series_book_act_finish",
                "reading_challenge_upgrade", "reading_bounty_detail", "reading_bounty_start", "reading_bounty_renew",
                "unlock_challenge_act_start", "unlock_challenge_act_recv", "game_play_act_detail", "game_play_act_recv",
                "purchase_act_an_trigger", "purchase_act_an_detail", "purchase_act_an_recv"}) {
            exact.put("a/api/go/joylit/" + p, r -> jlErr(40410, "activity not running"));
        }
    }

    /** WelfareTaskEntity of the reading activity: the reading tasks and the term gifts. */
    private JsonObject readingActTask(UserState u) {
        return obj("task_type", "reading_activity", "tasks", taskDetails(u, "reading_benefits", null), "activity_info", readingAct(u));
    }

    /** The festival runs from the account's first day for the catalogue's days; its coin packs are the store's. */
    private JsonObject festival(UserState u) {
        Catalog.Festival f = cat.festival();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        JsonArray products = new JsonArray();
        JsonArray turkeys = new JsonArray();
        for (Catalog.Commodity c : cat.commodities()) {
            products.add(commodity(c));
            turkeys.add(products.size() <= f.product_turkeys.length ? f.product_turkeys[products.size() - 1] : 0);
        }
        JsonArray draws = new JsonArray();
        f.draw_table.forEach(draws::add);
        return obj("start_day", day.format(new Date(u.registeredAt)), "end_day", day.format(new Date(u.registeredAt + (f.days - 1) * 86400000L)),
                "step", 0, "max_percent", f.max_percent, "turkey_num", 0, "total_turkey_num", 0, "products", products,
                "product_turkey_num_list", turkeys, "draw_table", draws, "reward_list", new JsonArray());
    }

    private JsonObject challengeMode(int id) {
        if (cat.readingChallenge() == null) return null;
        for (JsonObject m : cat.readingChallenge().modes) if (m.get("id").getAsInt() == id) return m;
        return null;
    }

    /** The mode of the account's running challenge, or null. */
    private JsonObject challengeMode(UserState u) {
        long end = cat.readingChallenge() == null ? 0 : u.challengeJoinedAt + cat.readingChallenge().duration_secs * 1000;
        return System.currentTimeMillis() < end ? challengeMode(u.challengeMode) : null;
    }

    private static int unlockedChapters(UserState u) {
        int n = 0;
        for (Set<Long> s : u.unlocked.values()) n += s.size();
        return n;
    }

    /**
     * WelfareReadingChallengeEntity: 100 to join; 200 running, with its time left and its levels (0 to 3, each a third of
     * the mode's chapters; the share of readers left falls to the mode's success rate).
     */
    private JsonObject challenge(UserState u) {
        JsonArray modes = new JsonArray();
        cat.readingChallenge().modes.forEach(modes::add);
        JsonObject mode = challengeMode(u);
        if (mode == null) return obj("status", 100, "selector_list", modes, "remain_dur", 0);
        int chapters = mode.get("chapter_num").getAsInt();
        int unlocked = unlockedChapters(u) - u.challengeUnlockedBefore;
        JsonArray steps = new JsonArray();
        for (int i = 0; i <= 3; i++) {
            int need = chapters * i / 3;
            steps.add(obj("level", i, "chapters_num", need, "remain_user", 100 - (100 - mode.get("success_percent").getAsInt()) * i / 3,
                    "finished", unlocked >= need ? 1 : 0));
        }
        long left = (u.challengeJoinedAt + cat.readingChallenge().duration_secs * 1000 - System.currentTimeMillis()) / 1000;
        return obj("status", 200, "select_id", u.challengeMode, "selector_list", modes, "steps", steps,
                "been_unlocked_chapter_num", unlocked, "remain_dur", left);
    }

    /** Last term's gift is there to claim; this term's once the account has checked in on each of its days. 102: claimed. */
    private int giftStatus(UserState u, String scene, Catalog.Gift g) {
        if (u.taskDone.containsKey("gift:" + scene)) return 102;
        return "last".equals(scene) || u.signDays.size() >= g.limit_days ? 101 : 100;
    }

    /** The activity runs this term from the account's first day and ends on its last day; it pays its terms' gifts in all. */
    private JsonObject readingAct(UserState u) {
        JsonObject v2 = new JsonObject();
        int total = 0;
        long start = u.registeredAt / 1000, end = start;
        for (Map.Entry<String, Catalog.Gift> e : cat.readingGifts().entrySet()) {
            Catalog.Gift g = e.getValue();
            int status = giftStatus(u, e.getKey(), g);
            total += g.reward;
            if (!"last".equals(e.getKey())) end = start + (g.limit_days - 1) * 86400L;
            v2.add("last".equals(e.getKey()) ? "last_term" : "this_term", obj("limit_days", g.limit_days,
                    "finished_days", Math.min(u.signDays.size(), g.limit_days), "reward_num", g.reward, "status", status));
        }
        return obj("terms_index", 1, "status", 101, "coin_num_total", total, "start_time", start, "end_time", end,
                "reading_act_v2", v2);
    }

    private Catalog.Task task(String id) {
        for (Catalog.Task t : cat.tasks()) if (t.id.equals(id)) return t;
        return null;
    }

    private AppServer.Resp finishTask(UserState u, String id) {
        Catalog.Task t = id == null ? null : task(id);
        if (t == null) return jlErr(40404, "task not found");
        synchronized (u) {
            int done = u.taskDone.getOrDefault(t.id, 0);
            if (done >= t.limit) return jlErr(530012, "already done");
            u.taskDone.put(t.id, done + 1);
            u.addCoins(t.reward, "coin", t.id, t.title, 0, null, System.currentTimeMillis());
        }
        return jl(obj("reward_num", t.reward, "reward_type", "coins", "reward_status", 1, "carve_up_user_num", 0, "tips", "+" + t.reward + " coins"));
    }

    private JsonArray taskDetails(UserState u, String module, String type) {
        JsonArray a = new JsonArray();
        for (Catalog.Task t : cat.tasks()) {
            if (!t.module.equals(module) || (type != null && !type.equals(t.type))) continue;
            int done = u.taskDone.getOrDefault(t.id, 0);
            a.add(obj("task_id", t.id, "title", t.title, "sub_title", "+" + t.reward + " coins", "reward_num", t.reward, "reward_type", "coins",
                    "limit_num", t.limit, "finished_num", done, "start_time", 0, "end_time", 0, "isAcquired", done >= t.limit));
        }
        return a;
    }

    private JsonArray welfareModules(UserState u) {
        JsonArray acts = new JsonArray();
        String today = time(System.currentTimeMillis()).substring(0, 10);
        int[] rewards = cat.signRewards();
        boolean signedToday = u.signDays.contains(today);
        int signed = u.signDays.size();
        int cycleStart = rewards.length == 0 ? 0 : ((signedToday ? signed - 1 : signed) / rewards.length) * rewards.length;
        JsonArray items = new JsonArray();
        for (int i = 0; i < rewards.length; i++) {
            int n = cycleStart + i;
            boolean isToday = n == (signedToday ? signed - 1 : signed);
            items.add(obj("day", "Day " + (i + 1), "is_today", isToday ? 1 : 0, "has_sign", n < signed ? 1 : 0,
                    "is_big", i == rewards.length - 1 ? 1 : 0, "reward_num", rewards[i]));
        }
        acts.add(obj("mode_type", "sign", "title", "Daily Check-in", "sign_items", items));
        for (String module : new String[]{"reading_benefits", "special_benefits"}) {
            JsonArray tasks = new JsonArray();
            Set<String> types = new java.util.LinkedHashSet<>();
            for (Catalog.Task t : cat.tasks()) if (t.module.equals(module)) types.add(t.type);
            for (String type : types) tasks.add(obj("task_type", type, "tasks", taskDetails(u, module, type)));
            if ("special_benefits".equals(module)) for (Catalog.Coupon c : cat.coupons()) {
                // WelfareCouponEntity: 100 to receive, 101 received (with the time it has left)
                Long exp = u.coupons.get(c.id);
                if (exp != null && exp <= System.currentTimeMillis()) continue;
                tasks.add(obj("task_type", "rebuy_coupon", "tasks", new JsonArray(), "rebuy_coupon", obj("coupon_id", c.id,
                        "coupon_status", exp == null ? 100 : 101, "title", c.title, "max_percent", c.max_percent,
                        "expire_remain", exp == null ? c.valid_secs : (exp - System.currentTimeMillis()) / 1000)));
                break;
            }
            if ("special_benefits".equals(module)) {
                // the reading gift, the festival and the reading challenge the catalogue runs
                if (!cat.readingGifts().isEmpty()) tasks.add(readingActTask(u));
                if (cat.festival() != null) tasks.add(obj("task_type", "thanksgivings_2024", "tasks", new JsonArray(), "thanks_giving_act", festival(u)));
                if (cat.readingChallenge() != null) tasks.add(obj("task_type", "reading_challenge", "tasks", new JsonArray(),
                        "reading_challenge_act", challenge(u)));
            }
            acts.add(obj("mode_type", module, "title", "reading_benefits".equals(module) ? "Reading Rewards" : "Special Rewards", "act_tasks", tasks));
        }
        return acts;
    }

    // ---------------------------------------------------------------- audio and shorts

    private void registerAudioAndShorts() {
        // AudioService.fetchAudioTrailer: {ntu, books} that have audio chapters
        exact.put("a/api/go/joylit/audio_book_page", r -> jl(obj("ntu", ntu("audio"), "books", books(cat.filter(b -> b.audio.length > 0), r))));
        // ShortsService.fetchShortsCity: {flows:[{module, title, shorts}]}
        exact.put("a/api/go/joylit/shorts_discover", r -> {
            // play_record: the shorts this account opened, latest first; also_like: the rest by plays.
            UserState u = server.user(r.token);
            JsonArray flows = new JsonArray();
            JsonArray watched = new JsonArray();
            List<Long> seen = new ArrayList<>(u.watchedShorts);
            java.util.Collections.reverse(seen);
            for (Long id : seen) { Catalog.Shorts s = cat.shorts(id); if (s != null) watched.add(shorts(s, r, false)); }
            if (watched.size() > 0) flows.add(obj("module", "play_record", "title", "Continue Watching", "shorts", watched, "ntu", ntu("shorts")));
            List<Catalog.Shorts> popular = new ArrayList<>(cat.shorts());
            popular.removeIf(s -> u.watchedShorts.contains(s.id));
            popular.sort((x, y) -> Long.compare(y.plays, x.plays));
            JsonArray a = new JsonArray();
            for (Catalog.Shorts s : popular) a.add(shorts(s, r, false));
            flows.add(obj("module", "also_like", "title", "You May Also Like", "shorts", a, "ntu", ntu("shorts")));
            Set<String> tags = new java.util.LinkedHashSet<>();
            for (Catalog.Shorts s : cat.shorts()) tags.addAll(s.tags);
            for (String t : tags) {
                JsonArray b = new JsonArray();
                for (Catalog.Shorts s : cat.shorts()) if (s.tags.contains(t)) b.add(shorts(s, r, false));
                flows.add(obj("module", "tag", "title", t, "shorts", b, "ntu", ntu("shorts")));
            }
            return jl(obj("flows", flows));
        });
        // ShortsService.fetchShortTrailer: {shorts} with episodes, the asked one first
        exact.put("a/api/go/joylit/shorts_list", r -> {
            long first = r.l("shorts_id", 0);
            JsonArray a = new JsonArray();
            Catalog.Shorts f = cat.shorts(first);
            if (f != null) a.add(shorts(f, r, true));
            for (Catalog.Shorts s : cat.shorts()) if (s.id != first) a.add(shorts(s, r, true));
            return jl(obj("shorts", a));
        });
        // ShortsService.fetchShortRcdBooks: books sharing a tag with the shorts
        exact.put("a/api/go/joylit/shorts_rcd_books", r -> {
            Catalog.Shorts s = cat.shorts(r.l("shorts_id", 0));
            List<Long> done = longs(r.json.get("finished_books"));
            List<Catalog.Book> list = cat.filter(b -> {
                if (done.contains(b.id)) return false;
                if (s == null) return true;
                Catalog.Category c = cat.category(b.category);
                for (String t : s.tags) {
                    if (c != null && c.name.equalsIgnoreCase(t)) return true;
                    Catalog.Tag tag = cat.tagByName(t);
                    if (tag != null && Catalog.hasTag(b, tag.id)) return true;
                }
                return false;
            });
            return jl(obj("ntu", ntu("shortsrcd"), "books", books(list, r)));
        });
        // ShortsService.fetchShortAndEpisodes: {detail}
        exact.put("a/api/go/joylit/shorts_detail", r -> {
            Catalog.Shorts s = cat.shorts(r.l("shorts_id", 0));
            if (s == null) return jlErr(40404, "shorts not found");
            UserState u = server.user(r.token);
            u.watchedShorts.remove(s.id);
            u.watchedShorts.add(s.id);
            return jl(obj("detail", shorts(s, r, true)));
        });
        // ShortsService.doShortsAction: like / unlike / follow / unfollow, answers the updated shorts
        exact.put("a/api/go/joylit/shorts_action", r -> {
            Catalog.Shorts s = cat.shorts(r.l("shorts_id", 0));
            if (s == null) return jlErr(40404, "shorts not found");
            UserState u = server.user(r.token);
            String action = r.s("action_type") == null ? "" : r.s("action_type").toLowerCase(Locale.ROOT);
            synchronized (u) {
                if (action.contains("unlike") || action.contains("dislike")) u.likedShorts.remove(s.id);
                else if (action.contains("like")) u.likedShorts.add(s.id);
                else if (action.contains("unfollow") || action.contains("unsub") || action.contains("remove")) u.followedShorts.remove(s.id);
                else if (action.contains("follow") || action.contains("sub") || action.contains("add") || action.contains("fav")) u.followedShorts.add(s.id);
            }
            JsonArray a = new JsonArray();
            a.add(shorts(s, r, true));
            return jl(obj("shorts", a));
        });
        // PlayerAssistor.requestVideoInfo, the players' stream lookup: <appId>/<fileId>?psign=. fileId is a book's
        // audio chapter "<bookId>-<chapterId>" (Chapter.file_id) or a shorts episode "<shortsId>-<episode>"
        // (Episodes.media_id), psign the account's signature of it. Only a chapter/episode that account has open
        // gets its plain stream; anything else answers code 1000.
        prefix.put("getplayinfo/v4/", r -> {
            String[] p = r.path.substring("getplayinfo/v4/".length()).split("/");
            String fileId = p.length == 2 ? p[1] : "";
            String[] ids = fileId.split("-");
            UserState u = r.q("psign") == null ? null : server.userBySign(fileId, r.q("psign"));
            String url = null;
            try {
                if (u != null && ids.length == 2) {
                    long id = Long.parseLong(ids[0]);
                    int n = Integer.parseInt(ids[1]);
                    Catalog.Book b = cat.book(id);
                    Catalog.Shorts s = cat.shorts(id);
                    if (b != null && hasAudio(b, n) && u.isUnlocked(b, n)) {
                        url = r.base + "/static/audio/" + fileId + ".wav";
                    } else if (s != null && n >= 1 && n <= s.episodes.size() && (n <= s.free || u.isUnlocked(shortsAsBook(s), n))) {
                        url = r.base + "/static/shorts/" + s.id + "/" + n + ".mp4";
                    }
                }
            } catch (NumberFormatException ignored) {
                // not a media id of this catalogue
            }
            if (url == null) return json(obj("code", 1000, "message", "no such media", "version", 4));
            return json(obj("code", 0, "message", "", "version", 4, "media", obj(
                    "basicInfo", obj("name", fileId),
                    "streamingInfo", obj("plainOutput", obj("url", url)))));
        });
        // The audio stream of a chapter: one second of silence as 8 kHz 16-bit mono WAV.
        prefix.put("static/audio/", r -> {
            int rate = 8000, data = rate * 2;
            java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
            w.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
            w.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
            return new AppServer.Resp(200, "audio/wav", w.array());
        });
    }

    // ---------------------------------------------------------------- account

    private void registerAccount() {
        // AccountService.loginToServer: LoginResponse. A plain stand-in: the account token is not checked.
        exact.put("i/auth/login/v3", r -> {
            String type = r.s("account_type") == null ? "guest" : r.s("account_type");
            String account = r.s("account_token") == null ? "" : r.s("account_token");
            if (account.isEmpty()) return json(obj("error_code", 40001, "err_msg", "account token missing"));
            String authToken = "tk" + Catalog.md5(type + ":" + account);
            UserState existing = server.userByToken(authToken);
            if (existing == null) server.rekey(r.token, authToken);
            UserState u = server.user(authToken);
            u.signedIn = true;
            u.loginType = type;
            return json(obj("error_code", 0, "err_msg", "", "user_id", u.userId, "auth_token", authToken,
                    "login_type", loginType(type), "register_time", u.registeredAt / 1000));
        });
        // Logging out or deleting the account leaves the device a new guest: the answer carries its token.
        exact.put("i/auth/logout/v3", r -> {
            server.user(r.token).signedIn = false;
            return json(obj("error_code", 0, "err_msg", "", "auth_token", guestToken(r.token)));
        });
        exact.put("i/auth/unsubscribe/v3", r -> {
            server.forget(r.token);
            return json(obj("error_code", 0, "err_msg", "", "auth_token", guestToken(r.token)));
        });
        // AccountService.queryUserInfo / updateUserInfo: UserInfoResult
        exact.put("a/api/go/login/query_user_info", r -> jl(userInfo(server.user(r.token))));
        exact.put("a/api/go/login/update_user_info", r -> {
            UserState u = server.user(r.token);
            synchronized (u) {
                if (r.s("user_name") != null) u.userName = r.s("user_name");
                if (r.s("user_avator") != null) u.avatar = r.s("user_avator");
                if (r.s("user_email") != null) u.email = r.s("user_email");
                if (r.json.has("user_gender")) u.gender = (int) r.l("user_gender", u.gender);
                if (r.json.has("user_birthday")) u.birthday = r.l("user_birthday", u.birthday);
            }
            return jl(userInfo(u));
        });
        exact.put("a/api/go/login/unsubscribe_user_info", r -> {
            UserState u = server.userById(r.s("user_id") == null ? "" : r.s("user_id"));
            if (u == null) return jlErr(40404, "user not found");
            server.forget(r.token);
            return jl(null);
        });
        exact.put("a/api/go/bookhub/user_assets_remove", r -> {
            UserState u = server.user(r.token);
            synchronized (u) {
                u.balance = 0;
                u.ledger.clear();
                u.unlocked.clear();
                u.unlockCoupons = 0;
            }
            return jl(null);
        });
        exact.put("a/api/s/login/kick_off_others", r -> jl(null));
    }

    private String guestToken(String oldToken) {
        String token = "tg" + Catalog.md5(oldToken + ":" + System.nanoTime());
        server.user(token);
        return token;
    }

    private static int loginType(String type) {
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("google")) return 1;
        if (t.contains("facebook")) return 2;
        if (t.contains("email")) return 3;
        return 0;
    }

    private static JsonObject userInfo(UserState u) {
        long days = (System.currentTimeMillis() - u.registeredAt) / 86400000L + 1;
        return obj("u_id", u.uid, "user_id", u.userId, "trd_user_id", u.loginType == null ? "" : u.loginType + ":" + u.uid,
                "user_days", days, "isOldUser", days > 1, "user_name", u.userName, "user_avator", u.avatar == null ? "" : u.avatar,
                "user_birthday", u.birthday, "user_gender", u.gender, "user_email", u.email == null ? "" : u.email,
                "email_state", u.email == null ? 0 : 1);
    }

    // ---------------------------------------------------------------- SDK config and collectors

    private void registerSdk() {
        // noveltracer (NtuConfig.reportUrl / searchUrl as NovelApplication sets them): reading and search trace logs. A
        // chapter read (READ) is kept as the account's reading record of its book (the log names no token: the account
        // without one).
        for (String p : new String[]{"crs_data/search_log/v1", "u/statistic/", "i/auth/info/v3"}) {
            prefix.put(p, r -> ack());
            collectorPrefixes.add(p);
        }
        exact.put("reader/crs_novel_log/v1", r -> {
            Catalog.Book b = cat.book(r.l("book_id", 0));
            int chapter = (int) r.l("chapter", 0);
            if (!"READ".equals(r.s("action")) || b == null || chapter < 1 || chapter > b.chapters.size()) return ack();
            UserState u = server.user(r.token);
            UserState.ReadRecord rec = new UserState.ReadRecord();
            rec.bookId = b.id;
            rec.chapterId = chapter;
            rec.chapterTitle = b.chapters.get(chapter - 1).title;
            rec.readWordLen = (int) r.l("characters", 0);
            rec.time = System.currentTimeMillis();
            synchronized (u) {
                u.records.remove(b.id);
                u.records.put(b.id, rec);
            }
            return ack();
        });
        collectorPrefixes.add("reader/crs_novel_log/v1");
        // Activation (com.cloud.sdk.activate.ActivateRequest, kept under "u/statistic/" above): one token per device
        // uuid; a re-activation (activate_type 1) with that token is recognized and gets a new one, the account following.
        exact.put("u/statistic/activate", r -> {
            String uuid = r.s("uuid");
            if (uuid == null || uuid.isEmpty()) return json(obj("error_code", 40001, "error_message", "no uuid"));
            String kept = activations.get(uuid);
            if (kept == null || (r.l("activate_type", 0) == 1 && kept.equals(r.token))) {
                String token = "ta" + Catalog.md5(uuid + ":" + System.nanoTime());
                if (kept == null) server.user(token); else server.rekey(kept, token);
                activations.put(uuid, token);
                kept = token;
            }
            return json(obj("error_code", 0, "token", kept));
        });
        // Collectors of the business/ad SDKs (anti-cheat, ad stats, creative events, media source).
        for (String p : new String[]{"b/anticheat", "ad/ad/sspstat", "icomoon/events", "mobi/client_profile/collect"}) {
            prefix.put(p, r -> ack());
            collectorPrefixes.add(p);
        }
        // Remote switches (RemoteConfigManagerImpl, armada SwitchUpdater): the switches in the catalogue.
        exact.put("b/integrated/interface/v4", r -> json(obj("error_code", 0, "version", String.valueOf(cat.switchesVersion()),
                "time_stamp", System.currentTimeMillis() / 1000, "enc", false, "switches", switches("key", "value"))));
        exact.put("b/switch/conf/v4", r -> json(obj("error_code", 0, "timestamp", System.currentTimeMillis() / 1000,
                "version_timestamp", cat.switchesVersion(), "config_timestamp", cat.switchesVersion(), "enc", false, "switch_list", switches("switch_id", "status"))));
        // Ad config of the armada SDK: every ad space gets one group with the stand-in network
        // (stubs/com/gardavio/android/armada/standin), placement "standin-<space>", one ad cached;
        // the spaces in the catalogue's ad_auto_cache are kept cached, up to their daily limit.
        // The SDK sends its parameters (ad_space_id, ...) as one "data" JSON under its own cipher (StringCipher).
        for (String p : new String[]{"b/advertise/conf/v5", "b/advertise/r_conf/v5"}) {
            exact.put(p, r -> {
                String data = r.q("data") == null ? null : com.gardavio.android.resource.ui.core.StringCipher.protect(r.q("data"));
                JsonElement id = data == null ? null : JsonParser.parseString(data.trim()).getAsJsonObject().get("ad_space_id");
                String space = id == null ? "0" : id.getAsString();
                JsonArray platforms = new JsonArray();
                platforms.add(obj("platform", "standin", "platform_id", "standin-" + space, "cache_count", 1));
                JsonArray groups = new JsonArray();
                groups.add(obj("sort_way", 1, "timeout", 3, "auto_refill", false, "platform_list", platforms));
                JsonObject conf = obj("error_code", 0, "timestamp", System.currentTimeMillis() / 1000, "enc", false,
                        "version", "1", "ad_config_id", 1, "info_list", groups);
                String limit = cat.adAutoCache().get(space);
                if (limit != null) {
                    conf.addProperty("auto_cache", true);
                    conf.addProperty("rb_limit", limit);
                }
                return json(conf);
            });
        }
        // Function, risk and order configs of the armada SDK: this server sets no rules.
        for (String p : new String[]{"b/func/conf/v4", "b/risk/conf", "func/order/v3", "icomoon/assets"}) {
            exact.put(p, r -> json(obj("error_code", 0, "timestamp", System.currentTimeMillis() / 1000, "enc", false, "data", new JsonArray())));
        }
        // OPA push SDK (com.fenreto.i.Api): push status data points, notification config and token binding are
        // collected; a pull gets the catalogue's pushes not yet delivered to the device (the request's token), each a
        // PushEvent whose data is its RecommendAndroidPushSchemaV1 JSON in Base64: the book's title, the push's text, and a
        // tap that opens the book's detail or its chapter in the reader.
        for (String p : new String[]{"opa/v1/push/status", "opa/v1/noti/config", "opa/v1/token/bind"}) {
            prefix.put(p, r -> ack());
            collectorPrefixes.add(p);
        }
        exact.put("opa/v1/push/pull", r -> {
            UserState device = server.user(r.s("token"));
            JsonArray msgs = new JsonArray();
            for (Catalog.Push p : cat.pushes()) {
                Catalog.Book b = cat.book(p.book);
                if (b == null || !device.pushesDelivered.add(p.id)) continue;
                String url = p.chapter > 0 ? "literature://entranceBookRead?result=" + obj("bookId", b.id, "chapter", p.chapter)
                        : "literature://entranceBookDetail?result=" + obj("bookId", b.id);
                JsonObject schema = obj("notification", obj("title", b.title, "body", p.text),
                        "data", obj("action", obj("action_type", "DEEPLINK", "action_url", url)));
                msgs.add(obj("push_id", p.id, "batch_id", "b_" + p.id, "push_channel", "opa", "push_source", "opa", "custom", "",
                        "data_type", "RecommendAndroidPushSchemaV1", "ts", 1, "data",
                        java.util.Base64.getEncoder().encodeToString(schema.toString().getBytes(StandardCharsets.UTF_8))));
            }
            return json(obj("code", 0, "msgs", msgs));
        });
        // A/B test SDK: prefetch (e/exp/v2/prefetch) and sync (e/exp/v1/sync_exp); no experiment runs here, the
        // catalogue's ab_params are the default params.
        prefix.put("e/exp/", r -> {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, String> e : cat.abParams().entrySet()) params.add(e.getKey(), obj("param_value", e.getValue()));
            JsonObject result = r.path.endsWith("sync_exp") ? obj("exp", new JsonArray())
                    : obj("exps", new JsonArray(), "default_params", params, "exp_suites_info", new JsonObject());
            return json(obj("result_code", 2000, "result", result));
        });
        // CampApiService (AttributionApi): the server's own attribution knows no campaign for a device.
        exact.put("q/attribution", r -> json(obj("err_no", 0, "err_msg", "", "media_source", "organic", "campaign", "", "adgroup", "",
                "creative", "", "book_id", "", "advertise_book_id", "", "idf", r.q("idf") == null ? "" : r.q("idf"))));
        // OSSService: there is no object storage behind this server.
        exact.put("hiReader/api/sts/credentials", r -> json(obj("code", 50300, "msg", "no storage service")));
        // DebugActivity etc. may GET the collected events back.
        exact.put("_server/events", r -> {
            JsonArray a = new JsonArray();
            for (AppServer.Received x : server.events()) a.add(obj("time", x.time, "method", x.method, "path", x.path, "body", x.body));
            return json(a);
        });
    }

    // ---------------------------------------------------------------- static files: chapter zips, covers

    private void registerStatic() {
        // Chapter.zipUrl: <bookId>_<chapterId>_<md5>.zip holding <chapterId>.txt whose md5 the name carries.
        prefix.put("static/chapters/", r -> {
            String name = r.path.substring("static/chapters/".length()).replace(".zip", "");
            String[] p = name.split("_");
            if (p.length != 3) return notFound();
            Catalog.Book b;
            int ch;
            try { b = cat.book(Long.parseLong(p[0])); ch = Integer.parseInt(p[1]); } catch (NumberFormatException e) { return notFound(); }
            if (b == null || ch < 1 || ch > b.chapters.size()) return notFound();
            String text = Catalog.chapterText(b.chapters.get(ch - 1));
            if (!Catalog.md5(text).equals(p[2])) return notFound();
            Map<String, String> files = new LinkedHashMap<>();
            files.put(name + ".txt", text);
            return new AppServer.Resp(200, "application/zip", zip(files));
        });
        // RespBook.attachment <bookId>_<userId>.zip: every chapter that account has open, one
        // <bookId>_<chapterId>_<md5>.txt each (unzipBookAttachment keeps the piece after the first "_").
        prefix.put("static/books/", r -> {
            String[] p = r.path.substring("static/books/".length()).replace(".zip", "").split("_", 2);
            Catalog.Book b;
            try { b = cat.book(Long.parseLong(p[0])); } catch (NumberFormatException e) { return notFound(); }
            UserState u = p.length == 2 ? server.userById(p[1]) : null;
            if (b == null || u == null) return notFound();
            Map<String, String> files = new LinkedHashMap<>();
            for (int i = 1; i <= b.chapters.size(); i++) {
                if (!u.isUnlocked(b, i)) continue;
                String text = Catalog.chapterText(b.chapters.get(i - 1));
                files.put(b.id + "_" + i + "_" + Catalog.md5(text) + ".txt", text);
            }
            return new AppServer.Resp(200, "application/zip", zip(files));
        });
        // Covers: a plain image tinted from the title, so each book looks different.
        prefix.put("static/cover/", r -> {
            String id = r.path.substring("static/cover/".length()).replace(".png", "");
            String title = id;
            try {
                Catalog.Book b = id.startsWith("s") ? null : cat.book(Long.parseLong(id));
                Catalog.Shorts s = id.startsWith("s") ? cat.shorts(Long.parseLong(id.substring(1))) : null;
                if (b != null) title = b.title;
                else if (s != null) title = s.title;
            } catch (NumberFormatException ignored) {
                // an author id: tinted from the id
            }
            return new AppServer.Resp(200, "image/png", cover(title));
        });
    }

    // each switch as its reader parses it: the app's switch config reads key/value, the ad SDK switch_id/status
    private JsonArray switches(String idName, String stateName) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String> e : cat.switches().entrySet()) {
            // the ad SDK's switches are its spaces' numeric ids
            if (!idName.equals("key") && !e.getKey().matches("\\d+")) continue;
            a.add(obj(idName, idName.equals("key") ? e.getKey() : Integer.parseInt(e.getKey()), stateName, Boolean.parseBoolean(e.getValue())));
        }
        return a;
    }

    private static AppServer.Resp notFound() {
        return new AppServer.Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(Map<String, String> files) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                for (Map.Entry<String, String> e : files.entrySet()) {
                    z.putNextEntry(new ZipEntry(e.getKey()));
                    z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                    z.closeEntry();
                }
            }
            return bo.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] cover(String title) {
        try {
            BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            int h = title.hashCode();
            g.setColor(new Color((h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff));
            g.fillRect(0, 0, 60, 80);
            g.setColor(Color.WHITE);
            g.fillRect(6, 30, 48, 4);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
