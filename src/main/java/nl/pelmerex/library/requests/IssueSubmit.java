/*
 * Submits a new issue report. makeRequest always builds one JSON object of credentials, position,
 * type, category, title and description. Without an image path it posts that JSON as the body.
 * With a path it loads the image, compresses it to JPEG and posts a multipart form with the JSON
 * text in part json and the image in part image. Both paths use the same issueSubmit URL and
 * return what executePostRequest returns. parse reads the success flag, the new issue id and a
 * per-field error map into a RequestSubmitIssueResult.
 */
package nl.pelmerex.library.requests;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.RequestSubmitIssueResult;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submit a new issue.
 */
public class IssueSubmit extends RequestObject<RequestSubmitIssueResult> {

    private String username, passwordHash, title, description;
    private double latitude, longitude;
    private IssueType type;
    private int categoryId;
    /**
     * A null value selects the plain JSON request; any non-null value selects the multipart
     * upload.
     */
    private String imagePath;
    
    /**
     * Without an image path, the issue is posted as plain JSON.
     */
    public IssueSubmit(String username, String passwordHash, double latitude, double longitude, IssueType type,
            int categoryId, String title, String description) {
        this(username, passwordHash, latitude, longitude, type, categoryId, title, description, null);
    }

    /**
     * All fields are fixed here, and makeRequest rebuilds the JSON from them on every call.
     */
    public IssueSubmit(String username, String passwordHash, double latitude, double longitude, IssueType type,
            int categoryId, String title, String description, String imagePath) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.imagePath = imagePath;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password_hash", passwordHash);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            // The enum's toString is lower-cased before sending, so an upper-case constant name
            // goes out in lower case. A null type throws NullPointerException here rather than
            // APIException.
            json.put("type", type.toString().toLowerCase());
            json.put("category_id", categoryId);
            json.put("title", title);
            json.put("description", description);
        } catch (JSONException e) {
            throw new APIException();
        }

        String response;
        // The JSON object is already complete at this point, so both branches send the same
        // fields.
        if (imagePath == null) {
            response = executePostRequest("https://reports.example/api.php/json/issueSubmit", json.toString());
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The image is read through Util.getBitmap with 1600 and 1200 passed in. It is
                // then written as JPEG at quality 75, on the 0 to 100 scale, into memory, so the
                // whole compressed image is held as one byte array before the upload.
                Bitmap bitmap = Util.getBitmap(imagePath, 1600, 1200);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] data = bos.toByteArray();

                // The JSON goes as UTF-8 text under the form field json. StringBody with a Charset
                // is declared to throw UnsupportedEncodingException, which is why this block
                // catches it and reports APIException.
                FormBodyPart jsonPart = new FormBodyPart("json", new StringBody(json.toString(), Charset.forName("UTF-8")));
                // image.jpg is only the file name given to the form part; the content is the JPEG
                // bytes made above.
                FormBodyPart imagePart = new FormBodyPart("image", new ByteArrayBody(data,
                        "image.jpg"));

                // Parts are added json first, then image.
                MultipartEntity entity = new MultipartEntity();
                entity.addPart(jsonPart);
                entity.addPart(imagePart);

                response = executePostRequest("https://reports.example/api.php/json/issueSubmit", entity);
            } catch (UnsupportedEncodingException e) {
                throw new APIException();
            }
        }

        return response;
    }

    @Override
    public RequestSubmitIssueResult parse(String response) throws ParseException {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");
            // issue_id is required in every reply, failures included; without it the whole reply
            // is rejected with ParseException.
            int issueId = json.getInt("issue_id");

            // errors must be present. Each entry is keyed by its field name, so a repeated field
            // keeps its last message, and an empty array gives an empty map.
            JSONArray jsonErrors = json.getJSONArray("errors");
            HashMap<String, String> errors = new HashMap<String, String>();
            for (int i = 0; i < jsonErrors.length(); i++) {
                JSONObject item = jsonErrors.getJSONObject(i);
                errors.put(item.getString("field"), item.getString("error"));
            }

            return new RequestSubmitIssueResult(success, issueId, errors);
        } catch (JSONException e) {
            throw new ParseException();
        }
    }

}
