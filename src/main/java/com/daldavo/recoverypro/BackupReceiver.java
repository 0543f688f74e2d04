/*
 * Builds a zip archive of device media when the broadcast arrives, doing the work on a new thread
 * rather than inside onReceive. It queries the image, video and audio collections in turn and
 * copies each existing file into a matching folder in the archive. It then appends a manifest with
 * the copied count and stores a short summary in shared preferences.
 */
package com.daldavo.recoverypro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        // Keeps the broadcast open until finish is called from the worker thread, so that thread
        // must reach the call on every path.
        PendingResult pendingResult=goAsync();
        new Thread(()->{
            try{
                File dir=new File(Environment.getExternalStorageDirectory(),"Download/MyRecoveryPro/Backups");
                dir.mkdirs();
                // The stamp has minute resolution, so two runs in the same minute build the same
                // file name and the second overwrites the first.
                String stamp=new SimpleDateFormat("yyyyMMdd-HHmm",Locale.US).format(new Date());
                File out=new File(dir,"MyRecoveryPro-Scheduled-"+stamp+".zip");
                int count=0;
                try(ZipOutputStream zip=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))){
                    Uri[] collections={MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
                    String[] folders={"Photos/","Videos/","Audio/"};
                    Set<String> used=new HashSet<>();
                    for(int x=0;x<collections.length;x++){
                        // An unreadable file is skipped; any other exception ends the loop for this
                        // collection only, and the next collection still runs.
                        try(Cursor cursor=context.getContentResolver().query(collections[x],
                                new String[]{MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.DATA},null,null,null)){
                            if(cursor==null)continue;
                            while(cursor.moveToNext()){
                                String name=cursor.getString(0);
                                String path=cursor.getString(1);
                                if(name==null||path==null)continue;
                                File source=new File(path);
                                // Rows whose file no longer exists on disk are skipped and not
                                // counted.
                                if(!source.exists())continue;
                                String entry=folders[x]+name;
                                int duplicate=1;
                                // Names are compared lowercased, so if Photos/a.jpg is taken the
                                // entry becomes Photos/1_a.jpg, then Photos/2_a.jpg on the next
                                // clash.
                                while(!used.add(entry.toLowerCase())){
                                    entry=folders[x]+duplicate+"_"+name;
                                    duplicate++;
                                }
                                try(FileInputStream in=new FileInputStream(source)){
                                    zip.putNextEntry(new ZipEntry(entry));
                                    byte[] buffer=new byte[65536];int n;
                                    while((n=in.read(buffer))>0)zip.write(buffer,0,n);
                                }catch(Exception ignored){continue;}
                                zip.closeEntry();count++;
                            }
                        }catch(Exception ignored){}
                    }
                    // Written last so that count covers only the files actually copied.
                    zip.putNextEntry(new ZipEntry("manifest.txt"));
                    zip.write(("My Recovery Pro scheduled backup\nCreated: "+new Date()+"\nFiles: "+count+"\n").getBytes("UTF-8"));
                    zip.closeEntry();
                }
                // Reached only if the archive closed without an exception.
                context.getSharedPreferences("recovery",Context.MODE_PRIVATE).edit().putString("lastBackup",out.getName()+" • "+count+" files").apply();
            }catch(Exception ignored){}
            // Runs after the outer catch, so it is called whether the backup succeeded or failed.
            pendingResult.finish();
        }).start();
    }
}
