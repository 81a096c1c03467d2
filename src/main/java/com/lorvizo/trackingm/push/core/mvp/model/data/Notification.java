/*
 * Realm-stored notification made of a message and a time; time is the primary key, so two
 * notifications with the same time value are one row.
 */
package com.lorvizo.trackingm.push.core.mvp.model.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Notification extends RealmObject {
    @PrimaryKey
    private long time;
    private String msg;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
