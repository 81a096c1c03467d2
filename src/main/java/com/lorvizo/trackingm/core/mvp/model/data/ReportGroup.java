/*
 * Represents a report group with the same three JSON-mapped fields as Report, persisted by Realm
 * as its own table keyed by the string id. Each field is reached only through its
 * realmGet$/realmSet$ pair, so managed proxies redirect reads and writes to their Realm row while
 * unmanaged instances use the plain fields.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ReportGroup extends RealmObject
        implements com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxyInterface {

    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Primary key filled from the JSON "id"; Realm holds one ReportGroup per distinct value, kept
     * apart from Report ids because each class has its own table.
     */
    @Expose
    @PrimaryKey
    @SerializedName("id")
    private String id;
    /**
     * Raw resource id string from JSON, stored as is with no validation here.
     */
    @Expose
    @SerializedName("resource_id")
    private String resourceId;

    public ReportGroup() {
        // Realm proxies need their object context before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getResourceId() {
        return realmGet$resourceId();
    }

    public void setResourceId(String resourceId) {
        realmSet$resourceId(resourceId);
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$resourceId() {
        return resourceId;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$resourceId(String resourceId) {
        this.resourceId = resourceId;
    }

}
