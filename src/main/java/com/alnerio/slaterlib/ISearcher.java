package com.alnerio.slaterlib;

import android.content.Context;

/**
 * Common interface for the various search providers.
 */

public interface ISearcher {

    /** Perform a search for the query, saving its pages into the given slate's folder.
     *
     * @param query string representing the query
     * @param c context
     * @param slateId the slate whose folder receives the pages
     * @return int success
     */
    public int search(String query, Context c, String slateId);

    /** Return the internal name for this service.
     *
     * @return String
     */
    public String getName();

    /** Return the reason the last search failed (such as 'NR' for no results), or '' after a success.
     *
     * @return String
     */
    public String getTitle();

    /** Return the list of pages the last search saved, such as 'MP DIS '.
     *
     * @return String
     */
    public String getSummary();

}
