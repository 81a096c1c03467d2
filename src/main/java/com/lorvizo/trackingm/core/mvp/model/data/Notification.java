package com.lorvizo.trackingm.core.mvp.model.data;

/**
 * A server notification as NotificationDeserializer reads it; status is null when the server
 * sends neither "on" nor "off". permission is the user's access to it ("acs"): "r" to read, "rw"
 * to switch it too. Not stored.
 */
public class Notification {

    private String id;
    private String resourceId;
    private String name;
    private int count;
    private Boolean status;
    private String permission;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean isEditable() {
        return permission != null && permission.contains("w");
    }
}
