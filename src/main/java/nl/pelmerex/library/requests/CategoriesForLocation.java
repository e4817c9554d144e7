/*
 * Fetches the categories available at one coordinate and builds a Category array from the JSON
 * array reply, one Category per element, in the same order. Each Category gets its id and title.
 * It also gets subcategory data when its element carries a subcategories array.
 */
package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.Category;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesForLocation extends RequestObject<Category[]> {

    /**
     * Sent as JSON numbers. org.json rejects NaN and infinite doubles with JSONException, which
     * makeRequest reports as APIException.
     */
    private double latitude, longitude;

    public CategoriesForLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String makeRequest() throws APIException {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (JSONException e) {
            throw new APIException();
        }

        return executePostRequest("https://reports.example/api.php/json/categories", json.toString());
    }

    @Override
    public Category[] parse(String responseString) throws ParseException {
        try {
            // The reply must be a top-level JSON array, not an object; an empty array gives an
            // empty Category array.
            JSONArray json = new JSONArray(responseString);

            Category[] categories = new Category[json.length()];

            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);

                Category category = new Category();
                category.setId(item.getInt("id"));
                category.setTitle(item.getString("title"));

                // Each subcategory's title and id are passed to setSubTitle and setSubId in array
                // order. For an element without subcategories, neither setter is called.
                if (item.has("subcategories")) {
                    JSONArray subcategories = item.getJSONArray("subcategories");
                    for (int j = 0; j < subcategories.length(); j++) {
                        JSONObject subcategory = subcategories.getJSONObject(j);
                        category.setSubTitle(subcategory.getString("title"));
                        category.setSubId(subcategory.getInt("id"));
                    }
                }

                // Every slot is filled before the method returns, because any bad element throws
                // out of the loop instead of leaving a null entry.
                categories[i] = category;
            }

            return categories;
        } catch (JSONException e) {
            throw new ParseException();
        }
    }
}
