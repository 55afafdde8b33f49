package com.eltavo.tintinapp.model.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.eltavo.tintinapp.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Maps image URLs to files in one directory: a "TTImages_cache" folder on external storage when it
 * is mounted, otherwise the app's cache directory.
 */
public class FileCache {

    private static final String TAG = "FileCache";
    private final File cacheDir;

    public FileCache(Context context){
        //Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            //if there is SD card, then put file on SD card
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "TTImages_cache");
        }
        else {
            //if no SD card, then put file on device cache folder
            cacheDir = context.getCacheDir();
        }

        // Creates the directory and any missing parents, so later writes into it have somewhere to
        // go.
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }


    //return the location of the file
    public File getFile(String url){
        //use the hash code of the URL as file name because a file name can't be the URL
        String filename = String.valueOf(url.hashCode());
        // The file name is the decimal String.hashCode of the URL and may be negative. Any two
        // URLs with the same hash code share one file.
        return new File(cacheDir, filename);

    }


    //delete all caches
    public void clear() {
        // listFiles returns null when the directory is missing or unreadable. Only direct children
        // are deleted, and a subdirectory that still has contents stays.
        File[] files = cacheDir.listFiles();
        if(files == null) {
            Log.d(TAG, " XXX NO CACHE TO CLEAR XXX");
            return;
        }
        for(File f : files)
            f.delete();
        Log.i(TAG, " XXX CLEAR CACHE XXX");
    }


    public void putFile(Bitmap bitmap, File file){

        String errorMessage = "error";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = null;
        FileOutputStream fileout = null;
        // PNG is lossless, so the quality value 0 is ignored. The whole image is encoded in memory
        // before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] bitmapdata = baos.toByteArray();

        try {
            bais = new ByteArrayInputStream(bitmapdata);
            fileout = new FileOutputStream(file);
            Utility.CopyStream(bais, fileout);

        } catch (FileNotFoundException fne) {
			Log.e(TAG, fne.getMessage() != null ? fne.getMessage() : errorMessage);

        } finally {
            try {
                if(fileout != null)
                    fileout.close();
                if(bais != null)
                    bais.close();

            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage() != null ? ioe.getMessage() : errorMessage);
            }
        }
    }



}
