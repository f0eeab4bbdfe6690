package com.zero.app.scenicmap.util;

import android.content.Context;

import com.zero.app.scenicmap.bean.Track;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Stores one serialized Track per user. uid is used directly as the file name in app-private
 * storage.
 */
public final class TrackCache {
	public static Track getTrack(Context context,String uid){
		ObjectInputStream oin;
		// Checking for the file first lets a user with no cache return null without going through
		// the exception path.
		File file = context.getFileStreamPath(uid);
		if(!file.exists()){
			return null;
		}
		
		try {
			oin = new ObjectInputStream(context.openFileInput(uid));
			Track track = (Track)oin.readObject();
			oin.close();
			return track;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns false when this user has no cached track.
	 */
	public static boolean removeTrack(Context context,String uid){
		File file = context.getFileStreamPath(uid);
		if(file != null && file.exists()){
			return file.delete();
		}
		return false;
	}
	

	public static boolean saveTrack(Context context,Track track,String uid) {
		boolean isSuccess = false;
		ObjectOutputStream oout;
		try {
			// MODE_PRIVATE overwrites any earlier track saved under the same uid.
			oout = new ObjectOutputStream(context.openFileOutput(uid, Context.MODE_PRIVATE));
			oout.writeObject(track);
			oout.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}catch (Exception e) {}
		// False if any step of the write failed; callers get no other error detail.
		return isSuccess;
	}
}
