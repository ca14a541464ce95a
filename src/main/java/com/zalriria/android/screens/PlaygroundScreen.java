/*
 * Builds the playground view for a PlaygroundActivity and owns its logo bitmap. The constructor
 * inflates the playground layout, finds the pager and spinner in it, turns off the status bar,
 * decodes a logo picked by the version code that PlaygroundIdentityWrangler reports, registers and
 * protects that bitmap with BitmapManager, and pins it to the bottom-left corner at a height from
 * logoHeight(). Callers then reach the layout and pager through the getters and setters and toggle
 * the spinner while work runs. unBind() belongs at the end of the screen's life: it unprotects and
 * recycles the logo and empties and drops the pager, and a recycled Bitmap can no longer be drawn.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.zalriria.SDKConfig;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.StatusBarManager;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds one inflated playground layout; nothing here attaches it to a window, so the activity has
 * to add getPlaygroundLayout() to its own view hierarchy.
 */
public class PlaygroundScreen {

    //-------------------------------------------------------------------------
    // Globals
    //-------------------------------------------------------------------------
    public static boolean DEBUG = false;
    /**
     * Built per instance from getClass(), so the tag reads "DEBUG -- PlaygroundScreen", or carries
     * a subclass's short name if one is instantiated.
     */
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

    /**
     * Each instance keeps its own logo, and unBind() releases this instance's bitmap.
     */
    public Bitmap mLogoBitmap = null;

    //-------------------------------------------------------------------------
    // User Interface Elements
    //-------------------------------------------------------------------------
    PlaygroundActivity mContext = null;
    /**
     * Copied once from the activity's static field, so later changes to that static do not reach
     * this screen.
     */
    Preferences mPrefs = null;
    /**
     * Stays null if the context is null or inflation fails, and every method that touches it
     * checks for that first.
     */
    RelativeLayout mPlaygroundLayout = null;

    //-------------------------------------------------------------------------
    // Screen Sizing
    //-------------------------------------------------------------------------
    ScreenDimensions mScreenDimensions = null;

    //-------------------------------------------------------------------------
    // Book Handler
    //-------------------------------------------------------------------------
    ViewPager mViewPager = null;

    //-------------------------------------------------------------------------
    // Framework Elements
    //-------------------------------------------------------------------------
    public ProgressBar mProgressBar = null;
    public boolean inMiddleOfAnimation=false;

    //-------------------------------------------------------------------------
    // Setup the Playground Screen
    //-------------------------------------------------------------------------
    public PlaygroundScreen(PlaygroundActivity aContext) {

        // Set a reference to the parent to be able to call it.
        mContext = aContext;
        // Read before the null check, so the activity's static preferences must already be set;
        // the device-key test further down calls mPrefs.deviceKey(), and only OutOfMemoryError is
        // caught there.
        mPrefs = PlaygroundActivity.mPrefs;

        // The new SDKConfig is not kept; only the work its constructor does with the activity
        // matters here.
        new SDKConfig(aContext);

        // With a null activity every view field stays null, so the getters return null and
        // showSpinner, hideSpinner and invalidate quietly do nothing.
        if(mContext!=null) {

            // Shared with the activity rather than measured here; logoHeight() reads it, so it has
            // to be assigned before the layout params are built.
            mScreenDimensions = mContext.mScreenDimensions;

            //-------------------------------------------------------------------------
            // Make sure that the BitmapFactory options are set correctly
            //-------------------------------------------------------------------------
            try {


                //-------------------------------------------------------------------------
                // Inflate the XML so we can find the RelativeLayout and add it to the View
                //-------------------------------------------------------------------------
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the layout is detached until the activity adds it
                // somewhere.
                mPlaygroundLayout = (RelativeLayout) inflater.inflate(R.layout.playground, null);
                // Stays null if the layout has no view with this id, and the spinner methods then
                // do nothing.
                mProgressBar = (ProgressBar) mPlaygroundLayout.findViewById(R.id.playgroundSpinnerAnimation);


                //-------------------------------------------------------------------------
                // Disable the status bar
                //-------------------------------------------------------------------------
                StatusBarManager sbm = new StatusBarManager(mContext);
                // Nothing in this class turns the status bar back on.
                sbm.disable();


                //-------------------------------------------------------------------------
                // Bitmap decode options
                //-------------------------------------------------------------------------
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // Lets the decoder scale the drawable to the screen density when the drawable's
                // density differs from it.
                opts.inScaled         = true;
                // Allows the system to reclaim the decoded pixels under memory pressure on
                // platform versions that honor this flag.
                opts.inPurgeable      = true;
                // A sample size of 2 halves each dimension, so a 400x200 drawable decodes to
                // 200x100, a quarter of the pixels.
                opts.inSampleSize     = 2;

                //-------------------------------------------------------------------------
                // Pager that holds the pages
                //-------------------------------------------------------------------------
                mViewPager = (ViewPager) mPlaygroundLayout.findViewById(R.id.pager);


                //-------------------------------------------------------------------------
                // Logo image view
                //-------------------------------------------------------------------------
                final ImageView logo   = new ImageView(mContext);

                //-------------------------------------------------------------------------
                // Pick the logo by version code here so that we can clear it later
                //-------------------------------------------------------------------------
                final PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
                // The version code must match one of these values exactly; some codes share a
                // drawable, such as 344 and 348, or 346 and 353.
                if(mPIW.versionCodeHelper()==344) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_dr, opts);
                } else if(mPIW.versionCodeHelper()==345) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_mowgli, opts);
                } else if(mPIW.versionCodeHelper()==346) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_farm_animals, opts);
                } else if(mPIW.versionCodeHelper()==347) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_sea_world, opts);
                } else if(mPIW.versionCodeHelper()==348) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_dr, opts);
                } else if(mPIW.versionCodeHelper()==350) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_oceantales, opts);
                } else if(mPIW.versionCodeHelper()==352) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_world_of_oo, opts);
                } else if(mPIW.versionCodeHelper()==353) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_farm_animals, opts);
                } else if(mPIW.versionCodeHelper()==355) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_prof_noggin, opts);
                } else if(mPIW.versionCodeHelper()==357) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_coyote, opts);
                } else if(mPIW.versionCodeHelper()==359) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_bumblz, opts);
                } else if(mPIW.versionCodeHelper()==360) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_pre_bot, opts);
                } else if(mPIW.versionCodeHelper()==361) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_pixel_pops, opts);
                } else if(mPIW.versionCodeHelper()==362) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_lovi_dovi, opts);
                } else if(mPIW.versionCodeHelper()==363) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_ali_the_fox, opts);
                } else if(mPIW.versionCodeHelper()==364) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_brightstart, opts);
                } else if(mPIW.versionCodeHelper()==365) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_geotoys, opts);
                } else if(mPIW.versionCodeHelper()==366) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_gamemasters, opts);
                } else if(mPIW.versionCodeHelper()==367) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_lincoln_logs, opts);
                } else if(mPIW.versionCodeHelper()==368) {
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_public_zoo, opts);
                } else {
                    // Any code not listed, including gaps in the sequence such as 349 or 351, gets
                    // this default logo.
                    mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_with_r, opts);
                }

                // The key is a fixed literal, so every instance registers its logo under the same
                // name.
                BitmapManager.registerOrUpdateByName("PlaygroundBackground_Logo", mLogoBitmap);
                // Paired with unProtectBitmap in unBind(), which runs just before the bitmap is
                // recycled.
                BitmapManager.protectBitmap(mLogoBitmap);

                // Logged only while the static DEBUG flag is true, and the flag is shared by every
                // instance.
                if(DEBUG) Log.i(TAG, "Registering LogoBitmap [" + mLogoBitmap +"]");
                logo.setImageBitmap(mLogoBitmap);
                // Width wraps the image and height comes from logoHeight(); on a 1280x800 screen
                // that gives 800/10 = 80 pixels.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, logoHeight());
                // Together with the next rule this anchors the logo in the bottom-left corner of
                // the playground layout.
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // kludge for Tabeo: smaller negative margin on xlarge landscape layouts
                //
                if((StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo"))){

                    // Inflated only to read its root tag, which resource qualifiers can vary per
                    // configuration; this view is never attached.
                    RelativeLayout unit = (RelativeLayout) inflater.inflate(R.layout.page_size, null);
                    // A missing layout or tag falls through to the -40 margin, the same value
                    // other devices get.
                    if(unit!=null && unit.getTag()!=null && unit.getTag().toString().contains("xlarge-land")) {
                        // Margins are in raw pixels, so on an xlarge landscape layout the logo's
                        // left edge sits 25 pixels past the parent's left edge.
                        param.setMargins(-25, 0, 0, 0);
                    } else {
                        param.setMargins(-40, 0, 0, 0);
                    }
                } else {
                    // Devices whose key lacks the substring always get the -40 pixel offset.
                    param.setMargins(-40, 0, 0, 0);
                }

                // The 20-pixel left padding offsets the negative margin: with a -40 margin the
                // view starts 40 pixels off the edge, and the image inside starts 20 pixels off.
                logo.setPadding(20, 0, 0, 0);
                logo.setLayoutParams(param);

                // Added last, so it is drawn above the children inflated from XML, including the
                // pager.
                mPlaygroundLayout.addView(logo);

            } catch (OutOfMemoryError e) {
                // If the decode runs out of memory, every field assigned before it keeps its
                // value, while mLogoBitmap stays null and the logo view is never added.
                Log.e(TAG, "OUT OF MEMORY ADDING THE BACK ARROW! [" + e + "]");
            }

        } else {
            // No layout is built, so a caller that uses getPlaygroundLayout() gets null.
            Log.e(TAG, "Context cannot be null!");
        }

    }

    //---------------------------------------------------------------------
    // Set Back Button Delegate (no-op)
    //---------------------------------------------------------------------
    public void setBackButtonDelegate(BackButtonDelegate aDelegate) {
    }

    //-------------------------------------------------------------------------
    // The height of the Logo, based on the screen size
    //-------------------------------------------------------------------------
    private int logoHeight() {
        // Returned as-is when no screen dimensions are available, for example when the activity
        // was null.
        int ret = 10;

        // Figure out the size of the screen and then return that as the size of the Logo.
        if(mScreenDimensions!=null) {

            // Every case in this branch and the next one uses height / 10, so for widths of 1024
            // and up density has no effect: 1024x600 gives 60.
            if(mScreenDimensions.mScreenWidth>=1280) {

                // The density only picks a case, and all the cases compute the same value.
                switch(mContext.mScreenDensity) {
                    case DisplayMetrics.DENSITY_LOW:    { // 120
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_MEDIUM: { // 160
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_HIGH:   { // 240
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_XHIGH:   { // 320
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    default: {
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                }
            } else if(mScreenDimensions.mScreenWidth>=1024) {

                switch(mContext.mScreenDensity) {
                    case DisplayMetrics.DENSITY_LOW:    { // 120
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_MEDIUM: { // 160
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_HIGH:   { // 240
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    case DisplayMetrics.DENSITY_XHIGH:   { // 320
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                    default: {
                        ret = mScreenDimensions.mScreenHeight/10;
                        break;
                    }
                }
            } else {

                // Narrower screens get a slightly smaller logo: on 800x480 the height is 480 /
                // 10.5 = 45.7, truncated to 45.
                switch(mContext.mScreenDensity) {
                    case DisplayMetrics.DENSITY_LOW:    { // 120
                        // Divides in floating point and then truncates toward zero when casting
                        // back to int.
                        ret = (int) ((float)mScreenDimensions.mScreenHeight / 10.5);
                        break;
                    }
                    case DisplayMetrics.DENSITY_MEDIUM: { // 160
                        ret = (int) ((float)mScreenDimensions.mScreenHeight / 10.5);
                        break;
                    }
                    case DisplayMetrics.DENSITY_HIGH:   { // 240
                        ret = (int) ((float)mScreenDimensions.mScreenHeight / 10.5);
                        break;
                    }
                    case DisplayMetrics.DENSITY_XHIGH:   { // 320
                        ret = (int) ((float)mScreenDimensions.mScreenHeight / 10.5);
                        break;
                    }
                    default: {
                        ret = (int) ((float)mScreenDimensions.mScreenHeight / 10.5);
                        break;
                    }
                }
            }
        }

        return ret;
    }

    //-------------------------------------------------------------------------
    // Currently working ViewPager
    //-------------------------------------------------------------------------
    public ViewPager getViewPager() {
        // Returns null after unBind() has run, or when construction never reached the pager
        // lookup.
        return mViewPager;
    }

    /**
     * A pager set here is the one unBind() later empties and releases.
     */
    public void setViewPager(ViewPager aViewPager) {
        mViewPager = aViewPager;
    }

    //-------------------------------------------------------------------------
    // Screen Invalidation
    //-------------------------------------------------------------------------
    public void invalidate() {
        // Only requests a redraw of the layout; nothing happens before the layout exists.
        if(mPlaygroundLayout!=null) {
            mPlaygroundLayout.invalidate();
        }
    }

    public RelativeLayout getPlaygroundLayout() {
        return mPlaygroundLayout;
    }

    public void setPlaygroundLayout(RelativeLayout aLayout) {
        mPlaygroundLayout = aLayout;
    }

    //-------------------------------------------------------------------------
    // Spinner Management
    //-------------------------------------------------------------------------

    public void showSpinner() {
        // Makes the spinner visible again after hideSpinner().
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE takes the spinner out of layout entirely, rather than only hiding it and keeping its
     * space.
     */
    public void hideSpinner() {
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------
    // Unbind the screen
    //-------------------------------------------------------------------------
    public void unBind() {
        // Logged on every call, whatever state the screen is in.
        Log.d(TAG, "Unbinding Playground Screen");

        // Undoes the protection from the constructor before recycle, mirroring that order in
        // reverse.
        BitmapManager.unProtectBitmap(mLogoBitmap);
        BitmapManager.recycleBitmap(mLogoBitmap);

        Log.d(TAG, "Flushing the ViewPager");
        if(mViewPager!=null) {
            // Frees any cached drawing of the pager before its pages are detached.
            mViewPager.destroyDrawingCache();
            // Detaches every page view from the pager.
            mViewPager.removeAllViews();
            // Clearing the field makes getViewPager() return null afterwards and lets a second
            // unBind() skip this block.
            mViewPager = null;
        }

        Log.d(TAG, "Done UnBinding");

    }

}
