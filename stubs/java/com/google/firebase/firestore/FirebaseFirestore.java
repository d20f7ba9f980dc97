// Stand-in for Firebase Firestore (not served): documents are JSON files under the folder that the
// system property firestore.dir names, as <dir>/<collection>/<document>.json.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
