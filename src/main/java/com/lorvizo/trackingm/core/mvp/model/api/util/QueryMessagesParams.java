package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

/**
 * Params for msgs. It uses the same keys as QueryDriverQualityParams, and its toString() output
 * becomes the params query value.
 */
public class QueryMessagesParams {
	@SerializedName("unit_id")
	private String unitId;
	@SerializedName("from")
	private long from;
	@SerializedName("to")
	private long to;
	@SerializedName("tzOffset")
	private long tzOffset;

	public QueryMessagesParams(String unitId, long from, long to, long tzOffset) {
		this.unitId = unitId;
		this.from = from;
		this.to = to;
		this.tzOffset = tzOffset;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryMessagesParams.class);
	}
}
