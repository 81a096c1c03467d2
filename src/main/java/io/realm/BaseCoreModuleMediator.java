/*
 * Routes each per-class Realm operation for seven model types (Report, Unit, GeoItem, Group,
 * ReportGroup, Point and Message) to the static methods of that type's proxy class. Each method
 * first settles on a model class, either from the Class argument or, for an object, from its
 * runtime class (or that class's superclass when it is a RealmObjectProxy). It then walks an
 * equals chain in one fixed order and delegates; a class outside the seven ends in
 * getMissingProxyClassException. MODEL_CLASSES is the one piece of shared state and is fixed once
 * the class loads. newInstance depends on a per-thread object context that it fills before
 * building a proxy and empties afterwards, and the collection inserts share one cache map across a
 * whole batch.
 */
package io.realm;

import android.util.JsonReader;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks this mediator as a Realm module, so the seven classes it lists make up the module's
 * schema; adding a model means extending MODEL_CLASSES, the schema map and every dispatch chain
 * below together.
 */
@RealmModule
class BaseCoreModuleMediator extends RealmProxyMediator {

    /**
     * Registry of the model classes this mediator accepts, returned as-is by getModelClasses; its
     * members must match the branches of every dispatch chain in this class.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity 7 matches the seven model classes added below, and nothing adds to the
        // set after this block.
        Set<Class<? extends RealmModel>> set = new HashSet<Class<? extends RealmModel>>(7);
        set.add(Report.class);
        set.add(Unit.class);
        set.add(GeoItem.class);
        set.add(Group.class);
        set.add(ReportGroup.class);
        set.add(Point.class);
        set.add(Message.class);
        // Wrapped as unmodifiable because the same instance is handed out to callers, who would
        // otherwise be able to add or remove classes from the mediator's registry; HashSet gives
        // no iteration order, so nothing should rely on one.
        MODEL_CLASSES = Collections.unmodifiableSet(set);
    }

    /**
     * Builds a new map on every call instead of caching one, asking each proxy for the schema it
     * expects; the keys are the same seven classes as MODEL_CLASSES, so a model missing here would
     * have no schema description.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(7);
        map.put(Report.class, com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.getExpectedObjectSchemaInfo());
        map.put(Unit.class, com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.getExpectedObjectSchemaInfo());
        map.put(GeoItem.class, com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(Group.class, com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.getExpectedObjectSchemaInfo());
        map.put(ReportGroup.class, com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.getExpectedObjectSchemaInfo());
        map.put(Point.class, com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.getExpectedObjectSchemaInfo());
        map.put(Message.class, com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    /**
     * Returns the proxy-specific column metadata for one model class, resolved against the schema
     * passed in; the result is the subtype that copyOrUpdate later casts back to, such as
     * ReportColumnInfo for Report.class.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The base mediator's check runs before any branch, so a bad argument is rejected before
        // the equals chain is walked.
        checkClass(clazz);

        // Matching uses equals on the Class object, so only the exact model class hits a branch; a
        // subclass of Report, for instance, would fall through to the exception at the end.
        if (clazz.equals(Report.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Unit.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(GeoItem.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Group.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ReportGroup.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Point.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Message.class)) {
            return com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only by a class that is none of the seven models, so the call fails with an
            // exception instead of returning null.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps each model class to a fixed simple-name string, the same name as the Java class; with
     * Point.class, for example, the chain passes six earlier tests and returns "Point".
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(Report.class)) {
            return "Report";
        } else if (clazz.equals(Unit.class)) {
            return "Unit";
        } else if (clazz.equals(GeoItem.class)) {
            return "GeoItem";
        } else if (clazz.equals(Group.class)) {
            return "Group";
        } else if (clazz.equals(ReportGroup.class)) {
            return "ReportGroup";
        } else if (clazz.equals(Point.class)) {
            return "Point";
        } else if (clazz.equals(Message.class)) {
            return "Message";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a proxy object for an existing row. The realm, row, column info, default-value flag
     * and excluded fields are not passed to the constructor; they travel through the calling
     * thread's object context for the length of this call.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Fetches the object context for the current thread from BaseRealm's thread-local holder,
        // so concurrent calls on other threads do not see each other's row and realm.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Fills the context before the checks and the constructor run, so that a proxy built
            // below can pick up this realm and row from it; the cast to BaseRealm fails with
            // ClassCastException if another type is passed as baseRealm.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Runs inside the try so that even a rejected class still reaches the finally block
            // and clears the context it just filled.
            checkClass(clazz);

            if (clazz.equals(Report.class)) {
                // clazz.cast checks at run time that the new proxy is an instance of the requested
                // model type, which holds because each proxy is built as a subclass of its model.
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy());
            } else if (clazz.equals(Unit.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy());
            } else if (clazz.equals(GeoItem.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy());
            } else if (clazz.equals(Group.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy());
            } else if (clazz.equals(ReportGroup.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy());
            } else if (clazz.equals(Point.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy());
            } else if (clazz.equals(Message.class)) {
                return clazz.cast(new com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally means a thrown exception cannot leave a stale row or realm in
            // the thread's context for the next newInstance call on this thread.
            objectContext.clear();
        }
    }

    /**
     * Returns the one unmodifiable set built in the static block, so repeated calls give the same
     * instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies an object into the realm, or updates the existing row when update is true, through
     * the matching proxy; the cache argument is passed straight through, so related objects
     * reached during the copy can be tied to results from earlier in the same operation.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Column info is looked up from the realm's schema on each call and cast to the proxy's
        // own ColumnInfo subtype; this cast only holds because the schema built it through
        // createColumnInfo above.
        if (clazz.equals(Report.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.ReportColumnInfo) realm.getSchema().getColumnInfo(Report.class), (Report) obj, update, cache, flags));
        } else if (clazz.equals(Unit.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.UnitColumnInfo) realm.getSchema().getColumnInfo(Unit.class), (Unit) obj, update, cache, flags));
        } else if (clazz.equals(GeoItem.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.GeoItemColumnInfo) realm.getSchema().getColumnInfo(GeoItem.class), (GeoItem) obj, update, cache, flags));
        } else if (clazz.equals(Group.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.GroupColumnInfo) realm.getSchema().getColumnInfo(Group.class), (Group) obj, update, cache, flags));
        } else if (clazz.equals(ReportGroup.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.ReportGroupColumnInfo) realm.getSchema().getColumnInfo(ReportGroup.class), (ReportGroup) obj, update, cache, flags));
        } else if (clazz.equals(Point.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.PointColumnInfo) realm.getSchema().getColumnInfo(Point.class), (Point) obj, update, cache, flags));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.copyOrUpdate(realm, (com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.MessageColumnInfo) realm.getSchema().getColumnInfo(Message.class), (Message) obj, update, cache, flags));
        } else {
            // No checkClass call precedes this chain, so an unknown class is caught only here; the
            // cast argument for a RealmObjectProxy is already its superclass, such as Unit for a
            // Unit proxy.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object using the caller's cache, a map from model object to Long; the same map
     * is passed on so that later inserts in the same operation can find entries recorded by
     * earlier ones.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // The proxy's insert takes the object cast to its model type, which is valid because clazz
        // was resolved from the object's own runtime class or that class's superclass.
        if (clazz.equals(Report.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insert(realm, (Report) object, cache);
        } else if (clazz.equals(Unit.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insert(realm, (Unit) object, cache);
        } else if (clazz.equals(GeoItem.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insert(realm, (GeoItem) object, cache);
        } else if (clazz.equals(Group.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insert(realm, (Group) object, cache);
        } else if (clazz.equals(ReportGroup.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insert(realm, (ReportGroup) object, cache);
        } else if (clazz.equals(Point.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insert(realm, (Point) object, cache);
        } else if (clazz.equals(Message.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insert(realm, (Message) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a collection, resolving the model class from the first element only; every later
     * element is handed to that same proxy, so the collection is expected to hold a single model
     * type.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves both the single insert of the first element and the bulk insert of
        // the rest, so the order of the collection is the order of insertion.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, is shared by the whole batch so that objects met
        // more than once during the batch can be looked up rather than recorded again.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything and returns with no exception and no effect on the
        // realm.
        if (iterator.hasNext()) {
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // The first element goes through the single-object insert, which records it in the
            // shared cache before the rest are processed.
            if (clazz.equals(Report.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insert(realm, (Report) object, cache);
            } else if (clazz.equals(Unit.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insert(realm, (Unit) object, cache);
            } else if (clazz.equals(GeoItem.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insert(realm, (GeoItem) object, cache);
            } else if (clazz.equals(Group.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insert(realm, (Group) object, cache);
            } else if (clazz.equals(ReportGroup.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insert(realm, (ReportGroup) object, cache);
            } else if (clazz.equals(Point.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insert(realm, (Point) object, cache);
            } else if (clazz.equals(Message.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insert(realm, (Message) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The remaining elements are passed as the same iterator, already moved past the
            // first; with three Point objects, for example, one goes in above and the iterator
            // hands the proxy the other two.
            if (iterator.hasNext()) {
                if (clazz.equals(Report.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Unit.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(GeoItem.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Group.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ReportGroup.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Point.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Message.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Single-object form of insertOrUpdate, dispatched the same way as insert, with the caller's
     * cache passed through to the proxy unchanged.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // As with insert, the object is cast to the model type that was resolved from its runtime
        // class, after which the proxy receives it.
        if (clazz.equals(Report.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insertOrUpdate(realm, (Report) obj, cache);
        } else if (clazz.equals(Unit.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insertOrUpdate(realm, (Unit) obj, cache);
        } else if (clazz.equals(GeoItem.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insertOrUpdate(realm, (GeoItem) obj, cache);
        } else if (clazz.equals(Group.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insertOrUpdate(realm, (Group) obj, cache);
        } else if (clazz.equals(ReportGroup.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insertOrUpdate(realm, (ReportGroup) obj, cache);
        } else if (clazz.equals(Point.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insertOrUpdate(realm, (Point) obj, cache);
        } else if (clazz.equals(Message.class)) {
            com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insertOrUpdate(realm, (Message) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, which follows the batch insert's plan: the first element
     * decides the proxy, one shared cache is used, and an empty collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The map is sized from objects.size() before any element is read, so objects must be
        // non-null even though the collection may be empty.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // The first element is handled on its own, and its class then decides which proxy
            // receives the rest of the iterator below.
            if (clazz.equals(Report.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insertOrUpdate(realm, (Report) object, cache);
            } else if (clazz.equals(Unit.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insertOrUpdate(realm, (Unit) object, cache);
            } else if (clazz.equals(GeoItem.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insertOrUpdate(realm, (GeoItem) object, cache);
            } else if (clazz.equals(Group.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insertOrUpdate(realm, (Group) object, cache);
            } else if (clazz.equals(ReportGroup.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insertOrUpdate(realm, (ReportGroup) object, cache);
            } else if (clazz.equals(Point.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insertOrUpdate(realm, (Point) object, cache);
            } else if (clazz.equals(Message.class)) {
                com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insertOrUpdate(realm, (Message) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only when elements remain is the advanced iterator handed to the proxy's bulk
            // insertOrUpdate, so a collection of one makes exactly one proxy call.
            if (iterator.hasNext()) {
                if (clazz.equals(Report.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Unit.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(GeoItem.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Group.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ReportGroup.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Point.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Message.class)) {
                    com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates an object of the given model type from a JSONObject, or updates an existing one when
     * update is true; the flag is passed on without change and any JSONException from the proxy
     * reaches the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Rejects an unusable class before the chain, matching the other Class-based entry points
        // in this mediator.
        checkClass(clazz);

        if (clazz.equals(Report.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Unit.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GeoItem.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Group.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ReportGroup.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Point.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object of the given model type from a streaming JsonReader through the proxy; an
     * IOException from the reader is passed up to the caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        // The reader is given to exactly one proxy, chosen by the requested class rather than by
        // anything in the JSON itself.
        if (clazz.equals(Report.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Unit.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GeoItem.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Group.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ReportGroup.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Point.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Makes an unmanaged copy of a realm object. The class is always taken from the superclass, so
     * only a proxy instance resolves to a model class; a plain model object resolves to its parent
     * type and ends in the missing-proxy exception.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(Report.class)) {
            // The root object starts at depth 0, and maxDepth limits how far the proxy follows
            // links from it; the cache is shared across the copy so that an object reached twice
            // can map to one detached copy.
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxy.createDetachedCopy((Report) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Unit.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_UnitRealmProxy.createDetachedCopy((Unit) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GeoItem.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GeoItemRealmProxy.createDetachedCopy((GeoItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Group.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_GroupRealmProxy.createDetachedCopy((Group) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ReportGroup.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxy.createDetachedCopy((ReportGroup) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Point.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxy.createDetachedCopy((Point) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(com_lorvizo_trackingm_core_mvp_model_data_MessageRealmProxy.createDetachedCopy((Message) realmObject, 0, maxDepth, cache));
        } else {
            // Reached when the superclass is not one of the seven models, which includes calls
            // made with an object that is not a proxy.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always answers true to the base mediator and makes no check of its own for any class.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
