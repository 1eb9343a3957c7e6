/*
 * Serves files over HTTP GET, choosing the file from the request's path info. The file can be a
 * stored file record looked up by nid, an image under the neuron working directory named by two
 * folder parts and a file name, or a file in the cache working directory. Neuron and cache paths
 * are checked to resolve inside their base directory. A missing neuron file is retried once with
 * its base made relative. When a nid's file is absent locally, the reply carries a custom status
 * and may start a fetch from peers instead of file bytes. Found files are streamed with one-hour
 * caching and open cross-origin headers.
 */
package anne.external_data;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.gui.RelonDataEntry;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import brs.props.Props;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet 
{
    // Define custom error codes
    public static final int ANTOR_INITIATED = 277; // Custom code for "ANTOR Initiated"
    public static final int ANTOR_CANNOT_INIT = 287; // Custom code for "Cannot initiate ANTOR"
    public static final int ANTOR_OFF = 297; // Custom code for "ANTOR disabled"
    
    public static final int ANTOR_FILEREADY = 200; 
    /**
     * These reuse standard numbers: 400 answers a nid with no file record, 444 answers a wrong
     * part count or a path that resolves outside its base, and 500 answers a request with no path
     * info.
     */
    public static final int ANTOR_NID_DOES_NOT_EXIST = 400; 
    public static final int ANTOR_INVALID_PATH_FORMAT = 444; 
    public static final int ANTOR_SERVLET_ERROR = 500; 

    @Override
    protected void doGet(HttpServletRequest request, 
                         HttpServletResponse response) throws ServletException, IOException 
    {
        if (request != null && request.getPathInfo() != null)
        {
            // Splitting keeps the leading empty string, so "/nid/123" gives ["", "nid", "123"] (3
            // parts) and "/a2a_neurons/7/8/x.png" gives 5 parts; split drops trailing empty
            // strings, so a trailing slash adds no part.
            String[] pathParts = request.getPathInfo().split("/");
            if (pathParts.length != 5 && pathParts.length != 3)
            {
                response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path parts length.");
                return;
            }
            
            String a2a_folder = pathParts[1];
            String path = "";
            String num1 = "";
            String num2 = "";
            String imageName = "";
            File theFile = null;
            // bDOINGNEURON picks the relative-path retry and the log format on a miss; bDOING_NID
            // picks the antor replies instead of a 404.
            Boolean bDOINGNEURON = false;
            Boolean bDOING_NID = false;
            AnneFileNDE afile = null;
            
            // "nid" is only accepted with exactly 3 parts and "a2a_neurons" with 5; otherwise they
            // fall through to the 400 branch.
            if (a2a_folder.equals("nid") && pathParts.length == 3)
            {
                String nidlongstr = pathParts[2];
                Long nid = Conversions.getSignedLong(nidlongstr);
                
                // The record's stored path names the file, not the request, so nid requests skip
                // the base-directory check used by the other branches.
                afile = AnneFiles.getInstance().getFileRecord(nid, true, RelonDataEntry.DATA_SPACE.ANNE);
                if (afile == null)
                {
                    response.sendError(ANTOR_NID_DOES_NOT_EXIST, "Invalid file nid");
                    return;                    
                }
                else
                {
                    String pathstring = afile.getPath();
                    System.out.println(pathstring);
                    theFile = new File(pathstring);
                    // A nid request is also marked as a neuron, but path, num1 and num2 stay
                    // empty, so the relative retry never applies to it and its miss log shows
                    // empty parts.
                    bDOINGNEURON = true;
                    bDOING_NID = true;
                }
            }
            else if (a2a_folder.equals("a2a_neurons") && pathParts.length == 5)
            {
                path = ANTORUS.getA2ANeuronWorkingDir();
                num1 = pathParts[2];
                num2 = pathParts[3];
                imageName = pathParts[4];
                // Parts such as ".." can walk out of the neuron directory, which the base check
                // below rejects.
                theFile = new File(path, num1 + "/" + num2 + "/" + imageName);
                bDOINGNEURON = true;
                if (!isWithinBase(path, theFile))
                {
                    response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path.");
                    return;
                }
            }
            else if (a2a_folder.equals("a2a_cache"))
            {
                path = ANTORUS.getA2ACacheWorkingDir();
                // Only the third part is used, so a cache request with 3 or 5 parts reaches here
                // and any later parts are ignored.
                imageName = pathParts[2];
                theFile = new File(path, imageName);
                bDOINGNEURON = false;
                if (!isWithinBase(path, theFile))
                {
                    response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path.");
                    return;
                }
            }
            else
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "must be a2a_neurons or a2a_cache here");
                return;   
            }

            if (!theFile.exists()) 
            {
                // A missing neuron file under an absolute base is retried with the leading slash
                // removed, so "/data/n" becomes "data/n" and resolves against the process working
                // directory; the retry is kept only if it also stays inside that relative base.
                if (bDOINGNEURON && path.startsWith("/"))
                {
                    File altFile = new File(path.substring(1), num1 + "/" + num2 + "/" + imageName);
                    if (isWithinBase(path.substring(1), altFile))
                    {
                        theFile = altFile;
                    }
                }
                
                if (!theFile.exists())
                {
                    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                    npab.scatLog("still doesn't exist :(");
                    // A nid request gets its antor code below, which Jetty would ignore after sendError.
                    if (!bDOING_NID) response.sendError(HttpServletResponse.SC_NOT_FOUND, "file not found  path: " + path + "/" + num1 + "/" + num2 + "/" + imageName);
                    if (bDOINGNEURON)
                    {
                        npab.scatLog("file not found  path: " + path + "/" + num1 + "/" + num2 + "/" + imageName);
                    }
                    else
                    {
                        npab.scatLog("file not found  path: " + path + "/" + imageName);
                    }
                    if (bDOING_NID)
                    {
                        // With the provider property on, a peer fetch is requested: a null result
                        // means it started (status 277), and any other string is the reason and
                        // goes out with 287.
                        if (ANNE.getPropertyService().getBoolean(Props.A2A_ANTOR_PROVIDER))
                        {
                            ANTORUS.getInstance().getInMemAntorByNid(afile.getNid());
                            String msg = ANTORUS.getInstance().requestFileFromPeers(afile, 512);
                            if (msg == null)
                            {
                                response.setStatus(ANTOR_INITIATED);
                                response.setContentType("text/plain");
                                response.getWriter().write("antor initiated for nid " + afile.getNidLongstr() + " code:" + ANTOR_INITIATED);
                            }
                            else
                            {
                                response.setStatus(ANTOR_CANNOT_INIT);
                                response.setContentType("text/plain");
                                response.getWriter().write(msg + " code:" + ANTOR_CANNOT_INIT);                                
                            }
                        }
                        else
                        {
                            // With the provider property off, 297 tells the client the file is
                            // absent and no fetch was started.
                            response.setStatus(ANTOR_OFF);
                            response.setContentType("text/plain");
                            response.getWriter().write("file nid " + afile.getNidLongstr() + " doees not exist on this annode and antor is turned off. code:" + ANTOR_OFF);
                        }
                        // now clients know this happened, and know the meaning of this error code
                        // if we are ANTOR subscribers, we kick off ANTOR to get the file and serve it on
                        // the next request
                    }
                    return;
                }
            }
            
            // The content type comes from the container's mapping for the file name, and the file
            // length is narrowed to int for the header.
            response.setContentType(getServletContext().getMimeType(theFile.getName()));
            response.setContentLength((int) theFile.length()); // Ensure content length is set

            response.setHeader("Cache-Control", "public, max-age=3600"); // 1-hour cache
            // 3600000 ms matches the 3600-second max-age above.
            response.setDateHeader("Expires", System.currentTimeMillis() + 3600000); // 1 hour from now
            // The ETag is the requested image name, which stays empty for nid requests.
            response.setHeader("ETag", imageName); // You might want to generate a more meaningful ETag based on file content
            response.setDateHeader("Last-Modified", theFile.lastModified());

            response.setHeader("Access-Control-Allow-Methods", "GET, OPTIONS");
            response.setHeader("Access-Control-Allow-Origin", "*"); // Allows all origins
            response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
            
            // Try-with-resources closes both streams; the file is copied in 1 KB chunks until read
            // returns -1.
            try (FileInputStream inStream = new FileInputStream(theFile);
                 OutputStream outStream = response.getOutputStream()) 
            {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) != -1) 
                {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
        }
        else
        {
           // A null request or null path info, such as a request to the servlet root, gets the 500
           // code.
           response.sendError(ANTOR_SERVLET_ERROR, "problem with the request");
           return;
        }
    }        

    private static boolean isWithinBase(String base, File file) throws IOException
    {
        // Both paths are made canonical, which resolves ".." and symlinks, then compared by whole
        // name elements: "/base/a/../x" passes, while "/base2/x" does not start with "/base" and
        // fails.
        return file.getCanonicalFile().toPath().startsWith(new File(base).getCanonicalFile().toPath());
    }
}
