package com.zalriria.android.princesses.video;

import android.app.Activity;

/**
 * The video screen BackButton can be built for. Nothing starts it yet, so it has no content of
 * its own.
 */
public class VideoActivity extends Activity {
}
