package com.raltenex.light;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data POST part by part as methods are called. readResponse must come
 * last, because it writes the closing boundary and closes the stream.
 */
public class MultipartUploader {
    private final String boundary;
    private HttpURLConnection connection;
    private PrintWriter writer;
    private OutputStream outputStream;
    private String charset;
    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     *
     * @param requestURL target URL
     * @param charset    charset used for the text parts
     * @param token      value of the Authorization header
     * @throws IOException
     */
    public MultipartUploader(String requestURL, String charset, String token)
            throws IOException {
        this.charset = charset;
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";
        // Two uploaders created in the same millisecond share a boundary, and the boundary must
        // not occur inside any field value or file.
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "CodeJava Agent");
        connection.setRequestProperty("Test", "Bonjour");
        connection.setRequestProperty("Authorization", token);

        try {
            // getOutputStream connects at once, so every header must be set before this point. If
            // it fails, the exception is logged and thrown on to the caller.
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                    true);
        } catch(Exception e1) {
            e1.printStackTrace();
            throw e1;
        }

    }
    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body as a String in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws IOException
     */
    public String readResponse() throws IOException {
        StringBuffer response = new StringBuffer();
        // Ends the last part with CRLF, then writes "--boundary--", which marks the end of the
        // body.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();
        // checks server's status code first
        int status = connection.getResponseCode();
        // Only 200 counts as success; any other status, 201 included, throws. Response lines are
        // joined without separators.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                reader.close();
                connection.disconnect();
            }
        } else {
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response.toString();
    }
    /**
     * Adds a form field to the request
     *
     * @param name 	field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Each field is written as "--boundary", its headers, a blank line, the value and a CRLF.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }
    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        // guessContentTypeFromName returns null for unknown extensions, which are sent as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append(
                "Content-Type: "
                        + (contentType != null ? contentType : "application/octet-stream"))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The text headers are flushed before the raw bytes go straight to outputStream, bypassing
        // writer, so both reach the wire in order.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        writer.append("\r\n");
        writer.flush();

    }

}
