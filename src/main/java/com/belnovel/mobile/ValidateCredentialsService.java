package com.belnovel.mobile;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Asks the Acme API whether the user's credentials are still valid. */
interface ValidateCredentialsService {

    @POST("organizations/{organization}/users/{user}/validate")
    Call<ResponseBody> validate(@Path("organization") String organization, @Path("user") String user,
                                @Header("X-Access-Token") String accessToken, @Body AuthorizedRequest request);
}
