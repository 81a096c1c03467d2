/*
 * Describes one report entry as mapped from the JSON keys "name", "id" and "resource_id" and as
 * stored by Realm, keyed by its string id. The public getters and setters all go through the
 * realmGet$/realmSet$ accessors, so a Realm-managed proxy reads and writes its stored row rather
 * than the plain fields.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Report extends RealmObject implements com_lorvizo_trackingm_core_mvp_model_data_ReportRealmProxyInterface {

    @Expose
    @SerializedName("name")
    private String name;
    /**
     * String primary key taken from the JSON "id"; Realm keeps at most one stored Report per id
     * value.
     */
    @Expose
    @PrimaryKey
    @SerializedName("id")
    private String id;
    /**
     * Links the report to a resource by the id delivered in JSON; nothing in this class checks it.
     */
    @Expose
    @SerializedName("resource_id")
    private String resourceId;

    public Report() {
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
