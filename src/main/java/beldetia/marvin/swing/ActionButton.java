/*
 * JButton that takes its text, enabled state and handler from an Action.
 */
package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

public class ActionButton extends JButton {
    public ActionButton(Action action) {
        super(action);
    }
}
