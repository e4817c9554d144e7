/*
 * Stand-in for the reports API server that the app talks to, which can't be had here. A small
 * working replacement that keeps accounts, issues, comments, votes and pictures in memory, seeded
 * from reports-api-data.json; it answers what the app's request classes parse (see README).
 */
package reportsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsServer {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final int MIN_PASSWORD = 6;

	private final HttpServer server;
	private final String url;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final JSONArray councils;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<Integer, JSONObject> issues = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONArray> comments = new HashMap<Integer, JSONArray>();
	private final Set<String> votes = new HashSet<String>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private int nextIssueId = 1;

	/** Starts a server on the port of this machine's loopback address; 0 takes a free port. */
	public static ReportsServer start(int port) throws IOException {
		return new ReportsServer(port);
	}

	public static void main(String[] args) throws IOException {
		ReportsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Reports API replacement listening at " + server.getUrl());
	}

	private ReportsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		url = "http://localhost:" + server.getAddress().getPort();
		try (InputStream in = ReportsServer.class.getResourceAsStream("/reports-api-data.json")) {
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			councils = data.getJSONArray("councils");
			JSONArray seedUsers = data.getJSONArray("users");
			for (int i = 0; i < seedUsers.length(); i++) {
				JSONObject user = seedUsers.getJSONObject(i);
				user.put("password_hash", hash(user.getString("username"), (String) user.remove("password")));
				users.put(user.getString("username"), user);
			}
			JSONArray seedIssues = data.getJSONArray("issues");
			for (int i = 0; i < seedIssues.length(); i++) {
				JSONObject issue = seedIssues.getJSONObject(i);
				issue.put("id", nextIssueId);
				issues.put(nextIssueId++, issue);
			}
			JSONArray seedComments = data.getJSONArray("comments");
			for (int i = 0; i < seedComments.length(); i++) {
				JSONObject comment = seedComments.getJSONObject(i);
				commentsOf((Integer) comment.remove("issue_id")).put(comment);
			}
		} catch (JSONException e) {
			throw new IOException("Bad reports-api-data.json", e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json";
		byte[] answer;
		try {
			if (path.startsWith("/api.php/json/")) {
				answer = api(path.substring("/api.php/json/".length()), exchange).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/api/snapLocation")) {
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getQuery().split("&")) {
					query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				answer = new JSONObject().put("lat", snap(Double.parseDouble(query.get("lat"))))
						.put("lon", snap(Double.parseDouble(query.get("lon")))).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/pictures/") && pictures.containsKey(path.substring("/pictures/".length()))) {
				type = "application/octet-stream";
				answer = pictures.get(path.substring("/pictures/".length()));
			} else {
				status = 404;
				answer = new byte[0];
			}
		} catch (Forbidden e) {
			status = 403;
			answer = "{}".getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private Object api(String name, HttpExchange exchange) throws IOException, JSONException, Forbidden {
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] image = null;
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		JSONObject request;
		if (contentType.startsWith("multipart/form-data")) {
			Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(contentType);
			boundary.find();
			Map<String, byte[]> parts = multipart(body, boundary.group(1));
			request = new JSONObject(new String(parts.get("json"), StandardCharsets.UTF_8));
			image = parts.get("image");
		} else {
			request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
		switch (name) {
		case "login":
			return login(request);
		case "register":
			return register(request);
		case "editSettings":
			return editSettings(request);
		case "resetPassword":
			return resetPassword(request);
		case "issues":
			return findIssues(request);
		case "myIssues":
			return myIssues(signed(request));
		case "issueSubmit":
			return submitIssue(signed(request), request, image);
		case "categories":
			JSONObject council = councilAt(request.getDouble("latitude"), request.getDouble("longitude"));
			return council == null ? new JSONArray() : council.getJSONArray("categories");
		case "comments":
			return commentsOf(request.getInt("issue_id"));
		case "commentSubmit":
			return submitComment(signed(request), request);
		case "voteSubmit":
			return submitVote(signed(request), request);
		default:
			throw new IllegalArgumentException("Unknown request " + name);
		}
	}

	// Accounts ***********************************************************************************

	private JSONObject login(JSONObject request) throws JSONException {
		JSONObject user = users.get(request.optString("username"));
		String password = request.optString("password");
		if (user == null || !(user.getString("password_hash").equals(hash(user.getString("username"), password))
				|| user.getString("password_hash").equals(password))) {
			return new JSONObject().put("success", false).put("error", "Onbekende gebruikersnaam of verkeerd wachtwoord");
		}
		JSONObject answer = new JSONObject().put("success", true);
		for (String key : new String[] { "password_hash", "emailaddress", "name", "address", "city", "zipcode", "phone" }) {
			answer.put(key, user.optString(key));
		}
		return answer;
	}

	private JSONObject register(JSONObject request) throws JSONException {
		String username = request.optString("username").trim();
		String email = request.optString("emailaddress").trim();
		JSONArray errors = new JSONArray();
		if (username.length() == 0) {
			addError(errors, "username", "Vul een gebruikersnaam in");
		} else if (users.containsKey(username)) {
			addError(errors, "username", "Deze gebruikersnaam is al in gebruik");
		}
		if (!EMAIL.matcher(email).matches()) {
			addError(errors, "emailaddress", "Vul een geldig e-mailadres in");
		} else if (userByEmail(email) != null) {
			addError(errors, "emailaddress", "Dit e-mailadres is al in gebruik");
		}
		if (request.optString("password").length() < MIN_PASSWORD) {
			addError(errors, "password", "Een wachtwoord heeft minstens " + MIN_PASSWORD + " tekens");
		}
		checkProfile(request, errors);
		if (errors.length() == 0) {
			JSONObject user = new JSONObject().put("username", username).put("emailaddress", email)
					.put("password_hash", hash(username, request.getString("password")));
			copyProfile(request, user);
			users.put(username, user);
		}
		return new JSONObject().put("success", errors.length() == 0).put("errors", errors);
	}

	private JSONObject editSettings(JSONObject request) throws JSONException, Forbidden {
		JSONObject user = signed(request);
		JSONArray errors = new JSONArray();
		String passwordNew = request.optString("password_new");
		if (request.has("password_old") || request.has("password_new")) {
			if (!user.getString("password_hash").equals(hash(user.getString("username"), request.optString("password_old")))) {
				addError(errors, "password_old", "Het huidige wachtwoord klopt niet");
			}
			if (passwordNew.length() < MIN_PASSWORD) {
				addError(errors, "password_new", "Een wachtwoord heeft minstens " + MIN_PASSWORD + " tekens");
			}
		}
		checkProfile(request, errors);
		if (errors.length() == 0) {
			copyProfile(request, user);
			if (request.has("password_new")) {
				user.put("password_hash", hash(user.getString("username"), passwordNew));
			}
		}
		return new JSONObject().put("success", errors.length() == 0).put("password_hash", user.getString("password_hash"))
				.put("errors", errors);
	}

	/** Sets a new password and prints it here, in place of the mail the real service sends. */
	private JSONObject resetPassword(JSONObject request) throws JSONException {
		JSONObject user = userByEmail(request.optString("emailaddress").trim());
		if (user == null) {
			return new JSONObject().put("success", false).put("error", "Er is geen account met dit e-mailadres");
		}
		String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		user.put("password_hash", hash(user.getString("username"), password));
		System.out.println("Mail to " + user.getString("emailaddress") + ": your new password is " + password);
		return new JSONObject().put("success", true).put("error", "");
	}

	private JSONObject signed(JSONObject request) throws Forbidden {
		JSONObject user = users.get(request.optString("username"));
		if (user == null || !user.optString("password_hash").equals(request.optString("password_hash"))) {
			throw new Forbidden();
		}
		return user;
	}

	private JSONObject userByEmail(String email) {
		for (JSONObject user : users.values()) {
			if (user.optString("emailaddress").equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static void checkProfile(JSONObject request, JSONArray errors) throws JSONException {
		for (String field : new String[] { "name", "address", "city", "zipcode" }) {
			if (request.optString(field).trim().length() == 0) {
				addError(errors, field, "Dit veld is verplicht");
			}
		}
	}

	private static void copyProfile(JSONObject request, JSONObject user) throws JSONException {
		for (String field : new String[] { "name", "address", "city", "zipcode", "phone" }) {
			user.put(field, request.optString(field).trim());
		}
	}

	private static void addError(JSONArray errors, String field, String error) throws JSONException {
		errors.put(new JSONObject().put("field", field).put("error", error));
	}

	private static String hash(String username, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((username + ":" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// Issues *************************************************************************************

	/** Issues in a box and a date range (Unix seconds, 0 leaves an end open), or of a council. */
	private JSONArray findIssues(JSONObject request) throws JSONException {
		JSONArray answer = new JSONArray();
		for (JSONObject issue : issues.values()) {
			double latitude = issue.getDouble("latitude"), longitude = issue.getDouble("longitude");
			boolean match;
			if (request.has("council")) {
				JSONObject council = councilAt(latitude, longitude);
				match = council != null && council.getString("name").equalsIgnoreCase(request.getString("council"));
			} else {
				long date = parseDate(issue.getString("date")).getTime() / 1000;
				long from = request.optLong("from_date"), to = request.optLong("to_date");
				match = latitude >= request.getDouble("min_lat") && latitude <= request.getDouble("max_lat")
						&& longitude >= request.getDouble("min_long") && longitude <= request.getDouble("max_long")
						&& date >= from && (to == 0 || date <= to);
			}
			if (match) {
				answer.put(publicIssue(issue));
			}
		}
		return answer;
	}

	private JSONArray myIssues(JSONObject user) throws JSONException {
		JSONArray answer = new JSONArray();
		for (JSONObject issue : issues.values()) {
			if (issue.getString("owner").equals(user.getString("username"))) {
				answer.put(publicIssue(issue));
			}
		}
		return answer;
	}

	private JSONObject submitIssue(JSONObject user, JSONObject request, byte[] image) throws JSONException, IOException {
		JSONArray errors = new JSONArray();
		double latitude = request.optDouble("latitude", 0), longitude = request.optDouble("longitude", 0);
		JSONObject council = councilAt(latitude, longitude);
		String category = council == null ? null : categoryTitle(council, request.optInt("category_id"));
		if (council == null) {
			addError(errors, "location", "Deze locatie ligt buiten de aangesloten gemeenten");
		} else if (category == null) {
			addError(errors, "category_id", "Kies een categorie");
		}
		String type = request.optString("type");
		if (!type.equals("problem") && !type.equals("idea")) {
			addError(errors, "type", "Kies een idee of een probleem");
		}
		if (request.optString("description").trim().length() == 0) {
			addError(errors, "description", "Geef een omschrijving");
		}
		if (errors.length() > 0) {
			return new JSONObject().put("success", false).put("issue_id", 0).put("errors", errors);
		}
		int id = nextIssueId++;
		JSONObject issue = new JSONObject().put("id", id).put("owner", user.getString("username"))
				.put("title", request.optString("title")).put("description", request.getString("description"))
				.put("category", category).put("type", type).put("latitude", latitude).put("longitude", longitude)
				.put("status", "open").put("status_description", "Gemeld").put("date", dateFormat.format(new Date()))
				.put("votes", 0);
		if (image != null) {
			pictures.put(id + ".jpg", image);
			pictures.put(id + "_thumb.jpg", thumbnail(image));
			issue.put("image_url", url + "/pictures/" + id + ".jpg").put("thumbnail_url", url + "/pictures/" + id + "_thumb.jpg");
		}
		issues.put(id, issue);
		return new JSONObject().put("success", true).put("issue_id", id).put("errors", new JSONArray());
	}

	private JSONObject submitComment(JSONObject user, JSONObject request) throws JSONException {
		String body = request.optString("body").trim();
		String error = !issues.containsKey(request.optInt("issue_id")) ? "Deze melding bestaat niet"
				: body.length() == 0 ? "Een reactie mag niet leeg zijn" : "";
		if (error.length() == 0) {
			commentsOf(request.getInt("issue_id")).put(new JSONObject().put("name", user.optString("name"))
					.put("body", body).put("date", dateFormat.format(new Date())));
		}
		return new JSONObject().put("success", error.length() == 0).put("error", error);
	}

	/** One vote per user per issue. */
	private JSONObject submitVote(JSONObject user, JSONObject request) throws JSONException {
		JSONObject issue = issues.get(request.optInt("issue_id"));
		String error = issue == null ? "Deze melding bestaat niet"
				: !votes.add(user.getString("username") + ":" + issue.getInt("id")) ? "U heeft al op deze melding gestemd" : "";
		if (error.length() == 0) {
			issue.put("votes", issue.getInt("votes") + 1);
		}
		return new JSONObject().put("success", error.length() == 0).put("error", error);
	}

	private JSONArray commentsOf(int issueId) {
		if (!comments.containsKey(issueId)) {
			comments.put(issueId, new JSONArray());
		}
		return comments.get(issueId);
	}

	private JSONObject publicIssue(JSONObject issue) throws JSONException {
		JSONObject answer = new JSONObject(issue.toString());
		answer.remove("owner");
		answer.put("owner_name", users.get(issue.getString("owner")).optString("name"));
		return answer;
	}

	private JSONObject councilAt(double latitude, double longitude) throws JSONException {
		for (int i = 0; i < councils.length(); i++) {
			JSONObject council = councils.getJSONObject(i);
			if (latitude >= council.getDouble("min_lat") && latitude <= council.getDouble("max_lat")
					&& longitude >= council.getDouble("min_long") && longitude <= council.getDouble("max_long")) {
				return council;
			}
		}
		return null;
	}

	/** The title of the council's category or subcategory with this id, or null. */
	private static String categoryTitle(JSONObject council, int id) throws JSONException {
		JSONArray categories = council.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			if (category.getInt("id") == id) {
				return category.getString("title");
			}
			JSONArray subcategories = category.optJSONArray("subcategories");
			for (int j = 0; subcategories != null && j < subcategories.length(); j++) {
				if (subcategories.getJSONObject(j).getInt("id") == id) {
					return subcategories.getJSONObject(j).getString("title");
				}
			}
		}
		return null;
	}

	private Date parseDate(String date) {
		try {
			return dateFormat.parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static double snap(double degrees) {
		return Math.round(degrees * 10000) / 10000.0;
	}

	/** The picture scaled to at most 120 pixels, or the picture itself when it can't be read. */
	private static byte[] thumbnail(byte[] image) throws IOException {
		BufferedImage source = ImageIO.read(new java.io.ByteArrayInputStream(image));
		if (source == null) {
			return image;
		}
		double scale = Math.min(1, 120.0 / Math.max(source.getWidth(), source.getHeight()));
		int width = Math.max(1, (int) (source.getWidth() * scale)), height = Math.max(1, (int) (source.getHeight() * scale));
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		thumbnail.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", out);
		return out.toByteArray();
	}

	/** The parts of a multipart/form-data body by name; bytes pass through ISO-8859-1 unchanged. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd >= 0 && name.find() && name.start() < headerEnd && part.endsWith("\r\n")) {
				parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	/** A request whose username and password_hash don't match: HTTP 403. */
	private static class Forbidden extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
