package com.zalriria.android.princesses;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's image decoder lacks the form Android 15 calls to decode an image file
 * (as MediaStore.Images.Media.insertImage does); it decodes the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor aFd, long aLength, boolean aPreferAnimation, ImageDecoder.Source aSource) throws IOException {
		return ImageDecoder_nCreateInputStream(new FileInputStream(aFd), new byte[16 * 1024], aSource);
	}
}
