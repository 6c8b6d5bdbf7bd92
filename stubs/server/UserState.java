// Stand-in for the per-account records the app's own backend keeps (shelf, reading records, coin
// balance and its ledger, unlocked chapters, purchase coupons, welfare tasks, sign-in days, liked shorts, profile).
// Held in memory for one server run, keyed by the auth token the app sends.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class UserState {

    static final class ShelfEntry {
        long bookId; long addedAt; String ntuSrc; String ntuAction;
    }

    static final class ReadRecord {
        long bookId; long chapterId; String chapterTitle; int readWordLen; long time;
    }

    static final class CoinRecord {
        int amount; String coinType; String tag; String tagName; long time; long bookId; List<Integer> chapterIds = new ArrayList<>();
    }

    final String userId;
    final long uid;
    final long registeredAt;
    String userName;
    String avatar;
    String email;
    int gender;
    long birthday;
    boolean signedIn;
    String loginType;

    final LinkedHashMap<Long, ShelfEntry> shelf = new LinkedHashMap<>();
    final LinkedHashMap<Long, ReadRecord> records = new LinkedHashMap<>();
    int balance;
    final List<CoinRecord> ledger = new ArrayList<>();
    final Map<Long, Set<Long>> unlocked = new HashMap<>();
    final Map<String, Integer> taskDone = new HashMap<>();
    final List<String> signDays = new ArrayList<>();
    final Set<Long> likedShorts = new HashSet<>();
    final Set<Long> followedShorts = new HashSet<>();
    final java.util.LinkedHashSet<Long> watchedShorts = new java.util.LinkedHashSet<>();
    int unlockCoupons;
    /** Official pushes already delivered to this device. */
    final Set<String> pushesDelivered = new HashSet<>();
    /** The reading challenge joined: its mode, when (ms), and the chapters unlocked by then. */
    int challengeMode;
    long challengeJoinedAt;
    int challengeUnlockedBefore;
    /** Received purchase coupons: id to expiry (ms). */
    final Map<Integer, Long> coupons = new LinkedHashMap<>();

    UserState(String userId, long uid, long now) {
        this.userId = userId;
        this.uid = uid;
        this.registeredAt = now;
        this.userName = "Reader " + uid;
    }

    boolean isUnlocked(Catalog.Book b, long chapterId) {
        if (chapterId <= b.free) return true;
        Set<Long> s = unlocked.get(b.id);
        return s != null && s.contains(chapterId);
    }

    void unlock(long bookId, long chapterId) {
        unlocked.computeIfAbsent(bookId, k -> new HashSet<>()).add(chapterId);
    }

    void addCoins(int amount, String coinType, String tag, String tagName, long bookId, List<Integer> chapterIds, long now) {
        balance += amount;
        CoinRecord r = new CoinRecord();
        r.amount = amount;
        r.coinType = coinType;
        r.tag = tag;
        r.tagName = tagName;
        r.time = now;
        r.bookId = bookId;
        if (chapterIds != null) r.chapterIds.addAll(chapterIds);
        ledger.add(0, r);
    }
}
