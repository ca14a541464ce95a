package com.zalriria.android.princesses.search;

import android.app.Activity;

/**
 * The search screen BackButton can be built for. Nothing starts it yet, so it has no content of
 * its own.
 */
public class SearchActivity extends Activity {
}
