// Stand-in for the app's own backend, for runs and tests: a small working API server with real
// state (StubState), seeded from stubs/data/seed.json, serving also the images, sounds, books and
// pages the app fetches from stubs/data/files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubState.Account;
import stubserver.StubState.Fail;
import stubserver.StubState.Kid;

/**
 * Answers every API call with the envelope {"status":true|false,"flash":"...","data":...} that
 * ServerSessionActivity.check_overall_status reads; on failure "data" holds the message as a
 * String too, since the app falls back to it as a String. All ports share one state.
 */
public class ApiServer {

	public static boolean DEBUG = false;

	private final StubState mState;
	private final List<HttpServer> mServers = new ArrayList<HttpServer>();
	private ExecutorService mExecutor = null;

	public ApiServer(File aSeedFile) {
		mState = new StubState(aSeedFile);
	}

	/** Binds 127.0.0.1 on each port given */
	public synchronized void start(int... aPorts) {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-api");
				t.setDaemon(true);
				return t;
			});
		}
		for (int port : aPorts) {
			try {
				HttpServer server = port == 443 ? tls() : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				server.createContext("/", this::handle);
				server.setExecutor(mExecutor);
				server.start();
				mServers.add(server);
			} catch (IOException | GeneralSecurityException e) {
				throw new UncheckedIOException("Cannot bind 127.0.0.1:" + port, new IOException(e));
			}
		}
	}

	/** Port 443 speaks https, with the self-signed certificate of stubs/data/stub-tls.p12 */
	private HttpServer tls() throws IOException, GeneralSecurityException {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(mState.mFilesDir.getParentFile(), "stub-tls.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	public synchronized void stop() {
		for (HttpServer server : mServers) {
			server.stop(0);
		}
		mServers.clear();
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	/** Stops answering on one port, e.g. 80, where the hosts of stubs/hosts go down with it */
	public synchronized void stop(int aPort) {
		mServers.removeIf(s -> s.getAddress().getPort() == aPort && stopped(s));
	}

	private static boolean stopped(HttpServer aServer) {
		aServer.stop(0);
		return true;
	}

	/* [Read accessors for tests] */
	/** The rating stored for a media item or photo of a child, null if none was sent */
	public Integer rating(int aChildId, int aMediaItemId) {
		synchronized (mState) { return mState.mRatings.get(aChildId + ":" + aMediaItemId); }
	}

	/** Whether a parent account with this email exists (can log in) */
	public boolean hasAccount(String aEmail) {
		synchronized (mState) { return mState.accountByEmail(aEmail) != null; }
	}

	/** The store receipts validated so far */
	public List<JSONObject> receipts() {
		synchronized (mState) { return new ArrayList<JSONObject>(mState.mReceipts); }
	}

	/** The page views received so far, each with the user_id of the hash it came with */
	public List<JSONObject> pageViews() {
		synchronized (mState) { return new ArrayList<JSONObject>(mState.mPageViews); }
	}

	/** Records that a SKU was bought: its items unlock and /api//amazon_purchase validates it */
	public void markPurchased(String aSku) {
		synchronized (mState) { mState.mPurchased.add(aSku); }
	}

	/** Starts on ports 8089 and 80 with stubs/data/seed.json; [seed file [ports...]] override them */
	public static void main(String[] args) {
		DEBUG = true;
		int[] ports = args.length > 1 ? new int[args.length - 1] : new int[] { 8089, 80, 443 };
		for (int i = 1; i < args.length; i++) ports[i - 1] = Integer.parseInt(args[i]);
		ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/data/seed.json"));
		server.start(ports);
		System.out.println("Stub API server on 127.0.0.1 ports " + java.util.Arrays.toString(ports));
	}

	/* [Plumbing] */
	private static class Request {
		String mVerb;
		String mPath;
		String mBase;        // http://<host of the request>, for the urls in answers
		int mPort;
		Map<String, String> mParams = new HashMap<String, String>();
		JSONObject mJson;    // a JSON body, if one was sent

		String get(String aName) {
			String v = mParams.get(aName);
			return (v == null || v.isEmpty()) ? null : v;
		}

		String need(String aName) {
			String v = get(aName);
			if (v == null) throw new Fail("Missing parameter " + aName);
			return v;
		}
	}

	private static class Answer {
		int mCode;
		String mType;
		byte[] mBody;

		Answer(int aCode, String aType, byte[] aBody) { mCode = aCode; mType = aType; mBody = aBody; }
	}

	private void handle(HttpExchange aExchange) throws IOException {
		Answer answer;
		Request req = null;
		try {
			req = read(aExchange);
			answer = route(req);
		} catch (Fail e) {
			answer = envelope(200, false, e.getMessage(), null);
		} catch (Exception e) {
			e.printStackTrace();
			answer = envelope(500, false, "Stub server error: " + e, null);
		}
		if (DEBUG) {
			System.out.println("stub " + aExchange.getRequestMethod() + " " + aExchange.getRequestURI()
					+ " -> " + answer.mCode + (answer.mType.startsWith("application/json") ? " " + new String(answer.mBody, StandardCharsets.UTF_8) : ""));
		}
		aExchange.getResponseHeaders().set("Content-Type", answer.mType);
		aExchange.sendResponseHeaders(answer.mCode, answer.mBody.length == 0 ? -1 : answer.mBody.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(answer.mBody);
		}
	}

	private Request read(HttpExchange aExchange) throws IOException {
		Request req = new Request();
		req.mVerb = aExchange.getRequestMethod().toUpperCase();
		req.mPath = aExchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
		req.mPort = aExchange.getLocalAddress().getPort();
		String host = aExchange.getRequestHeaders().getFirst("Host");
		req.mBase = "http://" + ((host != null && host.matches("[A-Za-z0-9.:\\-]+")) ? host : "127.0.0.1:" + req.mPort);
		parseForm(aExchange.getRequestURI().getRawQuery(), req.mParams);
		byte[] body;
		try (InputStream in = aExchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		String type = aExchange.getRequestHeaders().getFirst("Content-Type");
		if (!text.isEmpty()) {
			if ((type != null && type.contains("json")) || text.startsWith("{")) {
				try {
					req.mJson = new JSONObject(text);
				} catch (JSONException e) {
					throw new Fail("Body is not valid JSON");
				}
				for (String key : StubState.keys(req.mJson)) {
					Object v = req.mJson.opt(key);
					if (!(v instanceof JSONObject) && !(v instanceof JSONArray)) req.mParams.put(key, String.valueOf(v));
				}
			} else {
				parseForm(text, req.mParams);
			}
		}
		return req;
	}

	private static void parseForm(String aText, Map<String, String> aParams) {
		if (aText == null || aText.isEmpty()) return;
		for (String pair : aText.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			aParams.put(name, value);
		}
	}

	private static JSONObject wrap(boolean aStatus, String aFlash, Object aData) {
		try {
			JSONObject o = new JSONObject();
			o.put("status", aStatus);
			o.put("flash", aFlash == null ? "" : aFlash);
			o.put("data", aStatus ? (aData == null ? JSONObject.NULL : aData) : (aFlash == null ? "" : aFlash));
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Answer envelope(int aCode, boolean aStatus, String aFlash, Object aData) {
		return new Answer(aCode, "application/json; charset=utf-8", wrap(aStatus, aFlash, aData).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Answer ok(Object aData) {
		return envelope(200, true, "", aData);
	}

	private static String esc(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static Answer json(JSONObject aJson) {
		return new Answer(200, "application/json; charset=utf-8", aJson.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Answer html(String aHtml) {
		return new Answer(200, "text/html; charset=utf-8", aHtml.getBytes(StandardCharsets.UTF_8));
	}

	private static void verb(Request aReq, String aVerb) {
		if (!aReq.mVerb.equals(aVerb)) throw new Fail(aReq.mPath + " takes " + aVerb + ", not " + aReq.mVerb);
	}

	private Answer route(Request aReq) throws Exception {
		String p = aReq.mPath;
		if (p.startsWith("/images/media/") || p.startsWith("/images/folders/") || p.startsWith("/images/avatars/")
				|| p.startsWith("/public/media/photo/") || p.startsWith("/reader/files/") || p.startsWith("/web/")) {
			return file(p.substring(p.lastIndexOf('/') + 1));
		}
		if (p.startsWith("/reader/book_data/")) {
			return book(aReq);
		}
		synchronized (mState) {
			switch (p) {
			case "/sync": verb(aReq, "GET"); return sync(aReq);
			case "/login": verb(aReq, "POST"); return login(aReq);
			case "/get_children": verb(aReq, "GET"); return getChildren(aReq);
			case "/media_feed": verb(aReq, "GET"); return mediaFeed(aReq);
			case "/media_item": verb(aReq, "GET"); return mediaItem(aReq);
			case "/rate_media_item": verb(aReq, "POST"); return rateMediaItem(aReq);
			case "/mark_viewed": verb(aReq, "POST"); return markViewed(aReq);
			case "/add_child": verb(aReq, "POST"); return addChild(aReq);
			case "/update_child": verb(aReq, "POST"); return updateChild(aReq);
			case "/create_account": verb(aReq, "POST"); return createAccount(aReq);
			case "/sync_create_account": verb(aReq, "POST"); return syncCreateAccount(aReq);
			case "/delete_account": verb(aReq, "POST"); return deleteAccount(aReq);
			case "/clear_test_users": verb(aReq, "POST"); return clearTestUsers(aReq);
			case "/page_views": verb(aReq, "POST"); return pageViews(aReq);
			case "/api/amazon_purchase": verb(aReq, "GET"); return amazonPurchase(aReq);
			case "/mobile_loading/iap_popup": return iapPopup(aReq);
			case "/messages/nag": return nagMessage(aReq);
			case "/messages/promo": return promoMessage(aReq);
			default: return envelope(404, false, "No such path " + p, null);
			}
		}
	}

	/* [Files] */
	private Answer file(String aName) throws IOException {
		File f = new File(mState.mFilesDir, aName);
		if (!aName.matches("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]*") || !f.isFile()) {
			return envelope(404, false, "No such file " + aName, null);
		}
		String type = aName.endsWith(".png") ? "image/png" : aName.endsWith(".wav") ? "audio/wav"
				: aName.endsWith(".mp3") ? "audio/mpeg" : aName.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		return new Answer(200, type, Files.readAllBytes(f.toPath()));
	}

	/** GET /reader/book_data/<id>.json: the book itself at the top level, as KidbookDataParser reads it */
	private Answer book(Request aReq) throws JSONException {
		String name = aReq.mPath.substring("/reader/book_data/".length());
		int id;
		try {
			id = Integer.parseInt(name.endsWith(".json") ? name.substring(0, name.length() - 5) : name);
		} catch (NumberFormatException e) {
			return envelope(404, false, "No such book " + name, null);
		}
		JSONObject book;
		synchronized (mState) { book = mState.bookJson(id, aReq.mBase); }
		if (book == null) return envelope(404, false, "No such book " + id, null);
		book.put("status", true);
		book.put("flash", "");
		return json(book);
	}

	/* [Session] */
	private Answer sync(Request aReq) throws JSONException {
		String guid = aReq.need("guid");
		boolean known = !mState.mSyncedGuids.add(guid);
		JSONObject data = new JSONObject();
		data.put("base_api_url", "http://127.0.0.1:" + aReq.mPort);
		data.put("guid", guid);
		data.put("known_guid", known);
		data.put("platformId", aReq.mParams.getOrDefault("platformId", ""));
		data.put("version", aReq.mParams.getOrDefault("version", ""));
		// The same key at the top level too, whichever level the reader looks at
		return json(wrap(true, "", data).put("base_api_url", data.getString("base_api_url")));
	}

	private Answer login(Request aReq) throws JSONException {
		String login = aReq.get("login");
		Account acc;
		if (login != null) {
			acc = mState.accountByEmail(login);
			if (acc == null || !acc.mPassword.equals(aReq.mParams.getOrDefault("password", ""))) {
				throw new Fail("Invalid email or password");
			}
		} else if (aReq.get("guid") != null) {
			acc = mState.headlessUser(aReq.get("guid"));
		} else {
			throw new Fail("Missing parameter login or guid");
		}
		JSONObject data = loginData(acc, mState.newToken(acc));
		// A guid (headless) user is the app's generic user: its session takes the generic child
		if (login == null) data.put("user_id", String.valueOf(mState.mGeneric.mUserId));
		return ok(data);
	}

	private static JSONObject loginData(Account aAccount, String aHash) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("hash", aHash);
		data.put("user_id", String.valueOf(aAccount.mUserId));
		data.put("email", aAccount.mEmail == null ? "" : aAccount.mEmail);
		data.put("headless", aAccount.mEmail == null);
		data.put("admin", aAccount.mAdmin);
		return data;
	}

	private Account checkUser(Request aReq, Account aAccount) {
		String userId = aReq.get("user_id");
		if (userId != null && StubState.toInt(userId, "user_id") != aAccount.mUserId) {
			throw new Fail("user_id " + userId + " does not match the hash");
		}
		return aAccount;
	}

	private Answer getChildren(Request aReq) throws JSONException {
		Account acc = checkUser(aReq, mState.accountByToken(aReq.get("hash")));
		JSONArray data = new JSONArray();
		for (Kid k : acc.mChildren) {
			data.put(mState.childJson(k, aReq.mBase));
		}
		return ok(data);
	}

	/** GET /media_feed?hash=&childId=&feedId=: the child's feed, or photo bucket feedId's when it is > 0 */
	private Answer mediaFeed(Request aReq) throws JSONException {
		if (aReq.get("feedId") != null && StubState.toInt(aReq.get("feedId"), "feedId") > 0) return photoFeed(aReq);
		Account acc = mState.accountByToken(aReq.get("hash"));
		Kid kid = mState.kidFor(acc, aReq.need("childId"));
		JSONArray items = new JSONArray();
		for (int id : kid.mFeed) {
			items.put(mState.itemJson(id, kid, aReq.mBase));
		}
		return json(wrap(true, "", items).put("id", String.valueOf(kid.mId)).put("playpackId", kid.mPlaypackId));
	}

	/** GET /media_item?hash=&childId=&mediaItemId=&width=&height=: one item of the child's feed, its media to show */
	private Answer mediaItem(Request aReq) throws JSONException {
		Account acc = mState.accountByToken(aReq.get("hash"));
		int[] ids = childAndMedia(aReq, acc);
		return json(wrap(true, "", mState.itemJson(ids[1], mState.kidFor(acc, aReq.need("childId")), aReq.mBase)));
	}

	/** /media_feed for a feedId > 0 (hash=&feedId=&childId=): the photos of one bucket, "data" as PhotoBucket reads it */
	private Answer photoFeed(Request aReq) throws JSONException {
		Account acc = mState.accountByToken(aReq.get("hash"));
		Kid kid = aReq.get("childId") == null ? null : mState.kidFor(acc, aReq.get("childId"));
		int feedId = StubState.toInt(aReq.need("feedId"), "feedId");
		JSONObject bucket = mState.mBuckets.get(feedId);
		if (bucket == null) throw new Fail("No such photo feed " + feedId);
		JSONArray photos = new JSONArray();
		JSONArray seed = bucket.getJSONArray("photos");
		for (int i = 0; i < seed.length(); i++) {
			photos.put(mState.photoJson(seed.getJSONObject(i).getInt("id"), kid, aReq.mBase));
		}
		return json(wrap(true, "", photos).put("id", String.valueOf(feedId)).put("name", bucket.optString("name", "")));
	}

	/** A child of the hash's account and one of its feed items or a photo */
	private int[] childAndMedia(Request aReq, Account aAccount) {
		Kid kid = mState.kidFor(aAccount, aReq.need("childId"));
		int mediaId = StubState.toInt(aReq.need("mediaItemId"), "mediaItemId");
		if (!mState.feedIds(kid).contains(mediaId) && !mState.mPhotos.containsKey(mediaId)) {
			throw new Fail("Media item " + mediaId + " is not in the feed of child " + kid.mId);
		}
		return new int[] { kid.mId, mediaId };
	}

	private Answer rateMediaItem(Request aReq) throws JSONException {
		Account acc = mState.accountByToken(aReq.get("hash"));
		int[] ids = childAndMedia(aReq, acc);
		int rating = StubState.toInt(aReq.need("rating"), "rating");
		mState.mRatings.put(ids[0] + ":" + ids[1], rating);
		return ok(new JSONObject().put("childId", ids[0]).put("mediaItemId", ids[1]).put("rating", rating));
	}

	private Answer markViewed(Request aReq) throws JSONException {
		Account acc = mState.accountByToken(aReq.get("hash"));
		int[] ids = childAndMedia(aReq, acc);
		mState.mViewed.add(ids[0] + ":" + ids[1]);
		return ok(new JSONObject().put("childId", ids[0]).put("mediaItemId", ids[1]).put("viewed", true));
	}

	/* [Children] */
	private static String checkChildField(String aName, String aValue) {
		if (aValue == null || aValue.trim().isEmpty() || aValue.contains("Choose")) throw new Fail("Missing child " + aName);
		if (aName.equals("dob") && !aValue.matches("\\d{4}-\\d{2}.*")) throw new Fail("dob must start yyyy-mm, got [" + aValue + "]");
		return aValue.trim();
	}

	private String avatarFor(String aAvatar, String aGender) {
		if (aAvatar != null && aAvatar.matches("[A-Za-z0-9_\\-]+\\.png") && new File(mState.mFilesDir, aAvatar).isFile()) return aAvatar;
		return aGender.toLowerCase().startsWith("g") || aGender.toLowerCase().startsWith("f") ? "avatar_girl.png"
				: aGender.toLowerCase().startsWith("b") || aGender.toLowerCase().startsWith("m") ? "avatar_boy.png" : "avatar_guest.png";
	}

	private Answer addChild(Request aReq) throws JSONException {
		Account acc = checkUser(aReq, mState.accountByToken(aReq.get("hash")));
		String name = checkChildField("name", aReq.get("name"));
		String dob = checkChildField("dob", aReq.get("dob"));
		String gender = checkChildField("gender", aReq.get("gender"));
		Kid k = mState.newKid(acc, name, dob, gender, avatarFor(aReq.get("avatar"), gender));
		acc.mChildren.add(k);
		return ok(mState.childJson(k, aReq.mBase));
	}

	private Answer updateChild(Request aReq) throws JSONException {
		Account acc = checkUser(aReq, mState.accountByToken(aReq.get("hash")));
		String id = aReq.get("childId") != null ? aReq.get("childId") : aReq.need("id");
		Kid k = mState.kidFor(acc, id);
		if (k == mState.mGeneric) throw new Fail("The generic child cannot be changed");
		if (aReq.get("name") != null) k.mName = checkChildField("name", aReq.get("name"));
		if (aReq.get("dob") != null) k.mDob = checkChildField("dob", aReq.get("dob"));
		if (aReq.get("gender") != null) k.mGender = checkChildField("gender", aReq.get("gender"));
		if (aReq.get("avatar") != null || aReq.get("gender") != null) k.mAvatar = avatarFor(aReq.get("avatar"), k.mGender);
		return ok(mState.childJson(k, aReq.mBase));
	}

	/* [Accounts] */
	private Answer createAccount(Request aReq) throws JSONException {
		String email = aReq.need("email").trim();
		String password = aReq.get("reg_password") != null ? aReq.get("reg_password") : aReq.need("password");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Not a valid email [" + email + "]");
		if (password.length() < 6) throw new Fail("The password must have at least 6 characters");
		if (mState.accountByEmail(email) != null) throw new Fail("An account with " + email + " already exists");
		Account acc = mState.newAccount(email, password);
		acc.mReferrer = aReq.get("referrer");
		return ok(loginData(acc, mState.newToken(acc)));
	}

	/**
	 * Makes sure an account with the email exists for the hash's user: the hash's own account, a
	 * headless user turned into a parent account with a new password, or a new account.
	 */
	private Answer syncCreateAccount(Request aReq) throws JSONException {
		Account acc = mState.accountByToken(aReq.get("hash"));
		String email = aReq.need("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Not a valid email [" + email + "]");
		Account owner = mState.accountByEmail(email);
		if (owner != null && owner != acc) throw new Fail("An account with " + email + " already exists");
		if (owner == null) {
			String password = "pw" + Integer.toHexString((int) (Math.random() * 0x7fffffff));
			if (acc.mEmail == null) {
				acc.mEmail = email;
				acc.mPassword = password;
				mState.mGuids.remove(acc.mGuid);
			} else {
				acc = mState.newAccount(email, password);
			}
		}
		JSONObject data = loginData(acc, mState.newToken(acc));
		data.put("password", acc.mPassword);
		data.put("xid", aReq.mParams.getOrDefault("xid", ""));
		data.put("site", aReq.mParams.getOrDefault("site", ""));
		return ok(data);
	}

	private Answer deleteAccount(Request aReq) throws JSONException {
		Account acc = mState.accountByEmail(aReq.need("email"));
		if (acc == null || !acc.mPassword.equals(aReq.mParams.getOrDefault("password", ""))) {
			throw new Fail("Invalid email or password");
		}
		mState.removeAccount(acc);
		return ok(new JSONObject().put("email", acc.mEmail).put("user_id", String.valueOf(acc.mUserId)));
	}

	/** Removes every account whose email starts with the seed's testEmailPrefix; admin hash only */
	private Answer clearTestUsers(Request aReq) throws JSONException {
		Account admin = mState.accountByToken(aReq.get("hash"));
		if (!admin.mAdmin) throw new Fail("Only an admin may clear the test users");
		JSONArray removed = new JSONArray();
		for (Account a : new ArrayList<Account>(mState.mAccounts.values())) {
			if (a.mEmail != null && !a.mAdmin && a.mEmail.toLowerCase().startsWith(mState.mTestPrefix)) {
				mState.removeAccount(a);
				removed.put(a.mEmail);
			}
		}
		return ok(new JSONObject().put("count", removed.length()).put("emails", removed));
	}

	/** POST /page_views with the JSON body {"hash":..., "platformId":..., "views":[...]} */
	private Answer pageViews(Request aReq) throws JSONException {
		if (aReq.mJson == null) throw new Fail("Page views come as a JSON body");
		Account acc = mState.accountByToken(aReq.get("hash"));
		JSONArray views = aReq.mJson.optJSONArray("views");
		if (views == null) throw new Fail("Missing views array");
		for (int i = 0; i < views.length(); i++) {
			Object v = views.get(i);
			JSONObject view = v instanceof JSONObject ? new JSONObject(v.toString()) : new JSONObject().put("view", v);
			view.put("user_id", String.valueOf(acc.mUserId));
			view.put("platformId", aReq.mJson.opt("platformId"));
			mState.mPageViews.add(view);
		}
		int total = 0;
		for (JSONObject v : mState.mPageViews) {
			if (v.optString("user_id").equals(String.valueOf(acc.mUserId))) total++;
		}
		return ok(new JSONObject().put("received", views.length()).put("total", total));
	}

	/* [Purchases] */
	/** GET /api//amazon_purchase: a receipt is valid only for a SKU the state says was bought */
	private Answer amazonPurchase(Request aReq) throws JSONException {
		String receipt = aReq.need("receipt");
		String sku = aReq.need("sku");
		if (!mState.mPurchased.contains(sku)) throw new Fail("No purchase of " + sku + " on record");
		JSONObject data = new JSONObject().put("sku", sku).put("receipt", receipt)
				.put("amazon_id", aReq.mParams.getOrDefault("amazon_id", ""))
				.put("playpack_id", aReq.mParams.getOrDefault("playpack_id", "")).put("valid", true);
		mState.mReceipts.add(data);
		return ok(data);
	}

	/** The purchase popup: one button per SKU still locked in the child's feed, alerting SKU:'<sku>' */
	private Answer iapPopup(Request aReq) throws JSONException {
		Set<String> skus = new LinkedHashSet<String>();
		Kid kid = null;
		try {
			kid = mState.anyKid(StubState.toInt(aReq.need("childId"), "childId"));
		} catch (Fail e) {
			kid = null;
		}
		if (kid != null) {
			for (int id : mState.feedIds(kid)) {
				JSONObject item = mState.mItems.get(id);
				if (item != null && mState.isLocked(item)) skus.add(item.getString("sku"));
			}
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Get more</title></head><body>\n");
		sb.append("<h1>").append(skus.isEmpty() ? "Nothing to buy" : "Unlock more fun").append("</h1>\n");
		for (String sku : skus) {
			sb.append("<button onclick=\"alert('SKU:\\'").append(esc(sku)).append("\\'')\">").append(esc(sku)).append("</button>\n");
		}
		sb.append("<button onclick=\"alert('cancel')\">Close</button>\n</body></html>\n");
		return html(sb.toString());
	}

	/* [Welcome screen messages] */
	private static String messagePage(String aTitle, String aBody) {
		return "<!DOCTYPE html>\n<html><head><title>" + aTitle + "</title></head><body>\n<h1>" + aTitle + "</h1>\n" + aBody
				+ "<button onclick=\"__ZalririaAppObject.openLogin()\">Sign In</button>\n"
				+ "<button onclick=\"__ZalririaAppObject.openRegister()\">Register</button>\n"
				+ "<button onclick=\"__ZalririaAppObject.dismiss()\">Close</button>\n</body></html>\n";
	}

	private Answer nagMessage(Request aReq) {
		return html(messagePage("Welcome", "<p>Sign in to keep your playground.</p>\n"));
	}

	private Answer promoMessage(Request aReq) {
		Kid kid = null;
		try {
			kid = mState.anyKid(StubState.toInt(aReq.need("childId"), "childId"));
		} catch (Fail e) {
			kid = null;
		}
		String count = aReq.mParams.getOrDefault("count", "0").replaceAll("[^0-9]", "");
		String url = aReq.mBase + "/web/castle.html";
		return html(messagePage("Hello " + (kid == null ? "there" : esc(kid.mName)),
				"<p>Visit number " + count + ".</p>\n<button onclick=\"alert('Confirm url:\\'" + url + "\\'')\">Play</button>\n"));
	}
}
