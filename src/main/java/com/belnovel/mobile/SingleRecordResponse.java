package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The Acme API's answer to a posted record: the record as stored. */
class SingleRecordResponse {

    @Expose
    @SerializedName("record")
    private Record record;

    Record getRecord() {
        return record;
    }
}
