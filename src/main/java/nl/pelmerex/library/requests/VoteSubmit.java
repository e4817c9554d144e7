/*
 * Records a vote on one issue by posting the username, password hash and issue id to the
 * voteSubmit endpoint. The reply is read into a RequestErrorResult made of a success flag and one
 * error message.
 */
package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteSubmit extends RequestObject<RequestErrorResult> {

    private String username, passwordHash;
    private int issueId;

    public VoteSubmit(String username, String passwordHash, int issueId) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.issueId = issueId;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password_hash", passwordHash);
            // Sent as a JSON number under issue_id, the same key the comment requests use.
            json.put("issue_id", issueId);
        } catch (JSONException e) {
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/voteSubmit", json.toString());
    }

    @Override
    public RequestErrorResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");
            // error is required even when success is true. A reply without it, or with a
            // non-boolean success, fails with ParseException and no partial result is returned.
            String error = json.getString("error");

            return new RequestErrorResult(success, error);
        } catch (JSONException e) {
            throw new ParseException();
        }
    }

}
