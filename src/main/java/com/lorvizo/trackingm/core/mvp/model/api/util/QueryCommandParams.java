/*
 * Carries the unit_id, cmd and data values for the exec_cmd call; toString() serializes it with
 * ApiModule's shared Gson, and Retrofit puts that JSON into the params query value.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryCommandParams {
	@SerializedName("unit_id")
	private String unitId;
	@SerializedName("cmd")
	private String command;
	@SerializedName("data")
	private String data;

	public QueryCommandParams(String unitId, String command, String data) {
		this.unitId = unitId;
		this.command = command;
		this.data = data;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryCommandParams.class);
	}
}
