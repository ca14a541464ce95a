/*
 * Hosts the photo gallery. onCreate reads a bucket id from the launching intent and fetches that
 * PhotoBucket. If the bucket holds photos, it builds a GalleryScreen for it, with this activity as
 * delegate of both the bucket and the screen. The bucket later calls onBucketComplete or
 * onBucketFailed, which either show the screen or finish the activity. Rating taps arrive in
 * onClick, which edits the current photo in GalleryScreen's shared static photo list and, when a
 * network is available, sends the rating to the server.
 */
package com.zalriria.android.princesses.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.server.ServerSessionSingletonDelegate;
import com.zalriria.android.princesses.server.Singleton;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.photo.PhotoBucketFetchDelegate;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.ClassUtils;

public class GalleryActivity extends FragmentActivity implements BackButtonDelegate,
		GalleryScreenDelegate, PhotoBucketFetchDelegate, ServerSessionSingletonDelegate {

	private static final boolean showAllGalleryActivityDebug = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private GalleryScreen mGalleryScreen = null;
	/**
	 * Static so that PhotoFragment can read the network speed setting; every onCreate sets it
	 * anew, and PhotoFragment needs it set before any page is built.
	 */
	public static Preferences mPrefs = null;
	int flag = 0;
	/**
	 * Bucket for the requested id, or null when the fetch reported failure; the bucket callbacks
	 * read its photo count.
	 */
	public PhotoBucket myBucket = null;
	public ArrayList<PhotoBucket> buckets = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "ENTER onCreate()" );
				
        mPrefs = new Preferences( this );
		
		// Get the photo bucket that we're supposed to load
		Intent intent = getIntent();
		Bundle xtras = intent.getExtras();

		// Bucket 3 is used when the intent has no extras. A missing key gives null, which parseInt
		// rejects, so that case and any non-numeric value also fall back to 3 below.
		String idStr = "3";
		if (xtras != null) {
			idStr = xtras.getString("fetchPhotoFeedId");
		}

		if ( showAllGalleryActivityDebug ) Log.d(TAG, "Trying to fetch photo bucket [" + idStr + "]");
		
		int id;
		try {
			id = Integer.parseInt(idStr);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Did not receive valid Photo Bucket id [" + idStr + "]");
			id = 3;
		}

		// Creates the local photo directory from which PhotoFragment reads cached and default
		// photos.
		String lDir = CacheFilePath.localDir() + "/zalriria/.data/photos";
		File fh = new File(lDir);
		fh.mkdirs(); // in case it does not exist
		
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "fetching photo buckets from server");
		myBucket = getPhotoBucket(id);
		
		if (myBucket == null)
			Log.e(TAG, "what the hell! myBucket is null!!");
		else 
			if ( showAllGalleryActivityDebug ) Log.d(TAG, "my Bucket is made . . . [" + myBucket.mPhotoVector.size() + "]");
				
		// The screen is built only for a bucket with at least one photo; otherwise the user sees
		// the error text, the activity finishes and mGalleryScreen stays null.
		if ( myBucket!=null && myBucket.mPhotoVector != null && myBucket.mPhotoVector.size() > 0) {
			if ( showAllGalleryActivityDebug ) Log.d(TAG, "Setup the bucket delegate and create Gallery");
			myBucket.setDelegate(this);

			if ( showAllGalleryActivityDebug ) Log.d("GalleryActivity" , "onCreate. If we have enough photos.");
			mGalleryScreen = new GalleryScreen(this);
			mGalleryScreen.photoBucket(myBucket);
			mGalleryScreen.screenInit();

			mGalleryScreen.setDelegate(this);
			if ( showAllGalleryActivityDebug ) Log.d("GalleryActivity", "mGalleryScreen.setDelegate.");
		} else {
			Toast.makeText(getBaseContext(), getString(R.string._error_phrase_1100), Toast.LENGTH_LONG).show();
			Log.e(TAG, getString(R.string._error_phrase_1100));
			this.finish();
		}
	}

	/**
	 * Shows the screen once the bucket is ready; with no screen built there is nothing to show, so
	 * the activity finishes.
	 */
	private void switchToGalleryView() {
		if ( showAllGalleryActivityDebug )
		{
			Log.d( TAG, "Enter switchToGalleryView()" );
		}

		if (mGalleryScreen != null) {
			if ( showAllGalleryActivityDebug ) Log.d(TAG, "Gallery screen does exist. . . calling mGalleryScreen.show()");
			mGalleryScreen.show();
		} else {
			Log.e(TAG, "Gallery Screen is null!!");
			this.finish();
		}

	}

	private void bailOut() {
		Log.e(TAG, "Bailing out . . . ");
		this.finish();
	}

	/**
	 * Returns null rather than a partly filled bucket when fetchPhotoBucket reports false.
	 */
	private PhotoBucket getPhotoBucket(int which) {
		PhotoBucket ret = new PhotoBucket(this);
		if (!ret.fetchPhotoBucket(which))
			ret = null;
		return ret;
	}

	/**
	 * Shows the spinner while leaving and sets the shared PhotoBucket.pCount back to 0 before
	 * finishing.
	 */
	@Override
	public void onBackButton() {
		if (mGalleryScreen != null)
			mGalleryScreen.showSpinner();

		PhotoBucket.pCount = 0;
		this.finish();
	}

	/**
	 * which is the index of the pressed rating button; ratings are stored as which + 1 so that 0
	 * can mean not rated.
	 */
	@Override
	public void onClick(int which) {

		if ( showAllGalleryActivityDebug ) Log.d("GalleryActivity", "onClick starting ! " );
		
		// getCurrImg is 1-based, because PhotoFragment sets it from dImg or the pager position +
		// 1, so 1 is subtracted to index the vector.
		int imgPos = GalleryScreen.getCurrImg() -1;

		if ( showAllGalleryActivityDebug ) Log.d("GalleryActivity", "purplePicarb: " + mPrefs.networkSpeed() + " - " );

		// Example with which = 2: an unrated photo gets rating 3 and its smiley. Pressing the same
		// button again finds 3 == 2 + 1, so the rating goes back to 0 and all buttons return.
		// Pressing another button replaces the rating.
		if (GalleryScreen.mPhotoVector.elementAt(imgPos).mRating == 0) {
			// 0 : not rated
			GalleryScreen.showSmiley(which);
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = which + 1;
		}

		else if (GalleryScreen.mPhotoVector.elementAt(imgPos).mRating == which + 1) {
			GalleryScreen.showAllButtons();
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = 0;
		}

		else {
			GalleryScreen.showSmiley(which);
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = which + 1;
		}

		// No server call when the network speed setting is null or "none"; the rating is still
		// kept in the local photo object.
		if (mPrefs.networkSpeed() == null
				|| mPrefs.networkSpeed().equalsIgnoreCase("none"));
		else {
			Photo photo = GalleryScreen.mPhotoVector.elementAt(imgPos);

			Singleton session = new Singleton(this);
			session.ratePhoto(Integer.parseInt(photo.mMediaItemId),
							photo.mRating);
		}
	}
	
	/**
	 * Releases the screen only when the activity is finishing, not on an ordinary pause from which
	 * it may resume.
	 */
	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first
		
		if ( this.isFinishing() && mGalleryScreen != null ) {
			if( showAllGalleryActivityDebug ) Log.d(TAG, "called in the 'isFinishing' state now doing a release");
			mGalleryScreen.release();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "GalleryScreen died, must have hit back button: [" + mGalleryScreen + "]");
	}

	@Override
	public void onSuccess(String aJson) {
	}

	@Override
	public void onFailure(String aJson) {
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "received a failure Json feed response  3" + aJson);
	}

	// PhotoBucketFetchDelegate
	@Override
	public void onBucketComplete() {
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "Bucket was successfully fetched.");
		if ( showAllGalleryActivityDebug ) Log.d(TAG, "bucket done: " + myBucket.mPhotoVector.size()
				+ " photos in your Bucket");

		switchToGalleryView();

		if ( showAllGalleryActivityDebug ) Log.d(TAG, this.getClass().getSimpleName() + ".onBucketComplete was called");
	}

	@Override
	public void onBucketFailed() {
		/*
		 * If we have at least 6 photos, still ok otherwise there is a bigger
		 * problem
		 */
		Log.e(TAG, "Our bucket failed, we have [" + myBucket.mPhotoVector.size() + "] photos, but we have an error in the fetch file task!");

		if (myBucket.mPhotoVector.size() >= 6) {
			switchToGalleryView();
		} else {
			// we cannot continue on so forced, to bail out
			bailOut();
		}

	}

	@Override
	public void onSuccess(int function, Object extra) {
		switch (function) {
		default:
			break;
		}
	}

	@Override
	public void onError(String msg) {
		Log.e(TAG, "Error executing a server call from Gallery [" + msg + "]"); 
	}

}
