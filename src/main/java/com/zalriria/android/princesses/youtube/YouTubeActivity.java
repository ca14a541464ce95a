package com.zalriria.android.princesses.youtube;

import com.zalriria.android.princesses.vimeo.VimeoActivity;

/**
 * Plays the YouTube video the "URL" extra links to, as VimeoActivity plays a Vimeo one.
 */
public class YouTubeActivity extends VimeoActivity {
}
