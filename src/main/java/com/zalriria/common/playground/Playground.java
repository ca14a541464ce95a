package com.zalriria.common.playground;

import android.content.Context;
import android.util.Log;

import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

//**************************************************
//Class Playground = list of items, etc. Not an object, but is a set of data
//**************************************************
public class Playground extends HashMap<String, Object> 
{  
	//---  Constant Values -----------------------------
	public static final String TAG = "DEBUG -- Playground";
	
	//---  Constant Values -----------------------------
	public static final String KEY_PLAYPACK_ID				= "playpackId";
	//----------
	public static final String KEY_PLAYGROUND_ID            = "id";
	public static final String KEY_PLAYGROUND_ITEMS         = "data";

	//---  Aggregate Values ----------------------------
	private String mId       = null;
	
	//---  Local Variables -----------------------------
	private Context mContext = null;
	private Preferences mPrefs = null;
	
	private Vector<Item> mTempItemVector  = null; 
	
	//---  Initializing Code ---------------------------
	public Playground(Context aContext) {
		mContext = aContext;
		mPrefs = new Preferences(aContext);
	}
	//----------------------------------
	public Playground(PlaygroundActivity aContext, String id){
		mId = id;
	    this.id(id);
	    mContext = aContext;
	    mPrefs = new Preferences(aContext);
	}
	
	//---  Property Getters/Setters --------------------
	//----------------------------------
	public String id() { return (String) this.get(Playground.KEY_PLAYGROUND_ID); }
	public void id(String val) { this.put(Playground.KEY_PLAYGROUND_ID, val); }
	//----------------------------------
	public int playpackID() {
		// An absent playpack id reads as 0.
		if(this.get(Playground.KEY_PLAYPACK_ID) != null)
			return (Integer) this.get(Playground.KEY_PLAYPACK_ID);
		return 0;
	}
	public void playpackID(int val) { this.put(Playground.KEY_PLAYPACK_ID, val); }
	//----------------------------------
	public Vector<Item> items() { return (Vector<Item>) this.get(Playground.KEY_PLAYGROUND_ITEMS); }
	public void items(Vector<Item> val) { this.put(Playground.KEY_PLAYGROUND_ITEMS, val); }
	//----------------------------------
	public Item itemAt(int n) { return this.items().get(n); }

	//---  Parse Code ----------------------------------
	//----------------------------------
	public void init() { 
		mTempItemVector = new Vector<Item>();
		this.items(mTempItemVector);
	}
	//----------------------------------
	public boolean parse(String aJson)
	{
		boolean parsedStatus = false;
		// Runs before the try so items() is an empty vector even when parsing fails or the input
		// is null.
		this.init();
	    try {
	    	//----------
	    	if(aJson == null) {
                Log.e(TAG, "Playground JSON is NULL");
	    		// Null input counts as success and leaves no items.
	    		return true;
	    	}
	    	
            JSONObject container = new JSONObject(aJson);
            // A missing "data" array throws, so parse returns false with items left empty.
            JSONArray data = container.getJSONArray(Playground.KEY_PLAYGROUND_ITEMS);
            
            StringBuilder builder = new StringBuilder(aJson);
            // The id is read from the top-level object only; the items carry ids of their own.
            if(container.has(Playground.KEY_PLAYGROUND_ID)){
            	this.id(container.getString(Playground.KEY_PLAYGROUND_ID));
            }
            
            // The playpack id's presence is checked in the raw text as a quoted key. Index 0 cannot
            // match because the object opens with a brace, so a found key is always past 0.
            if(builder.indexOf("\"" + Playground.KEY_PLAYPACK_ID + "\":") > 0){
            	this.playpackID(container.getInt(Playground.KEY_PLAYPACK_ID));
            }
            
            for(int i = 0; i < data.length(); i++){
				mTempItemVector.add(new Item(mContext, data.getJSONObject(i)));
			}
            for(Item item : mTempItemVector){
            	// The context must implement ItemDelegate. Otherwise the cast throws and parse
            	// returns false, though the items are already added.
            	item.setDelegate((ItemDelegate)(mContext));
            }
            
            // Cache JSON to Preferences
            JSONObject cache = new JSONObject();
            // The cache stores the playground's id: the one read from the JSON, else the one
            // given at construction.
            cache.accumulate(Playground.KEY_PLAYGROUND_ID, this.id());
            cache.accumulate(Playground.KEY_PLAYGROUND_ITEMS, data);
            mPrefs.playgroundJson(cache.toString());
            
	        // This is the same vector set by init(), put again under the items key.
	        this.items(mTempItemVector);
	        parsedStatus = true;
	    } catch(Exception e) {
	    	//----------
	    	Log.d(TAG, "Exception while loading [" + e.getMessage() + "]");
	    	e.printStackTrace();
	    } catch(OutOfMemoryError e) {
	    	//----------
	    	Log.e(TAG, "Out of Memory");
	    	System.gc();
	    }
		return parsedStatus;
	}

}
