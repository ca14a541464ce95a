/*
 * Builds a button for the playground screen and pins it to the top-right of a RelativeLayout, but
 * only when the stored network speed is known and not none. As in BackButton, construction records
 * the Activity context and recomputes a shared square size from the display. The first apply call
 * creates the Button, giving it a state background from three decodes of one image and a click
 * listener that forwards the clicked view to the delegate. release detaches the button from mBase
 * and recycles the bitmaps.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundActivity;

import org.apache.commons.lang.ClassUtils;

/**
 * Top-right button for PlaygroundActivity, sized like BackButton but with its own static size;
 * each instance keeps its own bitmaps.
 */
public class ParentButton 
{
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	ParentButtonDelegate				mDelegate			= null;
	Context								mContext			= null;
	public ViewGroup						mBase				= null;
	View									mViewBase			= null;
	Drawable 						 mArrowDrawable		= null;
	public Button								mButton				= null;
	Display								    display				= null;
	Bitmap[]							mBitmaps			= new Bitmap[3];
	
	
	/**
	 * Static and separate from BackButton's size, so setting one leaves the other unchanged; every
	 * construction overwrites it.
	 */
	public static int mWidth  = 50;
	public static int mHeight = 50;
	
	int screenWidth;





	public ParentButton(PlaygroundActivity aContext)
	{
		createParentButton(aContext);
	}
	

	
	private void createParentButton(Context aContext)
	{
		this.mContext = aContext;


		Display display = ((Activity) this.mContext).getWindowManager().getDefaultDisplay();

		new SDKConfig(mContext);
		Point size = new Point();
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


		// Same formula as BackButton: a 1920x1080 display gives 1920 / 3 = 640, 640 * 0.22 = 140.8
		// truncated to 140, plus 10 = 150 px per side.
		ParentButton.mWidth = ((int)(screenWidth *0.22)) + 10; 
		ParentButton.mHeight = ParentButton.mWidth;


	}



	/**
	 * Replaces the context for later apply and release calls; the size stays as computed at
	 * construction.
	 */
	public void setContext(PlaygroundActivity aContext)
	{
		this.mContext = aContext;

	}

	/**
	 * Overrides the shared size for later apply calls until the next construction recomputes it.
	 */
	public void setSize(int aWidth, int aHeight)
	{
		
		ParentButton.mWidth = aWidth; 
		ParentButton.mHeight = aHeight;
	}

	/**
	 * Keeps mBase and the button, so a later apply can add the button back.
	 */
	public void remove()
	{
		if (this.mBase != null)
		{
			Log.e(TAG, "Removing from mBase");

			this.mBase.removeView(this.mButton);
		}
	}

	/**
	 * Recycles this instance's bitmaps.
	 */
	public void release()
	{
		Log.i(TAG, "  ~~~~~~~~~~~~~~~~~~~~~~~  Release ParentButton ");

		if (this.mBase != null)
		{
			this.mBase.removeView(this.mButton);
			this.mBase = null;
		}
		
		
		if (this.mViewBase != null)
		{
			Log.e(TAG, "Removing from root");
			ViewGroup rootView = (ViewGroup) ((Activity) this.mContext).findViewById(android.R.id.content);
			for (int i=0; i< rootView.getChildCount(); i++)
			{
				if (rootView.getChildAt(i) == this.mViewBase)
				{
					rootView.removeView(this.mButton);
					this.mButton = null;
					this.mBase = null;
				}
			}
		}
		
		
		// Null slots, left when newButton never ran or a decode failed, are skipped.
		for (Bitmap b : mBitmaps)
		{
			if (b!=null) 
			{
				Log.i(TAG, "  ~~~~~~~~~~~~         Recycling the Back Arrow Bitmap [" + b + "]");
				BitmapManager.recycleBitmap(b);
			}
		}
	}
	
	/**
	 * A null network speed or the value none in any letter case returns without building or
	 * placing the button, and mBase keeps its earlier value.
	 */
	public void apply(RelativeLayout base)
	{
		// Only shown when a network connection is available
		if (PlaygroundActivity.mPrefs.networkSpeed() != null && !PlaygroundActivity.mPrefs.networkSpeed().equalsIgnoreCase("none")) {
			this.apply(base, 20, 5);
		}
	}


	/**
	 * Here paddingTop is the top margin, so the defaults leave 5 px above the button and 20 px to
	 * its right.
	 */
	private void apply(RelativeLayout base, int paddingRight, int paddingTop)
	{
		if (this.mButton == null)
		{
			this.mButton = this.newButton();
		}
		this.mBase = base;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP ); 
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
		layoutParams.height = ParentButton.mHeight;
		layoutParams.width = ParentButton.mWidth;
		
		
		layoutParams.setMargins(0, paddingTop, paddingRight, 0);
		this.mButton.setLayoutParams(layoutParams);
		// addView throws if the button still has a parent, so it is detached first.
		if (this.mButton.getParent() != null)
		{
			((ViewGroup) this.mButton.getParent()).removeView(this.mButton);
		}
		base.addView(this.mButton);
	}
	
	public void setDelegate(ParentButtonDelegate aDelegate)
	{
		this.mDelegate = aDelegate;
	}
	
	
	/**
	 * Sets mButton and returns it; on a failed decode the error is logged and the button keeps its
	 * click listener but lacks the state background.
	 */
	private Button newButton()
	{
		this.mButton = new Button(this.mContext);
		
		try 
		{
		      // All three slots decode the same resource separately, so every state shows the same
		      // image but each slot holds its own bitmap to recycle.
		      this.mBitmaps[0] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.parent_button);
		      BitmapManager.registerBitmap("ParentButton - 0", this.mBitmaps[0], false);
		     
		      this.mBitmaps[1] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.parent_button);
		      BitmapManager.registerBitmap("ParentButton - 1", this.mBitmaps[1], false);
		      
		      this.mBitmaps[2] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.parent_button);
		      BitmapManager.registerBitmap("ParentButton - 2", this.mBitmaps[2], false);
			
			 
		      StateListDrawable slb = new StateListDrawable();
				int stateEnabled 	= android.R.attr.state_enabled;
				int stateFocused 	= android.R.attr.state_focused;
				int statePressed 	= android.R.attr.state_pressed;
				slb.addState(new int[] { statePressed				, }, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[0]));
				slb.addState(new int[] { stateFocused				, }, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[2]));
				slb.addState(new int[] { -stateEnabled	, -statePressed	}, new BitmapDrawable(this.mContext.getResources(), this.mBitmaps[1]));
				this.mButton.setBackgroundDrawable(slb);
			
		} 
		catch (Exception e) 
		{
			Log.e(this.TAG, "OUT OF MEMORY EXCEPTION IN CHILD BUTTON [" + e + "]");
		}
		catch (OutOfMemoryError e) 
		{
			Log.e(this.TAG, "OUT OF MEMORY ERROR IN CHILD BUTTON!!! [" + e + "]");
		}
		
		
		// Forwards the clicked view; the delegate is read at click time, and while it is null the
		// click does nothing.
		this.mButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick( View aView) 
			{
				if (ParentButton.this.mDelegate != null)
				{
					ParentButton.this.mDelegate.onParentButton(aView);
				}
			}
		});
		
		return this.mButton;
	}



}
