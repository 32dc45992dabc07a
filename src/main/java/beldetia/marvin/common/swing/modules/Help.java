/*
 * Shows help pages in a dialog with back and forward history, case-insensitive in-page search and
 * a link cursor. The host must call callback with "setMolPanel" first, which finds the owning
 * Frame or Dialog and creates the dialog, and then with "showURL", which builds the editor pane,
 * toolbar and layout and shows the dialog through the MolPanel. Activated links on the same host
 * as the first shown page load in place and are pushed onto a history vector. That vector and its
 * index are shared by addHistory, forward, back and the enabled state of the two actions. Links to
 * other hosts open in the external browser.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.version.VersionInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class Help
    implements CallbackIface, MouseListener, WindowListener, HyperlinkListener {
    /**
     * Bundle looked up by this class's name; it supplies the action labels and the dialog titles
     * and messages.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Help.class.getName());
    /**
     * Dialog created by setMolPanel; it stays null when the panel has no Frame or Dialog ancestor,
     * and showURL uses it.
     */
    private Window window = null;
    private JEditorPane editorPane;
    /**
     * First page shown; its host decides whether an activated link loads in the pane or in the
     * browser.
     */
    private URL baseUrl;
    private MolPanel molPanel;
    /**
     * Visited URLs in order; historyIndex is the position of the page currently shown, -1 before
     * any page, and entries after it are the forward pages.
     */
    private Vector history = new Vector();
    private int historyIndex = -1;
    private JPanel toolPanel;
    private JButton findButton;
    private JTextField findField;
    /**
     * Offset in the lowercased document text where the next search starts; it resets to 0 when the
     * search text changes or nothing more is found.
     */
    private int findPosition = 0;
    private String lastFindText = null;
    /**
     * One action object each backs both a toolbar button and a popup item, so enabling or
     * disabling it updates both.
     */
    private Action forwardAction = new ForwardAction();
    private Action backAction = new BackAction();
    private Action findNextAction = new FindNextAction();

    public Help() {
    }

    /**
     * Handles the two commands named below; any other command is ignored, and the result is always
     * null.
     */
    public Object callback(String cmd, Object data) {
        if (cmd.equals("setMolPanel")) {
            molPanel = (MolPanel)data;
            Component parent = molPanel;
            Frame frame = null;
            Dialog dialog = null;

            // Climbs the parent chain and stops at the first Frame or Dialog, which becomes the
            // owner of the help dialog.
            while ((parent != null) && (frame == null) && (dialog == null)) {
                if (parent instanceof Frame) {
                    frame = (Frame)parent;
                } else if (parent instanceof Dialog) {
                    dialog = (Dialog)parent;
                }
                parent = parent.getParent();
            }

            window = (frame != null) ? new JDialog(frame, "Marvin Help")
                                     : ((dialog != null)
                                       ? new JDialog(dialog, "Marvin Help")
                                       : null);
        } else if (cmd.equals("showURL")) {
            URL url = (URL)data;
            baseUrl = url;
            editorPane = new JEditorPane();

            // History is recorded only when the page loaded; a failed load leaves the red error
            // text in the pane and the history empty.
            if (loadPage(editorPane, url)) {
                addHistory(url);
            }

            editorPane.setEditable(false);
            editorPane.addHyperlinkListener(this);
            editorPane.addMouseListener(this);

            JScrollPane scrollPane = new JScrollPane(editorPane);
            scrollPane.setPreferredSize(new Dimension(720, 450));
            toolPanel = new JPanel();

            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            toolPanel.setLayout(gbl);
            findField = new JTextField(25);
            // Pressing Enter in the field runs the same search as the find button.
            findField.addActionListener(findNextAction);
            gbc.fill = GridBagConstraints.BOTH;
            findButton = new ActionButton(findNextAction);

            JButton backButton = new ActionButton(backAction);
            // Both navigation buttons start disabled because the history holds at most one page at
            // this point.
            backButton.setEnabled(false);

            JButton forwardButton = new ActionButton(forwardAction);
            forwardButton.setEnabled(false);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(1, 1, 1, 3);
            gbl.setConstraints(backButton, gbc);
            toolPanel.add(backButton);
            gbc.gridx = 1;
            gbc.insets = new Insets(1, 1, 1, 5);
            gbl.setConstraints(forwardButton, gbc);
            toolPanel.add(forwardButton);
            gbc.gridx = 2;
            // The find field takes the spare toolbar width; the buttons keep weight 0.
            gbc.weightx = 0.5;
            gbc.insets = new Insets(1, 1, 5, 3);
            gbl.setConstraints(findField, gbc);
            toolPanel.add(findField);
            gbc.gridx = 3;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(1, 1, 1, 1);
            gbl.setConstraints(findButton, gbc);
            toolPanel.add(findButton);
            // Preferred, minimum and maximum are all 400x50, so the outer GridBag layout keeps the
            // toolbar at that size.
            Dimension buttonDim = new Dimension(400, 50);
            toolPanel.setPreferredSize(buttonDim);
            toolPanel.setMinimumSize(buttonDim);
            toolPanel.setMaximumSize(buttonDim);

            Container container = (window instanceof JFrame) ? ((JFrame)window).getContentPane()
                                                             : ((JDialog)window).getContentPane();
            gbl = new GridBagLayout();
            container.setLayout(gbl);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbl.setConstraints(toolPanel, gbc);
            container.add(toolPanel);
            // The scroll pane in row 1 gets all extra space (weights 1.0, fill BOTH), so resizing
            // the dialog only grows the page view.
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints(scrollPane, gbc);
            container.add(scrollPane);
            // Packing sizes the dialog from the preferred sizes: the toolbar above the 720x450
            // scroll pane.
            window.pack();
            window.addWindowListener(this);
            molPanel.showWindow(window);
        }

        return null;
    }

    /**
     * Chooses the content type from the URL suffix; other suffixes keep the pane's current type.
     * Opening and closing a stream first probes that the URL is readable, so an IOException is
     * caught before setPage. The method returns true on success, or shows red error HTML and
     * returns false.
     */
    private boolean loadPage(JEditorPane editorPane, URL url) {
        String urlStr = url.toString();

        if (urlStr.endsWith(".txt")) {
            editorPane.setContentType("text/plain");
        } else if (urlStr.endsWith(".html")) {
            editorPane.setContentType("text/html");
        }
        // Resets the cursor, which a hovered link may have left as a hand.
        editorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        try {
            url.openStream().close();
            editorPane.setPage(url);
            return true;
        } catch (IOException ioe) {
            StringBuffer sb = new StringBuffer();
            sb.append("<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
            sb.append(url.toString());
            sb.append("</font></body></html>");
            editorPane.setContentType("text/html");
            editorPane.setText(sb.toString());
        }

        return false;
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Hides the dialog and unregisters it from the panel.
     */
    public void windowClosing(WindowEvent e) {
        if (window != null) {
            molPanel.hideWindow(window);
            molPanel.unregWindow(window);
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Frame-target links are passed to the HTMLDocument so it loads them into their frame. Other
     * activated links go through resolveUrl first, then load in the pane when the host equals
     * baseUrl's host, otherwise in the external browser.
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        JEditorPane pane = (JEditorPane)event.getSource();
        HyperlinkEvent.EventType type = event.getEventType();

        if (type == HyperlinkEvent.EventType.ACTIVATED) {
            if (event instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent e = (HTMLFrameHyperlinkEvent)event;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(e);
            } else {
                URL url = resolveUrl(event.getURL());

                if (url.getHost().equals(baseUrl.getHost())) {
                    if (loadPage(pane, url)) {
                        addHistory(url);
                        // addHistory has just dropped every later entry, so back becomes possible
                        // and forward does not.
                        backAction.setEnabled(true);
                        forwardAction.setEnabled(false);
                    }
                } else {
                    try {
                        BrowserLauncher.openURL(url.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A browser launch failure is printed and then shown as an error dialog
                        // with the exception's message.
                        JOptionPane.showMessageDialog(window, e.getMessage(),
                                                      bundle.getString("messageDialogTitle"),
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } else if (type == HyperlinkEvent.EventType.ENTERED) {
            // Hand cursor while over a link, default cursor once it leaves.
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        // Platforms differ on whether pressing or releasing the button is the popup trigger, so
        // both handlers check isPopupTrigger.
        if (e.isPopupTrigger() && molPanel.arePopupMenusEnabled()) {
            createPopup().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger() && molPanel.arePopupMenusEnabled()) {
            JPopupMenu menu = createPopup();
            menu.setVisible(true);
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * A new menu is built each time; its items share the back and forward actions, so they are
     * enabled exactly when the buttons are.
     */
    public JPopupMenu createPopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new ActionMenuItem(backAction));
        menu.add(new ActionMenuItem(forwardAction));

        return menu;
    }

    /**
     * setSize(++historyIndex) drops the current page's forward entries before appending. Example:
     * history [A,B,C] at index 0; adding D sets index 1, trims to [A] and appends, giving [A,D].
     * The first call goes from -1 to index 0 on an emptied vector.
     */
    public void addHistory(URL url) {
        history.setSize(++historyIndex);
        history.addElement(url);
    }

    public void forward() {
        // Relies on the forward action being enabled only when a later entry exists. Example:
        // [A,B,C] at index 1 moves to 2, loads C and disables forward.
        URL url = (URL)history.elementAt(++historyIndex);
        loadPage(editorPane, url);

        backAction.setEnabled(true);

        if (historyIndex == (history.size() - 1)) {
            forwardAction.setEnabled(false);
        }
    }

    /**
     * Steps back only from an index above 0, and disables back on reaching the first entry.
     */
    public void back() {
        if (historyIndex > 0) {
            URL url = (URL)history.elementAt(--historyIndex);
            loadPage(editorPane, url);
        }

        forwardAction.setEnabled(true);

        if (historyIndex == 0) {
            backAction.setEnabled(false);
        }
    }

    /**
     * Lowercases both the query and the whole document text, then searches from findPosition.
     * Example: text "Atom atom", query "ATOM": the first call selects 0..4 and sets findPosition
     * 4; the second selects 5..9; the third finds nothing, resets to 0 and shows the message, so
     * the next call starts over at the top.
     */
    public void findNext() {
        String findStr = findField.getText();
        int pos;

        if (!findStr.equals(lastFindText)) {
            findPosition = 0;
        }

        lastFindText = findStr;

        String txt = null;

        try {
            // Offsets in this text are the same document positions that select takes, so a match
            // index can be selected directly.
            txt = editorPane.getDocument().getText(0,
                                                   editorPane.getDocument()
                                                             .getLength());
        } catch (BadLocationException e) {
        }

        findStr = findStr.toLowerCase();

        if ((pos = txt.toLowerCase().indexOf(findStr, findPosition)) >= 0) {
            findPosition = pos + findStr.length();
            editorPane.select(pos, findPosition);
            editorPane.getCaret().setSelectionVisible(true);
        } else if (pos == -1) {
            findPosition = 0;
            JOptionPane.showMessageDialog(window,
                                          bundle.getString("findNoMoreMessage"),
                                          bundle.getString("messageDialogTitle"),
                                          JOptionPane.INFORMATION_MESSAGE);
            // Hides the earlier match's highlight once the search has run out.
            editorPane.getCaret().setSelectionVisible(false);
        }
    }

    // Pages inside a jar that cannot be read are looked up in the online documentation instead.
    private static URL resolveUrl(URL url) {
        String jarPath;
        URL result = url;
        String urlStr = url.toString();

        // Only jar:file URLs are checked; any other URL is returned unchanged.
        if (urlStr.startsWith("jar:file:")) {
            try {
                url.openStream().close();
            } catch (IOException ioe) {
                // Keeps the entry path after the "!" that separates the jar from the file inside
                // it.
                jarPath = urlStr.substring(urlStr.indexOf("!") + 1);

                URL tmpUrl = null;

                try {
                    // The versioned location is probed by opening a stream; if that fails for any
                    // reason, the unversioned location is used without a probe. The original URL
                    // is used only if that URL is malformed.
                    tmpUrl = new URL("http://www.vendor.example/marvin-archive/" +
                                     VersionInfo.MARVIN_VERSION + "/marvin" + jarPath);
                    tmpUrl.openStream().close();
                    result = tmpUrl;
                } catch (Exception e) {
                    try {
                        result = new URL("http://www.vendor.example/marvin" +
                                         jarPath);
                    } catch (MalformedURLException mue) {
                        result = url;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Starts disabled; hyperlinkUpdate, forward and back turn it on and off as the history
     * changes.
     */
    class BackAction extends MAction {
        public BackAction() {
            super("back", bundle.getString("back"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            Help.this.back();
        }
    }

    class ForwardAction extends MAction {
        public ForwardAction() {
            super("forward", bundle.getString("forward"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            Help.this.forward();
        }
    }

    /**
     * Left enabled from the start, because a search works on whatever page is loaded.
     */
    class FindNextAction extends MAction {
        public FindNextAction() {
            super("find", bundle.getString("find"));
        }

        public void actionPerformed(ActionEvent e) {
            Help.this.findNext();
        }
    }
}
