package com.zalriria.android.screens;

import com.zalriria.common.child.Child;

/**
 * Told by ChildListScreen which child was tapped, so the child can be edited.
 */
public interface ChildListScreenDelegate {

	/** The child picked from the list */
	public void editChild(Child aChild);
}
