/*
 * Keeps one Token in app-private storage using Java serialization. saveToken writes the file,
 * getToken reads it back, and logout deletes it. After logout, or before any save, getToken
 * returns null.
 */
package com.zero.app.scenicmap.util;

import android.content.Context;

import com.zero.app.scenicmap.bean.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public final class TokenUtil {
	/**
	 * Name of the single file shared by all three methods; changing it orphans any token already
	 * saved under the old name.
	 */
	private static final String FILE_NAME = "x743jst5";

	/**
	 * Returns true only if the file existed and was deleted; with no saved token it returns false.
	 */
	public static boolean logout(Context context){
		File file = context.getFileStreamPath(FILE_NAME);
		if(file != null && file.exists()){
			return file.delete();
		}
		return false;
	}
	
	/**
	 * Every failure returns null after printing the stack trace: a missing file, unreadable or
	 * incompatible data, or an object that is not a Token.
	 */
	public static Token getToken(Context context){
		ObjectInputStream oin;
		try {
			oin = new ObjectInputStream(context.openFileInput(FILE_NAME));
			Token token = (Token)oin.readObject();
			oin.close();
			return token;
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
	 * Returns true only after the object is written and the stream closed. A Token that cannot be
	 * serialized throws an IOException, which is swallowed like every other exception and gives
	 * false.
	 */
	public static boolean saveToken(Context context,Token token) {
		boolean isSuccess = false;
		ObjectOutputStream oout;
		try {
			// MODE_PRIVATE overwrites, so an earlier token is replaced and not appended
			// to.
			oout = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			oout.writeObject(token);
			oout.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}catch (Exception e) {}
		return isSuccess;
	}

}
