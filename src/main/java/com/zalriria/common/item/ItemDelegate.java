package com.zalriria.common.item;

/**
 * Told when the media an item asked the server for is ready to be shown, or could not be had.
 */
public interface ItemDelegate {

	void onMediaReady(Item aMediaItem);

	void onMediaFailed(Item aMediaItem, String aMessage);
}
