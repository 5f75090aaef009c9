/*
 * Downloads one URL with HTTP GET on a background thread into a temporary file in the save
 * directory, and reports to the handler with message codes. After connecting, it accepts only
 * status 200. It fills in a missing file name and total size from response headers, clears any old
 * temp file, and copies the body in buffer-sized chunks. While copying, it sends progress at
 * intervals and checks for a stop request after each chunk. Any exception becomes message 4
 * carrying that exception, and the connection and streams are released in the finally block.
 */
package com.app.download;

import android.text.TextUtils;

import com.app.download.model.DownloadInfo;
import com.app.download.config.DownloadConfig;
import com.app.download.exception.DownloadException;
import com.ij.f.d.download.io.HttpFileUtils;
import com.ij.f.d.download.io.IoUtils;
import com.ij.f.d.download.state.DownloadState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class DownloadThread extends Thread {
    private static final String LOG_TAG = "TAG";

    /**
     * Set once by the constructor; run updates info in place (fileName, totalSize, costTime,
     * loadedSize) while copying.
     */
    private DownloadConfig config;
    private DownloadInfo info;
    private DownloadHandler handler;

    DownloadThread(DownloadConfig config, DownloadInfo info, DownloadHandler handler) {
        super();
        this.config = config;
        this.info = info;
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();

        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        FileChannel foc = null;
        try {
            urlConnection = HttpFileUtils.createConnection(info.url, "GET",
                    config.connectTimeout);
            int responseCode;
            // Failures to connect or to read the status line become code 10, keeping the cause.
            try {
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                throw new DownloadException(10, "", e);
            }
            // Any other status, including 206, ends up as code 13 with the status as its message.
            if (responseCode == 200) {
                if (TextUtils.isEmpty(info.fileName)) {
                    info.setFileName(getFileName(urlConnection));
                }

                // The header is read only when no positive size is already known; a missing header
                // makes Long.valueOf throw NumberFormatException, which the outer catch reports as
                // message 4.
                if (info.totalSize <= 0) {
                    info.totalSize = Long.valueOf(
                            urlConnection.getHeaderField("Content-Length")
                    );
                    if (info.totalSize <= 0L) {
                        throw new DownloadException(4,
                                info.totalSize + "");
                    }
                }

                bis = new BufferedInputStream(HttpFileUtils.openInputStream(urlConnection));

                // Deleting an existing temp file makes the write start at offset 0; if the delete
                // fails, the download aborts with code 4.
                File file = new File(info.saveDir, info.tempName);
                if (file.exists()) {
                    if (!file.delete()) {
                        throw new DownloadException(4,
                                file + "");
                    }
                }
                fos = HttpFileUtils.openOutputStream(file);
                foc = fos.getChannel();

                long startTime = System.currentTimeMillis();
                byte[] buffer = new byte[config.bufferSize];
                int len;

                long lastDownloadSize = 0;
                long lastReportTime = startTime;
                while (true) {
                    len = HttpFileUtils.read(bis, buffer);
                    if (len == -1) {
                        break;
                    }
                    // Wrapping only the first len bytes keeps stale bytes from an earlier, longer
                    // read out of the file.
                    ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);
                    try {
                        foc.write(bb);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new DownloadException(3, "", e);
                    }

                    // The elapsed time counts from the start of the copy loop, not from the
                    // connect.
                    info.costTime = System.currentTimeMillis() - startTime;
                    info.loadedSize += len;

                    long timeDelta = System.currentTimeMillis() - lastReportTime;
                    // Reports happen only after a chunk completes, so gaps can exceed the
                    // interval; e.g. interval 500, last report at 1000 ms, chunk ends at 1600
                    // gives payload {600, bytes since last report}.
                    if (timeDelta > config.progressInterval) {
                        long elapsed = System.currentTimeMillis() - lastReportTime;
                        lastReportTime = System.currentTimeMillis();
                        long loadedBytes = info.loadedSize - lastDownloadSize;
                        lastDownloadSize = info.loadedSize;
                        long[] progress = new long[]{elapsed, loadedBytes};
                        // 100: progress with elapsed time and bytes since the last report
                        handler.obtainMessage(100, progress)
                                .sendToTarget();
                    }

                    // Returning here skips the finished message, but the finally block still
                    // closes everything.
                    if (info.state == DownloadState.STOPPED) {
                        // 2: stopped
                        handler.obtainMessage(2)
                                .sendToTarget();
                        return;
                    }
                }
                // 3: finished
                handler.obtainMessage(3).sendToTarget();
            } else {
                throw new DownloadException(13,
                        responseCode + "");
            }
        } catch (Exception e) {
            // 4: failed
            handler.obtainMessage(4, e).sendToTarget();
        } finally {
            // Runs after success, stop or failure alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            IoUtils.closeAll(bis, bis, fos, foc);
        }
    }

    /**
     * Prefers the filename= parameter of Content-Disposition, then the last segment of the URL
     * path, and otherwise throws code 1; e.g. attachment; filename="a b.zip"; size=3 yields a
     * b.zip. Requiring index > 0 ignores the token at the very start of the header.
     */
    private String getFileName(HttpURLConnection conn) {
        String fileName = "";
        if (conn != null) {
            final String contentDisposition = "Content-Disposition";
            String disposition = conn.getHeaderField(contentDisposition);
            if (disposition != null) {
                final String filenameHead = "filename=";
                int index = disposition.indexOf(filenameHead);
                if (index > 0) {
                    // the value up to the next parameter, without its quotes
                    fileName = baseName(disposition.substring(index + filenameHead.length())
                            .split(";")[0].trim().replace("\"", ""));
                }
            }
            if (fileName.length() == 0) {
                URL url = conn.getURL();
                String file = "";
                if (url != null) {
                    file = url.getPath();
                }
                if (file.length() > 0) {
                    fileName = baseName(file);
                }
            }

            if (fileName.length() == 0) {
                throw new DownloadException(1, "");
            }
        }
        return fileName;
    }

    /**
     * File.getName keeps only the last path segment, so ../x/y.apk gives y.apk; . and .. return an
     * empty string so the caller falls back or fails.
     */
    private static String baseName(String path) {
        String name = new File(path).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }
}
