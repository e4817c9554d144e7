/*
 * Sends a username and password hash to the login endpoint and maps the JSON reply to a
 * RequestLoginResult. parse uses the reply's success flag to choose between a result carrying the
 * full profile and a result carrying only an error message.
 */
package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestLoginResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogin extends RequestObject<RequestLoginResult> {

    private String username, passwordHash;

    public AccountLogin(String username, String passwordHash) {
        this.username = username;
        this.passwordHash = passwordHash;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            // The hash goes out under the key password, not under password_hash as in the other
            // requests here.
            json.put("password", passwordHash);
        } catch (JSONException e) {
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/login", json.toString());
    }

    @Override
    public RequestLoginResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");

            RequestLoginResult result;
            // On success all seven strings are required: password_hash, emailaddress, name,
            // address, city, zipcode and phone. If any one is missing, the parse fails with
            // ParseException instead of giving a partial result.
            if (success) {
                result = new RequestLoginResult(success, json.getString("password_hash"), json
                        .getString("emailaddress"), json.getString("name"), json
                        .getString("address"), json.getString("city"), json.getString("zipcode"),
                        json.getString("phone"));
            } else {
                // On failure only error is read, so a failure reply does not need any profile
                // fields.
                result = new RequestLoginResult(json.getBoolean("success"), json
                        .getString("error"));
            }
            return result;
        } catch (JSONException e) {
            throw new ParseException();
        }
    }
}
