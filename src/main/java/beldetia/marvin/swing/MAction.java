package beldetia.marvin.swing;

import javax.swing.AbstractAction;

/**
 * The text is the label that buttons and menu items show, the name is the action command.
 */
public abstract class MAction extends AbstractAction {
    public MAction(String name, String text) {
        super(text);
        putValue(ACTION_COMMAND_KEY, name);
    }
}
