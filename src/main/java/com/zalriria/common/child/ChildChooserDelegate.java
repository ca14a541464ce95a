package com.zalriria.common.child;

/**
 * Told by a ChildChooserDialogFragment which child was picked, or that the choice was cancelled.
 */
public interface ChildChooserDelegate {

	/** aChild was picked from the list */
	public void onChildSelected(Child aChild);

	/** The chooser was closed without a pick */
	public void onChildChooserCanceled();
}
