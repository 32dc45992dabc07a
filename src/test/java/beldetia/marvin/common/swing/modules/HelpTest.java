/*
 * Exercises the Help module end to end through its callback commands. Each test calls open, which
 * on the event thread builds a new frame with a MolPanel that records unregistered windows, sends
 * setMolPanel then showURL, and keeps the frame's owned dialog and its editor pane in the shared
 * fields. Helpers fire hyperlink events or click buttons and popup items, then poll for document
 * text or browser log lines. All Swing access goes through onEdt, and tearDown disposes the last
 * frame.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.junit.After;
import org.junit.Test;

public class HelpTest {
    private static final HyperlinkEvent.EventType ACTIVATED = HyperlinkEvent.EventType.ACTIVATED;
    private JFrame frame;
    private JDialog dialog;
    private JEditorPane pane;
    /**
     * Windows passed to unregWindow, in call order; never cleared, so it collects across every
     * open in one test.
     */
    private final List<Window> unregistered = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        onEdt(() -> { frame.dispose(); return null; });
    }

    @Test
    public void opensHtmlAndTextPagesInDialogOwnedByPanelWindow() throws Exception {
        open(page("page.html"));
        assertEquals("Marvin Help", dialog.getTitle());
        assertTrue(dialog.isVisible());
        waitForText("Find marvin here");
        assertEquals("text/html", pane.getContentType());
        open(page("page.txt"));
        waitForText("Plain <b>text</b> page");
        assertEquals("text/plain", pane.getContentType());
    }

    @Test
    public void unreadablePageShowsNoticeAndStaysOutOfHistory() throws Exception {
        // Resolved next to page.html, so it names a file that is not on the classpath.
        URL missing = new URL(page("page.html"), "missing.html");
        open(missing);
        waitForText("Cannot load page " + missing);
        open(page("page.html"));
        waitForText("Find marvin here");
        link(ACTIVATED, missing);
        waitForText("Cannot load page " + missing);
        // A failed load must stay out of the history; otherwise Back would lead to page.html.
        assertFalse(button("Back").isEnabled());
    }

    @Test
    public void followsLinksInPlaceOrInTheBrowser() throws Exception {
        open(page("page.html"));
        waitForText("Find marvin here");
        // Entering a link is expected to show a hand cursor, and leaving it restores the default.
        link(HyperlinkEvent.EventType.ENTERED, page("second.html"));
        assertEquals(Cursor.HAND_CURSOR, pane.getCursor().getType());
        link(HyperlinkEvent.EventType.EXITED, page("second.html"));
        assertEquals(Cursor.DEFAULT_CURSOR, pane.getCursor().getType());
        // A same-folder link loads in place and leaves nothing ahead in the history.
        link(ACTIVATED, page("second.html"));
        waitForText("Second page.");
        assertTrue(button("Back").isEnabled());
        assertFalse(button("Forward").isEnabled());

        // A link to another host goes to the external browser instead of the pane.
        link(ACTIVATED, new URL("http://other.example/help.html"));
        waitForBrowser("http://other.example/help.html");
        // A jar: page is expected to reach the browser as an http address that keeps its docs
        // path.
        link(ACTIVATED, new URL("jar:file:/nonexistent/help.jar!/docs/page.html"));
        waitForBrowser("http://www.vendor.example/marvin/docs/page.html");
        waitForText("Second page.");
    }

    @Test
    public void frameLinkIsHandedToTheDocument() throws Exception {
        // Waiting for the frame named top shows that the frames page has loaded.
        open(page("frames.html"));
        waitFor(() -> frameSrc() != null);
        onEdt(() -> {
            // A frame-targeted event is expected to change the top frame's SRC inside the document
            // without adding a history entry.
            pane.fireHyperlinkUpdate(new HTMLFrameHyperlinkEvent(pane, ACTIVATED, page("page.txt"), "top"));
            return null;
        });
        // Read right after the event with no polling, so the change must happen during the event
        // call.
        assertEquals(page("page.txt").toString(), frameSrc());
        assertFalse(button("Back").isEnabled());
    }

    @Test
    public void backAndForwardStepThroughHistory() throws Exception {
        open(page("page.html"));
        waitForText("Find marvin here");
        JButton back = button("Back");
        JButton forward = button("Forward");
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());
        link(ACTIVATED, page("second.html"));
        waitForText("Second page.");
        click(back);
        waitForText("Find marvin here");
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        // Popup item 1 acts as forward and item 0 as back, judging by the pages they reach.
        clickPopupItem(1);
        waitForText("Second page.");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        clickPopupItem(0);
        waitForText("Find marvin here");

        // A new link drops the forward trail: forward now leads to it, not to second.html.
        link(ACTIVATED, page("page.txt"));
        waitForText("Plain");
        assertFalse(forward.isEnabled());
        click(back);
        waitForText("Find marvin here");
        assertFalse(back.isEnabled());
        click(forward);
        waitForText("Plain");
    }

    @Test
    public void findSelectsNextMatchIgnoringCaseAndStartsAgainAfterNoMore() throws Exception {
        open(page("page.html"));
        waitForText("Find marvin here");
        // The first text field in the dialog is taken as the search field; postActionEvent acts
        // like pressing Enter.
        JTextField field = (JTextField)find(dialog, JTextField.class, null);
        JButton findButton = button("Find");
        onEdt(() -> { field.setText("Marvin"); field.postActionEvent(); return null; });
        assertEquals("marvin", pane.getSelectedText());
        int first = pane.getSelectionStart();
        click(findButton);
        assertEquals("MARVIN", pane.getSelectedText());
        // After the query text changes, Find is expected to select the first match again.
        onEdt(() -> { field.setText("marvin"); return null; });
        click(findButton);
        assertEquals(first, pane.getSelectionStart());
        click(findButton);

        // Clicked through invokeLater because the modal message blocks doClick until dismissed, so
        // onEdt would time out.
        SwingUtilities.invokeLater(findButton::doClick);
        waitFor(() -> optionPane() != null);
        JOptionPane message = optionPane();
        assertEquals("No more matches.", message.getMessage());
        // Disposing the message window ends the modal wait and lets the queued click return.
        onEdt(() -> { SwingUtilities.getWindowAncestor(message).dispose(); return null; });
        click(findButton);
        assertEquals(first, pane.getSelectionStart());
    }

    @Test
    public void closingHidesAndUnregistersWithoutDisposing() throws Exception {
        open(page("page.html"));
        onEdt(() -> {
            // Dispatched straight to the dialog so its close handling runs as if the window were
            // closed by the user.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(dialog.isVisible());
        // Still displayable means hidden rather than disposed, and the panel was told to
        // unregister it exactly once.
        assertTrue(dialog.isDisplayable());
        assertEquals(List.of(dialog), unregistered);
    }

    private void open(URL url) throws Exception {
        if (frame != null) {
            tearDown();
        }
        onEdt(() -> {
            frame = new JFrame();
            MolPanel panel = new MolPanel() {
                public void unregWindow(Window window) {
                    unregistered.add(window);
                    super.unregWindow(window);
                }
            };
            frame.getContentPane().add(panel);
            frame.setVisible(true);
            Help help = new Help();
            help.callback("setMolPanel", panel);
            help.callback("showURL", url);
            // The frame must own no other window when showURL returns, since the dialog is taken
            // as its first owned window.
            dialog = (JDialog)frame.getOwnedWindows()[0];
            pane = (JEditorPane)find(dialog, JEditorPane.class, null);
            return null;
        });
    }

    private static URL page(String name) {
        return HelpTest.class.getResource("/" + name);
    }

    private void link(HyperlinkEvent.EventType type, URL url) throws Exception {
        // Fires the event straight at the pane's listeners, without real mouse input, and waits
        // for it.
        onEdt(() -> { pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, type, url)); return null; });
    }

    private JButton button(String text) {
        return (JButton)find(dialog, JButton.class, text);
    }

    private static void click(AbstractButton button) throws Exception {
        onEdt(() -> { button.doClick(); return null; });
    }

    private void clickPopupItem(int index) throws Exception {
        onEdt(() -> {
            // A right-button release at (10, 10) flagged as popup trigger is expected to open the
            // context menu.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 10, 1, true,
                                              MouseEvent.BUTTON3));
            // Searching under the dialog relies on the menu being a lightweight popup inside the
            // dialog's component tree.
            JPopupMenu menu = (JPopupMenu)find(dialog, JPopupMenu.class, null);
            ((AbstractButton)menu.getComponent(index)).doClick();
            menu.setVisible(false);
            return null;
        });
    }

    private JOptionPane optionPane() throws Exception {
        return onEdt(() -> {
            // Only the first showing window the dialog owns is checked; null while none is
            // showing.
            for (Window owned : dialog.getOwnedWindows()) {
                if (owned.isShowing()) {
                    return (JOptionPane)find(owned, JOptionPane.class, null);
                }
            }
            return null;
        });
    }

    private String frameSrc() throws Exception {
        return onEdt(() -> {
            // Returns the SRC of the first element named top in document order, or null before
            // such a frame exists.
            ElementIterator it = new ElementIterator(pane.getDocument());
            for (Element e = it.first(); e != null; e = it.next()) {
                if ("top".equals(e.getAttributes().getAttribute(HTML.Attribute.NAME))) {
                    return (String)e.getAttributes().getAttribute(HTML.Attribute.SRC);
                }
            }
            return null;
        });
    }

    /**
     * Depth-first, pre-order search returning the first match; a text filter casts to
     * AbstractButton, so pass text only for button types.
     */
    private static Component find(Container container, Class<?> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && ((text == null) || text.equals(((AbstractButton)child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container)child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole document on the event thread at each poll and checks for a substring, so a
     * prefix such as Plain is enough.
     */
    private void waitForText(String expected) throws Exception {
        waitFor(() -> onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()))
                .contains(expected));
    }

    private static void waitForBrowser(String url) throws Exception {
        // BROWSER_LOG must be set, since Path.of rejects null; the wait succeeds only once that
        // file lists the URL as a whole line.
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        waitFor(() -> Files.exists(log) && Files.readAllLines(log).contains(url));
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts once more on the final
     * state.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; (i < 100) && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Waits at most ten seconds for the event thread; task exceptions come back wrapped in
     * ExecutionException, and calling this on the event thread itself blocks until the timeout.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }
}
