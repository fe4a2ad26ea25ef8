package com.fenrato.testing.executionagent.provider;

import android.content.ContentResolver;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Provides methods for reading and writing a special, cached file.
 */
public final class CacheFileHelper {

    private static final String TAG = "CacheFileProvider";

    private CacheFileHelper() {
    }

    /**
     * Returns the contents of the special, cached file, obtained from a given {@link ContentResolver}.
     *
     * @param resolver the resolver to use to read the file.
     * @return the contents of the cache file, or null on error.
     */
    public static String read(ContentResolver resolver) {
        // Any exception, including one from a missing stream or bad decoding, is logged and turned
        // into a null result rather than thrown to the caller.
        String result = null;
        InputStream in = null;
        try {
            in = resolver.openInputStream(CacheFileContract.CONTENT_URI_DEFAULT);
            result = readFully(in, "utf-8");
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to read.", e);
            result = null;
        }
        finally {
            // in is still null if openInputStream threw, so only an opened stream is closed; close
            // errors are logged and do not change the result.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to close input stream.", e);
                }
            }
        }
        return result;
    }

    /**
     * Writes the contents of a String to the special, cached file using a given {@link ContentResolver}.
     *
     * @param resolver the resolver to use to write the file.
     * @param input    the String input to write to the file.
     */
    public static void write(ContentResolver resolver, String input) {
        OutputStream out = null;
        try {
            // Write failures are only logged, so callers get no signal that the file was not
            // written. "t" truncates, so a shorter result keeps nothing of the one before.
            out = resolver.openOutputStream(CacheFileContract.CONTENT_URI_DEFAULT, "rwt");
            out.write(EncodingUtils.getBytes(input, "utf-8"));
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to write.", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to close output stream.", e);
                }
            }
        }
    }

    private static String readFully(InputStream input, String encoding) throws IOException {
        byte[] data = readFully(input);
        // Decodes the whole content at once, so a multi-byte UTF-8 character split across two 1 KB
        // reads stays intact.
        return new String(data, encoding);
    }

    /**
     * Reads in 1 KB chunks until end of stream; an empty file yields an empty array, so read
     * returns "" rather than null.
     */
    private static byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int count = 0;

        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }

        return output.toByteArray();
    }
}
