package nl.pelmerex.library;

import java.io.IOException;
import java.net.URI;

import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ConnectionException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base of every API request: makeRequest sends it and returns the raw answer, parse turns that
 * answer into the result.
 */
public abstract class RequestObject<T> {

	/**
	 * When set (for example http://localhost:8080), every request goes to this server instead of
	 * the scheme and host written in its url.
	 */
	public static final String SERVER_PROPERTY = "reports.server";

	public abstract String makeRequest() throws APIException;

	public abstract T parse(String response) throws ParseException;

	protected String executePostRequest(String url, String json) throws APIException {
		return executePostRequest(url, new StringEntity(json, ContentType.APPLICATION_JSON));
	}

	protected String executePostRequest(String url, HttpEntity entity) throws APIException {
		HttpPost post = new HttpPost(serverUrl(url));
		post.setEntity(entity);
		return execute(post);
	}

	/**
	 * Sent with the DefaultHttpClient, whose https scheme takes the SSLSocketFactory that Android
	 * itself holds. Status 200 gives the body, 403 a ForbiddenException and any other status an APIException;
	 * a failed connection gives a ConnectionException.
	 */
	public static String execute(HttpUriRequest request) throws APIException {
		try (CloseableHttpClient client = new DefaultHttpClient()) {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == HttpStatus.SC_FORBIDDEN) {
				throw new ForbiddenException();
			} else if (status != HttpStatus.SC_OK) {
				throw new APIException();
			}
			return body;
		} catch (IOException e) {
			throw new ConnectionException();
		}
	}

	/**
	 * The url with its scheme and host replaced by the server of SERVER_PROPERTY, when that is set.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		URI uri = URI.create(url);
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		return server.replaceAll("/+$", "") + uri.getRawPath() + query;
	}
}
