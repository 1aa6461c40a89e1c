package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

/** Told on the main thread of each submitted record's upload. */
public interface SessionListener {

    void didSubmitRecord(Record record);

    void didFailToSubmitRecord(Record record, Error error);
}
