/*
 * Lays out the tokens of one label line from left to right with no gaps, so plain and linked
 * pieces read as continuous text. Plain tokens become ordinary labels. Link tokens become blue,
 * underlined labels with a hand cursor, and a click on one calls openLink with that token's
 * address. The parent component is kept only as the owner of the fallback message dialog.
 */
package com.ibm.autopd.gui.sharedelements;

import com.ibm.autopd.utils.sharedelements.HyperLinkTextUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows one line of a label from its tokens; hyperlinks are underlined and open their address
 * when clicked.
 */
public class HyperLinkPanel extends JPanel {

    private Component parent;

    public HyperLinkPanel(Vector tokens, Component parent) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.parent = parent;
        for (int i = 0; i < tokens.size(); i++) {
            HyperLinkTextUtils.Token t = (HyperLinkTextUtils.Token) tokens.elementAt(i);
            if (t.getUrl() == null) {
                add(new JLabel(t.getText()));
            } else {
                // A final copy, so the anonymous listener captures this token's own address.
                final String url = t.getUrl();
                // The html wrapper lets the JLabel draw the underline. The accessible name is then
                // set to the bare text so that screen readers skip the markup.
                JLabel link = new JLabel("<html><u>" + t.getText() + "</u></html>");
                link.setForeground(Color.BLUE);
                link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                link.setToolTipText(url);
                link.getAccessibleContext().setAccessibleName(t.getText());
                link.getAccessibleContext().setAccessibleDescription(url);
                link.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        openLink(url);
                    }
                });
                add(link);
            }
        }
    }

    /** Opens the address in the browser, or shows it when no browser can be started. */
    void openLink(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            // falls through to showing the address
        }
        // Reached when the desktop or its browse action is unsupported, or when browse throws, for
        // example on an address that is not a valid URI.
        JOptionPane.showMessageDialog(parent, url);
    }
}
