/*
 * JMenuItem that takes its text, enabled state and handler from an Action.
 */
package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class ActionMenuItem extends JMenuItem {
    public ActionMenuItem(Action action) {
        super(action);
    }
}
