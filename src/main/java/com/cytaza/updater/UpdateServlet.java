/*
 * Server side of the update exchange, answering the same two POST parameters; if both are present,
 * latestVersion wins. For latestVersion it parses version.xml from the web application root into a
 * Version and writes it back as XML. For download it forwards the request to /communicator.exe for
 * the container to serve. A request with neither parameter gets an empty response.
 */
package com.cytaza.updater;

import com.thoughtworks.xstream.XStream;

import java.io.FileReader;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateServlet extends HttpServlet {
    /**
     * One instance serves all requests; init configures it before any doPost runs.
     */
    final XStream xstream = new XStream();

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        xstream.allowTypes(new Class[] { Version.class });
        xstream.alias("Version", Version.class);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String latestVersion = req.getParameter("latestVersion");
        String download = req.getParameter("download");
        if (latestVersion != null) {
            String path = getServletContext().getRealPath("/version.xml");
            FileReader reader = new FileReader(path);
            Version version;
            try {
                version = (Version)xstream.fromXML(reader);
            }
            finally {
                reader.close();
            }
            // Re-serializing with the same alias yields the <Version> root the client expects.
            String xml = xstream.toXML(version);
            byte[] buf = xml.getBytes();

            resp.setContentType("text/xml");
            // The length is the encoded byte count, which can differ from the string's character
            // count.
            resp.setContentLength(buf.length);
            ServletOutputStream out = resp.getOutputStream();
            out.write(buf);
            out.flush();
            out.close();
        }
        else if (download != null) {
            try {
                RequestDispatcher dispatcher = req.getRequestDispatcher("/communicator.exe");
                // The container's handler for that path writes the response, so nothing may be
                // written to resp before this call.
                dispatcher.forward(req, resp);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }

    }
}
