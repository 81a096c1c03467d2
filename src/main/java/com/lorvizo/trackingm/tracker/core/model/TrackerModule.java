package com.lorvizo.trackingm.tracker.core.model;

import io.realm.annotations.RealmModule;

/**
 * Library Realm module whose schema holds only Position.
 */
@RealmModule(classes = Position.class, library = true)
public class TrackerModule {
}
