/*
 * Abstract ContentProvider base that keeps one Boolean per thread in a ThreadLocal.
 */
package com.mivorio.dev241078.app226431;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
    
}
