/*
 * Abstract ContentProvider base holding a Boolean kept separately for each calling thread.
 */
package com.mivorio.dev413647.app1067694;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
