/*
 * Carries a new geozone's name and vertex list. toString renders them with ApiModule's shared
 * Gson, so the points array is written however that Gson writes Point, and null fields are left
 * out.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Params for create_geozone: the zone's name and its vertexes.
 */
public class QueryCreateGeozoneParams {
	@SerializedName("name")
	private String name;
	@SerializedName("points")
	private List<Point> points;

	public QueryCreateGeozoneParams(String name, List<Point> points) {
		this.name = name;
		this.points = points;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this, QueryCreateGeozoneParams.class);
	}
}
