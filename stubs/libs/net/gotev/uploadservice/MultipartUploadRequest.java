// Stand-in for uploadservice 3.x (not served here): only the members this app calls.
package net.gotev.uploadservice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * startUpload() POSTs the files and parameters as multipart/form-data on a background thread,
 * trying again up to maxRetries times when the connection fails. The response is not read.
 */
public class MultipartUploadRequest
{
    private static final String TAG = "UploadService";

    private final String uploadId;
    private final String serverUrl;
    private final List<String[]> files = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private int maxRetries;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl)
    {
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException
    {
        if (!new File(path).isFile())
        {
            throw new FileNotFoundException("No file at " + path);
        }
        files.add(new String[] { path, parameterName });
        return this;
    }

    public MultipartUploadRequest addParameter(String paramName, String paramValue)
    {
        parameters.add(new String[] { paramName, paramValue });
        return this;
    }

    /**
     * Ignored: this stub shows no upload progress or result notification, unlike the library,
     * which posts one while uploading.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config)
    {
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
        return this;
    }

    public String startUpload()
    {
        // This is a plain thread rather than the library's background service, so no progress or
        // result broadcasts are sent. Each retry also starts at once, without the library's wait
        // between attempts.
        new Thread(() ->
        {
            for (int attempt = 0; attempt <= maxRetries; attempt++)
            {
                try
                {
                    Log.d(TAG, "Upload " + uploadId + " --> HTTP " + post());
                    return;
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Upload " + uploadId + " --> " + e);
                }
            }
        }).start();
        return uploadId;
    }

    private int post() throws IOException
    {
        String boundary = "-------UploadBoundary" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try
        {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream())
            {
                for (String[] parameter : parameters)
                {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter[0] + "\"\r\n\r\n" + parameter[1] + "\r\n");
                }
                for (String[] file : files)
                {
                    File source = new File(file[0]);
                    String contentType = URLConnection.guessContentTypeFromName(source.getName());
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + source.getName() + "\"\r\n"
                            + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n");
                    Files.copy(source.toPath(), out);
                    write(out, "\r\n");
                }
                write(out, "--" + boundary + "--\r\n");
            }
            return connection.getResponseCode();
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
