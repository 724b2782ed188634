package com.mivorio.dev413647.app1067694;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP GET helpers for FileDownloader.
 */
public final class HttpFetcher {
    /**
     * Reports the bytes read so far, once per chunk and once at the end.
     */
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the transfer.
         */
        boolean onProgress(long bytes);
    }

    /**
     * Returns null for a url that is not http or https. accept and userAgent are sent when not
     * null.
     */
    public static HttpURLConnection openConnection(final String url, final String accept, final String userAgent,
                                                   final int connectTimeout, final int readTimeout) throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection)connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of the given types.
     */
    public static boolean hasContentType(final HttpURLConnection connection, final Collection<String> contentTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        final int inx = type.indexOf(';');
        if (inx >= 0) {
            type = type.substring(0, inx);
        }
        for (final String contentType : contentTypes) {
            if (contentType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to file. A cancelled or failed transfer leaves no file behind.
     */
    public static void download(final HttpURLConnection connection, final File file, final ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            final InputStream in = connection.getInputStream();
            listener.setTotalBytes(connection.getContentLength());
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                complete = !listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
