package com.zalriria.common.photo;

/**
 * Kept by a Photo through Photo.setDelegate for whoever follows that photo. No callback is made
 * through it yet.
 */
public interface PhotoDelegate {
}
