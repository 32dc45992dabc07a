// Stand-in for the browser launcher: starts the command named by the BROWSER environment variable,
// else xdg-open, with the URL.
package beldetia.edu.stanford.ejalbert;

import java.io.IOException;

public class BrowserLauncher {
    public static void openURL(String url) throws IOException {
        String browser = System.getenv("BROWSER");
        new ProcessBuilder((browser != null) ? browser : "xdg-open", url).start();
    }
}
