package nl.pelmerex.library.requests;

import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.exceptions.APIException;

import org.apache.http.client.methods.HttpGet;

/**
 * Plain GET requests outside the JSON API, such as the location snapping service.
 */
public class NetworkLocation {

	public String executeHttpGet(String url) throws APIException {
		return RequestObject.execute(new HttpGet(RequestObject.serverUrl(url)));
	}
}
