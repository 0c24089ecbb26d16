package com.alnerio.slaterlib;

import android.content.Context;

/**
 * Common interface for the various search providers.
 */

public interface ISearcher {

    /** Perform a search for the query with the given search type.
     *
     * @param query string representing the query
     * @param c context
     * @param searchType
     * @return int success
     */
    public int search(String query, Context c, String searchType);

    /** Return the internal name for this service.
     *
     * @return String
     */
    public String getName();

    /** Return the formal title for this service like 'Google'.
     *
     * @return String
     */
    public String getTitle();

    /** Return the longer length description of this service suitable for putting in a menu or other description screen.
     *
     * @return String
     */
    public String getSummary();

}
