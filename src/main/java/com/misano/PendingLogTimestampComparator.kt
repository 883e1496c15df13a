/*
 * Orders pending-log JSON entries by their timestamp strings, compared lexicographically rather
 * than as dates.
 */
package com.misano

import org.json.JSONObject

/**
 * [java.util.Comparator] that orders pending-log [JSONObject] entries
 * by their `timestamp` field. Entries without a timestamp compare as
 * "\uffff" and so sort after the others.
 */
class PendingLogTimestampComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast unchecked, so an element that is not a JSONObject throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as JSONObject).optString("timestamp", "\uffff"),
            (b as JSONObject).optString("timestamp", "\uffff")
        )
    }
}
