/*
 * Typed read/write helpers over a single private SharedPreferences file, "APP_PARAM". Every method
 * reopens that file by name through the Context it is given. Getters return the caller's default
 * when a key is absent, and setters write one key with apply(). Only the file name is shared; the
 * singleton itself holds no state.
 */
package com.weltaria.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtil {
	public static final String TAG = "DBT-" + SharedPreferencesUtil.class.getSimpleName();

	private static SharedPreferencesUtil instance;
	
	/**
	 * Every method reads and writes this file, so changing the name leaves values stored under the
	 * old file unreachable.
	 */
	private static String SP_FILE_NAME = "APP_PARAM";

	private SharedPreferencesUtil() {
		
	}
	
	/**
	 * Lazily creates the single instance. It has no fields, so all behaviour depends only on the
	 * Context passed to each call.
	 */
	public static SharedPreferencesUtil getInstance() {
		if(instance == null) {
			instance = new SharedPreferencesUtil();
		}
		return instance;
	}
	
	
	//get
	public String getString(Context ctx, String key, String result) {
		// Returns result when the key is missing. A key stored under a different type makes
		// SharedPreferences throw ClassCastException; the other getters behave the same way.
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, result);
	}
	
	public boolean getBoolean(Context ctx, String key, boolean result) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, result);
	}
	
	public int getInt(Context ctx, String key, int result) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, result);
	}
	
	public float getFloat(Context ctx, String key, float result) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getFloat(key, result);
	}
	
	public long getLong(Context ctx, String key, long result) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getLong(key, result);
	}
	
	//set
	public void setString(Context ctx, String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString(key, value);
		// apply() updates the in-memory copy at once and writes to disk in the background without
		// reporting failure, so reads in this process see the new value immediately.
		edit.apply();
	}
	
	public void setBoolean(Context ctx, String key, boolean value) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean(key, value);
		edit.apply();
	}
	
	public void setInt(Context ctx, String key, int value) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt(key, value);
		edit.apply();
	}
	
	public void setFloat(Context ctx, String key, float value) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putFloat(key, value);
		edit.apply();
	}
	
	public void setLong(Context ctx, String key, long value) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putLong(key, value);
		edit.apply();
	}

	/**
	 * After removal, every getter for this key returns its caller-supplied default.
	 */
	public void removeSharePrefParam(Context mContext, String keyStr) {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		Editor edit = mSharedPreferences.edit();
		edit.remove(keyStr);
		edit.apply();
	}
	
}
