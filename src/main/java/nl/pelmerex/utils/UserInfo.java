/*
 * Keeps the logged-in user's account and contact details in a private preferences file.
 * getUserInfo builds a new instance on each call over the same file. Getters return null for any
 * missing key, and each store method commits at once. isUser counts someone as logged in only when
 * both the username and the password hash are present, and removeInfo clears all eight keys in one
 * commit.
 */
package nl.pelmerex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfo {
	private SharedPreferences sharedPreferences;
	/**
	 * One editor, taken at construction, serves every write of this instance.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * Every instance opens the preferences file with this name, so all of them see the same stored
	 * values.
	 */
	private static final String PREFERENCES_NAME = "VDB";
	
	private static final String FIELD_USERNAME = "username";
	private static final String FIELD_PASSWORD_HASH = "passwordHash";
	private static final String FIELD_EMAIL = "email";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_ADDRESS = "address";
	private static final String FIELD_CITY = "city";
	private static final String FIELD_ZIPCODE = "zipcode";
	private static final String FIELD_PHONE = "phone";
	
	public static UserInfo getUserInfo(Context context) {
		return new UserInfo(context);
	}
	
	private UserInfo(Context context) {
		this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.editor = sharedPreferences.edit();
	}
	
	public Boolean isUser() {
		// With a username stored but no password hash, this returns false.
		if (getUsername() != null && getPasswordHash() != null) {
			return true;
		}
		return false;
	}

	public String getUsername() {
		return sharedPreferences.getString(FIELD_USERNAME, null);
	}

	public String getPasswordHash() {
		return sharedPreferences.getString(FIELD_PASSWORD_HASH, null);
	}

	public String getEmail() {
		return sharedPreferences.getString(FIELD_EMAIL, null);
	}

	public String getName() {
		return sharedPreferences.getString(FIELD_NAME, null);
	}

	public String getAddress() {
		return sharedPreferences.getString(FIELD_ADDRESS, null);
	}

	public String getCity() {
		return sharedPreferences.getString(FIELD_CITY, null);
	}

	public String getZipcode() {
		return sharedPreferences.getString(FIELD_ZIPCODE, null);
	}
	
	public String getPhone() {
		return sharedPreferences.getString(FIELD_PHONE, null);
	}
	
	public void storeUsername(String username) {
		editor.putString(FIELD_USERNAME, username);
		// Each store commits on its own, so values written one by one are saved even if later
		// stores never happen; putString with null acts like removing the key.
		editor.commit();
	}
	
	public void storePasswordHash(String passwordHash) {
		editor.putString(FIELD_PASSWORD_HASH, passwordHash);
		editor.commit();
	}
	
	public void storeEmail(String email) {
		editor.putString(FIELD_EMAIL, email);
		editor.commit();
	}
	
	public void storeName(String name) {
		editor.putString(FIELD_NAME, name);
		editor.commit();
	}
	
	public void storeAddress(String address) {
		editor.putString(FIELD_ADDRESS, address);
		editor.commit();
	}
	
	public void storeCity(String city) {
		editor.putString(FIELD_CITY, city);
		editor.commit();
	}
	
	public void storeZipcode(String zipcode) {
		editor.putString(FIELD_ZIPCODE, zipcode);
		editor.commit();
	}
	
	public void storePhone(String phone) {
		editor.putString(FIELD_PHONE, phone);
		editor.commit();
	}
	
	/**
	 * All eight keys go in a single commit, so the stored details are cleared together.
	 */
	public void removeInfo() {
		editor.remove(FIELD_USERNAME);
		editor.remove(FIELD_PASSWORD_HASH);
		editor.remove(FIELD_EMAIL);
		editor.remove(FIELD_NAME);
		editor.remove(FIELD_ADDRESS);
		editor.remove(FIELD_CITY);
		editor.remove(FIELD_ZIPCODE);
		editor.remove(FIELD_PHONE);
		editor.commit();
	}
}
