/*
 * Told a queued record's outcome: processed, or failed with its throwable.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

interface QueueListener {

    void onError(Record record, Throwable throwable);

    void onRecordProcessed(Record record);
}
