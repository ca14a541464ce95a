package com.zalriria.android.princesses.kidbook;

import android.app.Activity;

/**
 * The kid book screen BackButton can be built for. Nothing starts it yet (books open in
 * BookActivity), so it has no content of its own.
 */
public class KidbookActivity extends Activity {
}
