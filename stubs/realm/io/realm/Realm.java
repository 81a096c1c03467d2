// Stand-in for Realm for Android (stubs/realm, see README). The real Realm loads a native library
// that the JVM cannot load; this one keeps every model object in memory, one table a class, shared
// by all instances. Stored objects are copies of what the app hands in (nested objects and lists
// too); an object with a @PrimaryKey is matched by that key. A commit makes the live results and
// change observables of each class whose rows it changed emit again, on the looper of the thread
// that subscribed.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.reactivex.Observable;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    /** each is told the classes that a commit changed */
    private static final List<Consumer<Set<Class<?>>>> LISTENERS = new CopyOnWriteArrayList<>();
    /** the classes whose rows the running transaction changed */
    private static final Set<Class<?>> CHANGED = new HashSet<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final AtomicLong VERSION = new AtomicLong();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async");
        thread.setDaemon(true);
        return thread;
    });
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    /**
     * Ignores the context and does nothing here, unlike Realm, whose init loads its native
     * library; getDefaultInstance still needs setDefaultConfiguration.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration first.");
        return new Realm();
    }

    public void executeTransaction(Transaction transaction) {
        WRITE.lock();
        Map<Class<?>, List<Object>> before = new HashMap<>();
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<Object>> e : TABLES.entrySet())
                before.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            synchronized (TABLES) {
                TABLES.clear();
                TABLES.putAll(before);
                CHANGED.clear();
            }
            throw e;
        } finally {
            VERSION.incrementAndGet();
            WRITE.unlock();
        }
        Set<Class<?>> changed;
        synchronized (TABLES) {
            changed = new HashSet<>(CHANGED);
            CHANGED.clear();
        }
        for (Consumer<Set<Class<?>>> listener : LISTENERS) listener.accept(changed);
    }

    /**
     * Returns nothing and only logs a failed transaction here, unlike Realm, which returns a
     * RealmAsyncTask and has overloads with success and error callbacks.
     */
    public void executeTransactionAsync(final Transaction transaction) {
        ASYNC.execute(() -> {
            try {
                new Realm().executeTransaction(transaction);
            } catch (RuntimeException e) {
                Log.e("Realm", "async transaction failed", e);
            }
        });
    }

    /**
     * No running transaction is required here, unlike Realm, which throws IllegalStateException
     * for writes outside one; the same holds for every store and delete below.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return store(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(store(object, true));
        return stored;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (TABLES) {
            table(clazz).clear();
            CHANGED.add(clazz);
        }
        VERSION.incrementAndGet();
    }

    public void deleteAll() {
        synchronized (TABLES) {
            CHANGED.addAll(TABLES.keySet());
            TABLES.clear();
        }
        VERSION.incrementAndGet();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets a flag: a closed instance still reads and writes here, unlike Realm, which
        // throws IllegalStateException on use after close.
        closed = true;
    }

    // ---- the store, shared by RealmQuery, RealmResults and RealmObject

    static long version() {
        return VERSION.get();
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> rows(Class<E> clazz) {
        synchronized (TABLES) {
            return new ArrayList<>((List<E>) table(clazz));
        }
    }

    static void remove(List<?> objects) {
        synchronized (TABLES) {
            for (Object object : objects) {
                List<Object> table = table(object.getClass());
                CHANGED.add(object.getClass());
                for (int i = 0; i < table.size(); i++)
                    if (table.get(i) == object) table.remove(i--);
            }
        }
        VERSION.incrementAndGet();
    }

    /**
     * Emits next's value now and again after each commit that changed rows of clazz, on the looper
     * of the subscribing thread.
     */
    static <T> Observable<T> changes(Class<?> clazz, Callable<T> next) {
        return Observable.create(emitter -> {
            Looper looper = Looper.myLooper();
            Handler handler = looper == null ? null : new Handler(looper);
            Runnable emit = () -> {
                if (emitter.isDisposed()) return;
                try {
                    emitter.onNext(next.call());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            };
            Consumer<Set<Class<?>>> listener = changed -> {
                if (!changed.contains(clazz)) return;
                if (handler == null || looper.isCurrentThread()) emit.run();
                else handler.post(emit);
            };
            LISTENERS.add(listener);
            emitter.setCancellable(() -> LISTENERS.remove(listener));
            emit.run();
        });
    }

    static Object get(Object object, String fieldName) {
        return read(field(object.getClass(), fieldName), object);
    }

    private static List<Object> table(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static <E> E store(E object, boolean update) {
        Class<?> clazz = object.getClass();
        synchronized (TABLES) {
            List<Object> table = table(clazz);
            for (Object row : table) if (row == object) return object;
            Object existing = null;
            for (Field f : fields(clazz)) {
                if (f.getAnnotation(PrimaryKey.class) == null) continue;
                Object key = read(f, object);
                for (Object row : table) if (equal(read(f, row), key)) existing = row;
                // A key that is already taken throws IllegalArgumentException here, where Realm
                // throws RealmPrimaryKeyConstraintException.
                if (existing != null && !update)
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            Object target = existing != null ? existing : newInstance(clazz);
            for (Field f : fields(clazz)) {
                try {
                    f.set(target, managed(read(f, object), update));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (existing == null) table.add(target);
            CHANGED.add(clazz);
            VERSION.incrementAndGet();
            return (E) target;
        }
    }

    private static Object managed(Object value, boolean update) {
        if (value instanceof RealmModel) return store(value, update);
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) list.add(managed(item, update));
            return list;
        }
        return value;
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    private static Object read(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a no-argument constructor", e);
        }
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }
}
