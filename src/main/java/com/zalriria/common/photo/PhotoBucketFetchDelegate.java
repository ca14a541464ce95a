package com.zalriria.common.photo;

/**
 * Told when a photo bucket has been fetched, or could not be.
 */
public interface PhotoBucketFetchDelegate {
	public void onBucketComplete();
	public void onBucketFailed();
}
