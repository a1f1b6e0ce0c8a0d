/*
 * Shows a read-only text report of the machine's active, non-loopback network interfaces in a
 * dialog. The constructor builds the components and fills the text area, and the Refresh button
 * rebuilds the whole report. buildNetworkStatusText keeps interfaces that pass
 * isActiveLocalInterface, and appendInterfaceInfo writes each one's properties and passes each
 * address to appendAddressInfo. appendAddressInfo derives the IPv4 netmask and network address
 * from the prefix length. main runs the dialog on its own and exits the JVM when the dialog
 * closes.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class DlgNetworkstatus extends JDialog {
    private static final Logger logger = Logger.getLogger(DlgNetworkstatus.class.getName());

    private JTextArea textArea;
    private JButton btnRefresh;
    private JButton btnClose;

    /**
     * Creates the dialog and loads the current network status.
     */
    public DlgNetworkstatus(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The order matters: initComponents must create textArea before this call writes to it.
        // Interfaces are queried synchronously on the calling thread.
        loadNetworkStatus();
    }

    private void initComponents() {
        textArea = new JTextArea();
        btnRefresh = new JButton();
        btnClose = new JButton();

        // Disposing on close, instead of hiding, is what fires the windowClosed listener that main
        // relies on.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Network status");

        textArea.setEditable(false);
        textArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        // With wrapping off, the padded label columns stay aligned, and long lines scroll
        // horizontally instead.
        textArea.setLineWrap(false);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new java.awt.Dimension(820, 560));

        btnRefresh.setText("Refresh");
        btnRefresh.addActionListener(evt -> loadNetworkStatus());

        btnClose.setText("Close");
        btnClose.addActionListener(evt -> dispose());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnRefresh);
        buttonPanel.add(btnClose);

        getContentPane().setLayout(new BorderLayout(8, 8));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog from the scroll pane's 820x560 preferred size plus the button row,
        // and that size is needed before the dialog can be centred on the parent.
        pack();
        setLocationRelativeTo(getParent());
    }

    private void loadNetworkStatus() {
        String text = buildNetworkStatusText();
        textArea.setText(text);
        // The caret is reset so that after each refresh the view shows the top of the report.
        textArea.setCaretPosition(0);
    }

    private String buildNetworkStatusText() {
        StringBuilder sb = new StringBuilder();

        sb.append("Local active network interfaces\n");
        sb.append("================================\n\n");

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, so that
            // case gets its own message.
            if (interfaces == null) {
                sb.append("No network interfaces found.\n");
                return sb.toString();
            }

            List<NetworkInterface> interfaceList = Collections.list(interfaces);

            int activeCount = 0;

            // Each kept interface is followed by a blank line and a separator, and activeCount
            // counts only interfaces that passed the filter.
            for (NetworkInterface nif : interfaceList) {
                if (!isActiveLocalInterface(nif)) {
                    continue;
                }

                activeCount++;
                appendInterfaceInfo(sb, nif);
                sb.append("\n");
                sb.append("------------------------------------------------------------\n\n");
            }

            if (activeCount == 0) {
                sb.append("No active local network interfaces found.\n");
            } else {
                sb.append("Active interfaces found: ").append(activeCount).append("\n");
            }

        } catch (SocketException e) {
            sb.append("Error while reading network interfaces:\n");
            sb.append(e.getMessage()).append("\n");
        }

        return sb.toString();
    }

    /**
     * An interface qualifies only if it is up, is not loopback, is not virtual (a subinterface),
     * and has at least one non-loopback address, so an interface with no addresses is left out.
     * Any SocketException from these queries also leaves it out.
     */
    private boolean isActiveLocalInterface(NetworkInterface nif) {
        try {
            if (!nif.isUp()) {
                return false;
            }

            if (nif.isLoopback()) {
                return false;
            }

            if (nif.isVirtual()) {
                return false;
            }

            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (!addr.isLoopbackAddress()) {
                    return true;
                }
            }

            return false;
        } catch (SocketException e) {
            return false;
        }
    }

    private void appendInterfaceInfo(StringBuilder sb, NetworkInterface nif) {
        // Each query can throw. On failure, the error line follows the lines already written, so a
        // partial block stays in the report.
        try {
            sb.append("Interface\n");
            sb.append("  Name:          ").append(nullToEmpty(nif.getName())).append("\n");
            sb.append("  Display name:  ").append(nullToEmpty(nif.getDisplayName())).append("\n");
            sb.append("  Type:          ").append(detectInterfaceType(nif)).append("\n");
            sb.append("  Up:            ").append(nif.isUp()).append("\n");
            sb.append("  Loopback:      ").append(nif.isLoopback()).append("\n");
            sb.append("  Virtual:       ").append(nif.isVirtual()).append("\n");
            sb.append("  Multicast:     ").append(nif.supportsMulticast()).append("\n");
            sb.append("  Point-to-point:").append(nif.isPointToPoint()).append("\n");
            sb.append("  MTU:           ").append(nif.getMTU()).append("\n");

            // getHardwareAddress can return null, for example when no hardware address is
            // available; formatMac then prints "-".
            byte[] mac = nif.getHardwareAddress();
            sb.append("  MAC:           ").append(formatMac(mac)).append("\n");

            sb.append("\nAddresses\n");

            List<InterfaceAddress> interfaceAddresses = nif.getInterfaceAddresses();

            if (interfaceAddresses == null || interfaceAddresses.isEmpty()) {
                sb.append("  No interface addresses.\n");
            } else {
                for (InterfaceAddress ia : interfaceAddresses) {
                    appendAddressInfo(sb, ia);
                }
            }

        } catch (SocketException e) {
            sb.append("  Error reading interface: ").append(e.getMessage()).append("\n");
        }
    }

    private void appendAddressInfo(StringBuilder sb, InterfaceAddress ia) {
        InetAddress address = ia.getAddress();
        InetAddress broadcast = ia.getBroadcast();
        short prefixLength = ia.getNetworkPrefixLength();

        // Entries without an address are skipped silently and add no lines to the report.
        if (address == null) {
            return;
        }

        String family;
        if (address instanceof Inet4Address) {
            family = "IPv4";
        } else if (address instanceof Inet6Address) {
            family = "IPv6";
        } else {
            family = "IP";
        }

        sb.append("  ").append(family).append("\n");
        sb.append("    Address:     ").append(address.getHostAddress()).append("\n");
        sb.append("    Prefix:      /").append(prefixLength).append("\n");

        // The netmask and network lines appear only for IPv4; IPv6 entries show only the prefix.
        if (address instanceof Inet4Address) {
            sb.append("    Netmask:     ").append(prefixLengthToNetmask(prefixLength)).append("\n");

            String network = calculateIpv4Network(address, prefixLength);
            if (network != null) {
                sb.append("    Network:     ").append(network).append("/").append(prefixLength).append("\n");
            }
        }

        // getBroadcast returns null for IPv6 and for links without a broadcast address, and that
        // is shown as "-".
        if (broadcast != null) {
            sb.append("    Broadcast:   ").append(broadcast.getHostAddress()).append("\n");
        } else {
            sb.append("    Broadcast:   ").append("-").append("\n");
        }

        sb.append("    Local:       ").append(address.isSiteLocalAddress()).append("\n");
        sb.append("    Link local:  ").append(address.isLinkLocalAddress()).append("\n");

        sb.append("\n");
    }

    /**
     * Lowercased name and display name are joined with a space and matched by substring. The
     * groups are checked in order and the first match wins, so "wlan0" is WLAN even though it also
     * contains "lan".
     */
    private String detectInterfaceType(NetworkInterface nif) {
        String name = safeLower(nif.getName());
        String displayName = safeLower(nif.getDisplayName());

        String text = name + " " + displayName;

        if (text.contains("wlan")
                || text.contains("wi-fi")
                || text.contains("wifi")
                || text.contains("wireless")
                || text.contains("airport")) {
            return "WLAN";
        }

        if (text.contains("usb")
                || text.contains("rndis")
                || text.contains("gadget")
                || text.contains("cdc")
                || text.contains("ecm")
                || text.contains("ncm")) {
            return "USB";
        }

        if (text.contains("eth")
                || text.contains("ethernet")
                || text.contains("lan")) {
            return "LAN";
        }

        // This matches "en" plus digits as a whole word; for example "en0" matches no earlier
        // group and gives LAN/WLAN.
        if (text.matches(".*\\ben\\d+\\b.*")) {
            return "LAN/WLAN";
        }

        return "OTHER";
    }

    private String formatMac(byte[] mac) {
        if (mac == null || mac.length == 0) {
            return "-";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(":");
            }
            // Formatter treats a negative Byte as unsigned with %X, so (byte)0xAB prints "AB";
            // bytes are joined by colons.
            sb.append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }

    private String prefixLengthToNetmask(short prefixLength) {
        // A prefix outside 0..32 is not a valid IPv4 prefix, so the netmask is shown as "-".
        if (prefixLength < 0 || prefixLength > 32) {
            return "-";
        }

        // A Java int shift uses only the low five bits of its distance, so shifting by 32 would
        // leave all bits set; prefix 0 is therefore handled separately. For prefix 24, 0xffffffff
        // << 8 gives 0xffffff00, which is 255.255.255.0.
        int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);

        // The unsigned shift and & 0xff pull out each octet from the most significant byte down.
        return String.format(
                "%d.%d.%d.%d",
                (mask >>> 24) & 0xff,
                (mask >>> 16) & 0xff,
                (mask >>> 8) & 0xff,
                mask & 0xff
        );
    }

    private String calculateIpv4Network(InetAddress address, short prefixLength) {
        if (!(address instanceof Inet4Address)) {
            return null;
        }

        if (prefixLength < 0 || prefixLength > 32) {
            return null;
        }

        byte[] bytes = address.getAddress();

        // & 0xff removes sign extension: the byte -64 becomes 192 before it is shifted into place.
        int ip =
                ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff);

        int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
        int network = ip & mask;

        return String.format(
                "%d.%d.%d.%d",
                (network >>> 24) & 0xff,
                (network >>> 16) & 0xff,
                (network >>> 8) & 0xff,
                network & 0xff
        );
    }

    private String safeLower(String value) {
        if (value == null) {
            return "";
        }
        // The default locale is used for lowercasing, and null becomes "" so the substring checks
        // never fail.
        return value.toLowerCase();
    }

    private String nullToEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            // Nimbus is chosen if it is installed; otherwise the default look and feel stays, and
            // a failure is only logged.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(() -> {
            // A hidden JFrame serves as the owner, and because the dialog is modal, setVisible
            // blocks until it is closed.
            DlgNetworkstatus dialog = new DlgNetworkstatus(new javax.swing.JFrame(), true);
            dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    // Disposing the dialog ends the whole JVM, since nothing else keeps this
                    // standalone launch alive.
                    System.exit(0);
                }
            });
            dialog.setVisible(true);
        });
    }
}
