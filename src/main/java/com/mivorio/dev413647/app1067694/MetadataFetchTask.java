package com.mivorio.dev413647.app1067694;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page of a live stream: /7.html on the stream's host and port.
 * Its body is one line, CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. A host that
 * does not answer, an HTTP error or a page that does not parse gives DownloadResult.empty(), which
 * a callback hears through failed().
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, DownloadResult> implements BackgroundTask
{
    private DownloadCallback callback;
    private BackgroundTask.OnCompleteHandler handler;
    private IOException error;

    public MetadataFetchTask(final DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The handler hears of a host that could not be reached through onFailed.
     */
    public MetadataFetchTask(final BackgroundTask.OnCompleteHandler handler) {
        this.handler = handler;
    }

    @Override
    protected final DownloadResult doInBackground(final String... uris) {
        try {
            final URL stream = new URL(uris[0]);
            // The server sends the page, rather than the stream, only to a browser's user agent.
            final HttpURLConnection connection = HttpFetcher.openConnection(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(),
                    "text/html", "Mozilla/5.0", 30000, 60000);
            if (connection != null) {
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        return parse(read(connection.getInputStream()));
                    }
                }
                finally {
                    connection.disconnect();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.error = ex;
        }
        return DownloadResult.empty();
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The page declares no charset; the song title comes as the source sent it, most often
            // Latin-1.
            return out.toString("ISO-8859-1");
        }
        finally {
            in.close();
        }
    }

    /**
     * The six numbers must parse; the song title may be missing and may itself hold commas.
     * Tags are stripped and entities decoded first.
     */
    static DownloadResult parse(final String page) {
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length >= 6) {
            try {
                final DownloadResult result = new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                        fields.length > 6 ? fields[6].trim() : "");
                result.html = page;
                return result;
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return DownloadResult.empty();
    }

    @Override
    protected final void onPostExecute(final DownloadResult result) {
        if (!this.isCancelled() && this.callback != null) {
            if (result == DownloadResult.empty()) {
                this.callback.failed();
            }
            else {
                this.callback.downloaded(result);
            }
        }
        if (!this.isCancelled() && this.handler != null) {
            if (this.error != null) {
                this.handler.onFailed(this, this.error instanceof SocketTimeoutException);
            }
            else {
                this.handler.onComplete(this, result);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        this.callback = null;
        if (this.handler != null) {
            this.handler.onCancelled(this);
            this.handler = null;
        }
    }

    @Override
    public final String getErrorMessage() {
        return this.error != null ? this.error.getMessage() : null;
    }
}
