/*
 * Asks the resetPassword endpoint to act on one email address and turns the reply into a
 * RequestErrorResult made of a success flag and a single error message. The request body holds
 * only the emailaddress key.
 */
package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResetPassword extends RequestObject<RequestErrorResult> {

    private String emailaddress;

    public AccountResetPassword(String emailaddress) {
        this.emailaddress = emailaddress;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            // If emailaddress is null, org.json leaves the key out and the body is the empty
            // object {}.
            json.put("emailaddress", emailaddress);
            System.out.println("put something in json " + json);
        } catch (JSONException e) {
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/resetPassword", json.toString());
    }

    @Override
    public RequestErrorResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            System.out.println(json);
            boolean success = json.getBoolean("success");
            // error is read whatever success says, so a reply with success true still needs an
            // error string or parsing fails with ParseException.
            String error = json.getString("error");
            return new RequestErrorResult(success, error);
        } catch (JSONException e) {
            System.out.println("error");
            throw new ParseException();
        }
    }
}
