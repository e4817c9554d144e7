/*
 * Holds what a login returns: on success the password hash and profile fields, on failure only the
 * error text kept by RequestErrorResult.
 */
package nl.pelmerex.library.objects;

/**
 * Result of a login: the account profile on success, the server's error text otherwise.
 */
public class RequestLoginResult extends RequestErrorResult {

	private String passwordHash;
	private String emailaddress;
	private String name;
	private String address;
	private String city;
	private String zipcode;
	private String phone;

	public RequestLoginResult(boolean success, String passwordHash, String emailaddress, String name,
			String address, String city, String zipcode, String phone) {
		// No error text is passed here, so getError gives null for a successful login.
		super(success, null);
		this.passwordHash = passwordHash;
		this.emailaddress = emailaddress;
		this.name = name;
		this.address = address;
		this.city = city;
		this.zipcode = zipcode;
		this.phone = phone;
	}

	/**
	 * This failure constructor leaves the hash and every profile field null, so their getters
	 * return null.
	 */
	public RequestLoginResult(boolean success, String error) {
		super(success, error);
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public String getEmailaddress() {
		return emailaddress;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getPhone() {
		return phone;
	}
}
