/*
 * On each button press, shows the open dialog of the given chooser over the parent frame and
 * copies the chosen file's absolute path into the text field. Cancelling leaves the field as it
 * was.
 */
package com.ibm.autopd.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Opens the file chooser and puts the path of the chosen file or directory in the text field.
 */
public class BrowseRootActionListener implements ActionListener {

    private JFrame parent;
    private JFileChooser chooser;
    private JTextField field;
    private FileFilter filter;

    /**
     * @param filter the chooser's file filter, or null to show every file
     */
    public BrowseRootActionListener(JFrame parent, JFileChooser chooser, JTextField field, FileFilter filter) {
        this.parent = parent;
        this.chooser = chooser;
        this.field = field;
        this.filter = filter;
    }

    public void actionPerformed(ActionEvent e) {
        // With a null filter the chooser keeps whatever filter it already has; nothing here
        // changes it.
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        // Only an approved dialog that also has a selected file changes the field.
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
                && chooser.getSelectedFile() != null) {
            field.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
