package com.seldarex.unrar;

import android.support.v4.content.FileProvider;

/**
 * FileProvider of the app.
 */
public class UnrarFileProvider extends FileProvider {
}
