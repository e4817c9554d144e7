/*
 * Fetches the issues belonging to one account, authenticated by username and password hash, from
 * the myIssues endpoint. It builds an Issue array from the JSON array reply in the order the
 * server gives. Each element is read field by field into an Issue, with type and status mapped
 * through Util and the date parsed with a fixed pattern. Image and thumbnail URLs are optional.
 */
package nl.pelmerex.library.requests;

import java.text.SimpleDateFormat;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve all the issues of given user.
 */
public class IssuesUser extends RequestObject<Issue[]> {

    /**
     * Both values are sent unchanged on every makeRequest call, under username and password_hash.
     */
    private String username, passwordHash;
    
    public IssuesUser(String username, String passwordHash) {
        this.username = username;
        this.passwordHash = passwordHash;
    }
    
    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password_hash", passwordHash);
        } catch (JSONException e) {
            throw new APIException();
        }
        
        return executePostRequest("https://reports.example/api.php/json/myIssues", json.toString());
    }

    @Override
    public Issue[] parse(String response) throws ParseException {
        try {
            // A new formatter is made per call, so nothing is shared between parse calls. Text
            // such as a year-month-day date followed by hours, minutes and seconds is read in the
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            JSONArray json = new JSONArray(response);
            
            // An empty reply array gives an empty Issue array, not null.
            Issue[] issues = new Issue[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);

                Issue issue = new Issue();
                // Every key from id to votes is required. The numeric getters also accept numbers
                // given as strings, but any other text makes the whole parse fail.
                issue.setId(item.getInt("id"));
                issue.setTitle(item.getString("title"));
                issue.setDescription(item.getString("description"));
                issue.setCategory(item.getString("category"));
                issue.setType(Util.valueOfIssueType(item.getString("type")));
                issue.setLatitude(item.getDouble("latitude"));
                issue.setLongitude(item.getDouble("longitude"));
                issue.setStatus(Util.valueOfIssueStatus(item.getString("status")));
                issue.setStatusDescription(item.getString("status_description"));
                issue.setName(item.getString("owner_name"));
                issue.setDate(format.parse(item.getString("date")));
                issue.setVotes(item.getInt("votes"));

                // When image_url or thumbnail_url is absent, the matching setter is simply not
                // called.
                if(item.has("image_url")) {
                    issue.setImageUrl(item.getString("image_url"));
                }
                
                if(item.has("thumbnail_url")) {
                    issue.setImageThumbnailUrl(item.getString("thumbnail_url"));
                }
                
                issues[i] = issue;
            }

            return issues;
        } catch (JSONException e) {
            // The stack trace is printed before the library ParseException is thrown, which
            // carries no cause.
            e.printStackTrace();
            throw new ParseException();
        } catch (java.text.ParseException e) {
            // Written with the full name because the imported ParseException is the library's own
            // type. A date that does not match ends here.
            throw new ParseException();
        }
    }

}
