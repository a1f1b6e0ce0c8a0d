/*
 * Opens the network status dialog on the event thread, reads its report, then clicks Refresh and
 * reads it again. Both texts are carried out through AtomicReference, and the vb-host block is
 * checked afterwards against the subnet taken from the velobox.ip address.
 */
package melvavo.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvavo.SwingTrees;

class DlgNetworkstatusTest {

    @Test
    void showsStandInInterfaceAndRefreshRebuildsIt() throws Exception {
        String ip = System.getProperty("velobox.ip");
        assumeTrue(ip != null, "velobox.ip not set: the Velobox stand-in is not up");
        String subnet = ip.substring(0, ip.lastIndexOf('.') + 1);
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> refreshed = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> {
            DlgNetworkstatus dialog = new DlgNetworkstatus(null, false);
            dialog.setVisible(true);
            JTextArea text = SwingTrees.all(dialog, JTextArea.class).get(0);
            first.set(text.getText());

            // Blanking the text first means the second read can only show vb-host if Refresh wrote
            // the report anew.
            text.setText("");
            SwingTrees.all(dialog, JButton.class).stream()
                    .filter(button -> "Refresh".equals(button.getText()))
                    .findFirst().orElseThrow().doClick();
            refreshed.set(text.getText());
            dialog.dispose();
        });

        String report = first.get();
        int start = report.indexOf("Name:          vb-host");
        assertTrue(start >= 0, report);
        // Cuts the vb-host section from its name line up to the next dashes, so the three checks
        // cannot match another adapter's lines.
        String vbHost = report.substring(start, report.indexOf("-----", start));
        assertTrue(vbHost.contains("Netmask:     255.255.255.0"), vbHost);
        assertTrue(vbHost.contains("Network:     " + subnet + "0/24"), vbHost);
        assertTrue(vbHost.contains("Broadcast:   " + subnet + "255"), vbHost);
        assertTrue(refreshed.get().contains("Name:          vb-host"), refreshed.get());
    }
}
