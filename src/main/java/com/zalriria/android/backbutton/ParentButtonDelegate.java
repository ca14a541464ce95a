/*
 * Callback a ParentButton invokes on each click, passing the clicked view.
 */
package com.zalriria.android.backbutton;

import android.view.View;

public abstract interface ParentButtonDelegate
{

	public void onParentButton(View aView);
	
}
