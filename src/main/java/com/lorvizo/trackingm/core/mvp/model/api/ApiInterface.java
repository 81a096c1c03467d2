/*
 * Declares the HTTP API as a Retrofit interface: Retrofit builds an implementation whose methods
 * each send a GET with a fixed svc query value, resolved against the Retrofit base URL, and
 * deliver the reply through an RxJava Observable. Every method but getServers also passes dns and
 * type_server, and every method except getServers and login takes a sid. Structured arguments go
 * in a single params query value, which Retrofit turns into text with toString(); the Query*Params
 * classes override toString() to emit JSON. Replies are parsed into Gson JsonObject trees, except
 * for the two report calls, which hand back the raw HTTP response.
 */
package com.lorvizo.trackingm.core.mvp.model.api;

import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCommandParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCreateGeozoneParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryDriverQualityParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecReportParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryMessagesParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryNotificationsParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryUnitInfoParams;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {
	/**
	 * The only call with no arguments; it sends nothing but svc=list_servers.
	 */
	@GET("?svc=list_servers")
	Observable<JsonObject> getServers();

	/**
	 * Takes no sid; QueryLoginParams.toString() writes loginParams into the URL as JSON, so the
	 * login, pass and tz_offset values travel in the query string.
	 */
	@GET("?svc=login")
	Observable<JsonObject> login(@Query("dns") String host,
	                             @Query("type_server") String typeServer,
	                             @Query("lang") String lang, @Query("params") QueryLoginParams loginParams);

	/**
	 * params is a raw JsonObject rather than a params class; its toString() already yields JSON
	 * text.
	 */
	@GET("?svc=groups")
	Observable<JsonObject> getGroups(@Query("dns") String host,
	                                 @Query("type_server") String typeServer,
	                                 @Query("sid") String sid,
	                                 @Query("params") JsonObject jsonObject);

	@GET("?svc=geoitems")
	Observable<JsonObject> getGeoItems(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid);

	@GET("?svc=reports")
	Observable<JsonObject> getReports(@Query("dns") String host,
	                                  @Query("type_server") String typeServer,
	                                  @Query("sid") String sid);

	@GET("?svc=reports_group")
	Observable<JsonObject> getReportsGroup(@Query("dns") String host,
	                                       @Query("type_server") String typeServer,
	                                       @Query("sid") String sid);

	@GET("?svc=logout")
	Observable<JsonObject> logout(@Query("dns") String host,
	                              @Query("type_server") String typeServer,
	                              @Query("sid") String sid);

	@GET("?svc=unit_info")
	Observable<JsonObject> getUnitInfo(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid,
	                                   @Query("params") QueryUnitInfoParams params);

	@GET("?svc=msgs")
	Observable<JsonObject> getMessages(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid,
	                                   @Query("params") QueryMessagesParams params);

	/**
	 * Typed as Response<ResponseBody> so the body is not parsed as JSON; the caller gets the
	 * status, the headers and the raw bytes, which fits output in the format named in the params.
	 */
	@GET("?svc=exec_report")
	Observable<Response<ResponseBody>> execReport(@Query("dns") String host,
	                                              @Query("type_server") String typeServer,
	                                              @Query("sid") String sid,
	                                              @Query("params") QueryExecReportParams params);

	/**
	 * Takes the same QueryExecReportParams as execReport and returns the raw response in the same
	 * way; only the svc value differs.
	 */
	@GET("?svc=exec_report_group")
	Observable<Response<ResponseBody>> execReportGroup(@Query("dns") String host,
	                                                   @Query("type_server") String typeServer,
	                                                   @Query("sid") String sid,
	                                                   @Query("params") QueryExecReportParams params);

	@GET("?svc=exec_cmd")
	Observable<JsonObject> execCommand(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid,
	                                   @Query("params") QueryCommandParams params);

	/**
	 * Named like the exec report calls, but unlike them its reply is parsed into a JsonObject.
	 */
	@GET("?svc=driver_quality")
	Observable<JsonObject> execDriverQuality(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid,
	                                   @Query("params") QueryDriverQualityParams params);

	@GET("?svc=notifications")
	Observable<JsonObject> notifications(@Query("dns") String host,
	                                   @Query("type_server") String typeServer,
	                                   @Query("sid") String sid,
	                                   @Query("params") QueryNotificationsParams params);

	/**
	 * The method is named for geo items, but the svc value it sends is create_geozone.
	 */
	@GET("?svc=create_geozone")
	Observable<JsonObject> createGeoItem(@Query("dns") String host,
	                                     @Query("type_server") String typeServer,
	                                     @Query("sid") String sid,
	                                     @Query("params") QueryCreateGeozoneParams params);
}
