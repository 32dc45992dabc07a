/*
 * Shows a 300 by 200 frame holding a MolPanel, then tells a Help module to use that panel and to
 * display the URL given as the first command-line argument.
 */
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Help;

import java.net.URL;

import javax.swing.JFrame;

public class HelpExample {
    public static void main(String[] args) throws Exception {
        JFrame frame = new JFrame("Help example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        MolPanel panel = new MolPanel();
        frame.getContentPane().add(panel);
        frame.setSize(300, 200);
        frame.setVisible(true);

        Help help = new Help();
        help.callback("setMolPanel", panel);
        help.callback("showURL", new URL(args[0]));
    }
}
