/*
 * Abstract content provider base keeping a separate Boolean flag for each thread.
 */
package com.fenvanix.washingtonusa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
