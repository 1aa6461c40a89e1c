package com.belnovel.mobile;

import com.belnovel.mobile.record.Media;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The Acme API's answer to a posted image. */
class MediaResponse {

    @Expose
    @SerializedName("media")
    Media media;
}
