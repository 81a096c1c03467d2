/*
 * Builds the params value for the notifications call; toString() turns it into JSON through
 * ApiModule's shared Gson.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryNotificationsParams {
	@SerializedName("mode")
	private String mode;
	@SerializedName("id")
	private Long id;
	@SerializedName("resource_id")
	private Long resourceId;

	/**
	 * Leaves id and resourceId null, so only mode is set.
	 */
	public QueryNotificationsParams(String mode) {
		this.mode = mode;
	}

	/**
	 * Arguments come resourceId before id. Long.parseLong throws NumberFormatException on null or
	 * non-numeric text, and the parsed ids go out as JSON numbers.
	 */
	public QueryNotificationsParams(String mode, String resourceId, String id) {
		this.mode = mode;
		this.id = Long.parseLong(id);
		this.resourceId = Long.parseLong(resourceId);

		Log.e("QueryNotifications","QueryNotificationsParams => mode: "+mode+" resourceId: "+resourceId +" id: "+id);
	}

	@Override
	public String toString() {
		Log.e("QueryNotifications","mode: "+mode+" resourceId: "+resourceId +" id: "+id);
		return ApiModule.getInstance().getGson().toJson(this,QueryNotificationsParams.class);
	}
}
