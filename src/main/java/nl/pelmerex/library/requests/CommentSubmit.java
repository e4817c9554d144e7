/*
 * Posts a comment body for one issue to the commentSubmit endpoint, authenticated by username and
 * password hash, and reads the reply into a RequestErrorResult.
 */
package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentSubmit extends RequestObject<RequestErrorResult> {

    private String username, passwordHash, body;
    private int issueId;

    public CommentSubmit(String username, String passwordHash, int issueId, String body) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.issueId = issueId;
        this.body = body;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password_hash", passwordHash);
            // Sent as a JSON number under issue_id, the same key the Comments request uses to
            // fetch comments.
            json.put("issue_id", issueId);
            json.put("body", body);
        } catch (JSONException e) {
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/commentSubmit", json.toString());
    }

    @Override
    public RequestErrorResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");
            // Both success and error are required in every reply. A reply without error fails to
            // parse even when success is true, and the JSONException becomes a plain
            // ParseException.
            String error = json.getString("error");

            return new RequestErrorResult(success, error);
        } catch (JSONException e) {
            throw new ParseException();
        }
    }

}
