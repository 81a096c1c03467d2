package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

/**
 * Params for unit_info. It serializes to a one-key object such as {"unit_id":"42"}.
 */
public class QueryUnitInfoPapams {
	@SerializedName("unit_id")
	private String unitId;

	public QueryUnitInfoPapams(String unitId) {
		this.unitId = unitId;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryUnitInfoPapams.class);
	}
}
