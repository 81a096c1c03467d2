/*
 * Carries a unit id, a time range and an offset. toString writes them with ApiModule's shared
 * Gson, which exists once ApiModule's class loads, so no init call is needed first.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

/**
 * Params for driver_quality. toString() yields the JSON text that becomes the params query value.
 */
public class QueryDriverQualityParams {
	@SerializedName("unit_id")
	private String unitId;
	/**
	 * from, to and tzOffset are primitives and are always written, 0 included; a null unitId is
	 * left out.
	 */
	@SerializedName("from")
	private long from;
	@SerializedName("to")
	private long to;
	@SerializedName("tzOffset")
	private long tzOffset;

	public QueryDriverQualityParams(String unitId, long from, long to, long tzOffset) {
		this.unitId = unitId;
		this.from = from;
		this.to = to;
		this.tzOffset = tzOffset;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryDriverQualityParams.class);
	}
}
