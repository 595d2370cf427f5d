/*
 * Client side of an update exchange, with one constructor-supplied URL as the only shared state.
 * Both methods POST to that URL: one sends latestVersion=true and parses the XML reply into a
 * Version, and the other sends download=true and streams the reply body into a file. Each call
 * builds its own HttpClient and releases the connection in a finally block, so calls need no set
 * order.
 */
package com.cytaza.updater;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class UpdateCheck {
    private String updateURL = null;

    public UpdateCheck(String updateURL) {
        this.updateURL = updateURL;
    }

    public Version getLatestVersionInfo() throws Exception {
        XStream xstream = new XStream();
        // Start from XStream's default security whitelist and add only Version, so the reply can
        // deserialize only that type beyond the defaults.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] { Version.class });
        // Maps the root element <Version> to the class, matching the alias the servlet writes
        // with.
        xstream.alias("Version", Version.class);
        PostMethod post = new PostMethod(updateURL);
        post.addParameter("latestVersion", "true");
        HttpClient httpclient = new HttpClient();

        Version version = null;
        try {
            httpclient.executeMethod(post);
            String xml = post.getResponseBodyAsString();
            version = (Version)xstream.fromXML(xml);
        }
        finally {
            post.releaseConnection();
        }
        return version;
    }

    public File download(File downloadDir, String name) throws Exception {
        PostMethod post = new PostMethod(updateURL);
        post.addParameter("download", "true");
        HttpClient httpclient = new HttpClient();

        File outputFile = null;
        try {
            // The status is checked before the output file is opened, so a non-200 reply throws
            // without creating the file.
            if (httpclient.executeMethod(post) != HttpStatus.SC_OK) {
                throw new IOException("Download failed: " + post.getStatusLine());
            }
            InputStream stream = post.getResponseBodyAsStream();
            // A file with this name in downloadDir is overwritten.
            outputFile = new File(downloadDir, name);
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                // download ignores the result, so an empty body still leaves an empty file.
                copy(stream, out);
            }
            finally {
                out.close();
            }
        }
        finally {
            post.releaseConnection();
        }
        return outputFile;
    }

    /**
     * Copies the input to the output and returns whether any bytes were copied.
     */
    private static boolean copy(InputStream input, OutputStream output) throws IOException {
        boolean hasData = false;
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream, so every other pass writes the n bytes just read.
        while ((n = input.read(buffer)) >= 0) {
            hasData = true;
            output.write(buffer, 0, n);
        }
        return hasData;
    }
}
