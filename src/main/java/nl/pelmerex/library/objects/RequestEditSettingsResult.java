package nl.pelmerex.library.objects;

import java.util.HashMap;

/**
 * Result of editing the account settings; carries the password hash that is valid afterwards.
 */
public class RequestEditSettingsResult extends RequestErrorsResult {

	private String passwordHash;

	public RequestEditSettingsResult(boolean success, String passwordHash, HashMap<String, String> errors) {
		super(success, errors);
		this.passwordHash = passwordHash;
	}

	public String getPasswordHash() {
		return passwordHash;
	}
}
