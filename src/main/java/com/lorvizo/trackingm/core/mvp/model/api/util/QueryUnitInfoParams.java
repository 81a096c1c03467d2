/*
 * Wraps the single unit_id for the unit_info call; toString() renders it as the JSON params query
 * value with ApiModule's shared Gson.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryUnitInfoParams {
	@SerializedName("unit_id")
	private String unitId;

	public QueryUnitInfoParams(String unitId) {
		this.unitId = unitId;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryUnitInfoParams.class);
	}
}
