/*
 * Stores SessionData by Java object serialization in one file of the app's files directory. Writes
 * go to a sibling .tmp file first and replace the real file only by rename, so a write that fails
 * midway leaves the previous file as it was.
 */
package com.belnovel.mobile;

import android.content.Context;

import com.belnovel.common.BelnovelLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps the session's data in one file of the app's files folder. */
public class SessionDataFileSerializer implements SessionDataSerializer {

    private final File file;

    public SessionDataFileSerializer(Context context) {
        file = new File(context.getFilesDir(), "belnovel_session.dat");
    }

    @Override
    public SessionData read() {
        if (!file.exists()) {
            return new SessionData();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A missing, unreadable or wrongly typed file is logged and gives empty data instead
            // of an exception to the caller.
            return (SessionData) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            BelnovelLog.e(e, "The stored session could not be read; starting empty");
            return new SessionData();
        }
    }

    @Override
    public void write(SessionData data) {
        File temporary = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
            out.writeObject(data);
        } catch (IOException e) {
            BelnovelLog.e(e, "The session could not be stored");
            return;
        }
        // If the rename fails, the old file stays and the .tmp file is left behind.
        if (!temporary.renameTo(file)) {
            BelnovelLog.w("The session file could not be replaced");
        }
    }
}
