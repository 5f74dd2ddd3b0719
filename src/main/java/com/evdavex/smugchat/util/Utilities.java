/*
 * File helpers for the app's media. They copy content into SmugChat/Uploads and SmugChat/Downloads
 * on external storage, download a remote file once into a Downloads subfolder, resolve content
 * URIs to file paths, and store directory lists in the "photosfound" preferences.
 * saveFoundDirectories writes each list as one comma-joined string under a key, and
 * getFoundDirectories splits it back. getRealPathFromURI copies URIs whose string contains
 * "picasa" with CopyFromPicasa, then falls back to a MediaStore query.
 */
package com.evdavex.smugchat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class Utilities {

	/** Releases a player once it has played to its end, as the app's one-shot sounds need. */
	public static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	
	public Context ctx;
	/**
	 * Both directories are fixed from the external storage root when the instance is built.
	 * CopyToDownloads and saveDownloadedPhotosToCache create downloaddir as needed; uploaddir is
	 * never created here.
	 */
	public File downloaddir = new File(Environment.getExternalStorageDirectory()+File.separator+"SmugChat"+File.separator+"Downloads");
	public File uploaddir = new File(Environment.getExternalStorageDirectory()+File.separator+"SmugChat"+File.separator+"Uploads");

    /*
     * Reads the directories saved under the given key.
     *
     * @param ctx the context within which the app is operating
     * @param mode the key the directories were saved under
     * @return the saved directories, without duplicates
     */
    public ArrayList<File> getFoundDirectories(Context ctx, String mode){
        // Mode 0 is private mode. A key that was never saved reads as an empty string. Its split
        // gives one empty part, which the loop skips, so the result is an empty list.
        SharedPreferences pref = ctx.getSharedPreferences("photosfound",0);
        String query = pref.getString(mode, "");
        String parts[] = query.split(",");
        ArrayList<File> temp = new ArrayList<File>();

        for (String part : parts) {
            // File equality compares paths, so "/a,/a,/b" yields two entries.
            if (!part.isEmpty() && !temp.contains(new File(part))) {
                temp.add(new File(part));
            }
        }
        return temp;
    }

    @SuppressWarnings("ucd")
	public String getRealPathFromURI(Context context, Uri contentUri) {
		String path = "";

    	// Copy failures are swallowed and leave path empty, which sends the URI on to the
    	// MediaStore lookup below. A null stream from the resolver has the same effect.
    	if(contentUri.toString().contains("picasa")){
    		try{
    			path = CopyFromPicasa(context,contentUri);
            }catch(NullPointerException nexp){
            }catch(IOException e){
            }
    	}

        if(path.equals("")){
    	
	        Cursor cursor = null;
	        try {
	            String[] proj = { MediaStore.Images.Media.DATA };
	            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);  
	            // Returns null when the resolver gives no cursor, but an empty string when the
	            // cursor has no row.
	            if (cursor == null)return null;
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            if (cursor.moveToFirst()) {
	                path = cursor.getString(column_index);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
    	}
        
     return path;
	}
	
	
	/**
	 * takes the paths of directory and save it to shared preference
	 * @param ctx the context within which the app is operating
	 * @param mode the mode which should be saved
	 * @param query the directories to save
	 */
	public void saveFoundDirectories(Context ctx,String mode,ArrayList<File> query)
	{
		SharedPreferences pref=ctx.getSharedPreferences("photosfound",0);
		SharedPreferences.Editor edit=pref.edit();
        // Commas go only between entries, so [/a, /b] gives "/a,/b". An empty list stores "",
        // which getFoundDirectories reads back as an empty list.
        String liststring="";
        int dirtimes=0;
        for (File aQuery : query) {
            if(dirtimes<query.size()-1){
                liststring += aQuery.getAbsolutePath() + ",";
            }else{
                liststring += aQuery.getAbsolutePath();
            }
            dirtimes++;
        }
       
		edit.putString(mode, liststring);
		// commit writes synchronously, and its result is not checked.
		edit.commit();
		
	}


    public String CopyFromPicasa(Context ctx,Uri uri)throws IOException, NullPointerException{

        ContentResolver res = ctx.getContentResolver();
        String[] segments = uri.toString().split("/");
        // The copy is named after the last URI segment plus ".jpg", so a URI ending in /123
        // becomes Uploads/123.jpg, replacing any file of that name. uploaddir must already exist,
        // or opening the output throws.
        File dest = new File(uploaddir.getAbsolutePath()+File.separator+segments[segments.length-1]+".jpg");
        InputStream in = res.openInputStream(uri);
        OutputStream out = new FileOutputStream(dest);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // When the resolver returns no stream the result is an empty string, which
        // getRealPathFromURI treats as a failed copy.
        if(in!=null){
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
        }else {
            return "";
        }
        return dest.getPath();
    }
    
    public String CopyToDownloads(File src)throws IOException{
    	if(!downloaddir.exists()){
    		downloaddir.mkdirs();
    	}
        // The copy keeps the source name and replaces any file of that name already in Downloads.
        File dest = new File(downloaddir.getAbsolutePath()+File.separator+src.getName());
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        return dest.getPath();
    }

    @SuppressWarnings("ucd")
    public String saveDownloadedPhotosToCache(Context ctx, String filename){
        this.ctx = ctx;
      // The last two segments of the URL choose the cache location: a URL ending in /abc/photo.jpg
      // is stored as Downloads/abc/photo.jpg.
      String[] imgmap = filename.split("/");
      String itemname = imgmap[imgmap.length-1];
      String subname = imgmap[imgmap.length-2];

      File cacheDir = new File(downloaddir.getAbsolutePath()+File.separator+subname);
      File subDir = new File(downloaddir.getAbsolutePath()+File.separator+subname);
        cacheDir.mkdirs();
        subDir.mkdirs();
    try {
      new File(filename);
        File cachedFile = new File(cacheDir.getAbsolutePath()+File.separator+itemname);
            // only download when not cached yet; an existing file yields ""
            if(!cachedFile.exists()){
	            URL url = new URL(filename);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            try {
	            urlConnection.setRequestMethod("GET");
	            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

	            InputStream is = urlConnection.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            // 50 is only the starting capacity. The buffer grows as bytes arrive, so the whole
	            // file is held in memory before the cache file is written.
	            ByteArrayBuffer downloaded = new ByteArrayBuffer(50);
	            int current;
	            try {
	            while ((current = bis.read()) != -1) {
	              downloaded.append((byte) current);
	            }
	            } finally {
	                bis.close();
	            }
	            
	            /* Write the downloaded bytes to the cache file. */
	            FileOutputStream fos = new FileOutputStream(cacheDir.getAbsolutePath()+File.separator+itemname);
	            try {
	                fos.write(downloaded.toByteArray());
	            } finally {
	                fos.close();
	            }
	           
	           
	            // Returning inside the try still runs the finally below, so the connection is
	            // closed on success and on failure.
	            return cacheDir.getAbsolutePath()+File.separator+ itemname;
	            } finally {
	                urlConnection.disconnect();
	            }
        }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();  
    }
    return "";
  }
}
