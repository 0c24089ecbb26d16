/*
 * Only await is declared; Play services' PendingResult also has callbacks, a timed await and
 * cancel.
 */
package com.google.android.gms.common.api;

/** Stand-in for Google Play services' pending result (not served): the result is ready at once. */
public interface PendingResult<R> {
    R await();
}
