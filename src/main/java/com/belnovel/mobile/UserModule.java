/*
 * Per-user component that forwards every record operation to the session queue owned by the
 * AppComponent, so all users share one queue and its storage. It can only be created through
 * UserComponentBuilder, which checks that both the app component and the user were supplied.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.util.Collection;
import java.util.List;

//Building the user component will let the app know to add user specific components/modules
class UserModule implements UserComponent {

    public static UserComponentBuilder builder() {
        return new UserComponentBuilder();
    }

    @Override
    public List<Record> getQueuedRecords() {
        // Reads the queue's read-only copy of the stored records, not a per-user list.
        return appComponent.getSessionQueue().getQueuedRecords();
    }

    @Override
    public void queueRecord(Record record, Bitmap photo) {
        appComponent.getSessionQueue().queueRecord(record, photo);
    }

    @Override
    public void queueRecords(Collection<Record> records) {
        appComponent.getSessionQueue().queueRecords(records);
    }

    private final User user;
    private final AppComponent appComponent;

    private UserModule(AppComponent appComponent, User user) {
        this.user = user;
        this.appComponent = appComponent;
    }

    static final class UserComponentBuilder implements UserComponent.Builder {

        private User user;
        private AppComponent appComponent;

        private UserComponentBuilder() {
        }

        @Override
        public UserComponent.Builder appComponent(AppComponent component) {
            this.appComponent = component;
            return this;
        }

        @Override
        public UserComponent.Builder bindUser(User user) {
            this.user = user;
            return this;
        }

        @Override
        public UserComponent build() {
            // AppModule sets the app component during its own construction; a builder obtained
            // from builder() without it fails here.
            if(appComponent == null) {
                throw new IllegalStateException("Must call BelnovelMobile.getInstance().initialize() before this");
            }
            // AppModule binds a user only when storage held one, so without a call to bindUser
            // this throws.
            if (user == null) {
                throw new IllegalArgumentException("User must not be null");
            }
            return new UserModule(appComponent, user);
        }
    }

}
