/*
 * Registers a new account by posting eight caller-supplied strings as one JSON object to the
 * register endpoint. It reads back a success flag and a map of field-level errors as a
 * RequestErrorsResult. Nothing is validated on the client side: the constructor stores the values
 * and makeRequest serializes them in one pass.
 */
package nl.pelmerex.library.requests;

import java.util.HashMap;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestErrorsResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegister extends RequestObject<RequestErrorsResult> {
    /**
     * password is the value the caller passed in, sent under the key password; no hash field is
     * involved in this request.
     */
    private String username, emailaddress, password, name, address, city, zipcode, phone;

    public AccountRegister(String username, String emailaddress, String password, String name,
            String address, String city, String zipcode, String phone) {
        this.username = username;
        this.emailaddress = emailaddress;
        this.password = password;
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
            // With org.json, a null argument removes its key instead of writing JSON null, so the
            // server sees that field as absent.
            json.put("username", username);
            json.put("emailaddress", emailaddress);
            json.put("password", password);
            json.put("name", name);
            json.put("address", address);
            json.put("city", city);
            json.put("zipcode", zipcode);
            json.put("phone", phone);
        } catch (JSONException e) {
            throw new APIException();
        }
        return executePostRequest("https://reports.example/api.php/json/register", json.toString());
    }

    @Override
    public RequestErrorsResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");

            // errors is required even on success, and an empty array gives an empty map. Entries
            // are keyed by field, so
            // [{"field":"zipcode","error":"x"},{"field":"zipcode","error":"y"}] leaves zipcode
            // mapped to y.
            JSONArray jsonErrors = json.getJSONArray("errors");
            HashMap<String, String> errors = new HashMap<String, String>();
            for (int i = 0; i < jsonErrors.length(); i++) {
                JSONObject item = jsonErrors.getJSONObject(i);
                errors.put(item.getString("field"), item.getString("error"));
            }

            return new RequestErrorsResult(success, errors);
        } catch (JSONException e) {
            throw new ParseException();
        }
    }
}
