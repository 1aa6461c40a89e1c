/*
 * Per-user services contract for queueing and listing records. Its Builder, as implemented by
 * UserModule, needs an AppComponent and a bound User before build().
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.util.Collection;
import java.util.List;

interface UserComponent {

    List<Record> getQueuedRecords();

    void queueRecord(Record record, Bitmap photo);

    void queueRecords(Collection<Record> records);

    interface Builder {
        Builder appComponent(AppComponent component);

        Builder bindUser(User user);

        UserComponent build();
    }
}
