/*
 * Runs the input dialog on a real X display and drives its Swing components from test threads, all
 * UI work going through the event thread. Each test builds FieldTask fields, shows the dialog on
 * its own thread with show, finds components by walking the window trees, and clicks buttons. It
 * then checks both the values shown and the values written back into the fields. Modal dialogs are
 * opened with invokeLater and waited for with await, which polls for up to 20 seconds.
 */
package com.ibm.autopd.gui.sharedelements;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.autopd.anttasks.FieldTask;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Drives the dialog on the X display named by DISPLAY (set in pom.xml), starting Xvfb there when
 * no server runs on it.
 */
@Timeout(120)
class InputDialog_V2Test {

    @BeforeAll
    static void display() throws Exception {
        String display = System.getenv("DISPLAY");
        assertNotNull(display, "DISPLAY is set by the dialog-test execution in pom.xml");
        // The X socket is named after the display number: display ":5" gives socket X5 under the
        // X11 socket directory.
        File socket = new File("/tmp/.X11-unix/X" + display.substring(display.indexOf(':') + 1));
        if (!socket.exists()) {
            // The shell stops Xvfb when this JVM has ended and its input closes, so no X client
            // of this JVM loses its server while the JVM still runs.
            new ProcessBuilder("sh", "-c", "Xvfb \"$0\" -screen 0 1600x1200x24 -nolisten tcp & read x; kill $!", display)
                .redirectErrorStream(true).redirectOutput(new File("target/xvfb.log")).start();
            // Waits up to 20 seconds for the new server's socket before any test opens a window.
            await(socket::exists);
        }
    }

    /** Job 1: the sample shows every field and prints name=value for each on OK. */
    @Test
    void sample() throws Exception {
        File out = new File("target/inputdialog-sample.out");
        // A child JVM with this JVM's class path runs SampleDriver, and all its output goes to the
        // file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SampleDriver.class.getName())
            .redirectErrorStream(true).redirectOutput(out).start();
        // Allows 60 seconds, then kills the child and fails.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("sample did not end");
        }
        String text = Files.readString(out.toPath());
        // The sample is expected to end with exit status 1; on mismatch the output is shown.
        assertEquals(1, p.exitValue(), text);
        for (String line : new String[] {
                "centred: true", "shown: <html>label5 prompt",
                "shown: label: Hello.  This is the story of Pats", "shown: long test string.  He would really",
                "shown: the way life is.", "shown: 1. label3xxxxxxxxxxxxxxxx", "shown: xxxxxxxxxxxxxxxxxxx",
                "shown: <html>label4xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx<p>xxxxxxxxxx", "shown: 2. label2",
                "test1=value1", "test3=null", "test4=secret", "test2=null" }) {
            // Appending the separator means each expected text must end a line, so "test2=null"
            // cannot match inside a longer value.
            assertTrue(text.contains(line + System.lineSeparator()), line + " missing in:\n" + text);
        }
    }

    /** Runs the sample in its own JVM, since it ends with System.exit; types a password and presses OK. */
    public static class SampleDriver {
        public static void main(String[] args) throws Exception {
            // The sample blocks the main thread until it exits, so a daemon thread does the
            // driving.
            Thread driver = new Thread(() -> {
                try {
                    await(() -> showing(InputDialog_V2.class) != null);
                    InputDialog_V2 d = showing(InputDialog_V2.class);
                    SwingUtilities.invokeAndWait(() -> {
                        for (JLabel l : find(d, JLabel.class)) {
                            System.out.println("shown: " + l.getText());
                        }
                        // Centred means within 1 pixel of the screen centre on both axes: on a
                        // 1600x1200 screen, a centre of (800, 600).
                        Rectangle b = d.getBounds();
                        Rectangle screen = d.getGraphicsConfiguration().getBounds();
                        System.out.println("centred: " + (Math.abs(b.getCenterX() - screen.getCenterX()) <= 1
                            && Math.abs(b.getCenterY() - screen.getCenterY()) <= 1));
                        // Types into the first password field, which the expected "test4=secret"
                        // line then shows.
                        find(d, JPasswordField.class).get(0).setText("secret");
                        d.okButton.doClick();
                    });
                } catch (Exception e) {
                    // An error here ends up in the output file, and the missing lines then fail
                    // the test.
                    e.printStackTrace();
                }
            });
            driver.setDaemon(true);
            driver.start();
            // Runs on the main thread; the daemon driver ends with it.
            InputDialog_V2.main(args);
        }
    }

    /** Job 2: every field type shows its value and OK writes the entered values back. */
    @Test
    void fieldTypes() throws Exception {
        FieldTask text = field("plaintext", "Name", "abc");
        FieldTask area = field("textarea", "Notes", "one");
        // Three rows with word wrap, checked below with getRows and getWrapStyleWord.
        area.setHeight(3);
        area.setWordWrap(true);
        area.setStartNewLine(true);
        FieldTask list = field("selectlist", "Colour", "Green");
        // Values and shown texts are colon-separated in the same order: the list shows Red, Green
        // and Blue, and stores r, g or b.
        list.setList("r:g:b");
        list.setListDetails("Red:Green:Blue");
        FieldTask browse = field("filebrowser", "Folder", null);
        // The preset is not shown; the assertion below expects an empty password field.
        FieldTask password = field("password", "Secret", "preset");
        // A label with a link splits into three labels: the text before, the underlined link text
        // with the target as tooltip, and the text after.
        FieldTask label = field("label", "See <a href=\"http://127.0.0.1/help\">the help</a> page", null);
        InputDialog_V2 d = new InputDialog_V2();
        AtomicReference<Boolean> ok = show(d, text, area, list, browse, password, label);
        File chosen = Files.createTempFile("browse", ".txt").toFile();
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The component arrays are indexed by field position: text 0, area 1, list 2,
                // browser 3 and password 4.
                JTextField[] tf = d.jtextfields;
                assertEquals("abc", tf[0].getText());
                tf[0].setText("xyz");
                JTextArea ta = d.jtextareas[1];
                assertEquals("one", ta.getText());
                assertEquals(3, ta.getRows());
                assertTrue(ta.getWrapStyleWord());
                ta.setText("two");
                JComboBox box = d.jcomboboxes[2];
                assertEquals(List.of("Red", "Green", "Blue"), List.of(box.getItemAt(0), box.getItemAt(1), box.getItemAt(2)));
                assertEquals("Green", box.getSelectedItem());
                // Choosing index 2 shows Blue and writes back the stored item "b".
                box.setSelectedIndex(2);
                JPasswordField pw = (JPasswordField) d.jpasswords[4];
                assertEquals("", new String(pw.getPassword()));
                // A non-zero echo character means the typed text is masked.
                assertNotEquals(0, pw.getEchoChar());
                pw.setText("pw");
                List<HyperLinkPanel> lines = find(d, HyperLinkPanel.class);
                assertEquals(1, lines.size());
                List<JLabel> parts = find(lines.get(0), JLabel.class);
                assertEquals("See ", parts.get(0).getText());
                assertEquals("<html><u>the help</u></html>", parts.get(1).getText());
                assertEquals("http://127.0.0.1/help", parts.get(1).getToolTipText());
                assertEquals(" page", parts.get(2).getText());
            });
            // The file chooser is modal and blocks the click, so it is started with invokeLater
            // and not invokeAndWait.
            SwingUtilities.invokeLater(() -> button(d, "Browse").doClick());
            await(() -> showing(JFileChooser.class) != null);
            SwingUtilities.invokeAndWait(() -> {
                JFileChooser fc = showing(JFileChooser.class);
                fc.setSelectedFile(chosen);
                fc.approveSelection();
            });
            // The chosen file's absolute path appears in the browser field, index 3.
            await(() -> chosen.getAbsolutePath().equals(d.jtextfields[3].getText()));
            SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
            await(() -> ok.get() != null);
            assertTrue(ok.get());
            // Values are written back only on OK; the list gives its stored item and the browser
            // the absolute path.
            assertEquals(List.of("xyz", "two", "b", chosen.getAbsolutePath(), "pw"),
                List.of(text.getValue(), area.getValue(), list.getValue(), browse.getValue(), password.getValue()));
            // A label field takes no value.
            assertNull(label.getValue());
        } finally {
            chosen.delete();
            d.dispose();
        }
    }

    /** Job 2: a select list whose value is a stored list item shows that entry. */
    @Test
    void selectListShowsTheStoredItem() throws Exception {
        // The default value "b" is a stored item and not a shown text, so the dialog must map it
        // to "Blue".
        FieldTask list = field("selectlist", "Colour", "b");
        list.setList("r:g:b");
        list.setListDetails("Red:Green:Blue");
        InputDialog_V2 d = new InputDialog_V2();
        show(d, list);
        try {
            SwingUtilities.invokeAndWait(() -> assertEquals("Blue", d.jcomboboxes[0].getSelectedItem()));
        } finally {
            d.dispose();
        }
    }

    /** Job 3: Skip closes with its own flag; Cancel asks first and closes only on Yes. */
    @Test
    void skipAndCancel() throws Exception {
        FieldTask text = field("plaintext", "Name", "abc");
        InputDialog_V2 skipped = new InputDialog_V2();
        // Without this call the Skip button is not shown, as the cancelled dialog below checks.
        skipped.setDoSkip(true);
        AtomicReference<Boolean> skip = show(skipped, text);
        SwingUtilities.invokeAndWait(() -> skipped.skipButton.doClick());
        await(() -> skip.get() != null);
        // showDialog returns false on Skip, and only isPressed_Skip tells Skip apart from Cancel.
        assertFalse(skip.get());
        assertTrue(skipped.isPressed_Skip());
        // Skip writes back nothing, so the field can be reused unchanged by the second dialog.
        assertNull(text.getValue());
        skipped.dispose();

        InputDialog_V2 cancelled = new InputDialog_V2();
        AtomicReference<Boolean> ok = show(cancelled, text);
        try {
            assertFalse(cancelled.skipButton.isShowing());
            // "No" must keep the dialog open and "Yes" must close it, in that order.
            for (String answer : new String[] {"No", "Yes"}) {
                // The confirm pane is modal, so the click is queued and not awaited.
                SwingUtilities.invokeLater(() -> cancelled.cancelButton.doClick());
                await(() -> showing(JOptionPane.class) != null);
                SwingUtilities.invokeAndWait(() -> button(showing(JOptionPane.class), answer).doClick());
                await(() -> showing(JOptionPane.class) == null);
                // Flushes the event queue, so isShowing reflects the answer just given.
                SwingUtilities.invokeAndWait(() -> { });
                assertEquals(answer.equals("No"), cancelled.isShowing());
            }
            await(() -> ok.get() != null);
            assertFalse(ok.get());
            assertFalse(cancelled.isPressed_Skip());
            assertNull(text.getValue());
        } finally {
            cancelled.dispose();
        }
    }

    /**
     * The label doubles as the field name.
     */
    private static FieldTask field(String type, String label, String value) {
        FieldTask f = new FieldTask();
        f.setName(label);
        f.setType(type);
        f.setLabel(label);
        f.setDefaultValue(value);
        return f;
    }

    /** Shows the dialog with the fields on its own thread; the result is set when it closes. */
    private static AtomicReference<Boolean> show(InputDialog_V2 d, FieldTask... fields) {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The dialog takes a Vector of fields.
        d.setFields(new Vector(List.of(fields)));
        // The prompt is a field with an empty type, carrying only the prompt text.
        d.setPrompt(field("", "Enter values", null));
        // showDialog blocks until the dialog closes, so it runs on its own thread and leaves the
        // result in the reference.
        new Thread(() -> ok.set(d.showDialog())).start();
        // Returns only after the dialog is on screen, so callers can use its components at once.
        await(d::isShowing);
        return ok;
    }

    /**
     * Returns the first showing window of the type, or the first component of the type inside a
     * showing window; null when there is none.
     */
    private static <T extends Component> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                if (type.isInstance(w)) {
                    return type.cast(w);
                }
                List<T> found = find(w, type);
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Matches the exact button text; with no match the test fails with an AssertionError naming
     * the text.
     */
    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Searches depth first and lists each parent before its children, so index 0 is the first
     * match in that order.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Checks every 50 ms and fails after 20 seconds; an interrupt also fails the test.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
