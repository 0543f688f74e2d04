/*
 * Stand-in for the device's media store, which Robolectric lacks. It keeps the rows inserted into
 * each collection Uri and answers a query on that Uri with those rows' projected columns. The other
 * members do nothing.
 */
package com.daldavo.recoverypro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri,List<ContentValues>> rows=new HashMap<>();

    @Override
    public boolean onCreate(){return true;}

    @Override
    public Uri insert(Uri uri, ContentValues values){
        List<ContentValues> list=rows.computeIfAbsent(uri,u->new ArrayList<>());
        list.add(new ContentValues(values));
        return Uri.withAppendedPath(uri,String.valueOf(list.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        MatrixCursor cursor=new MatrixCursor(projection);
        for(ContentValues row:rows.getOrDefault(uri,List.of())){
            Object[] values=new Object[projection.length];
            for(int x=0;x<projection.length;x++)values[x]=row.get(projection[x]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri){return null;}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){return 0;}

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){return 0;}
}
