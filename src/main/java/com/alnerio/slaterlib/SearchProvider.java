/*
 * Content provider for search suggestions that answers only queries. Every query returns an empty
 * cursor with the suggestion columns, and insert, update and delete throw
 * UnsupportedOperationException.
 */
package com.alnerio.slaterlib;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SearchProvider extends ContentProvider
{
    private List suggestions = new ArrayList();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri)
    {
        return "0";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate()
    {
        suggestions.clear();
        // Returning true reports that the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
    {
        // selectionArgs is required: null throws IllegalArgumentException, and an empty array
        // throws when args[0] is read below.
        if (args == null)
            throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
        
        // The cursor has an _id column plus the standard suggestion columns. No rows are added for
        // any input, so the search UI always shows no suggestions.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, 
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA, 
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, 
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA});

        
        if (args[0].length() == 0)
        {
            // no suggestions are added
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
       throw new UnsupportedOperationException();
    }
}
