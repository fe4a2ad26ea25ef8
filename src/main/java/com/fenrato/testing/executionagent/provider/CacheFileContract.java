package com.fenrato.testing.executionagent.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Defines constants for a content provider that serves a single cache file.
 */
public final class CacheFileContract {
	
	/**
	 * The authority used by the content provider.
	 */
	public static final String CONTENT_AUTHORITY = "com.fenrato.testing.executionagent.provider";

    /**
     * Together with ITEM_DEFAULT this forms both PATH_DEFAULT and the last two segments of
     * CONTENT_URI_DEFAULT, so changing either moves the file for every reader and writer.
     */
    private static final String DIR_DEFAULT = "cache";

    private static final String ITEM_DEFAULT = "0";

	/**
	 * A relative path to the cached data.
	 */
	public static final String PATH_DEFAULT = DIR_DEFAULT + "/" + ITEM_DEFAULT;

	private static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY
			+ ".cache";

	/**
	 * The content URI item type.
	 */
	public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY
			+ ".cache";

	private static final Uri CONTENT_URI_BASE = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * The content URI for the cache.
	 */
	public static final Uri CONTENT_URI_DEFAULT = CONTENT_URI_BASE.buildUpon().appendPath(DIR_DEFAULT).appendPath(
			ITEM_DEFAULT).build();
}
