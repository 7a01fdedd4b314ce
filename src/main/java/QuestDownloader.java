/*
 * Downloads one file over HTTP on its own thread. run calls fetch, which follows 301, 302 and 307
 * replies by calling itself with the location header, and on 200 reads the body through readFully.
 * closeStreams runs at the start of each fetch and again in its finally block, so a redirect
 * response's connection is closed before the next one opens. Another thread polls getStatus for
 * the outcome.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the url on its own thread and stores the body in MainGameCanvas.downloadedQuest; status is
 * 0 while running, 1 on success, -1 on failure.
 */
public final class QuestDownloader extends Thread {
    private String url;
    private boolean cancelled = false;
    private HttpConnection connection = null;
    private InputStream input = null;
    private DataOutputStream output = null;
    private int status = 0;

    public QuestDownloader(String url) {
        this.cancelled = false;
        this.url = url;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void run() {
        try {
            fetch();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fetch() throws IOException {
        closeStreams();
        try {
            System.out.println(new StringBuffer().append("httpConnect url = ").append(this.url).toString());
            // Mode 1 is Connector.READ, and false asks for no timeout exceptions.
            this.connection = (HttpConnection) Connector.open(this.url, 1, false);
            int responseCode = this.connection.getResponseCode();
            String responseMessage;
            if (responseCode == 200) {
                // getLength returns -1 when the reply has no Content-Length. readFully then
                // returns null, so such a reply sets downloadedQuest to null and status to -1 even
                // with code 200.
                int contentLength = (int) this.connection.getLength();
                this.input = this.connection.openInputStream();
                byte[] data = readFully(this.input, contentLength);
                MainGameCanvas.downloadedQuest = data;
                if (data == null) {
                    this.status = -1;
                } else {
                    this.status = 1;
                }
            } else if (responseCode == 307 || responseCode == 302 || responseCode == 301) {
                // The redirect repeats the request at the url of the location header.
                this.url = this.connection.getHeaderField("location");
                // The nested call sets status, and its finally closes its streams. The outer
                // finally then finds nothing left to close.
                fetch();
            } else {
                // Codes 400 to 404 skip reading the response message, while any other code reads
                // it. Both paths end with status -1.
                switch (responseCode) {
                    case 400:
                    case 401:
                    case 402:
                    case 403:
                    case 404:
                        break;
                    default:
                        responseMessage = this.connection.getResponseMessage();
                        break;
                }
                this.status = -1;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            this.status = -1;
        } finally {
            // Runs on every path, including after exceptions.
            closeStreams();
        }
    }

    private void closeStreams() throws IOException {
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    private byte[] readFully(InputStream is, int contentLength) throws IOException {
        // A null stream or a non-positive length yields null rather than an empty array.
        if (is == null || contentLength <= 0) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Reads chunks of at most 1024 bytes until contentLength bytes have arrived or read
        // returns 0 or less. A length of 2500 reads 1024, 1024, then 452. A body shorter than
        // announced is returned as is, so fetch still reports success.
        while (true) {
            int restLen = contentLength - len;
            if (restLen <= 0) {
                return data.toByteArray();
            }
            if (restLen > buffer.length) {
                restLen = buffer.length;
            }
            int readLen = is.read(buffer, 0, restLen);
            if (readLen <= 0) {
                return data.toByteArray();
            }
            data.write(buffer, 0, readLen);
            len += readLen;
        }
    }
}
