/*
 * Wraps the application's main JFrame so that dialogs can fetch it as their owner window.
 */
package com.ibm.autopd.gui;

import javax.swing.JFrame;

/**
 * The tool's main window; dialogs use its frame as their owner.
 */
public class AutoPDGUI {

    private JFrame frame;

    public AutoPDGUI(JFrame frame) {
        this.frame = frame;
    }

    public JFrame getFrame() {
        return frame;
    }
}
