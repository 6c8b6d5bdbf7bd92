/*
 * Builds and runs queries over a MemoryBox held in memory. Each condition method becomes a
 * Predicate that compares values through number() and is stored in a list. Order calls chain one
 * Comparator, and build() ANDs the stored predicates into a single filter. Both classes are
 * created by allocate(), which runs no constructor, so the superclass fields keep their default
 * values and create() sets only the fields this code reads. MemoryQuery reads box.rows() again on
 * each find. It therefore sees rows put after build(), and every other query method works from the
 * result of find().
 */
package io.objectbox.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import io.objectbox.MemoryBoxStore.MemoryBox;
import io.objectbox.Property;

/**
 * The query builder of MemoryBoxStore: conditions join with AND, or() joins the next one to the
 * last with OR, and the orders apply in the order given.
 */
public class MemoryQueryBuilder<T> extends QueryBuilder<T> {
    private MemoryBox<T> box;
    /**
     * Predicates that build() joins with AND. After or(), the next condition is merged into the
     * last entry instead of being appended.
     */
    private List<Predicate<T>> conditions;
    /**
     * Set by or() and cleared by the next condition, so it affects only one following condition.
     * If or() comes first, there is nothing to merge with and that condition is simply appended.
     */
    private boolean nextOr;
    /**
     * Null until the first order call. While it is null, find() keeps the order of box.rows().
     */
    private Comparator<T> comparator;

    private MemoryQueryBuilder() {
        // Never reached, because instances come only from allocate(), which skips constructors.
        // The superclass therefore never receives these null arguments.
        super(null, 0, null); // never run
    }

    @SuppressWarnings("unchecked")
    public static <T> MemoryQueryBuilder<T> create(MemoryBox<T> box) {
        // The object is created without a constructor, so every field starts at its default.
        // conditions must be set here, or add() would fail on a null list.
        MemoryQueryBuilder<T> qb = allocate(MemoryQueryBuilder.class);
        qb.box = box;
        qb.conditions = new ArrayList<>();
        return qb;
    }

    @SuppressWarnings("unchecked")
    static <X> X allocate(Class<X> type) {
        try {
            // Reaches sun.misc.Unsafe.allocateInstance through reflection, which creates an object
            // without calling any constructor. Any reflective failure, such as the class being
            // absent, becomes an IllegalStateException.
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            return (X) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a property value into a long for all comparisons: true is 1, false and null are 0, and
     * any other value must be a Number, cut by longValue(). So a double 2.7 compares as 2,
     * equal(p, 0) also matches null, and a non-Number value throws ClassCastException.
     */
    private long number(T entity, Property<T> property) {
        Object v = box.valueOf(entity, property);
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        return v == null ? 0 : ((Number) v).longValue();
    }

    private MemoryQueryBuilder<T> add(Predicate<T> condition) {
        // Example: equal(a,1).or().equal(b,2).equal(c,3) stores [a==1 || b==2, c==3], which
        // build() turns into (a==1 || b==2) && c==3.
        if (nextOr && !conditions.isEmpty()) {
            Predicate<T> last = conditions.remove(conditions.size() - 1);
            conditions.add(last.or(condition));
        } else {
            conditions.add(condition);
        }
        nextOr = false;
        return this;
    }

    @Override
    public QueryBuilder<T> or() {
        nextOr = true;
        return this;
    }

    @Override
    public QueryBuilder<T> equal(Property<T> p, long value) {
        return add(e -> number(e, p) == value);
    }

    @Override
    public QueryBuilder<T> equal(Property<T> p, boolean value) {
        return add(e -> number(e, p) == (value ? 1 : 0));
    }

    @Override
    public QueryBuilder<T> notEqual(Property<T> p, long value) {
        return add(e -> number(e, p) != value);
    }

    @Override
    public QueryBuilder<T> greater(Property<T> p, long value) {
        return add(e -> number(e, p) > value);
    }

    @Override
    public QueryBuilder<T> greaterOrEqual(Property<T> p, long value) {
        return add(e -> number(e, p) >= value);
    }

    @Override
    public QueryBuilder<T> less(Property<T> p, long value) {
        return add(e -> number(e, p) < value);
    }

    private QueryBuilder<T> orderBy(Property<T> p, boolean descending) {
        // Sorts ascending by number(). A later order call only breaks ties left by the earlier
        // ones, through thenComparing.
        Comparator<T> c = Comparator.comparingLong(e -> number(e, p));
        if (descending) c = c.reversed();
        comparator = comparator == null ? c : comparator.thenComparing(c);
        return this;
    }

    @Override
    public QueryBuilder<T> order(Property<T> p) {
        return orderBy(p, false);
    }

    @Override
    public QueryBuilder<T> orderDesc(Property<T> p) {
        return orderBy(p, true);
    }

    @Override
    public Query<T> build() {
        // Starts from an always-true predicate, so an empty condition list matches every row.
        Predicate<T> all = e -> true;
        for (Predicate<T> c : conditions) all = all.and(c);
        return MemoryQuery.create(box, all, comparator);
    }

    @Override
    public void close() {
    }

    @Override
    protected void finalize() {
    }

    /** The built query: it reads the box's rows at each call. */
    public static class MemoryQuery<T> extends Query<T> {
        private MemoryBox<T> box;
        private Predicate<T> filter;
        private Comparator<T> order;

        private MemoryQuery() {
            super(null, 0, null, null, null); // never run
        }

        @SuppressWarnings("unchecked")
        static <T> MemoryQuery<T> create(MemoryBox<T> box, Predicate<T> filter, Comparator<T> order) {
            MemoryQuery<T> q = allocate(MemoryQuery.class);
            q.box = box;
            q.filter = filter;
            q.order = order;
            return q;
        }

        @Override
        public List<T> find() {
            List<T> out = new ArrayList<>();
            // Filters first and then sorts the matches. List.sort is stable, so rows that compare
            // equal keep their box.rows() order.
            for (T e : box.rows()) if (filter.test(e)) out.add(e);
            if (order != null) out.sort(order);
            return out;
        }

        @Override
        public List<T> find(long offset, long limit) {
            List<T> all = find();
            // An offset past the end gives an empty list, and limit 0 means no limit. For example,
            // 5 matches with offset 3 and limit 0 give the matches at indexes 3 and 4.
            int from = (int) Math.min(offset, all.size());
            int to = limit == 0 ? all.size() : (int) Math.min(all.size(), from + limit);
            return new ArrayList<>(all.subList(from, to));
        }

        @Override
        public T findFirst() {
            List<T> all = find();
            return all.isEmpty() ? null : all.get(0);
        }

        private long[] ids(List<T> list) {
            long[] ids = new long[list.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = box.idOf(list.get(i));
            return ids;
        }

        @Override
        public long[] findIds() {
            return ids(find());
        }

        @Override
        public long[] findIds(long offset, long limit) {
            return ids(find(offset, limit));
        }

        @Override
        public long count() {
            // Runs the full find(), so counting costs as much as fetching the rows.
            return find().size();
        }

        @Override
        public long remove() {
            List<T> all = find();
            // Removes exactly the matched rows. The returned count is the size of the matched
            // list, not a value reported by box.remove.
            box.remove(all);
            return all.size();
        }

        @Override
        public synchronized void close() {
        }

        @Override
        protected void finalize() {
        }
    }
}
