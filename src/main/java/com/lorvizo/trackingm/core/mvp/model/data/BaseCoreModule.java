/*
 * Groups the listed model classes into a Realm library module that an app's Realm configuration
 * can include.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import io.realm.annotations.RealmModule;

@RealmModule(library = true,classes =
		{GeoItem.class, Group.class, Message.class, Point.class
				, Report.class, ReportGroup.class, Unit.class})
public class BaseCoreModule {
}
