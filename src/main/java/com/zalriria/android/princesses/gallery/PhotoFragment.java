/*
 * Builds the view for one gallery page. onCreateView finds the photo's cached file, or a built-in
 * default photo when the file is missing, decodes it, registers it with BitmapManager and puts it
 * in an ImageView. Each new view also updates GalleryScreen's shared state for the photo at dImg:
 * the current image number, the rating smiley or buttons, the new marker and the caption. When a
 * network is available it also starts a page-view record. All pages share the static counters, so
 * their results depend on how many views were made before.
 */
package com.zalriria.android.princesses.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.princesses.report.PageViewHandler;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;

import java.io.File;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class PhotoFragment extends Fragment  {
	
	private static final boolean showAllPhotoFragmentDebug = false;
	
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	/**
	 * Next default photo to use, from 0 to 4, shared by all pages so that missing photos rotate
	 * through the defaults.
	 */
	public static int def_image = 0;

	/**
	 * 1-based number of the photo whose details are shown; it is read as dImg - 1 into
	 * GalleryScreen.mPhotoVector.
	 */
	public static int dImg = 1;
	/**
	 * Photo id of the open page-view record; it starts at 0.
	 */
	private static int lastViewedPhotoId;
		
	/**
	 * Number of views made so far across all pages; it decides how dImg and the current image are
	 * set.
	 */
	public static int displayCounter = 0;
	
	private final int pvSize;
	
	PageViewHandler pvh = new PageViewHandler(GalleryScreen.mContext);
	
	private Photo myPhoto;
    public int currImg;

    private void setImg(int imgPos) {
        this.currImg = imgPos;
    }
    
    public int getImg() {
        return this.currImg;
    }
    
	public PhotoFragment( Photo aPhoto, int size ) {
		this.myPhoto = aPhoto;
		this.pvSize = size;
	}
	
	/**
	 * For the system, which makes a fragment again after a rotation or a restore; onCreateView
	 * takes its photo back from the saved state.
	 */
	public PhotoFragment() {
		this( null, 0 );
	}
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		ImageView pngView = new ImageView( this.getActivity() );
		// A fragment the system made again takes its photo back from the saved state
		if ( this.myPhoto == null && savedInstanceState != null && savedInstanceState.getInt( "photo", -1 ) >= 0
				&& savedInstanceState.getInt( "photo" ) < GalleryScreen.mPhotoVector.size() )
			this.myPhoto = GalleryScreen.mPhotoVector.elementAt( savedInstanceState.getInt( "photo" ) );
		// With no photo from the constructor or from the saved state, the method returns null and
		// the pager gets no view.
		if ( this.myPhoto == null ) {
			Log.e( TAG, "Woops, the photo is null [" + this.myPhoto + "]" );
			pngView = null;
		} else {
			
			String localPath = "";

			// Photos with no URL are read by filename from the local photo directory; the others
			// from the cache path derived from their URL.
			if ( myPhoto.mUrl == null ) {
				localPath = CacheFilePath.localDir() + "/zalriria/.data/photos/" + myPhoto.mFilename;
			} else {
				localPath = CacheFilePath.localImgFilename( myPhoto.mUrl );
			}
			File fh = new File( localPath );
			
			Bitmap bitmap = null;
			if ( !fh.exists() ) {
				// Fall back to one of the built-in default photos, in rotation
				PhotoBucket.setupDefaultImages();
				
				final int[] resList = {0, 1, 2, 3, 4};
				
				// Example: for five missing photos def_image runs 0, 1, 2, 3, 4. The sixth finds
				// 5, resets to 0, uses _def_photo_0 and leaves def_image at 1.
				if (def_image < 5) {
					localPath = CacheFilePath.localDir() + "/zalriria/.data/photos/"+"_def_photo_"+ resList[def_image] +".jpg";
					def_image++;
				}
				else{
					def_image=0;
					localPath = CacheFilePath.localDir() + "/zalriria/.data/photos/"+"_def_photo_"+ resList[def_image] +".jpg";
					def_image++;
				}
				
				fh = new File( localPath );
				if ( fh.exists() )
					bitmap = BitmapFactory.decodeFile( localPath );
				
				// Decoding is tried once more before giving up; if both tries return null the
				// method returns null and no view is shown.
				if ( bitmap == null ) {
					bitmap = BitmapFactory.decodeFile( localPath );
					if ( bitmap == null ) {
						Log.e( TAG, "Bitmap is null!!" );
						return null;
					}
				} else if ( showAllPhotoFragmentDebug )
					Log.d( TAG, "We were able to load the BitMap for " + localPath );
			} else {
				if ( showAllPhotoFragmentDebug )
					Log.d( TAG, "The photo file " + localPath + " does exist");
				bitmap = BitmapFactory.decodeFile( localPath );
				if ( bitmap == null ) {
					bitmap = BitmapFactory.decodeFile( localPath );
					if ( bitmap == null ) {
						Log.e( TAG, "Bitmap is null" );
						return null;
					}
				} else if ( showAllPhotoFragmentDebug )
					Log.d( TAG, "We were able to load the BitMap for " + localPath );
			}
			
			BitmapManager.registerOrUpdateByName( myPhoto.mFile, bitmap );
			// and have the bitmap manager protect the bitmap so no re-claiming it
			BitmapManager.protectBitmap( bitmap );
			pngView.setImageBitmap( bitmap );
			if ( showAllPhotoFragmentDebug ) Log.d( TAG, "setImageBitmap(bitmap) was called on " + pngView.toString() );

			pngView.setBackgroundColor( Color.BLACK );
			
			// The first two views (counter 0 and 1) take dImg, which is 1 at start. The third view
			// (counter 2) changes neither value. From the fourth view on, the pager position + 1
			// becomes both the current image and dImg.
			if(displayCounter<2) {
                this.setImg(dImg);
                GalleryScreen.setCurrImg(this.getImg());
            }
			int imgNo = GalleryScreen.getCurrPos() + 1;
			
			// The photo displayed is the one the pager stands on (a page made two ahead cannot be
			// told from one made two behind when there are four photos)
            if( displayCounter > 2 ) {
                this.setImg(imgNo);
                GalleryScreen.setCurrImg( this.getImg() );

                dImg = imgNo;
            }
			
			displayCounter++;
			
			// No page-view record when the network speed setting is null or "none"; otherwise
			// viewing of the dImg photo starts, which needs a numeric mMediaItemId.
			if ( GalleryActivity.mPrefs.networkSpeed() == null
    				|| GalleryActivity.mPrefs.networkSpeed().equalsIgnoreCase("none")); 
    		else {
    			this.startViewingPhoto(Integer.parseInt( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mMediaItemId ) );
    		}
			
			// Ratings 1 to 4 show the smiley for button rating - 1, undoing the which + 1 stored
			// by GalleryActivity.onClick; 0 and any other value show all buttons.
			if ( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mRating != 0 && GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mRating < 5 
    				&& GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mRating > -1) {
    			GalleryScreen.showSmiley( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mRating - 1);
    		}
    		else
    		{
    			GalleryScreen.showAllButtons();
    		}
			
			// Photos flagged new show the new button and get 1 at their index in
			// GalleryScreen.positions.
			if ( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mNewFlag )
    		{
    			GalleryScreen.showNewButton();
    			GalleryScreen.positions[dImg - 1] = 1;
    		} else {
    			GalleryScreen.hideNewButton();
    		}
			
			
			// caption text
    		// If the attribution is set and it doesn't match the mSource
    		String caption = "";
    		// Example: name A, source S and attribution T give "A (S: T)". Attribution s, which
    		// matches S ignoring case, gives "A (S)". A null source or attribution gives "A".
    		if ( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mAttribution != null 
    				&& GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mSource != null ) {
    			
    			if ( !StringUtils.equalsIgnoreCase( GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mSource, GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mAttribution ) )
    				caption = GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mName + " (" + GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mSource + ": " + GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mAttribution + ")";
    			else
    				caption = GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mName + " (" + GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mSource + ")";
    		}
    		else
    			caption = GalleryScreen.mPhotoVector.elementAt( dImg - 1 ).mName;

    		GalleryScreen.setTextView( caption );
        }
		return pngView;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always writes one entry, so the saved bundle is never empty; "photo" is the index of
        // the photo shown, for a fragment the system makes again.
        outState.putBoolean("dummy", true);
        // indexOf gives -1 when myPhoto is null or not in the list, and the range check in
        // onCreateView rejects that value.
        outState.putInt("photo", GalleryScreen.mPhotoVector.indexOf(myPhoto));
    }
    
	/**
	 * Starts a record only for a photo id different from the last one, closing the previous record
	 * first, so rebuilding a page for the same photo does not restart its record.
	 */
	public void startViewingPhoto(int photoId) {
		if ( lastViewedPhotoId != photoId ) {
			this.endViewing();
			lastViewedPhotoId = photoId;
			PageViewHandler pvh = new PageViewHandler(GalleryScreen.mContext);
			pvh.startViewing("photo", photoId );
		}
	}
	
	public void endViewing() {
		PageViewHandler pvh = new PageViewHandler(GalleryScreen.mContext);
		pvh.endViewing();
		pvh.close();
	}
	
}
