/*
 * Sends an account settings update as one JSON object to the editSettings endpoint and reads the
 * JSON reply into a RequestEditSettingsResult. The constructor only stores the nine strings.
 * makeRequest serializes them and returns whatever executePostRequest returns. parse reads a
 * success flag, an optional password hash and a per-field error list from a reply string.
 */
package nl.pelmerex.library.requests;

import java.util.HashMap;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestEditSettingsResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditSettings extends RequestObject<RequestEditSettingsResult> {

    /**
     * Stored as given, with no checks or trimming; each one is written to the body under its own
     * key, such as passwordHash under password_hash.
     */
    private String username, passwordHash, passwordOld, passwordNew, name;

    private String address, city, zipcode, phone;

    public AccountEditSettings(String username, String passwordHash, String passwordOld,
            String passwordNew, String name, String address, String city, String zipcode,
            String phone) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.passwordOld = passwordOld;
        this.passwordNew = passwordNew;
        this.name = name;
        this.address = address;
        this.city = city;
        this.zipcode = zipcode;
        this.phone = phone;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password_hash", passwordHash);
            // The two password keys are sent only when at least one of them is non-empty, so
            // passing null or "" for both leaves them out of the body. org.json drops a key when
            // put is given null, so passing only a new password sends password_new without
            // password_old.
            if ((passwordOld != null && passwordOld.length() != 0)
                    || (passwordNew != null && passwordNew.length() != 0)) {
                json.put("password_old", passwordOld);
                json.put("password_new", passwordNew);
            }
            json.put("name", name);
            json.put("address", address);
            json.put("city", city);
            json.put("zipcode", zipcode);
            json.put("phone", phone);
        } catch (JSONException e) {
            // The JSONException itself is not passed on; callers only see a bare APIException.
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/editSettings", json.toString());
    }

    @Override
    public RequestEditSettingsResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");

            String passwordHash = null;
            // password_hash is optional in the reply and stays null when it is absent.
            if (json.has("password_hash"))
                passwordHash = json.getString("password_hash");

            // errors must be present, though it may be empty. Each element's field becomes a map
            // key, so a repeated field keeps only its last message. A missing key or a wrong type
            // anywhere makes the whole parse fail with ParseException.
            JSONArray jsonErrors = json.getJSONArray("errors");
            HashMap<String, String> errors = new HashMap<String, String>();
            for (int i = 0; i < jsonErrors.length(); i++) {
                JSONObject item = jsonErrors.getJSONObject(i);
                errors.put(item.getString("field"), item.getString("error"));
            }

            return new RequestEditSettingsResult(success, passwordHash, errors);
        } catch (JSONException e) {
            throw new ParseException();
        }
    }
}
