// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): checks of the
// collection and document names that make up a path.
package com.google.firebase.firestore;

final class PathUtil {

    private PathUtil() {
    }

    /** A path segment must be a non-empty name without '/'. */
    static String checkSegment(String name, String what) {
        if (name == null || name.isEmpty() || name.contains("/")) {
            throw new IllegalArgumentException("Invalid " + what + " name: '" + name + "'");
        }
        return name;
    }
}
