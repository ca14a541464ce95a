/*
 * Callbacks for playground actions: opening the gallery, a photo feed, a folder, search, or media
 * items, or launching another application by package name and media URL.
 */
package com.zalriria.android.princesses.playground;

import com.zalriria.common.item.Item;

public interface PlaygroundActionDelegate {

	void showGallery();
	
	void showPhotoFeed(String aCategory, String aPhotoFeedId);
	
	void showMediaItem(Item aMediaItem);
	
	void launchApplication(String aPackageName, String aMediaUrl);

	void showFolder(String aCategory);
	
	void showSearch();
	
	void showSearchedMediaItem(Item aMediaItem);
}
