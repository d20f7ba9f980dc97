// Stand-in for Firebase Firestore (not served): get() reads <firestore.dir>/<collection>/<id>.json.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    /**
     * A missing file gives a snapshot that does not exist; no folder set, an unreadable file or
     * one that is not JSON fails the task. Listeners run on the main thread.
     */
    public Task<DocumentSnapshot> get() {
        String dir = System.getProperty("firestore.dir");
        if (dir == null) return Tasks.forException(new IllegalStateException("firestore.dir is not set"));
        File file = new File(new File(dir, collection), id + ".json");
        if (!file.exists()) return Tasks.forResult(new DocumentSnapshot(null));
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return Tasks.forResult(new DocumentSnapshot(new JSONObject(text)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
