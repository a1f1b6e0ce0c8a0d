package melvavo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvavo.panels.PanJcefBrowser;
import melvavo.utils.JcefRuntime;
import melvavo.utils.NetworkReachability;

/**
 * The program's start: checks the Velobox address, then shows its web interface in a window.
 */
public final class Melvavo {

    private Melvavo() {
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java -jar melvavo.jar <Velobox IP address>");
            System.exit(2);
        }

        String address = args[0];
        NetworkReachability.ReachabilityResult result = NetworkReachability.checkVelobox(address);
        System.out.println(result.getMessage());

        if (!result.isReachable()) {
            JOptionPane.showMessageDialog(null, result.getMessage(), "melvavo", JOptionPane.WARNING_MESSAGE);
            System.exit(1);
        }

        // No preload here: the panel is made at once, and one made on the event thread while a
        // preload is still inside JcefRuntime.getApp() deadlocks.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("melvavo " + AppInfo.getVersion() + " - " + address);
            PanJcefBrowser browser = new PanJcefBrowser("http://" + address + "/");

            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    browser.disposeView();
                    JcefRuntime.shutdown();
                    System.exit(0);
                }
            });

            frame.add(browser);
            frame.setSize(1200, 800);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
