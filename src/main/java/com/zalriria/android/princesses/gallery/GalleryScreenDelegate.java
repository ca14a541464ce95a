/*
 * Callback through which the gallery screen reports which rating button was pressed.
 */
package com.zalriria.android.princesses.gallery;

public interface GalleryScreenDelegate
{
	public void onClick(int which);
}
