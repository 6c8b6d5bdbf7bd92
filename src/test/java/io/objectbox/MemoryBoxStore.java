/*
 * create builds one MemoryBox per entity of the builder's model, keyed by entity class, and boxFor
 * hands these boxes out. Each box keeps its rows in a TreeMap from id to entity object. Property
 * values are read and ids are written by reflection on the entity's fields, searching up through
 * the superclasses. query() passes the box to MemoryQueryBuilder, which has rows(), valueOf and
 * idOf available to it. close empties the map, and an empty map is what isClosed reports as
 * closed.
 */
package io.objectbox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.objectbox.query.MemoryQueryBuilder;
import io.objectbox.query.QueryBuilder;

/**
 * Test double of ObjectBox's store that keeps the entities of a model in memory. ObjectBox's
 * native library is served for Linux x86_64 only, so on Arm machines the DAO tests run on this
 * double: it answers the Box and query calls the DAOs make, by the entities' property values.
 * Instances are made without running BoxStore's constructor (which opens the native store).
 */
public class MemoryBoxStore extends BoxStore {
    /**
     * Stays null until create fills it, because the constructor never runs.
     */
    private Map<Class<?>, MemoryBox<?>> memoryBoxes;

    private MemoryBoxStore() {
        super(null); // never run: instances come from allocate()
    }

    /**
     * An entity class outside builder.entityInfoList gets no box, so boxFor throws for it.
     */
    public static BoxStore create(BoxStoreBuilder builder) {
        MemoryBoxStore store = allocate(MemoryBoxStore.class);
        store.memoryBoxes = new HashMap<>();
        for (EntityInfo<?> info : builder.entityInfoList) {
            store.memoryBoxes.put(info.getEntityClass(), MemoryBox.create(info));
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    static <T> T allocate(Class<T> type) {
        try {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Box<T> boxFor(Class<T> entityClass) {
        MemoryBox<?> box = memoryBoxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not part of the model");
        return (Box<T>) box;
    }

    @Override
    public void close() {
        memoryBoxes.clear();
    }

    @Override
    public boolean isClosed() {
        return memoryBoxes.isEmpty();
    }

    /**
     * The empty override means BoxStore's own finalize does not run when an instance is collected.
     */
    @Override
    protected void finalize() {
    }

    /** The rows of one entity, by id. */
    public static class MemoryBox<T> extends Box<T> {
        private EntityInfo<T> info;
        /**
         * The TreeMap keeps ids sorted, which lets put take lastKey as the largest id and makes
         * rows() list entities in ascending id order.
         */
        private TreeMap<Long, T> rows;

        private MemoryBox() {
            super(null, null); // never run
        }

        @SuppressWarnings("unchecked")
        static <T> MemoryBox<T> create(EntityInfo<T> info) {
            MemoryBox<T> box = allocate(MemoryBox.class);
            box.info = info;
            box.rows = new TreeMap<>();
            return box;
        }

        public List<T> rows() {
            return new ArrayList<>(rows.values());
        }

        /**
         * Looks for a field with the property's name on the entity's class, then on each
         * superclass in turn. The first match wins, and a name found on none of them throws
         * IllegalArgumentException.
         */
        public Object valueOf(T entity, Property<?> property) {
            Class<?> c = entity.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(property.name);
                    f.setAccessible(true);
                    return f.get(entity);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("no field " + property.name + " in " + entity.getClass());
        }

        public long idOf(T entity) {
            return info.getIdGetter().getId(entity);
        }

        @Override
        public long put(T entity) {
            long id = idOf(entity);
            // An id of 0 marks a new entity, which gets the largest id plus one, or 1 in an empty
            // box; for example, ids 1 and 4 give 5. A nonzero id replaces any row with that id.
            // The object itself is stored, so later changes to it show in the box.
            if (id == 0) {
                id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
                setId(entity, id);
            }
            rows.put(id, entity);
            return id;
        }

        /**
         * If no class in the chain declares the id field, the method returns without setting it,
         * but put still stores the row under the new id.
         */
        private void setId(T entity, long id) {
            Class<?> c = entity.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(info.getIdProperty().name);
                    f.setAccessible(true);
                    f.setLong(entity, id);
                    return;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void put(Collection<T> entities) {
            for (T e : entities) put(e);
        }

        @Override
        public T get(long id) {
            return rows.get(id);
        }

        @Override
        public List<T> getAll() {
            return rows();
        }

        @Override
        public long count() {
            return rows.size();
        }

        @Override
        public boolean remove(long id) {
            return rows.remove(id) != null;
        }

        @Override
        public boolean remove(T entity) {
            return remove(idOf(entity));
        }

        @Override
        public void remove(Collection<T> entities) {
            for (T e : entities) remove(e);
        }

        @Override
        public void removeAll() {
            rows.clear();
        }

        @Override
        public QueryBuilder<T> query() {
            return MemoryQueryBuilder.create(this);
        }
    }
}
