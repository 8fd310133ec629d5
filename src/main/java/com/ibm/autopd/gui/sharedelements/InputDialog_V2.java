/*
 * Builds and shows a modal form dialog from a Vector of FieldTask descriptions, then writes the
 * entered values back into those same FieldTask objects. Callers set the fields and the prompt,
 * then call showDialog, which runs showme and returns whether OK closed the dialog. showme first
 * creates one widget set per field according to its type (plaintext, textarea, selectlist,
 * filebrowser, password or label), keeping them in parallel arrays indexed by field position. It
 * then places them on a GridBagLayout under the prompt, with OK, an optional Skip and an optional
 * Cancel button at the bottom. Because the dialog is modal, show() blocks until a button or Escape
 * hides it, and only the OK action copies widget contents into the fields.
 */
package com.ibm.autopd.gui.sharedelements;

import com.ibm.autopd.anttasks.FieldTask;
import com.ibm.autopd.gui.AutoPDGUI;
import com.ibm.autopd.gui.BrowseRootActionListener;
import com.ibm.autopd.utils.LanguageSupport;
import com.ibm.autopd.utils.sharedelements.HyperLinkBreakObject;
import com.ibm.autopd.utils.sharedelements.HyperLinkTextUtils;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * setFields and setPrompt must both be called before showDialog or showme, since showme reads
 * fields.size() and prompt.getLabel() without null checks.
 */
public class InputDialog_V2 extends JDialog 
{
    private static final String Copyright = "(C) COPYRIGHT Sample Vendor Ltd., 2004, 2006. "
                                            + "All Rights Reserved * Licensed Materials - Property of Sample Vendor US Government Users Restricted Rights - "
                                            + "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
    
	/**
	 * Its label is centred on row 0 above the inputs, and its accessibility strings also name the
	 * whole form panel.
	 */
	protected FieldTask prompt = null; 
	/**
	 * Parallel arrays re-created by each showme call, with one slot per field. Slot i holds a
	 * widget only when field i's type uses that kind, and the OK action reads it back at the same
	 * index. jpasswords holds JPasswordField instances.
	 */
	protected JTextField[] jpasswords = null;
	protected JTextField[] jtextfields = null;
	protected JTextArea[] jtextareas = null;
	protected JScrollPane[] jscrollpanes = null;
    protected JComboBox[] jcomboboxes = null;
    /**
     * Number of grid columns the prompt spans: 2 for label and input, raised to 3 by showme when a
     * filebrowser field puts a Browse button in column 2.
     */
    protected int promptWidth = 2;
    /**
     * doSkip adds the Skip button and noCancel removes Cancel; both are read only when showme
     * builds the button row. wordWrap is overwritten by each textarea field's own setting.
     */
    boolean doSkip, noCancel, wordWrap;
    /**
     * Overwritten from each field's own setting during layout, so a value given to setStartNewLine
     * is replaced as soon as showme lays out a field.
     */
    boolean startNewLine;
    /**
     * Outcome flags, read after the modal show returns. The OK action sets pressed_OK to whether
     * OK was the source, so Skip and Cancel leave it false.
     */
    boolean pressed_OK = false, pressed_Skip = false;

    protected JButton okButton, cancelButton, skipButton;
	/**
	 * Vector of FieldTask objects supplied by the caller; the OK action writes the entered values
	 * into these same objects.
	 */
	protected Vector fields;
    /**
     * Fallback bundle for fields whose own bundle is null, and the bundle for the Browse caption.
     * It is still null while the constructors and dialogInit run.
     */
    private String bundle;
    
    /**
     * Line length handed to HyperLinkTextUtils.breakLabel when label fields are split into rows:
     * 40 by default, 80 with the AutoPDGUI constructor.
     */
    private int GUILINELENGTH = 40;
    /**
     * Column and row counts for text widgets. A field with a positive width or height replaces
     * them, and the new value stays for later fields that have none of their own. For example,
     * widths 30 then 0 give both fields 30 columns.
     */
    private int id_width = 20;
    private int id_height = 5;

    /**
     * Stays false until the OK button fires or Enter is pressed on it; Escape, Skip and Cancel
     * leave it false.
     */
    public boolean okPressed() { return pressed_OK; }

	/**
	 * The dialog is modal, so show() in showme blocks the caller until hide() runs. The title
	 * lookup runs before setBundle can have been called, so it uses a null bundle. With no frame
	 * the dialog sits at 200,200, because showme centres it only on a JFrame owner.
	 */
	public InputDialog_V2(JFrame frame, String title) {
		super(frame, title, true);
		if (title == null) {
            this.setTitle(LanguageSupport.getTranslatedStr("AutoPD_Input_Dialog", bundle));
        }
		if (frame == null) {
            this.setLocation(200,200);
        }
	}
	public InputDialog_V2(JFrame frame) {
		this(frame, null);
	}
	public InputDialog_V2(AutoPDGUI pdgui) {
		this(pdgui.getFrame(), null);
     	// Label text is broken at a line length of 80 instead of the default 40.
     	GUILINELENGTH = 80;
	}
	public InputDialog_V2(AutoPDGUI pdgui, int lineLength){
		this(pdgui.getFrame(), null);
     	// A non-positive lineLength leaves the default of 40.
     	if (lineLength > 0) {
            GUILINELENGTH = lineLength;
        }
	}
	public InputDialog_V2() {
		this(null, null);
	}

	/**
	 * Sets the fields shown in the dialog.
	 * Fields should be a vector of FieldTask objects
	 * @param fields
	 */
	public void setFields(Vector fields) {
        // Stored by reference; OK writes its values into these same FieldTask objects.
        this.fields = fields;
    }
    
	/**
	 * Sets the prompt shown at the top of the dialog.
	 * prompt should be a FieldTask
	 * @param prompt
	 */
	public void setPrompt(FieldTask prompt) {
        // The prompt must be non-null before showme runs, because its label is read without a
        // check.
        this.prompt = prompt;
    }
    
    /**
     * Things the dialog may need to initialize
     **/	    
    protected void dialogInit(){
        String ok = LanguageSupport.getTranslatedStr("OK", bundle);
        String cancel = LanguageSupport.getTranslatedStr("Cancel", bundle);
        String skip = LanguageSupport.getTranslatedStr("Skip", bundle);
        
        okButton = new JButton(ok);
        okButton.getAccessibleContext().setAccessibleName(ok);
        okButton.getAccessibleContext().setAccessibleDescription(ok);

        cancelButton = new JButton(cancel);
        cancelButton.getAccessibleContext().setAccessibleName(cancel);
        cancelButton.getAccessibleContext().setAccessibleDescription(cancel);

        skipButton = new JButton(skip);
        skipButton.getAccessibleContext().setAccessibleName(skip);
        skipButton.getAccessibleContext().setAccessibleDescription(skip);

        // super.dialogInit creates the root pane, so the default button can only be set after it.
        super.dialogInit();
        // Ensure that the enter button defaults to "OK"
        getRootPane().setDefaultButton(okButton);
    }
	
	/**
	 * Builds and shows the dialog, blocking until it is hidden, then reports whether OK closed it.
	 * isPressed_Skip tells Skip apart from Cancel or Escape.
	 */
	public boolean showDialog() {
		showme();
		return okPressed();
	}

	/**
	 * Demo run: three label fields and one password field under a label prompt. On OK it prints
	 * name=value for each field, then disposes the dialog and exits.
	 */
	public static void main(String[] args) {
	    String bundle = "autopdtoolstrings_old";
		FieldTask testOne = new FieldTask();
	    testOne.setName("test1");
		testOne.setLabel("label: Hello.  This is the story of Pats long test string.  He would " +
                "really rather be running through the woods, but that is " +
                "unfortunately the way life works.... oh well.. " +
                "I suppose that is the way life is.");
	    testOne.setDefaultValue("default1");
	    testOne.setType("label");
	    testOne.setValue("value1");
	    testOne.setList("Test1:Test2:Test3");
        testOne.setListDetails("Test 1:Test 2:Test 3: Test4");
	    testOne.setBundle(bundle);
		FieldTask test2 = new FieldTask();
	    test2.setName("test2");
		test2.setLabel("2. label2");
	    test2.setType("label");

	    FieldTask test3 = new FieldTask();
	    test3.setName("test3");
	    test3.setLabel("1. <html><left>label3xxxxxxxxxxxxxxxx</left><p>xxxxxxxxxxxxxxxxxxx");
	    test3.setDefaultValue("default3");
	    test3.setType("label");

		FieldTask test4 = new FieldTask();
	    test4.setName("test4");
	    test4.setLabel("<html>label4xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx<p>xxxxxxxxxx");
	    test4.setDefaultValue("default3");
	    test4.setType("password");
	    test4.setValue("value4");

		FieldTask test5 = new FieldTask();
	    test5.setName("prompt");
	    test5.setLabel("<html>label5 prompt");
	    test5.setDefaultValue("default3");
	    test5.setType("");
	    test5.setValue("value4");
    
	    Vector fields = new Vector();
	    fields.add(testOne);
	    fields.add(test3);
	    fields.add(test4);
	    fields.add(test2);

	    JFrame testframe = new JFrame("auto-pd dialog");
	    InputDialog_V2 idialog = new InputDialog_V2(testframe);
       
        idialog.setFields(fields);
        idialog.setPrompt(test5);
        boolean ok = idialog.showDialog();

	    if (ok) {
	        Vector returnFields = idialog.getFields();
	        for (int i=0; i < returnFields.size(); i++) {
	            FieldTask field = (FieldTask)returnFields.elementAt(i);
	            System.out.println(field.getName() + "=" + field.getValue());
	        }	        
	    }
	    idialog.dispose();
	    System.exit(1);
	}


   /**
     * return a translated string which is used to label a field in the FieldTask.
     * @param value the property key associated with the text.
     * @param bundle the name of the properties file containing the translations.
     * @return if the bundle contains Locale information, then a translated string 
     *         is returned...otherwise, the property key is returned 
     **/
	String getTranslatedFieldTaskStr(String value, String bundle) {
        if (bundle != null) {
            return LanguageSupport.getTranslatedStr(value, bundle);
        } else {
            return LanguageSupport.getTranslatedStr(value, getBundle());
        }
    }
    
   /**
     * return a translated string array which is used to label list values in the FieldTask.
     * @param values the property value associated with the elements of the list.
     * @param bundle the name of the properties file containing the translations.
     * @return the translated values, or an empty array if no values are given
     **/
    String [] getTranslatedFieldTaskStrs(String [] values, String bundle) {
        String [] translationArray = null;
        String b = null;
        if (bundle != null) { b = bundle; }
        else { b = this.getBundle(); }
        if (values != null && values.length > 0) {
            translationArray  = new String[values.length];
            for (int i=0; i<values.length; i++) {
                translationArray[i] = getTranslatedFieldTaskStr(values[i], b);
            }
        } else {
            translationArray = new String[0];
        }
        return translationArray;
    }
  

	/**
	 * Works in two passes over fields. The first pass creates widgets and labels per type into
	 * arrays indexed by field position. The second places them on the grid, using ugly_hack_offset
	 * to push later rows down. A field whose type matches none of the six names gets no widget in
	 * the first pass. The method ends with pack and a modal show, so it returns only after the
	 * dialog is hidden.
	 */
	public void showme() {
 		String checkboxName = new String();
		jtextfields = new JTextField[fields.size()];
		jtextareas = new JTextArea[fields.size()];
		jscrollpanes = new JScrollPane[fields.size()];
		jpasswords = new JPasswordField[fields.size()];
		JLabel[] labels = new JLabel[fields.size()];
        JButton[] browseButtons = new JButton[fields.size()];
        JFileChooser[] fileChoosers = new JFileChooser[fields.size()];
        jcomboboxes = new JComboBox[fields.size()];
        BrowseRootActionListener[] browseRootActionListeners = new BrowseRootActionListener[fields.size()];
        
		for (int i=0; i<fields.size(); i++) {
			FieldTask tempField = (FieldTask)fields.elementAt(i);
            int temp_width = tempField.getWidth();
            int temp_height = tempField.getHeight();
            
            if ( temp_width > 0 ) { id_width = temp_width;}
            if ( temp_height > 0 ) { id_height = temp_height;}
            // Type names are compared ignoring case. The same names are matched again in the
            // layout pass and in the OK action, so a new type has to be handled in all three
            // places.
            if (("plaintext".equalsIgnoreCase(tempField.getType()))) {
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());                
				labels[i] = new JLabel(fieldString);
				jtextfields[i] = new JTextField(tempField.getInitialValue(), id_width);
				labels[i].setLabelFor(jtextfields[i]);
                
                // Accessibility name and description come from the field's translated
                // accessibility strings when given, otherwise from the translated label; the other
                // input types repeat this pattern.
                if (tempField.getAccessibilityName() != null) {
                    jtextfields[i].getAccessibleContext().setAccessibleName(getTranslatedFieldTaskStr(tempField.getAccessibilityName(), tempField.getBundle()));                    
                } else {
                    jtextfields[i].getAccessibleContext().setAccessibleName(fieldString);		    
                }
                if (tempField.getAccessibilityDesc() != null) {
                    jtextfields[i].getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(tempField.getAccessibilityDesc(), tempField.getBundle()));                    
                } else {
                    jtextfields[i].getAccessibleContext().setAccessibleDescription(fieldString);		    
                }
                
                
			} else if (("textarea".equalsIgnoreCase(tempField.getType()))) {
                
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());
                
				labels[i] = new JLabel(fieldString);

		        jtextareas[i] = new JTextArea(tempField.getInitialValue(), id_height, id_width);
                // Line wrap is always on, so the area never scrolls sideways. Word wrap, which
                // breaks between words instead of characters, applies only when the field asks for
                // it.
                jtextareas[i].setLineWrap(true);
                wordWrap = tempField.getWordWrap();
                if (wordWrap) {jtextareas[i].setWrapStyleWord(true);}
                
				labels[i].setLabelFor(jtextareas[i]);
		        if (tempField.getAccessibilityName() != null) {
                    jtextareas[i].getAccessibleContext().setAccessibleName(getTranslatedFieldTaskStr(tempField.getAccessibilityName(), tempField.getBundle()));		    
                } else {
                    jtextareas[i].getAccessibleContext().setAccessibleName(fieldString);		    
                }
                if (tempField.getAccessibilityDesc() != null) {
                    jtextareas[i].getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(tempField.getAccessibilityDesc(), tempField.getBundle()));
		        } else {
                    jtextareas[i].getAccessibleContext().setAccessibleDescription(fieldString);
		        }
                // The scroll pane, not the text area, is what the layout pass adds to the grid.
                jscrollpanes[i] = new JScrollPane(jtextareas[i]);
                
			} else if (("selectlist".equalsIgnoreCase(tempField.getType()))) {
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());
				labels[i] = new JLabel(fieldString);
		        // The display text comes from the detail items, translated through the field's
		        // bundle.
		        jcomboboxes[i] = new JComboBox(getTranslatedFieldTaskStrs(tempField.getListDetailsItems(), tempField.getBundle()));
                String defaultSelection = new String(tempField.getInitialValue());
                
                // The match is made against the untranslated items, because the visible combo box
                // holds translated text, and against the list items, which OK stores. The lists
                // have the same length and order, so index j selects the same entry in each. When
                // several items match, the last one wins.
                JComboBox checkBox = new JComboBox(tempField.getListDetailsItems());
                String [] listItems = tempField.getListItems();
                // When nothing matches the initial value, the combo box keeps its first item
                // selected, as JComboBox does for a non-empty array.
                for (int j=0; j<checkBox.getItemCount(); j++) {
                    if (((String)checkBox.getItemAt(j)).compareTo(defaultSelection) == 0
                        || (listItems != null && j < listItems.length && listItems[j].compareTo(defaultSelection) == 0)) {
			            jcomboboxes[i].setSelectedIndex(j);
			        }
			    }
                
	            if (tempField.getAccessibilityName() != null) {
                    jcomboboxes[i].getAccessibleContext().setAccessibleName(getTranslatedFieldTaskStr(tempField.getAccessibilityName(), tempField.getBundle()));		    
                } else {
                    jcomboboxes[i].getAccessibleContext().setAccessibleName(fieldString);		    
                }
                if (tempField.getAccessibilityDesc() != null) {
                    jcomboboxes[i].getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(tempField.getAccessibilityDesc(), tempField.getBundle()));
		        } else {
                    jcomboboxes[i].getAccessibleContext().setAccessibleDescription(fieldString);
		        }
				
			} else if (("filebrowser".equalsIgnoreCase(tempField.getType()))) {
                // The prompt label is built after this loop, so it spans the extra Browse column.
                // Nothing here sets promptWidth back to 2, so it stays 3 for later showme calls.
                promptWidth = 3;
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());
                labels[i] = new JLabel(fieldString);
                jtextfields[i] = new JTextField(tempField.getInitialValue(), id_width);
             	// The Browse caption uses the dialog's bundle, not the field's.
             	String browse = LanguageSupport.getTranslatedStr("Browse", bundle);
              	browseButtons[i] = new JButton(browse);
                labels[i].setLabelFor(jtextfields[i]);                
                if (tempField.getAccessibilityName() != null) {
                    jtextfields[i].getAccessibleContext().setAccessibleName(getTranslatedFieldTaskStr(tempField.getAccessibilityName(), tempField.getBundle()));		    
                } else {
                    jtextfields[i].getAccessibleContext().setAccessibleName(fieldString);		    
                }
                if (tempField.getAccessibilityDesc() != null) {
                    jtextfields[i].getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(tempField.getAccessibilityDesc(), tempField.getBundle()));		    
                } else {
                    jtextfields[i].getAccessibleContext().setAccessibleDescription(fieldString);		    
                }
                browseButtons[i].getAccessibleContext().setAccessibleName(browse);
                browseButtons[i].getAccessibleContext().setAccessibleDescription(browse);
                // The chooser starts at the path File.separator and accepts both files and
                // directories.
                fileChoosers[i] = new JFileChooser(new File(File.separator));
                fileChoosers[i].setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // The listener is given the owning JFrame when there is one, otherwise null,
                // together with this field's chooser and text field.
                browseRootActionListeners[i] = new BrowseRootActionListener((getParent() instanceof JFrame) ? (JFrame)getParent() : null, 
                                                                            fileChoosers[i],
                                                                            jtextfields[i], 
                                                                            null);
                browseButtons[i].addActionListener(browseRootActionListeners[i]);
				
			} else if (("password".equalsIgnoreCase(tempField.getType()))) {
                String str = LanguageSupport.getTranslatedStr(tempField.getLabel(), tempField.getBundle());
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());
                
				labels[i] = new JLabel(fieldString);
				// The password box starts empty; the field's initial value is not loaded into it.
				jpasswords[i] = new JPasswordField(id_width);
				labels[i].setLabelFor(jpasswords[i]);
                if (tempField.getAccessibilityName() != null) {
                    jpasswords[i].getAccessibleContext().setAccessibleName(tempField.getAccessibilityName());		    
                } else {
                    jpasswords[i].getAccessibleContext().setAccessibleName(fieldString);		    
                }
                if (tempField.getAccessibilityDesc() != null) {
                    jpasswords[i].getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(tempField.getAccessibilityDesc(), tempField.getBundle()));
		        } else {
                    jpasswords[i].getAccessibleContext().setAccessibleDescription(fieldString);
		        }
				
			}  else if (("label".equalsIgnoreCase(tempField.getType()))) {
                String fieldString = getTranslatedFieldTaskStr(tempField.getLabel(), tempField.getBundle());
				// Label fields get only a JLabel holding the translated text. The layout pass
				// reads that text and shows it as HyperLinkPanel rows instead.
				labels[i] = new JLabel(fieldString);
			} 
		}
	    
        // Attached to the dialog, to each input widget and to each added button. Escape from any
        // of them closes without OK. Enter on Cancel closes at once, without the confirmation a
        // Cancel click asks for. Enter on OK or Skip only sets a flag here; field values are
        // copied only in the action listener.
        KeyAdapter keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    pressed_OK = false;
                    hide();
                }            
                else if (e.getSource() == cancelButton &&
                         e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = false;
                    hide();
                }
                if (e.getSource() == okButton &&
                    e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = true;
                }
                if (e.getSource() == skipButton &&
                    e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_Skip = true;
                }
            }
        };
        this.addKeyListener(keyListener);
        
        // Shared by the inputs and the buttons. Enter in a text or password field fires it and
        // moves focus onward instead of submitting. A button source sets pressed_OK to whether
        // that button is OK.
        ActionListener actionListener = new java.awt.event.ActionListener() { 
            public void actionPerformed(java.awt.event.ActionEvent e) { 
                Object src = e.getSource();
                if (src instanceof JTextField) {
                    ((JTextField)src).transferFocus();
                } else if (src instanceof JPasswordField) {
                    ((JPasswordField)src).transferFocus();
                } else {
		            pressed_OK = (src == okButton);
		            if (pressed_OK) { 
		                // jtextfields.length equals fields.size(), so i walks every field and
		                // reads each type from its own array. selectlist stores
		                // getListItems()[selected index], not the translated text shown in the
		                // box.
		                for (int i=0; i<jtextfields.length; i++) {
		                    FieldTask tempField = (FieldTask)fields.elementAt(i);
                            if ((tempField.getType().equalsIgnoreCase("plaintext")) || (tempField.getType().equalsIgnoreCase("filebrowser"))) {
                                tempField.setValue(jtextfields[i].getText());
                            } else if (tempField.getType().equalsIgnoreCase("textarea")) {
                                tempField.setValue(jtextareas[i].getText());
                            } else if (tempField.getType().equalsIgnoreCase("selectlist")) {
                                tempField.setValue(tempField.getListItems()[jcomboboxes[i].getSelectedIndex()]);				        
                            } else if (tempField.getType().equalsIgnoreCase("password")) {
                                tempField.setValue(jpasswords[i].getText());				        
                            } else {
                                // Label type, don't have to recover a text
                            }
		                }
		                // Hiding ends the modal show() in showme, so showDialog then returns true.
		                hide();
		            } 
                    // Skip leaves pressed_OK false and the field values unchanged.
                    if (src == skipButton) {
                        pressed_Skip = true;
                        hide();
		            } 
                    if (src == cancelButton) {
                        String [] options = { LanguageSupport.getTranslatedStr("AutoPD_Core_Yes"
                                                                               , "autopdcore")
                                              , LanguageSupport.getTranslatedStr("AutoPD_Core_No"
                                                                                 , "autopdcore")};
                        String title = LanguageSupport.getTranslatedStr("QUIT_KEY_ACCESSIBLE_DESCRIPTION"
                                                                        , "autopdtoolstrings");
                        // showOptionDialog returns the index of the chosen option, so 0 means Yes.
                        // No, or closing the box (-1), keeps the form open.
                        int ouch = JOptionPane.showOptionDialog(InputDialog_V2.this
		                             				    	    , LanguageSupport.getTranslatedStr("Console_Are_you_sure", "autopdcore")
                                                                ,title
		               					                        , JOptionPane.OK_CANCEL_OPTION
		               					                        , JOptionPane.INFORMATION_MESSAGE
		               					                        , null
		               					                        , options
		               					                        , LanguageSupport.getTranslatedStr("AutoPD_Core_Yes", "autopdcore"));
                        if ( ouch == 0 ) {
                            hide();
                        }
                    }
                }
		    }
		};

		// Grid columns: 0 holds field labels, 1 the inputs and 2 the Browse buttons. Row 0 holds
		// the prompt, and field i starts at row i + 1 plus the rows already added by earlier
		// fields.
		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is reused for every component, and setConstraints stores a copy
		// each time. fill, weightx and weighty set for one field therefore carry over to later
		// components unless reset.
		GridBagConstraints c = new GridBagConstraints();

		JPanel pane = new JPanel(gridbag);
     	pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

		String temp = prompt.getLabel();

		// The prompt is placed after the first pass has set promptWidth, so it spans every column
		// in use.
		JLabel promptLabel = new JLabel(getTranslatedFieldTaskStr(temp, prompt.getBundle()), JLabel.CENTER);
		c.gridwidth = promptWidth;
		c.gridy = 0;
		gridbag.setConstraints(promptLabel, c);
		pane.add(promptLabel);
        
        if (prompt.getAccessibilityName() != null) {
            pane.getAccessibleContext().setAccessibleName(getTranslatedFieldTaskStr(prompt.getAccessibilityName(), prompt.getBundle()));		    
        } else {
            // Without accessibility strings, the panel gets the prompt's raw label rather than its
            // translation.
            pane.getAccessibleContext().setAccessibleName(prompt.getLabel());		    
        }
        
        if (prompt.getAccessibilityDesc() != null) {
            pane.getAccessibleContext().setAccessibleDescription(getTranslatedFieldTaskStr(prompt.getAccessibilityDesc(), prompt.getBundle()));		    
        } else {
            pane.getAccessibleContext().setAccessibleDescription(prompt.getLabel());		    
        }
        
        // Extra grid rows taken by wrapped labels and by fields placed on their own line
        int ugly_hack_offset = 0;
     	 
     	for (int i=0; i<fields.size(); i++) {     	    
			FieldTask tempField = (FieldTask)fields.elementAt(i);
			startNewLine = tempField.getStartNewLine();
            
            // labels should take up two slots in the table.
            if ( "label".equalsIgnoreCase(tempField.getType()) ) {
                c.gridwidth = 2;
            } else {
                c.gridwidth = 1;
            }
	 
			c.gridx = 0;
			// Example: field 0 is a label that breaks into three rows, taking rows 1 to 3 and
			// raising the offset to 3. Field 1 then starts at row 1 + 1 + 3 = 5, and the unused
			// row 4 gets no height in GridBagLayout.
			c.gridy = i + 1 + ugly_hack_offset;
     	    c.fill = GridBagConstraints.HORIZONTAL;
            // A label field's JLabel is not added; its text appears through the HyperLinkPanels
            // further down.
            if ( !tempField.getType().equalsIgnoreCase( "label" ) ) {
                gridbag.setConstraints(labels[i], c);
                pane.add(labels[i]);
            }
            
			if (tempField.getType().equalsIgnoreCase("password")) {
				// A new-line input moves to the row below its label and spans the rest of that
				// row, so the offset grows by one to keep later fields below it.
				if(startNewLine) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    c.gridx = 0;
                    c.gridy = i + 2 + ugly_hack_offset;
                    ugly_hack_offset++;
                } else {
                    c.gridwidth = 1;
					c.gridx = 1;
					c.gridy = i + 1 + ugly_hack_offset;
                }
	     	    c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1.0;
				gridbag.setConstraints(jpasswords[i], c);
				jpasswords[i].addActionListener(actionListener);            
                jpasswords[i].addKeyListener(keyListener);
				pane.add(jpasswords[i]);
			} else if (tempField.getType().equalsIgnoreCase("filebrowser")) {
			    if (startNewLine) {
                    // Spans only columns 0 and 1, so the Browse button still fits in column 2.
                    c.gridwidth = 2;
                    c.gridx = 0;
                    c.gridy = i + 2 + ugly_hack_offset;
                    ugly_hack_offset++;
                } else {
                    c.gridwidth = 1;
					c.gridx = 1;
					c.gridy = i + 1 + ugly_hack_offset;
                }
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1.0;
				gridbag.setConstraints(jtextfields[i], c);
				jtextfields[i].addActionListener(actionListener);		    
		    	jtextfields[i].addKeyListener(keyListener);
				pane.add(jtextfields[i]);
                
                c.gridx = 2;
				// The row is computed after any increment above, so the button lands on the text
				// field's row. With offset 0 and i = 2, a new-line field goes to row 4, the offset
				// becomes 1 and the button row is 2 + 1 + 1 = 4. weightx 0 gives all extra width
				// to the text field.
				c.gridy = i + 1 + ugly_hack_offset;
                c.gridwidth = 1;
                c.weightx = 0.0;
				gridbag.setConstraints(browseButtons[i], c);
				pane.add(browseButtons[i]);                
			} else if (tempField.getType().equalsIgnoreCase("textarea")) {
				if(startNewLine) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    c.gridx = 0;
                    c.gridy = i + 2 + ugly_hack_offset;
                    c.fill = GridBagConstraints.BOTH;
                    // The offset grows by the area's row count (id_height when it was built, 5 by
                    // default) rather than by one.
                    ugly_hack_offset += jtextareas[i].getRows();
                } else {
                    c.gridwidth = 1;
					c.gridx = 1;
					c.gridy = i + 1 + ugly_hack_offset;
                    c.fill = GridBagConstraints.BOTH;
                }
                // fill BOTH with weightx and weighty of 1 lets the area grow in both directions
                // when the dialog is resized.
                c.weightx = 1.0;
                c.weighty = 1.0;
				gridbag.setConstraints(jscrollpanes[i], c);
				pane.add(jscrollpanes[i]);
			} else if (tempField.getType().equalsIgnoreCase("selectlist")){
                JPanel comboPanel = new JPanel();
                // A left-aligned FlowLayout panel with no gaps keeps the combo box at its
                // preferred width instead of stretching it with HORIZONTAL fill; the strut adds 5
                // pixels after it.
                comboPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
                comboPanel.setAlignmentX(0.5f);                
                comboPanel.add(jcomboboxes[i]);
                comboPanel.add(Box.createHorizontalStrut(5));                
                // The panel is added before its constraints are set. GridBagLayout still applies
                // them, because it looks the constraints up when it lays out.
                pane.add(comboPanel);
                if (startNewLine) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    c.gridx = 0;
					c.gridy = i + 2 + ugly_hack_offset;
                    ugly_hack_offset++;
                } else {
                    c.gridwidth = 1;
					c.gridx = 1;
					c.gridy = i + 1 + ugly_hack_offset;
                }
		     	c.fill = GridBagConstraints.HORIZONTAL;
                gridbag.setConstraints(comboPanel, c);
			} else {
                if (tempField.getType().equalsIgnoreCase("label")) {
                    
                    Vector fieldPart = null;
                    Enumeration breakLabelPositions;
                    
                    temp = labels[i].getText();
                    
                    // The translated text is split into hyperlink tokens and flattened back to
                    // display text for breakLabel. Each break's start and end then select the
                    // tokens for one HyperLinkPanel on its own row, and each row adds one to the
                    // offset.
                    fieldPart = HyperLinkTextUtils.getHyperLinkTextTokens(temp);
                    temp = HyperLinkTextUtils.generateUILabel(fieldPart);
					breakLabelPositions  = (HyperLinkTextUtils.breakLabel(temp, GUILINELENGTH)).elements();

		            while (breakLabelPositions.hasMoreElements()) {
                        HyperLinkBreakObject bInfo = (HyperLinkBreakObject)breakLabelPositions.nextElement();
						Vector subFieldPart = HyperLinkTextUtils.getHyperLinkTextSubTokens(fieldPart, bInfo.getStart(), bInfo.getEnd());				
				        HyperLinkPanel tmpPanel = new HyperLinkPanel(subFieldPart, InputDialog_V2.this);
                        tmpPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                        // c still has gridx 0 and gridwidth 2 from above, so each piece spans the
                        // label and input columns.
                        gridbag.setConstraints(tmpPanel, c);
                        pane.add(tmpPanel);
                        c.gridy++;
                        ugly_hack_offset++;
		            }
                } else {
                    // Plaintext fields reach this branch; a new-line field goes to the next row
                    // across the full width, like the other types.
                    if(startNewLine) {
                        c.gridwidth = GridBagConstraints.REMAINDER;
                        c.gridx = 0;
    					c.gridy = i + 2 + ugly_hack_offset;
                        ugly_hack_offset++;
                    } else {
                        c.gridwidth = 1;
		                c.gridx = 1;
			            c.gridy = i + 1 + ugly_hack_offset;
                    }
                    c.weightx = 1.0;
		     	    c.fill = GridBagConstraints.HORIZONTAL;
		            gridbag.setConstraints(jtextfields[i], c);
		            jtextfields[i].addActionListener(actionListener);		    
		    	    jtextfields[i].addKeyListener(keyListener);
		            pane.add(jtextfields[i]);
                }
			}
		}
	     	    
		// The buttons go below the last row used, counting every row added to the offset.
		c.gridy = fields.size() + 1 + ugly_hack_offset;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		
		JPanel buttonPane = new JPanel();
        okButton.addActionListener(actionListener);
        okButton.addKeyListener(keyListener);
        buttonPane.add(okButton);
        // OK is always present; Skip and Cancel are shown and wired only as doSkip and noCancel
        // say.
        if ( doSkip ) {
            skipButton.addActionListener(actionListener);
            skipButton.addKeyListener(keyListener);                
            buttonPane.add(skipButton);
        }
        if ( !noCancel ) {
            cancelButton.addActionListener(actionListener);
            cancelButton.addKeyListener(keyListener);                
            buttonPane.add(cancelButton);
        }
		gridbag.setConstraints(buttonPane, c);
		pane.add(buttonPane);

        // The whole form scrolls when it is larger than the dialog.
        JScrollPane sp = new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(sp);
		// Centred on the frame with the size that pack() gives it, before pack() makes the window:
		// a window moved once made can stay where it was made.
		if (getOwner() instanceof JFrame) {
			setSize(getPreferredSize());
			setLocationRelativeTo(getOwner());
		}
     	// pack sizes the dialog to its contents. show then blocks here until the dialog is hidden,
     	// because it is modal.
     	pack();
		show();
	}
    
    /**
     * Returns the vector given to setFields; after OK, its FieldTask values hold what was entered.
     */
    public Vector getFields() {
        return fields;
    }
    
    public String getBundle(){
        return bundle;
    }
    /**
     * Affects only lookups made after it: the Browse caption and the labels of fields without
     * their own bundle in showme. The title and the OK, Cancel and Skip captions were already
     * translated during construction.
     */
    public void setBundle(String bundle){
        this.bundle = bundle;
    }
    public boolean isDoSkip() {
        return doSkip;
    }
    /**
     * Sets the doSkip.
     * @param doSkip The doSkip to set
     */
    public void setDoSkip(boolean doSkip) {
        // Read when showme builds the button row, so it takes effect only if set before the dialog
        // is shown.
        this.doSkip = doSkip;
    }
    public boolean isNoCancel() {
        return noCancel;
    }
    /**
     * Sets the noCancel.
     * @param noCancel The noCancel to set
     */
    public void setNoCancel(boolean noCancel) {
        // When true, Cancel is left out, and Escape is the remaining way to close without OK or
        // Skip.
        this.noCancel = noCancel;
    }
    
    public void setStartNewLine(boolean b) {
        // showme replaces this with each field's getStartNewLine before laying that field out.
        startNewLine = b;
    }
    public boolean isStartNewLine() {
        return startNewLine;
    }
    public boolean isWordWrap() {
    	// After showme, this is the word-wrap setting of the last textarea field built.
    	return wordWrap;
    }
    public void setWordWrap(boolean b) {
    	// Does not reach the text areas, because showme reads word wrap from each field.
    	wordWrap = b;
    }


    public boolean isPressed_Skip( ) {
        // Set by a Skip click or by Enter on Skip. Within this class only setPressed_Skip clears
        // it, so a reused dialog keeps a true value.
        return(pressed_Skip);
    }
    
    public void setPressed_Skip(boolean b) {
        pressed_Skip = b;
    }
}
