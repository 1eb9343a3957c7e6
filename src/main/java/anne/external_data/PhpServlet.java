package anne.external_data;

import anne.ANTOR.ANTORUS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a PHP script found under an alias base or resourcePath and returns its output to the client
 * as HTML.
 */
public class PhpServlet extends HttpServlet 
{
    private String resourcePath; // Store resource path
    private String phpPath; // Store path to PHP executable
    private boolean isWindows; // Flag to check if running on Windows
    private HashMap<String, String> alias_map;

    /**
     * The map is kept by reference, so later changes to it are seen by requests. HashMap order is
     * unspecified, so when two prefixes both match, either may win.
     */
    public void setFolderAliases(HashMap<String, String> fa)
    {
        this.alias_map = fa;
    }

    @Override
    public void init() throws ServletException 
    {
        // Retrieve the resource path, PHP path, and OS from the ServletConfig
        resourcePath = getServletConfig().getInitParameter("resourcePath");
        // Init fails fast, so the servlet never serves without both paths configured.
        if (resourcePath == null || resourcePath.isEmpty()) 
        {
            throw new ServletException("Resource path not configured.");
        }

        phpPath = getServletConfig().getInitParameter("phpPath");
        if (phpPath == null || phpPath.isEmpty()) 
        {
            throw new ServletException("phpPath not configured.");
        }

        isWindows = ANTORUS.isWindows(); // Detect if the OS is Windows
    }

    @Override
    protected void doGet(HttpServletRequest request, 
                         HttpServletResponse response) throws ServletException, IOException 
    {
        String requestURI = request.getRequestURI();
        File scriptFile = null;
        String relativePath = requestURI;
        String baseDir = null;

        // Check if the request matches an alias
        if (alias_map != null && alias_map.size() > 0) 
        {
            // Iterate over aliases (prefix -> base path)
            for (Map.Entry<String, String> entry : alias_map.entrySet()) 
            {
                String aliasPrefix = entry.getKey();
                String aliasBasePath = entry.getValue(); // Base path for alias

                // Check if the requestURI starts with the alias prefix
                if (requestURI.startsWith(aliasPrefix)) 
                {
                    // Extract the relative path from the request by removing the alias prefix
                    relativePath = requestURI.substring(aliasPrefix.length());
                    scriptFile = new File(aliasBasePath, relativePath); // Use alias base path and relative path
                    baseDir = aliasBasePath;
                    System.out.println("Alias matched: " + aliasPrefix + " -> " + aliasBasePath + ", relativePath: " + relativePath);
                    break;
                }
            }
        }

        // If no alias matched, fallback to default behavior using the resourcePath
        if (scriptFile == null) {
            // The URI includes any context path: "/site/index.php" becomes "site/index.php" under
            // resourcePath.
            relativePath = requestURI.replaceFirst("^/", ""); // Remove leading slash if present
            scriptFile = new File(resourcePath, relativePath);
            baseDir = resourcePath;
        }

        String absoluteScriptPath = scriptFile.getAbsolutePath();
        System.out.println("PHP script path: " + absoluteScriptPath);

        // The containment check runs first, so a path escaping baseDir through ".." gets 404 even
        // if the file exists.
        if (isWithinBase(baseDir, scriptFile) && scriptFile.exists() && scriptFile.isFile()) 
        {
            // Execute the PHP script
            ProcessBuilder processBuilder;
            if (isWindows) 
            {
                processBuilder = new ProcessBuilder(phpPath, absoluteScriptPath);
            } 
            else 
            {
                processBuilder = new ProcessBuilder(phpPath, absoluteScriptPath);
            }
            // Merging stderr into stdout lets one reader drain both, so the child cannot stall on
            // a full stderr pipe.
            processBuilder.redirectErrorStream(true);

            try 
            {
                System.out.println("Executing PHP command: " + processBuilder.command());
                Process process = processBuilder.start();

                // Read the output of the PHP script
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder output = new StringBuilder();
                String line;
                // All output is read before waitFor, so the process is never blocked on a full
                // pipe. The whole output is held in memory, and line endings become "\n".
                while ((line = reader.readLine()) != null) 
                {
                    output.append(line).append("\n");
                }

                // Wait for the process to finish
                int exitCode = process.waitFor();
                // On a non-zero exit, what the script printed is returned only as the 500's
                // message.
                if (exitCode != 0) 
                {
                    // stderr is merged into output above, so the error text starts from it
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    StringBuilder errorOutput = new StringBuilder(output);
                    while ((line = errorReader.readLine()) != null) 
                    {
                        errorOutput.append(line).append("\n");
                    }
                    System.err.println("PHP execution failed with exit code " + exitCode + ": " + errorOutput);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                        "PHP execution failed: " + errorOutput);
                    return;
                }

                // Send the output back to the client
                response.setContentType("text/html; charset=UTF-8");
                response.getWriter().write(output.toString());
            } 
            catch (InterruptedException e) 
            {
                // Restores the interrupt flag that waitFor cleared, so code further up the thread
                // can still see it.
                Thread.currentThread().interrupt(); // Preserve interrupt status
                System.err.println("PHP process interrupted: " + e.getMessage());
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                    "PHP process interrupted: " + e.getMessage());
            } 
            catch (IOException e) 
            {
                System.err.println("Error executing PHP: " + e.getMessage());
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                    "Error executing PHP: " + e.getMessage());
            }
        } 
        else 
        {
            System.out.println("PHP file not found: " + absoluteScriptPath);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "PHP file not found: " + absoluteScriptPath);
        }
    }

    private static boolean isWithinBase(String base, File file) throws IOException
    {
        return file.getCanonicalFile().toPath().startsWith(new File(base).getCanonicalFile().toPath());
    }
}
