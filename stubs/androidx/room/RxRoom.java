// Stand-in for room-rxjava2's RxRoom (androidx.room:room-rxjava2, not served here): what Room's
// generated DAO code calls for a @Query method that returns io.reactivex.Single.
package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class RxRoom {

    /** A Single that runs the query when subscribed and emits its result or its error. */
    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.fromCallable(callable);
    }
}
