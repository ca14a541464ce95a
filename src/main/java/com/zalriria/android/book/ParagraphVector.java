/*
 * A Vector of Paragraphs; dump walks the elements in index order and calls each non-null element's
 * dump.
 */
package com.zalriria.android.book;

import java.util.Vector;

public class ParagraphVector extends Vector <Paragraphs> {
    public static final long serialVersionUID = 100001L;
    private static final boolean DEBUG =false;

	public final String TAG = "DEBUG--";

    public ParagraphVector () {
        super();
    }

    public void dump () {
        for (int i=0; i< size();i++) {
            Paragraphs aParagraph = get(i);
            // Vector accepts null elements, so they are skipped here.
            if (aParagraph != null) {
                aParagraph.dump();
            }
        }
    }
}
