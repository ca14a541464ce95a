/*
 * Keeps an ordered, wrap-around list of playground pages and decides which pages hold their
 * bitmaps in memory. Positions can be far larger than the list (the starting position defaults to
 * 10000); realIndex folds them into range, and leftOf and rightOf wrap at the ends. On a move,
 * checkAndReload unloads the page opposite the target, its antipode, unless that page is the
 * target or a neighbour of mCurrentPage, and then reloads the target. None of the unloading
 * methods here unload anything while the list holds fewer than five pages, and the bulk helpers
 * skip page 0.
 */
package com.zalriria.android.princesses.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.common.item.Item;

import java.util.ArrayList;

import org.apache.commons.lang.ClassUtils;

public class PlaygroundPageVector extends ArrayList<PlaygroundPage> {

	private static final boolean showAllDebug = false;
	/**
	 * Built from the runtime class, so a subclass logs under its own short name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());

	/**
	 * Real index of the page being shown; the currentPage setter or a direct write changes it,
	 * while checkAndReload reads it but does not update it.
	 */
	public int mCurrentPage 		= 0;
	/**
	 * Stays -1 until freeOnePage picks a page; pageToDelete returns it.
	 */
	public int mTargetForDeletePage = -1;
	/**
	 * mLeft and mRight hold the neighbours of mCurrentPage as last computed by checkAndReload, and
	 * both are -1 before its first call.
	 */
	public int mLeft                = -1;
	public int mRight               = -1;


	Context      mContext     = null;
	BitmapManager mBitmapManager = null;

	public PlaygroundPageVector(Context aContext) {
		super();
		mContext = aContext;
	}
	
	//////////////////////////////////////////////////////////
	// GET / SET CURRENT PAGE
	//////////////////////////////////////////////////////////
	public void currentPage(int aCurrentPage)
	{
		// Out-of-range values, including any call on an empty list, are logged and ignored, so
		// mCurrentPage keeps its old value.
		int Pn = size();
		
		if (aCurrentPage >= 0 && aCurrentPage < Pn)
			mCurrentPage = aCurrentPage;
		else
			Log.d(TAG, "Invalid Current Page");
	}
	
	
	//////////////////////////////////////////////////////////
	// RETURN PAGE TO DELETE
	//////////////////////////////////////////////////////////
	public int pageToDelete()
	{
		return mTargetForDeletePage;
	}

	//////////////////////////////////////////////////////////
	// GET CURRENT PAGE
	//////////////////////////////////////////////////////////
	public int currentPage()
	{
		return mCurrentPage;
	}

	//////////////////////////////////////////////////////////
	// HELPER -- DON'T BOTHER RECYCLING IF FEWER THAN 5 PAGES/VIEWS
	//////////////////////////////////////////////////////////
	private boolean tooSmallForUnloading()
	{
		// Used by unloadAPage and checkAndReload; reclaimMemoryIfPossible repeats the same test
		// inline.
		return size()<5;
	}

	//////////////////////////////////////////////////////////
	// RECLAIM MEMORY BY UNLOADING A PAGE
	//////////////////////////////////////////////////////////
	public boolean freeOnePage()
	{
		boolean result = false;

		Log.d(TAG, "Freeing a page, current count is [" + size() + "]");

		// With fewer than two pages nothing is attempted and false is returned; with two to four
		// pages unloadAPage returns true without unloading anything.
		if( this.size()<2)
		{
			Log.d(TAG, "Cannot free a page, already at minimum");
		}
		else
		{
			// NEED TO KEEP CURRENT POSITION LEFT & RIGHT
			// TRY TO DELETE ANTIPODE OF CURRENTLY ACTIVE PAGE
			mTargetForDeletePage = antipode(size(), mCurrentPage);

			if( mTargetForDeletePage >=0 )
			{
				result = this.unloadAPage( mTargetForDeletePage );
			}
		}

		return( result );
	}



	//////////////////////////////////////////////////////////
	// CALCULATE ANTIPODE OF A POSITION, WRAPPING TO 0 PAST THE END
	//////////////////////////////////////////////////////////
	public int antipode(int Pn, int pos)
	{
		int targetPage = -1;

		// Positions up to Pn/2 move forward by Pn/2 and later ones move back by Pn/2+1. With Pn=6:
		// 0→3, 1→4, 2→5, 3→6 which wraps to 0, 4→0, 5→1. With Pn=5: 0→2, 2→4, 3→0, 4→1. pos is
		// expected to be a real index already.
		if (pos < (Pn / 2 + 1))
		{
			// RIGHT PORTION
			targetPage = Pn / 2 + pos;
		}
		else
		{
			// LEFT PORTION
			targetPage = pos - Pn / 2 - 1;
		}

		if (targetPage >= Pn)
		{
			targetPage = 0;
		}
		return targetPage;
	}

	//////////////////////////////////////////////////////////
	// HELPER UNLOAD A PAGE, IF WANT TO RELOAD WE CAN.
	//////////////////////////////////////////////////////////
	public boolean unloadAPage(int targ)
	{
		PlaygroundPage page;
		boolean result = false;
		int Pn = size();

		// Below five pages this reports success without unloading, so callers cannot tell a
		// skipped unload from a real one.
		if( tooSmallForUnloading() )
			result = true;
		else
		{
			if( targ < 0 || targ >= Pn )
				Log.d(TAG, "Cannot recyle page [" + targ + "]");
			else
			{
				page = this.get(targ);

				// An already unloaded page gives false; otherwise the result is whatever
				// unloadBitmaps reports.
				if (!page.isLoaded())
				{
					Log.d(TAG, "Page is already recycled");
				}
				else
				{
					result = page.unloadBitmaps();
				}
			}
		}
		return (result);

	}

	//////////////////////////////////////////////////////////
	// HELPER FCN -- RELOAD NEW PAGE, BUT ALSO MAKE SURE THAT OPPOSITE IS UNLOADED.
	//////////////////////////////////////////////////////////
	public synchronized boolean checkAndReload(int newCurrentPage)
	{
		PlaygroundPage newCurrentPP;
		PlaygroundPage antipodePP;
		boolean bResult = false;

		int Pn    = this.size();
		// Calculate Position To Delete
		int antipode = antipode(Pn, realIndex(newCurrentPage));

		// Neighbours of the current page
		mLeft  = leftOf( realIndex(mCurrentPage));
		// Neighbours are taken around mCurrentPage, the page being left, not around
		// newCurrentPage.
		mRight = rightOf( realIndex(mCurrentPage));

		// Every lookup goes through realIndex, so newCurrentPage may be a raw position; on an
		// empty list realIndex gives 0 and this get throws IndexOutOfBoundsException.
		newCurrentPP = this.get( realIndex(newCurrentPage) );

		// DON'T BOTHER IF NOT ENOUGH PAGES OR IF DANGER OF DELETING THIS PAGE I WANT TO SEE
		if(  !this.tooSmallForUnloading() && antipode != realIndex(newCurrentPage) && antipode != mLeft && antipode != mRight)
		{
			// Example with 6 pages, mCurrentPage 2 and newCurrentPage 10003 (real index 1):
			// antipode(6,1)=4 and the neighbours are 1 and 3, so page 4 is unloaded.
			antipodePP = this.get(antipode);
		 	if (null != antipodePP)
		 		antipodePP.unloadBitmaps();
		}

		if( null!= newCurrentPP)
		{
			if (!newCurrentPP.isLoaded())
			{
				// Bitmaps are reloaded first; if that fails, && skips the background reload and
				// the method returns false.
				if( newCurrentPP.reLoadBitmaps() && newCurrentPP.reloadPageBackground() )
					bResult = true;
				else
					Log.e(TAG, "Could not load new current page [" + newCurrentPage + "]");
			}
			else
			{
				// A page that is already loaded counts as success, and its background is not
				// reloaded.
				bResult = true;
			}
		}
		return bResult;
	}


	//////////////////////////////////////////////////////////
	// When reclaiming memory
	//////////////////////////////////////////////////////////
	public boolean reclaimMemoryIfPossible()
	{

		// ONLY RECLAIM IF THERE ARE AT LEAST 5 PAGES
		if (this.size() >= 5)
		{
			// Starts at 1, so page 0 is never unloaded here, and only loaded pages whose posters
			// are all finalized are unloaded; the method returns true whether or not anything was
			// freed.
			for (int i = 1; i < this.size(); i++)
			{
				PlaygroundPage pg = this.get(i);

				if ( null != pg  && pg.isLoaded() && 	pg.allPostersFinalized())
				{
					// Unload All Bitmaps
					pg.unloadBitmaps();
				}
			}
		}
		return true;
	}
	
	//////////////////////////////////////////////////////////
	// Reload Page Backgrounds
	//////////////////////////////////////////////////////////	
	public void reloadPageBackgrounds()
	{
		// Also skips page 0 and ignores the result of each reload.
		for (int i=1; i < this.size(); i++)
		{
			PlaygroundPage page = this.get(i);
			page.reloadPageBackground();			
		}	
	}



	//////////////////////////////////////////////////////////
	// For debugging
	//////////////////////////////////////////////////////////
	public void dumpPageVector()
	{
		Button button;
		Drawable drawable;
		Item item;

		Log.i(TAG, "Dumping Page Vector");
		// FOR EVERY CURRENT PAGE
		for (int i1 = 0; i1 < this.size(); i1++)
		{
			Log.v(TAG, "PAGE -- [" +  i1 + "] ==============================");
			Log.v(TAG, "  BACKGROUND");

			PlaygroundPage page =  this.get(i1);
			BitmapDrawable back_bmd = (BitmapDrawable) page.getView().getBackground();
			Bitmap bm = back_bmd.getBitmap();
			Log.v(TAG, "        bitmap [" +  bm + "] Size [" + (BitmapSizer.getSizeInBytes(bm)/1024) + "KB]  [" +  (bm.isRecycled() ? "RECYCLED" : "VALID BITMAP") + "]"  );

			for ( int j =0; j< this.get(i1).mButtonVector.size(); j++)
			{
				button = page.mButtonVector.get(j);
				item   =(Item)button.getTag();
				drawable = button.getBackground();

				String recycled="";

				try
				{
					// Any drawable that is not a BitmapDrawable throws ClassCastException on the
					// cast below and is reported as a state list drawable.
					if( drawable == null )
						recycled = "NULL";
					else if( ((BitmapDrawable) drawable).getBitmap().isRecycled() )
						recycled = "RECYCLED";
					else
						recycled = "VALID BITMAP";
				}
				catch( ClassCastException e )
				{
					recycled = "STATE LIST DRAWABLE";
				}
			    
				if( recycled.equalsIgnoreCase("STATE LIST DRAWABLE") )
				{
					Log.w(TAG, "  BUTTON -- [" +  j + "]  [STATE LIST DRAWABLE]"  );				
				}
				else if( !recycled.equalsIgnoreCase("VALID BITMAP" ) )
					Log.e(TAG, "  BUTTON -- [" +  j + "]  [" +  (drawable == null ? null : ((BitmapDrawable) drawable).getBitmap()) + "] [" +  recycled + "]  Size [" +  (BitmapSizer.getSizeInBytes(drawable == null ? null : ((BitmapDrawable) drawable).getBitmap())/1024) + "KB]  [" +  item.name() + "]" );
				else
				{
					Log.i(TAG, "  BUTTON -- [" +  j + "]  [" +  ((BitmapDrawable) drawable).getBitmap() + "] [" +  recycled + "]  Size [" +  (BitmapSizer.getSizeInBytes(((BitmapDrawable) drawable).getBitmap())/1024) + "KB]  [" +  item.name() + "]"  );
				}
			}
		}

	}

	/**
	 * Returned by getStartingPosition; realIndex folds it into range, e.g. 10000 % 6 = 4 with six
	 * pages.
	 */
	private int mStartingPosition = 10000;

	public void setStartingPosition(int pos) { mStartingPosition = pos; }
	public int  getStartingPosition() { return(mStartingPosition); }
	
	
	//////////////////////////////////////////////////////////
	// WRAP-AROUND INDEX HELPERS
	//////////////////////////////////////////////////////////
	
	
	public int realIndex( int pos  )
	{
		// Returns 0 for an empty list instead of dividing by zero; otherwise pos modulo size, e.g.
		// 10003 with 6 pages gives 1. Java's remainder keeps the sign, so a negative pos gives a
		// negative index.
		return size()<=0?0:(pos % size());
	}
	
	public int leftOf( int pos )
	{
		// Expects a real index; index 0 wraps to the last page, and on an empty list the result is
		// -1.
		return(pos > 0 ? pos - 1 : size() - 1);
	}
	
	public int rightOf( int pos )
	{
		// The last page wraps to 0; on an empty list this returns 0.
		return (pos < (size()-1)? pos + 1 : 0);
	}	
	
}
