/*
 * Holds the arguments for exec_report and exec_report_group and becomes the JSON params query
 * value through toString(), serialized with ApiModule's shared Gson.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryExecReportParams {
	@SerializedName("unit_id")
	private String unitId;
	/**
	 * from and to are sent as JSON numbers; nothing here checks that from is not after to.
	 */
	@SerializedName("from")
	private long from;
	@SerializedName("to")
	private long to;
	@SerializedName("report_id")
	private String reportId;
	@SerializedName("resource_id")
	private String resourceId;
	@SerializedName("format")
	private String format;
	@SerializedName("lang")
	private String lang;
	/**
	 * The JSON key here is tzOffset, unlike the tz_offset key QueryLoginParams uses for its own
	 * tzOffset field.
	 */
	@SerializedName("tzOffset")
	private long tzOffset;

	public QueryExecReportParams(String unitId, long from, long to, String reportId,
	                             String resourceId, String format, String lang, long tzOffset) {
		this.unitId = unitId;
		this.from = from;
		this.to = to;
		this.reportId = reportId;
		this.resourceId = resourceId;
		this.format = format;
		this.lang = lang;
		this.tzOffset = tzOffset;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this,QueryExecReportParams.class);
	}
}
