/*
 * Fetches the comments of one issue and turns the JSON array reply into a Comment array in the
 * server's order. Every element must carry name, body and date. The date text is turned into a
 * Date using a fixed year-month-day hour-minute-second pattern.
 */
package nl.pelmerex.library.requests;

import java.text.SimpleDateFormat;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.Comment;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve all the comments for given issue.
 */
public class Comments extends RequestObject<Comment[]> {

    private int issueId;

    public Comments(int issueId) {
        this.issueId = issueId;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("issue_id", issueId);
        } catch (JSONException e1) {
            throw new APIException();
        }

        return executePostRequest("http://reports.example/api.php/json/comments", json.toString());
    }

    @Override
    public Comment[] parse(String response) throws ParseException {
        try {
            // A new formatter is made on each call, so no SimpleDateFormat is shared between parse
            // calls. It reads the text in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            JSONArray json = new JSONArray(response);

            // An empty reply array gives an empty Comment array, not null.
            Comment[] comments = new Comment[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);

                Comment comment = new Comment();
                comment.setName(item.getString("name"));
                comment.setBody(item.getString("body"));
                comment.setDate(format.parse(item.getString("date")));

                comments[i] = comment;
            }

            return comments;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException();
        } catch (java.text.ParseException e) {
            throw new ParseException();
        }
    }

}
