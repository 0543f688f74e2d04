/*
 * Robolectric tests that fire a broadcast at BackupReceiver and check what it leaves behind. Each
 * test seeds media rows and files under external storage, runs the backup, and then reads the
 * "recovery" preferences. The first test also reads the zip archive whose name the stored summary
 * gives.
 */
package com.daldavo.recoverypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupReceiverTest {
    private Application context;
    private File storage;

    @Before
    public void setUp(){
        context=RuntimeEnvironment.getApplication();
        storage=Environment.getExternalStorageDirectory();
        // Registers the provider under the media store authority so that the receiver's queries on
        // collection Uris return the rows that addMedia inserts.
        Robolectric.setupContentProvider(MediaStoreProvider.class,MediaStore.AUTHORITY);
    }

    /**
     * Segment 1 of a collection Uri such as external/images/media is "images", so the file goes to
     * Media/images/name. With null content no file is written, but the row still points at that
     * path.
     */
    private void addMedia(Uri collection,String name,String content) throws Exception{
        File file=new File(storage,"Media/"+collection.getPathSegments().get(1)+"/"+name);
        if(content!=null){
            file.getParentFile().mkdirs();
            Files.write(file.toPath(),content.getBytes(StandardCharsets.UTF_8));
        }
        ContentValues row=new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME,name);
        row.put(MediaStore.MediaColumns.DATA,file.getPath());
        context.getContentResolver().insert(collection,row);
    }

    private SharedPreferences runBackup() throws Exception{
        // onReceive runs only when the main looper is idled on the next line. The receiver's work
        // is then awaited through its original pending result, whose future completes once it
        // finishes.
        context.sendBroadcast(new Intent(context,BackupReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        for(ShadowApplication.Wrapper wrapper:shadowOf(context).getRegisteredReceivers()){
            BroadcastReceiver receiver=wrapper.getBroadcastReceiver();
            if(receiver instanceof BackupReceiver){
                shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(30,TimeUnit.SECONDS);
            }
        }
        return context.getSharedPreferences("recovery",Context.MODE_PRIVATE);
    }

    @Test
    public void broadcastZipsExistingMediaWithManifestAndSummary() throws Exception{
        Uri images=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Makes the row's path a directory, so it exists but can't be read as a file.
        new File(storage,"Media/images/unreadable.jpg").mkdirs();
        addMedia(images,"unreadable.jpg",null);
        addMedia(images,"a.jpg","photo a");
        // Differs from a.jpg only by case and is expected under the name 1_A.jpg, so names that
        // clash ignoring case get a numbered prefix.
        addMedia(images,"A.jpg","photo A");
        addMedia(images,"gone.jpg",null);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,"clip.mp4","video");
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"song.mp3","audio");

        String summary=runBackup().getString("lastBackup",null);
        // The summary is "<archive name> • <n> files". Here n is 4, because unreadable.jpg and
        // gone.jpg are left out.
        String[] parts=summary.split(" • ");
        assertEquals("4 files",parts[1]);
        Map<String,String> entries=new HashMap<>();
        try(ZipFile zip=new ZipFile(new File(storage,"Download/MyRecoveryPro/Backups/"+parts[0]))){
            for(ZipEntry entry:Collections.list(zip.entries())){
                entries.put(entry.getName(),new String(zip.getInputStream(entry).readAllBytes(),StandardCharsets.UTF_8));
            }
        }
        assertEquals("photo a",entries.get("Photos/a.jpg"));
        assertEquals("photo A",entries.get("Photos/1_A.jpg"));
        assertEquals("video",entries.get("Videos/clip.mp4"));
        assertEquals("audio",entries.get("Audio/song.mp3"));
        assertTrue(entries.get("manifest.txt").contains("\nFiles: 4\n"));
    }

    @Test
    public void unwritableArchiveStillFinishesAndStoresNoSummary() throws Exception{
        // A plain empty file at Download/MyRecoveryPro blocks creating the Backups folder beneath
        // it. The backup must still finish within the timeout and store no summary.
        new File(storage,"Download").mkdirs();
        Files.write(new File(storage,"Download/MyRecoveryPro").toPath(),new byte[0]);

        assertFalse(runBackup().contains("lastBackup"));
    }
}
