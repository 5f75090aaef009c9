/*
 * Wraps the blocking java.net and java.io calls a download needs so that the exception code tells
 * which kind of operation failed: 2 for opening a local file, 3 for reading, writing, seeking,
 * resizing or mapping it, 10 for connecting or opening the response stream, and 11 for reading
 * that stream. Codes 8, 9, 12, 1 and 13 cover a bad URL, an unknown host, a rejected method, a
 * file name that can't be derived and a non-200 status. A caller typically runs createConnection,
 * then connect and checkResponseCode, then read into a byte array, and passes the returned count
 * to one of the write helpers. The methods are static and keep no state, so order matters only
 * through the connection and file objects the caller passes in.
 */
package com.ij.f.d.download.io;

import com.ij.f.d.download.exception.DownloadException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

// Every failure is rethrown as a DownloadException carrying a numeric error code.
public final class HttpFileUtils {

    /**
     * FileOutputStream truncates an existing file to zero length when it opens; a path whose
     * parent is missing or not writable gives code 2.
     */
    public static FileOutputStream openOutputStream(File file) throws DownloadException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DownloadException(2, "", e);
        }
    }

    public static InputStream openInputStream(HttpURLConnection conn) throws DownloadException {
        try {
            // getInputStream connects first if that hasn't happened yet, so a refused connection
            // or an HTTP error status that makes it throw also ends up as code 10.
            return conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(10, "", e);
        }
    }

    private static HttpURLConnection createConnection(String url, int timeout) throws DownloadException {
        return createConnection(url, "GET", timeout);
    }

    /**
     * openConnection only creates the connection object, and the network is touched later by
     * connect, getResponseCode or getInputStream, so the settings made here must come before any
     * of those.
     */
    public static HttpURLConnection createConnection(String url, String method, int timeout) throws DownloadException {
        URL sourceUrl = null;
        try {
            sourceUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new DownloadException(8, "", e);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) sourceUrl.openConnection();
            // Asking for the identity encoding keeps the server from compressing the body, so the
            // bytes read are the file's own bytes and match Content-Length.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // UnknownHostException is a subclass of IOException, so its catch has to stay first to
            // keep its own code 9.
            throw new DownloadException(9, "", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(10, "", e);
        }
        try {
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw new DownloadException(12, "", e);
        }
        // The timeout is in milliseconds and bounds only connecting; the read timeout keeps the
        // HttpURLConnection default.
        conn.setConnectTimeout(timeout);

        return conn;
    }

    /**
     * @return the filename of remote file.
     */
    private static String getFileName(HttpURLConnection conn) throws DownloadException {

        // A null connection yields an empty name, while a live connection from which no name can
        // be derived throws code 1 below.
        if (conn == null) {
            return "";
        }
        String filename = "";
        String contentDisposition = conn.getHeaderField("Content-Disposition");
        if (contentDisposition != null) {
            int index = contentDisposition.indexOf("filename=");
            if (index > 0) {
                // The text after filename= up to the next semicolon is trimmed and unquoted, so
                // attachment; filename="app.apk"; size=10 gives app.apk.
                filename = contentDisposition.substring(index + 9).split(";")[0].trim().replace("\"", "");
            }
        }

        if (filename.length() == 0) {
            // Without a usable header, the last path segment of the connection's URL is taken;
            // getPath drops the query, so /files/app.apk?v=2 gives app.apk, while a bare / gives
            // an empty name and code 1.
            URL url = conn.getURL();
            String urlfile = "";
            if (url != null) {
                urlfile = url.getPath();
            }
            if (urlfile.length() > 0) {
                filename = new File(urlfile).getName();
            }
        }
        if (filename.length() == 0) {
            throw new DownloadException(1, "");
        }
        return filename;
    }

    public static int read(BufferedInputStream bufIn, byte[] dataBuffer) throws DownloadException {
        try {
            // Returns the number of bytes placed at the start of dataBuffer, which can be fewer
            // than its length, or -1 at end of stream; callers should write only that many bytes
            // and stop on -1.
            return bufIn.read(dataBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(11, "", e);
        }
    }

    private static BufferedInputStream openBufferedInput(HttpURLConnection conn) throws DownloadException {
        return new BufferedInputStream(openInputStream(conn));
    }

    private static void write(BufferedOutputStream bufOut, byte[] dataBuffer, int readSize) throws DownloadException {
        try {
            // Only readSize bytes from index 0 are written, and they may stay in the buffer until
            // the caller flushes or closes the stream.
            bufOut.write(dataBuffer, 0, readSize);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static FileInputStream openFileInput(File file) throws DownloadException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DownloadException(2, "", e);
        }
    }

    private static void setFileLength(RandomAccessFile file, long newLength) throws DownloadException {
        try {
            // Growing the file leaves the added bytes unspecified; shrinking cuts off the tail and
            // moves the file pointer back if it was past the new end.
            file.setLength(newLength);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void readFully(RandomAccessFile file, byte[] buffer, int count) throws DownloadException {
        try {
            file.read(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void readChannel(FileChannel channel, byte[] dataBuffer, int numBytes) throws DownloadException {

        // The ByteBuffer is backed by dataBuffer, so bytes read from the channel's current
        // position land directly in dataBuffer from index 0, up to numBytes.
        ByteBuffer writeBuffer = ByteBuffer.wrap(dataBuffer, 0, numBytes);

        try {
            channel.read(writeBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void seekTo(RandomAccessFile file, long position) throws DownloadException {
        try {
            // A position past the end is allowed and changes the length only once data is written
            // there.
            file.seek(position);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void connect(HttpURLConnection conn) throws DownloadException {
        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(10, "", e);
        }
    }

    private static void writeFile(RandomAccessFile file, byte[] dataBuffer, int readSize) throws DownloadException {
        try {
            // Writes at the current file pointer, so seekTo has to come first to target an offset;
            // the pointer then advances by readSize.
            file.write(dataBuffer, 0, readSize);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void writeChannel(FileChannel channel, byte[] dataBuffer, int readSize) throws DownloadException {
        ByteBuffer writeBuffer = ByteBuffer.wrap(dataBuffer, 0, readSize);

        try {
            channel.write(writeBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void writeMapped(FileChannel channel, byte[] dataBuffer, int readSize, long startPosition) throws DownloadException {
        try {
            // Maps exactly readSize bytes starting at startPosition, so the data goes to that file
            // offset whatever the channel's own position is.
            MappedByteBuffer writeBuffer = channel.map(FileChannel.MapMode.READ_WRITE, startPosition, readSize);
            writeBuffer.put(dataBuffer, 0, readSize);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static void readMapped(FileChannel channel, byte[] dataBuffer, int numBytes) throws DownloadException {
        try {
            // Maps from offset 0 rather than from the channel position, so this reads the first
            // numBytes bytes of the file.
            MappedByteBuffer readBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, numBytes);
            readBuffer.get(dataBuffer, 0, numBytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(3, "", e);
        }
    }

    private static RandomAccessFile openRandomAccessFile(File file, String openMode) throws DownloadException {
        try {
            // openMode goes straight to RandomAccessFile; with rw a missing file is created, while
            // r on a missing file gives code 2.
            return new RandomAccessFile(file, openMode);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DownloadException(2, "", e);
        }
    }

    private static BufferedOutputStream openBufferedOutput(File file) throws DownloadException {
        return new BufferedOutputStream(openOutputStream(file));
    }

    private static void checkResponseCode(HttpURLConnection conn) throws DownloadException {
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadException(10, "", e);
        }
        // Any status other than 200, even another 2xx such as 206, gives code 13 with the status
        // number as the message, for example 404.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new DownloadException(13, "" + responseCode);
        }
    }
}
