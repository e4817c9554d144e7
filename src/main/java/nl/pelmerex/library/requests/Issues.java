/*
 * Fetches issues either inside a latitude/longitude box or for a named council. The JSON body is
 * built once in the constructor and kept as a string, so creating the object can throw
 * APIException and makeRequest only posts that stored text. parse turns the JSON array reply into
 * an Issue array in reply order. It maps type and status text through Util and reads the date text
 * with a fixed pattern.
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

public class Issues extends RequestObject<Issue[]> {
	
	/**
	 * The request body, serialized once at construction; nothing changes it afterwards, so every
	 * makeRequest call sends the same text.
	 */
	private String json;

	public Issues(double minLatitude, double maxLatitude, double minLongitude,
			double maxLongitude) throws APIException {
		JSONObject json = new JSONObject();
		try {
			// The bounds are sent as given with no ordering check, so swapped minimum and maximum
			// values reach the server unchanged. NaN or infinite values make put throw, and the
			// constructor reports that as APIException.
			json.put("min_lat", minLatitude);
			json.put("max_lat", maxLatitude);
			json.put("min_long", minLongitude);
			json.put("max_long", maxLongitude);

			// Date range as Unix timestamps
			json.put("from_date", 1357797600);
			// Both date bounds are constants, not taken from the constructor arguments, so every
			// box request asks for the same range.
			json.put("to_date", 0);
		} catch (JSONException e) {
			throw new APIException();
		}
		
		this.json = json.toString();
	}

	/**
	 * Requests the issues of the given council.
	 * 
	 * @param council council
	 * @throws APIException
	 */
	public Issues(String council) throws APIException {
		JSONObject json = new JSONObject();
		try {
			// A council request carries only the council key; it sends no box or date range.
			json.put("council", council);
		} catch (JSONException e) {
			throw new APIException();
		}

		this.json = json.toString();
	}
	
	@Override
	public String makeRequest() throws APIException {
		return executePostRequest("http://reports.example/api.php/json/issues", json);
	}

	@Override
	public Issue[] parse(String response) throws ParseException {
		try {
			// A new formatter is made on each call and reads the date text in the default time
			// zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			JSONArray json = new JSONArray(response);
			
			Issue[] issues = new Issue[json.length()];
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);

				Issue issue = new Issue();
				issue.setId(item.getInt("id"));
				issue.setTitle(item.getString("title"));
				issue.setDescription(item.getString("description"));
				issue.setCategory(item.getString("category"));
				// type and status are passed through Util lookups before they are stored, so the
				// Issue holds whatever those lookups return for the reply text.
				issue.setType(Util.valueOfIssueType(item.getString("type")));
				issue.setLatitude(item.getDouble("latitude"));
				issue.setLongitude(item.getDouble("longitude"));
				issue.setStatus(Util.valueOfIssueStatus(item.getString("status")));
				issue.setStatusDescription(item.getString("status_description"));
				issue.setName(item.getString("owner_name"));
				issue.setDate(format.parse(item.getString("date")));
				issue.setVotes(item.getInt("votes"));

				// image_url and thumbnail_url are optional; when a key is absent its setter is not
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
			// A missing or mistyped required key anywhere in the array rejects the whole reply; no
			// partial array is returned.
			e.printStackTrace();
			throw new ParseException();
		} catch (java.text.ParseException e) {
			// A date that does not match the pattern is reported as the library ParseException,
			// the same as bad JSON.
			throw new ParseException();
		}
	}
}
