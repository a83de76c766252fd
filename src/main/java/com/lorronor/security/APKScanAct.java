/*
 * Activity that shows the apk_scan layout with an up button and, when created, runs two MediaStore
 * queries over external files only to print their results to standard output. The first query
 * returns rows with media type none and prints every column of every row, then the row count. The
 * second matches the MIME type mapped from the apk extension and prints only its count. Neither
 * result is kept or shown on screen.
 */
package com.lorronor.security;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

public class APKScanAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setContentView(R.layout.apk_scan);

        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed without any action, the home (up) item closes the
        // activity, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);



    }


    private void getData() {

        ContentResolver resolver = getContentResolver();

        Uri files = MediaStore.Files.getContentUri("external");

// Return only non-media files.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        // A null projection asks for all columns, which the loop below walks by index.
        Cursor cursor = resolver.query(files,null, selection, null, null);

        // moveToFirst is false on an empty result, so the loop is skipped and the count printed
        // afterwards is 0.
        if(cursor.moveToFirst()) {

            do {
                for (int i=0;i<cursor.getColumnCount();i++){

                    System.out.println("<<<checking APKScanAct.getData() "+cursor.getString(i));
                }
            }while (cursor.moveToNext());


        }
        System.out.println("<<<checking APKScanAct.getData() "+ cursor.getCount());
        cursor.close();

        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
        // This is the value bound to the ? placeholder in selectionMimeType.
        String[] selectionArgsPdf = new String[]{ mimeType };
        Cursor cursor1 = resolver.query(files,
                null,
                selectionMimeType,
                selectionArgsPdf,
                null);

        System.out.println("<<<checking APKScanAct.getData() "+ cursor1.getCount());
        cursor1.close();
    }
}
