package com.zalriria.android.activities;

import android.app.Activity;

/**
 * The photo screen BackButton can be built for. Nothing starts it yet (photos show in
 * GalleryActivity), so it has no content of its own.
 */
public class PhotoActivity extends Activity {
}
