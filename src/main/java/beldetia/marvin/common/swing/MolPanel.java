/*
 * Panel that tracks the windows shown through it: showWindow records each window once and makes it
 * visible, hideWindow only hides it, and unregWindow drops it from the list.
 */
package beldetia.marvin.common.swing;

import java.awt.Window;
import java.util.Vector;

import javax.swing.JPanel;

public class MolPanel extends JPanel {
    private Vector windows = new Vector();

    public void showWindow(Window window) {
        if (!windows.contains(window)) {
            windows.addElement(window);
        }
        window.setVisible(true);
    }

    public void hideWindow(Window window) {
        window.setVisible(false);
    }

    public void unregWindow(Window window) {
        windows.removeElement(window);
    }

    public boolean arePopupMenusEnabled() {
        return true;
    }
}
