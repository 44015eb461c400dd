/*
 * Static accessors for the user's stored details. The preferences field must be assigned before
 * getUserPassword or getUserName is called, or those calls throw a NullPointerException.
 */
package com.elvalio.itelmobiledialer.newsms;

import android.content.SharedPreferences;

public class UserDataManager {

    public static SharedPreferences preferences;

    public static String getUserPhoneNo(){
        return "123";
    }

	public static String getUserPassword(){
		return  preferences.getString("password","");
	}
	
	public static String getUserName() {
		return preferences.getString("username", "");
	}
}
