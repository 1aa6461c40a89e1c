/*
 * Declares two Retrofit POST calls under the organization and user path, and each passes the
 * access token in the X-Access-Token header. One posts a Record as the request body and reads a
 * SingleRecordResponse. The other uploads one multipart image part for a record identifier and
 * reads a MediaResponse.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/** The Acme API's record calls, relative to BuildConfig.belnovel_api_url. */
interface V1ApiService {

    @POST("organizations/{organization}/users/{user}/records")
    Call<SingleRecordResponse> submitRecord(@Path("organization") String organization, @Path("user") String user,
                                            @Header("X-Access-Token") String accessToken, @Body Record record);

    @Multipart
    @POST("organizations/{organization}/users/{user}/records/{record}/media")
    Call<MediaResponse> submitMedia(@Path("organization") String organization, @Path("user") String user,
                                    @Header("X-Access-Token") String accessToken, @Path("record") String recordIdentifier,
                                    @Part MultipartBody.Part image);
}
