/*
 * Realm library module whose schema holds only the Notification class.
 */
package com.lorvizo.trackingm.push.core.mvp.model.data;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {Notification.class}, library = true)
public class PushBaseModule {
}
