/*
 * Builds a back button for the app's screens and places it in the bottom-right of whichever
 * container an apply overload receives. Construction only records the context, which must be an
 * Activity, and recomputes the shared static size from the display. The first apply call creates
 * the Button through newButton, which decodes three images into a state background and wires
 * clicks to the delegate. The ViewGroup overloads add the button to the given layout and record it
 * in mBase, while the WebView and VideoView overloads add it to the activity's content root and
 * record the view in mViewBase. release uses those two fields to detach the button, then recycles
 * the decoded bitmaps.
 */
package com.zalriria.android.backbutton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalriria.android.activities.PhotoActivity;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.book.BookActivity;
import com.zalriria.android.dialogs.AlertDialogFragment;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.gallery.GalleryActivity;
import com.zalriria.android.princesses.kidbook.KidbookActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.registration.RegistrationActivity;
import com.zalriria.android.princesses.search.SearchActivity;
import com.zalriria.android.princesses.video.VideoActivity;
import com.zalriria.android.princesses.vimeo.VimeoActivity;
import com.zalriria.android.princesses.web.WebActivity;
import com.zalriria.android.princesses.youtube.YouTubeActivity;

import org.apache.commons.lang.ClassUtils;

/**
 * Wraps one Button whose background switches between pressed, focused and disabled images, and
 * reports clicks to a BackButtonDelegate. The size is static, so all instances share it; each
 * instance keeps its own bitmaps.
 */
public class BackButton 
{
	/**
	 * Log tag built from the runtime class's short name, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/**
	 * Read at click time, so it may be set before or after apply; while null, clicks do nothing.
	 */
	BackButtonDelegate					mDelegate			= null;
	/**
	 * Container from a LinearLayout, FrameLayout or RelativeLayout apply call; remove and release
	 * detach the button from it.
	 */
	public ViewGroup						mBase				= null;
	/**
	 * View from a WebView or VideoView apply call; release checks only that it is non-null, then
	 * searches the content root for the button.
	 */
	View									mViewBase			= null;
	Drawable 						 	mArrowDrawable		= null;
	/**
	 * Must be an Activity, because createBackButton, release and the WebView and VideoView
	 * overloads cast it.
	 */
	Context								mContext			= null;
	/**
	 * Created on the first apply call and reused by later ones, so each apply moves the same
	 * Button.
	 */
	public Button								mButton				= null;
	Display									display				= null;
	/**
	 * This instance's decodes. Each newButton call overwrites all three slots, so the array holds
	 * only the latest decode.
	 */
	Bitmap[]							mBitmaps			= new Bitmap[3];

	int screenWidth;
	
	/**
	 * Shared by all instances and overwritten by every construction, so a button applied later
	 * takes the size from the newest instance or the last setSize call.
	 */
	public static int mWidth  = 50;
	public static int mHeight = 50;


	public BackButton(PhotoActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(BookActivity aContext)
	{
		createBackButton(aContext);
	}

	/**
	 * Uses the fragment's mContext field, which must hold an Activity for the cast in
	 * createBackButton to succeed.
	 */
	public BackButton(AlertDialogFragment aContext)
	{
		createBackButton(aContext.mContext);
	}



	public BackButton(GalleryActivity aContext)
	{
		createBackButton(aContext);
	}


	public BackButton(KidbookActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(PlaygroundActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(RegistrationActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(SearchActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(VideoActivity aContext)
	{
		createBackButton(aContext);
	}


	public BackButton(VimeoActivity aContext)
	{
		createBackButton(aContext);
	}

	public BackButton(WebActivity aContext)
	{
		createBackButton(aContext);
	}
	public BackButton(YouTubeActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public void createBackButton(Context aContext)
	{
		this.mContext = aContext;
		

	      Display display = ((Activity) this.mContext).getWindowManager().getDefaultDisplay();

	      // Constructed only for its side effect; the instance is not kept before sdkVersion() is
	      // read.
	      new SDKConfig(mContext);
	      Point size = new Point();
	      // Below version 11 the separate width and height getters are read; from 11 on, getSize
	      // fills the point.
	      if (SDKConfig.sdkVersion() < 11)
	      {
		      size.x = display.getWidth();
		      size.y = display.getHeight();
	      } 
	      else
	      {
	    	  display.getSize(size);
	      }
	      // Button size is derived from a third of the longer screen side
	      int screenWidth = (size.x > size.y ? size.x : size.y) / 3;


	      // With a 1280x800 display: 1280 / 3 = 426, 426 * 0.22 = 93.72 truncated to 93, plus 10
	      // gives 103 pixels, used for both sides so the button is square.
	      BackButton.mWidth = ((int)(screenWidth *0.22)) + 10; 
	      BackButton.mHeight = BackButton.mWidth;
	}
	
	/**
	 * Replaces only the context; the shared size and any button already built keep what the
	 * earlier context produced.
	 */
	public void setContext(PlaygroundActivity aContext)
	{
		this.mContext = aContext;

	}

	public void setDelegate(BackButtonDelegate aDelegate)
	{
		this.mDelegate = aDelegate;
	}

	/**
	 * Changes the size for every instance's later apply calls; buttons already placed keep their
	 * layout params, and the next construction overwrites these values.
	 */
	public void setSize(int aWidth, int aHeight)
	{
		
		BackButton.mWidth = aWidth; 
		BackButton.mHeight = aHeight;
	}

	/**
	 * Detaches the button and recycles this instance's bitmaps. A button added through
	 * addContentView is a direct child of the content root and is removed from it.
	 */
	public void release()
	{
		// The button stays in mButton after this branch, so a later apply can add it again.
		if (this.mBase != null)
		{
			this.mBase.removeView(this.mButton);
			this.mBase = null;
		}
		
		if (this.mViewBase != null)
		{
			// The loop compares each direct child of the content root with the button by identity,
			// which matches a button added through addContentView.
			ViewGroup rootView = (ViewGroup) ((Activity) this.mContext).findViewById(android.R.id.content);
			for (int i=0; i< rootView.getChildCount(); i++)
			{
				if (rootView.getChildAt(i) == this.mButton)
				{
					rootView.removeView(this.mButton);
					this.mButton = null;
					this.mBase = null;
				}
			}
		}

		
		// Slots still null, because newButton never ran or a decode failed, are skipped.
		for (Bitmap b : mBitmaps)
		{
			if (b!=null) 
			{
				BitmapManager.recycleBitmap(b);
			}
		}
	}

	/**
	 * Detaches without clearing mBase or the button, so apply can re-add it; a button placed with
	 * addContentView is not touched here.
	 */
	public void remove()
	{
		if (this.mBase != null)
		{
			this.mBase.removeView(this.mButton);
		}
	}

	/**
	 * Bottom-aligned with weight 1; the explicit width and height then replace the WRAP_CONTENT
	 * values, and the margins are 20 px on the right and 5 px at the bottom.
	 */
	public void apply(LinearLayout base)
	{
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mBase = base;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1f;
		layoutParams.gravity = Gravity.BOTTOM;
		
		layoutParams.height = BackButton.mHeight;
		layoutParams.width = BackButton.mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		this.mButton.setLayoutParams(layoutParams);
		// addView throws IllegalStateException for a view that still has a parent, so any earlier
		// placement is undone first.
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		base.addView(this.mButton);	
	}
	

	/**
	 * Pins the button to the frame's bottom-right corner with the same 20 px right and 5 px bottom
	 * margins.
	 */
	public void apply(FrameLayout base)
	{
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mBase = base;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = (Gravity.BOTTOM | Gravity.RIGHT);		
		layoutParams.height = BackButton.mHeight;
		layoutParams.width = BackButton.mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		this.mButton.setLayoutParams(layoutParams);
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		base.addView(this.mButton);	
	}

	
	/**
	 * Defaults of 20 for the right margin and 5 for the bottom margin.
	 */
	public void apply(RelativeLayout base)
	{
		this.apply(base, 20, 5);
	}


	public void apply(RelativeLayout base, int paddingRight, int paddingTop)
	{
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mBase = base;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		
		layoutParams.height = BackButton.mHeight;
		layoutParams.width = BackButton.mWidth;
		// setMargins takes left, top, right, bottom, so paddingTop becomes the bottom margin; the
		// defaults give 20 px right and 5 px bottom.
		layoutParams.setMargins(0, 0, paddingRight, paddingTop);
		this.mButton.setLayoutParams(layoutParams);
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		base.addView(this.mButton);
	}
	
	
	/**
	 * The button is not added into the WebView; it overlays the activity's content root at
	 * bottom-right, and base is recorded only so release searches there.
	 */
	public void apply(WebView base)
	{
		base.getLayoutParams();
		
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mViewBase = base;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = (Gravity.BOTTOM | Gravity.RIGHT);		
		layoutParams.height = BackButton.mHeight;
		layoutParams.width = BackButton.mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		this.mButton.setLayoutParams(layoutParams);
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		((Activity) this.mContext).addContentView(this.mButton, layoutParams);
	}
	
	
	/**
	 * Same content-root overlay placement as the WebView overload.
	 */
	public void apply(VideoView base)
	{
		
		base.getLayoutParams();
		
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mViewBase = base;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = (Gravity.BOTTOM | Gravity.RIGHT);		
		layoutParams.height = BackButton.mHeight;
		layoutParams.width = BackButton.mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		this.mButton.setLayoutParams(layoutParams);
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		((Activity) this.mContext).addContentView(this.mButton, layoutParams);
	}
	
	
	
	/**
	 * Acts on this instance's slots, so before the first newButton call these pass null to
	 * BitmapManager.
	 */
	public void protectBitmaps()
	{
		BitmapManager.protectBitmap(this.mBitmaps[0]);
		BitmapManager.protectBitmap(this.mBitmaps[1]);
		BitmapManager.protectBitmap(this.mBitmaps[2]);
	}

	/**
	 * Undoes protectBitmaps on the same three slots; if newButton ran in between, these are the
	 * newer bitmaps.
	 */
	public void unprotectBitmaps()
	{
		BitmapManager.unProtectBitmap(this.mBitmaps[0]);
		BitmapManager.unProtectBitmap(this.mBitmaps[1]);
		BitmapManager.unProtectBitmap(this.mBitmaps[2]);
	}

	/**
	 * Sets mButton as well as returning it. If a decode or registration throws, the error is
	 * logged and the button is returned without the state background but still with its click
	 * listener.
	 */
	private Button newButton()
	{
		this.mButton = new Button(this.mContext);


		try
		{

			// Slot 0 is shown when pressed, slot 2 when focused and slot 1 as the fallback, as the
			// states below map them.
			this.mBitmaps[0] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.symbol_back_down);
			BitmapManager.registerBitmap("BackButton - 0", this.mBitmaps[0], false);

			this.mBitmaps[1] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.symbol_back_off);
			BitmapManager.registerBitmap("BackButton - 1", this.mBitmaps[1], false);

			this.mBitmaps[2] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.symbol_back_over);
			BitmapManager.registerBitmap("BackButton - 2", this.mBitmaps[2], false);


			StateListDrawable slb = new StateListDrawable();
			int stateEnabled 	= android.R.attr.state_enabled;
			int stateFocused 	= android.R.attr.state_focused;
			int statePressed 	= android.R.attr.state_pressed;
			// StateListDrawable uses the first matching set, so pressed wins over focused. The
			// last set matches a disabled, unpressed button, and an enabled idle button, which
			// matches none, falls back to it as the set that the empty state matches.
			slb.addState(new int[] { statePressed				, }, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[0]));
			slb.addState(new int[] { stateFocused				, }, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[2]));
			slb.addState(new int[] { -stateEnabled	, -statePressed	}, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[1]));
			this.mButton.setBackgroundDrawable(slb);
		}
		catch (Exception e)
		{
			Log.e(this.TAG, "OUT OF MEMORY EXCEPTION IN BACK BUTTON [" + e + "]");
		}
		catch (OutOfMemoryError e)
		{
			Log.e(this.TAG, "OUT OF MEMORY ERROR IN BACK BUTTON!!! [" + e + "]");
		}

		
		
		// The delegate is looked up on each click rather than captured, so setDelegate also
		// affects a button already built.
		this.mButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (BackButton.this.mDelegate != null)
				{
					BackButton.this.mDelegate.onBackButton();
				}
			}
		});

		
		return this.mButton;
	}



}
