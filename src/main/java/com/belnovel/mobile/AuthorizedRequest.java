package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A request body that carries the user's access token. */
class AuthorizedRequest {

    @Expose
    @SerializedName("access_token")
    final String accessToken;

    AuthorizedRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
