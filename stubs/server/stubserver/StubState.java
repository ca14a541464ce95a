// Stand-in for the app's own backend, for runs and tests: the state the stand-in API server
// (ApiServer) keeps, loaded from stubs/data/seed.json and changed only by the requests it gets.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts, guid (headless) users, children, media items, photo buckets, books, ratings, views,
 * page views and bought SKUs. Not thread-safe by itself: ApiServer calls it under one lock.
 */
class StubState {

	/** A failed request: its message becomes the envelope's flash. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Fail(String aMessage) { super(aMessage); }
	}

	static class Account {
		int mUserId;
		String mEmail;       // null for a guid (headless) user
		String mPassword;
		String mGuid;
		String mReferrer;
		boolean mAdmin;
		List<Kid> mChildren = new ArrayList<Kid>();
	}

	static class Kid {
		int mId;
		int mUserId;
		String mName;
		String mDob;
		String mGender;
		String mAvatar;
		int mPlaypackId;
		List<Integer> mFeed = new ArrayList<Integer>();
	}

	final File mFilesDir;
	String mTestPrefix = "test";
	Kid mGeneric;
	final Map<Integer, Account> mAccounts = new LinkedHashMap<Integer, Account>();
	final Map<String, Account> mTokens = new HashMap<String, Account>();
	final Map<String, Account> mGuids = new HashMap<String, Account>();
	final Set<String> mSyncedGuids = new LinkedHashSet<String>();
	final Map<Integer, JSONObject> mItems = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> mBuckets = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> mPhotos = new HashMap<Integer, JSONObject>();
	final Map<Integer, Integer> mPhotoBucket = new HashMap<Integer, Integer>();
	final Map<Integer, JSONObject> mBooks = new LinkedHashMap<Integer, JSONObject>();
	final Map<String, Integer> mRatings = new HashMap<String, Integer>();
	final Set<String> mViewed = new HashSet<String>();
	final List<JSONObject> mPageViews = new ArrayList<JSONObject>();
	final Set<String> mPurchased = new HashSet<String>();
	final List<JSONObject> mReceipts = new ArrayList<JSONObject>();
	int mNextUserId = 1;
	int mNextChildId = 1;

	StubState(File aSeedFile) {
		mFilesDir = new File(aSeedFile.getAbsoluteFile().getParentFile(), "files");
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(aSeedFile.toPath()), StandardCharsets.UTF_8));
			mTestPrefix = seed.optString("testEmailPrefix", "test").toLowerCase();
			mGeneric = readKid(seed.getJSONObject("generic"), seed.getJSONObject("generic").getInt("userId"));
			mGeneric.mId = seed.getJSONObject("generic").getInt("childId");
			JSONArray items = seed.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				mItems.put(items.getJSONObject(i).getInt("id"), items.getJSONObject(i));
			}
			JSONArray buckets = seed.getJSONArray("buckets");
			for (int i = 0; i < buckets.length(); i++) {
				JSONObject b = buckets.getJSONObject(i);
				mBuckets.put(b.getInt("id"), b);
				JSONArray photos = b.getJSONArray("photos");
				for (int j = 0; j < photos.length(); j++) {
					mPhotos.put(photos.getJSONObject(j).getInt("id"), photos.getJSONObject(j));
					mPhotoBucket.put(photos.getJSONObject(j).getInt("id"), b.getInt("id"));
				}
			}
			JSONArray books = seed.getJSONArray("books");
			for (int i = 0; i < books.length(); i++) {
				mBooks.put(books.getJSONObject(i).getInt("id"), books.getJSONObject(i));
			}
			JSONArray accounts = seed.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				Account acc = new Account();
				acc.mUserId = a.getInt("userId");
				acc.mEmail = a.getString("email");
				acc.mPassword = a.getString("password");
				acc.mAdmin = a.optBoolean("admin", false);
				JSONArray kids = a.getJSONArray("children");
				for (int j = 0; j < kids.length(); j++) {
					Kid k = readKid(kids.getJSONObject(j), acc.mUserId);
					acc.mChildren.add(k);
					mNextChildId = Math.max(mNextChildId, k.mId + 1);
				}
				mAccounts.put(acc.mUserId, acc);
				mNextUserId = Math.max(mNextUserId, acc.mUserId + 1);
			}
			mNextUserId = Math.max(mNextUserId, mGeneric.mUserId + 1);
			mNextChildId = Math.max(mNextChildId, mGeneric.mId + 1);
		} catch (IOException | JSONException e) {
			throw new IllegalArgumentException("Cannot load the seed file [" + aSeedFile + "]: " + e, e);
		}
	}

	private Kid readKid(JSONObject aJson, int aUserId) throws JSONException {
		Kid k = new Kid();
		k.mId = aJson.optInt("id");
		k.mUserId = aUserId;
		k.mName = aJson.getString("name");
		k.mDob = aJson.getString("dob");
		k.mGender = aJson.getString("gender");
		k.mAvatar = aJson.getString("avatar");
		k.mPlaypackId = aJson.optInt("playpackId");
		JSONArray feed = aJson.getJSONArray("feed");
		for (int i = 0; i < feed.length(); i++) {
			k.mFeed.add(feed.getInt(i));
		}
		return k;
	}

	/* [Accounts] */
	Account accountByEmail(String aEmail) {
		for (Account a : mAccounts.values()) {
			if (a.mEmail != null && a.mEmail.equalsIgnoreCase(aEmail)) return a;
		}
		return null;
	}

	Account accountByToken(String aHash) {
		Account a = (aHash == null || aHash.isEmpty()) ? null : mTokens.get(aHash);
		if (a == null) throw new Fail("Not logged in: unknown hash");
		return a;
	}

	String newToken(Account aAccount) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, aAccount);
		return token;
	}

	Account newAccount(String aEmail, String aPassword) {
		Account a = new Account();
		a.mUserId = mNextUserId++;
		a.mEmail = aEmail;
		a.mPassword = aPassword;
		mAccounts.put(a.mUserId, a);
		return a;
	}

	/** A guid seen for the first time gets a headless user with one child on the generic feed */
	Account headlessUser(String aGuid) {
		Account a = mGuids.get(aGuid);
		if (a == null || !mAccounts.containsKey(a.mUserId)) {
			a = newAccount(null, null);
			a.mGuid = aGuid;
			Kid k = newKid(a, mGeneric.mName, mGeneric.mDob, mGeneric.mGender, mGeneric.mAvatar);
			a.mChildren.add(k);
			mGuids.put(aGuid, a);
		}
		return a;
	}

	void removeAccount(Account aAccount) {
		mAccounts.remove(aAccount.mUserId);
		mTokens.values().removeIf(a -> a == aAccount);
		mGuids.values().removeIf(a -> a == aAccount);
	}

	/* [Children] */
	Kid newKid(Account aAccount, String aName, String aDob, String aGender, String aAvatar) {
		Kid k = new Kid();
		k.mId = mNextChildId++;
		k.mUserId = aAccount.mUserId;
		k.mName = aName;
		k.mDob = aDob;
		k.mGender = aGender;
		k.mAvatar = aAvatar;
		k.mPlaypackId = mGeneric.mPlaypackId;
		k.mFeed.addAll(mGeneric.mFeed);
		return k;
	}

	/** The account's own child, or the generic child, whose feed any logged-in user may read */
	Kid kidFor(Account aAccount, String aChildId) {
		int id = toInt(aChildId, "childId");
		if (id == mGeneric.mId) return mGeneric;
		for (Kid k : aAccount.mChildren) {
			if (k.mId == id) return k;
		}
		throw new Fail("Child " + id + " is not on this account");
	}

	Kid anyKid(int aChildId) {
		if (aChildId == mGeneric.mId) return mGeneric;
		for (Account a : mAccounts.values()) {
			for (Kid k : a.mChildren) {
				if (k.mId == aChildId) return k;
			}
		}
		return null;
	}

	static int age(String aDob) {
		try {
			return Math.max(0, Period.between(LocalDate.parse(aDob.substring(0, 10)), LocalDate.now()).getYears());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	JSONObject childJson(Kid aKid, String aBase) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", aKid.mId);
		o.put("user_id", aKid.mUserId);
		o.put("name", aKid.mName);
		o.put("age", age(aKid.mDob));
		o.put("dob", aKid.mDob);
		o.put("gender", aKid.mGender);
		o.put("profile_image", new JSONObject().put("full_image_path", aBase + "/images/avatars/" + aKid.mAvatar));
		return o;
	}

	/* [Media feed] */
	boolean isLocked(JSONObject aItem) {
		String sku = aItem.optString("sku", "");
		return !sku.isEmpty() && !mPurchased.contains(sku);
	}

	JSONObject itemJson(int aItemId, Kid aKid, String aBase) throws JSONException {
		JSONObject seed = mItems.get(aItemId);
		if (seed == null) throw new Fail("Unknown media item " + aItemId);
		String type = seed.getString("type");
		JSONObject o = new JSONObject();
		o.put("id", aItemId);
		o.put("name", seed.getString("name"));
		o.put("type", type);
		o.put("mediaTypeId", seed.getString("mediaTypeId"));
		o.put("mediaUrl", seed.optString("mediaUrl", "").replace("{base}", aBase));
		o.put("mediaCategory", seed.optString("mediaCategory", ""));
		o.put("pkg", seed.optString("pkg", ""));
		o.put("sku", seed.optString("sku", ""));
		o.put("locked", isLocked(seed));
		o.put("iconUrl", aBase + ("folder".equals(type) ? "/images/folders/" : "/images/media/") + seed.getString("icon"));
		o.put("rating", rating(aKid.mId, aItemId));
		o.put("viewed", mViewed.contains(aKid.mId + ":" + aItemId));
		if (seed.has("items")) {
			JSONArray sub = new JSONArray();
			JSONArray ids = seed.getJSONArray("items");
			for (int i = 0; i < ids.length(); i++) {
				sub.put(itemJson(ids.getInt(i), aKid, aBase));
			}
			o.put("items", sub);
		}
		return o;
	}

	/** Item ids of a child's feed, folder contents included */
	Set<Integer> feedIds(Kid aKid) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (int id : aKid.mFeed) {
			ids.add(id);
			JSONArray sub = mItems.containsKey(id) ? mItems.get(id).optJSONArray("items") : null;
			for (int i = 0; sub != null && i < sub.length(); i++) {
				ids.add(sub.optInt(i));
			}
		}
		return ids;
	}

	int rating(int aChildId, int aMediaItemId) {
		Integer r = mRatings.get(aChildId + ":" + aMediaItemId);
		return r == null ? 0 : r;
	}

	/* [Photo buckets] */
	JSONObject photoJson(int aPhotoId, Kid aKid, String aBase) throws JSONException {
		JSONObject p = mPhotos.get(aPhotoId);
		JSONObject b = mBuckets.get(mPhotoBucket.get(aPhotoId));
		File f = new File(mFilesDir, p.getString("file"));
		int[] size = pngSize(f);
		JSONObject o = new JSONObject();
		o.put("media_item_id", aPhotoId);
		o.put("name", p.getString("name"));
		o.put("state", "on");
		o.put("rating", aKid == null ? 0 : rating(aKid.mId, aPhotoId));
		o.put("width", size[0]);
		o.put("height", size[1]);
		o.put("filesize", (int) f.length());
		o.put("requiredMemory", size[0] * size[1] * 4);
		o.put("new_flag", p.optBoolean("new", false) && (aKid == null || !mViewed.contains(aKid.mId + ":" + aPhotoId)));
		o.put("folder", b.getInt("id"));
		o.put("file", p.getString("file"));
		o.put("filename", p.getString("file"));
		o.put("url", aBase + "/public/media/photo/" + p.getString("file"));
		o.put("source", b.optString("source", ""));
		o.put("attribution", b.optString("attribution", ""));
		return o;
	}

	static int[] pngSize(File aFile) {
		try (RandomAccessFile raf = new RandomAccessFile(aFile, "r")) {
			raf.seek(16);
			return new int[] { raf.readInt(), raf.readInt() };
		} catch (IOException e) {
			return new int[] { 0, 0 };
		}
	}

	/* [Books] */
	JSONObject bookJson(int aBookId, String aBase) throws JSONException {
		JSONObject seed = mBooks.get(aBookId);
		if (seed == null) return null;
		String files = aBase + "/reader/files/";
		JSONObject book = new JSONObject();
		book.put("id", aBookId);
		book.put("title", seed.getString("title"));
		book.put("user_id", seed.optInt("userId"));
		JSONObject words = new JSONObject();
		JSONArray pages = new JSONArray();
		JSONArray seedPages = seed.getJSONArray("pages");
		for (int i = 0; i < seedPages.length(); i++) {
			JSONObject sp = seedPages.getJSONObject(i);
			JSONObject page = new JSONObject();
			page.put("id", sp.getInt("id"));
			page.put("attachment_id", sp.getInt("id"));
			page.put("book_id", aBookId);
			page.put("order", i);
			page.put("bg_url", files + sp.getString("bg"));
			JSONArray paragraphs = new JSONArray();
			JSONArray sps = sp.getJSONArray("paragraphs");
			for (int j = 0; j < sps.length(); j++) {
				JSONObject spp = sps.getJSONObject(j);
				String text = spp.getString("text");
				JSONObject para = new JSONObject();
				para.put("id", spp.getInt("id"));
				para.put("page_id", sp.getInt("id"));
				para.put("order", j);
				para.put("sentence_id", spp.getInt("id"));
				para.put("format", spp.optString("format", "left"));
				para.put("background_color", "rgba(255,255,255,0)");
				para.put("color", "rgb(40,40,40)");
				para.put("font_family", "sans-serif");
				para.put("font_size", 20);
				para.put("line_height", 24);
				para.put("left", 10);
				para.put("top", 10 + j * 50);
				para.put("width", 180);
				para.put("height", 40);
				JSONObject sentence = new JSONObject();
				sentence.put("id", spp.getInt("id"));
				sentence.put("text", text);
				sentence.put("abstext", text.length() > 20 ? text.substring(0, 20) : text);
				sentence.put("snd_url", files + spp.getString("sound"));
				sentence.put("attachment_id", spp.getInt("id"));
				para.put("sentence", sentence);
				paragraphs.put(para);
				// Every word of the text gets the word sound, under the word as the text spells it
				for (String w : text.split("[^A-Za-z0-9']+")) {
					if (!w.isEmpty()) words.put(w, files + "word.wav");
				}
			}
			page.put("paragraphs", paragraphs);
			pages.put(page);
		}
		book.put("all_words", words);
		book.put("pages", pages);
		return book;
	}

	/* [Helpers] */
	static int toInt(String aValue, String aName) {
		try {
			return Integer.parseInt(aValue.trim());
		} catch (RuntimeException e) {
			throw new Fail("Parameter " + aName + " must be a number, got [" + aValue + "]");
		}
	}

	static List<String> keys(JSONObject aJson) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = aJson.keys(); it.hasNext();) keys.add(it.next());
		return keys;
	}
}
