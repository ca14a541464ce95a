/*
 * Callback interface receiving an Item each time progress is incremented.
 */
package com.zalriria.android.princesses.playground;

import com.zalriria.common.item.Item;

public interface PlaygroundPosterImageProgressDelegate {

	void incrementProgress(Item aMediaItem);
}
