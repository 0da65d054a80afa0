package net.galteza.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import net.galteza.table.Constants;
import net.galteza.table.MailTableModel;

/**
 * Drives the window that main opens, in the working directory target/work. main refuses a second
 * start in one JVM, so every test shares the one window.
 */
public class DemoEasyMailTest {

    private static GreenMail greenMail;
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        for (File f : new File(".").listFiles())
            if (f.getName().matches("x\\d+sendlist\\.utf|listprops\\.txt")) f.delete();
        File debugs = new File("debugs");
        if (debugs.isDirectory()) for (File f : debugs.listFiles()) f.delete();
        debugs.delete();
        Files.write(new File("sendlist.utf").toPath(), Arrays.asList("old@localhost", "older@localhost"));
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        greenMail.setUser("user@localhost", "user@localhost", "secret");
        DemoEasyMail.main(new String[0]);
        frame = waitFor(() -> (JFrame) Arrays.stream(Frame.getFrames())
            .filter(f -> f.isShowing() && f.getTitle().startsWith("Multi Mail Sender")).findFirst().orElse(null));
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
    }

    @Test
    public void startShowsMenusFormAndTable() throws Exception {
        List<String> menus = new ArrayList<>();
        for (JMenu m : all(frame, JMenu.class)) menus.add(m.getText());
        assertEquals(Arrays.asList("File", "Set", "Add", "Remove", "Properties", "Help"), menus);
        assertTrue(new File("debugs").isDirectory());
        assertEquals("UTF-8", ((JComboBox) field("Charset:")).getSelectedItem());
        JTable table = all(frame, JTable.class).get(0);
        assertEquals("Status", table.getColumnName(3));
    }

    @Test
    public void changeCopiesThePanel() throws Exception {
        configure("false", "false");
        set("Threads:", "7");
        set("Wait:", "2048");
        click(button("Change"));
        String report = report();
        assertTrue(report, report.contains("Host: localhost<br>Port: " + greenMail.getSmtp().getPort() + "<br>"
            + "Username: user@localhost<br>SSL: false<br>TLS: false<br>Auth: false<br>Debug: false<br>"
            + "Charset: UTF-8<br>Type: plain<br>Threads: 7<br>Wait: 2048<br>"));
    }

    @Test
    public void sendDeliversWithCcBccAndAttachment() throws Exception {
        configure("true", "true");
        cc("CC", "cc@localhost");
        cc("BCC", "bcc@localhost");
        File attachment = new File("note.txt");
        Files.write(attachment.toPath(), "attached".getBytes("UTF-8"));
        set("To:", "to@localhost");
        set("Subject:", "Monthly");
        set("Append", attachment.getAbsolutePath());
        onEdt(() -> all(frame, JTextArea.class).get(0).setText("Body text"));
        int traces = new File("debugs").list().length;
        greenMail.purgeEmailFromAllMailboxes();
        click(button("Send"));

        waitFor(() -> greenMail.getReceivedMessages().length == 3);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Monthly", mail.getSubject());
        assertEquals("to@localhost", mail.getHeader("To", ","));
        assertEquals("cc@localhost", mail.getHeader("Cc", ","));
        assertNull(mail.getHeader("Bcc"));
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("Body text", parts.getBodyPart(0).getContent());
        assertEquals("note.txt", parts.getBodyPart(1).getFileName());
        assertEquals("sent", status("Monthly"));
        assertEquals(traces + 1, new File("debugs").list().length);
    }

    @Test
    public void stopRaisesTheStopFlag() throws Exception {
        click(button("Stop"));
        Field flag = DemoEasyMail.class.getDeclaredField("stopFlag");
        flag.setAccessible(true);
        assertTrue(flag.getBoolean(frame.getContentPane()));
    }

    @Test
    public void addAndRemoveCcAndBcc() throws Exception {
        cc("CC", "cc@localhost");
        cc("BCC", "bcc@localhost");
        assertTrue(report().contains("CC: Exists<br>BCC: Exists<br>"));
        cc("CC", null);
        assertTrue(report().contains("CC: Not Exists<br>BCC: Exists<br>"));
        cc("BCC", null);
        assertTrue(report().contains("CC: Not Exists<br>BCC: Not Exists<br>"));
    }

    @Test
    public void ipShowsTheLookUp() throws Exception {
        menu("File", "IP");
        answer("localhost");
        assertTrue(message().toString().contains("127.0.0.1"));
    }

    @Test
    public void exitWritesTheSendListFromEveryExit() throws Exception {
        java.util.concurrent.atomic.AtomicInteger exits = new java.util.concurrent.atomic.AtomicInteger();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { exits.incrementAndGet(); throw new SecurityException("exit refused"); }
        });
        try {
            click(button("Exit"));
            File first = waitFor(() -> new File("x1sendlist.utf").exists() ? new File("x1sendlist.utf") : null);
            assertEquals(new HashSet<>(Arrays.asList("old@localhost", "older@localhost")),
                new HashSet<>(Files.readAllLines(first.toPath())));
            menu("File", "Exit");
            waitFor(() -> new File("x2sendlist.utf").exists());
            frame.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            assertEquals(0, waitFor(() -> new File("x3sendlist.utf").exists() ? new File("x3sendlist.utf") : null).length());
            waitFor(() -> exits.get() == 3);
        } finally {
            System.setSecurityManager(null);
            onEdt(() -> frame.setVisible(true));
        }
    }

    @Test
    public void sleepSetsCountAndSeconds() throws Exception {
        menu("Set", "Sleep");
        answer("5:3");
        waitFor(() -> report().contains("Letter Count: 5<br>Sleep Time: 3000<br>"));
        menu("Set", "Sleep");
        answer("x:3");
        waitFor(() -> report().contains("Letter Count: 12<br>Sleep Time: 7000<br>"));
    }

    @Test
    public void addCharsetAppendsToTheBox() throws Exception {
        JComboBox box = (JComboBox) field("Charset:");
        int size = box.getItemCount();
        menu("Set", "Add Charset");
        answer(" X-TEST ");
        waitFor(() -> box.getItemCount() == size + 1);
        assertEquals("X-TEST", box.getItemAt(size));
        assertEquals("UTF-8", box.getSelectedItem());
    }

    @Test
    public void setLoadsTheShippedSettingsFile() throws Exception {
        File shipped = new File(System.getProperty("basedir"), "settings/local.txt");
        new File("settings").mkdir();
        Files.copy(shipped.toPath(), new File("settings/local.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File opened = choose("local.txt");
        assertEquals(new File("settings").getCanonicalFile(), opened.getCanonicalFile());
        waitFor(() -> "friend@localhost".equals(text("To:")));
        assertEquals("localhost", text("Host:"));
        assertEquals("3025", text("Port:"));
        assertEquals("user@localhost", text("User:"));
        assertEquals("secret", text("Passw:"));
        assertEquals("false", ((JComboBox) field("SSL:")).getSelectedItem());
        assertEquals("true", ((JComboBox) field("Debug:")).getSelectedItem());
        assertEquals("user@localhost", text("From:"));
    }

    @Test
    public void propertiesAddPrintAndRemove() throws Exception {
        menu("Properties", "Add");
        JTextArea area = (JTextArea) waitFor(() -> pane().getMessage());
        onEdt(() -> area.append("demo.prop=42\nnot a pair\n"));
        ok(pane());
        waitFor(() -> "42".equals(System.getProperty("demo.prop")));
        menu("Properties", "Print");
        assertEquals("Please look at listprops.txt", message());
        assertTrue(Files.readAllLines(new File("listprops.txt").toPath()).contains("demo.prop=42"));
        menu("Properties", "Remove");
        JTextArea area2 = (JTextArea) waitFor(() -> pane().getMessage());
        onEdt(() -> area2.append("demo.prop"));
        ok(pane());
        waitFor(() -> System.getProperty("demo.prop") == null);
    }

    @Test
    public void helpShowsGuideLicenseAndReport() throws Exception {
        menu("Help", "Guide");
        assertEquals(Constants.getGUIDE(), message());
        menu("Help", "License");
        assertEquals(Constants.getLICENCE(), message());
        assertTrue(report().startsWith("<html><body>"));
    }

    @Test
    public void demoNoticeAndItsLink() throws Exception {
        for (JButton b : Arrays.asList(buttons("A").get(0), buttons("A").get(1), button("From File"))) {
            click(b);
            assertTrue(((JEditorPane) message()).getText().contains("This is demo version"));
        }
        click(buttons("A").get(0));
        JEditorPane notice = (JEditorPane) waitFor(() -> pane().getMessage());
        SwingUtilities.invokeLater(() -> notice.dispatchEvent(
            new MouseEvent(notice, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        assertEquals("Error: Could not found 'explorer' program!",
            waitFor(() -> pane().getMessage() instanceof String ? message() : null));
        message();
    }

    @Test
    public void changeClampsThreadsAndWaitAndFallsBackOnPort() throws Exception {
        configure("false", "false");
        set("Threads:", "0");
        set("Wait:", "5");
        set("Port:", "abc");
        click(button("Change"));
        assertTrue(report().contains("Port: 465<br>"));
        assertTrue(report().contains("Threads: 1<br>Wait: 128<br>"));
        set("Threads:", "99");
        set("Wait:", "x");
        click(button("Change"));
        assertTrue(report().contains("Threads: 40<br>Wait: 128<br>"));
        set("Threads:", "abc");
        click(button("Change"));
        assertTrue(report().contains("Threads: 20<br>"));
    }

    @Test
    public void sendDropsBadAddressesAndSendsHtmlText() throws Exception {
        configure("false", "false");
        set("Type:", "html");
        click(button("Change"));
        cc("CC", "x");
        cc("BCC", null);
        set("To:", "a@localhost,bad,b@localhost");
        set("Subject:", "Html");
        set("Append", "");
        onEdt(() -> all(frame, JTextArea.class).get(0).setText("<b>bold</b>"));
        greenMail.purgeEmailFromAllMailboxes();
        click(button("Send"));
        waitFor(() -> greenMail.getReceivedMessages().length == 2);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("a@localhost, b@localhost", mail.getHeader("To", ","));
        assertNull(mail.getHeader("Cc"));
        assertTrue(mail.getContentType().startsWith("text/html; charset=UTF-8"));
        assertEquals("sent", status("Html"));
    }

    @Test
    public void toWithNoValidAddressEndsInAnErrorRow() throws Exception {
        configure("false", "false");
        set("To:", "nobody");
        set("Subject:", "Nobody");
        click(button("Send"));
        assertEquals("No recipient addresses", status("Nobody"));
        assertEquals("", all(frame, JTable.class).get(0).getValueAt(0, 1));
    }

    @Test
    public void shortSettingsFileFillsOnlyTheLinesItHas() throws Exception {
        set("User:", "kept@localhost");
        new File("settings").mkdir();
        Files.write(new File("settings/short.txt").toPath(), Arrays.asList("Host: short.example", "2525"));
        choose("short.txt");
        waitFor(() -> "2525".equals(text("Port:")));
        assertEquals("short.example", text("Host:"));
        Thread.sleep(300);
        assertEquals("kept@localhost", text("User:"));
    }

    @Test
    public void sessionChecksStoppedBeforeEachLetter() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", Integer.toString(greenMail.getSmtp().getPort()));
        greenMail.purgeEmailFromAllMailboxes();
        MailTableModel model = new MailTableModel();
        MessageSession session = new MessageSession(1, 2, props, new XAuthenticator("u", "p"), false,
            "from@localhost", InternetAddress.parse("to@localhost"), "S", "T", "plain", "UTF-8", null, model);
        model.addSession(session);
        MessageSession.stopped = true;
        try {
            session.run();
        } finally {
            MessageSession.stopped = false;
        }
        assertEquals("stopped", model.getValueAt(0, 3));
        assertEquals(0, greenMail.getReceivedMessages().length);
        session.run();
        assertEquals("sent", model.getValueAt(0, 3));
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    // --- helpers ---

    /** Fills the Settings panel for the test server and presses Change. */
    private static void configure(String auth, String debug) throws Exception {
        set("Host:", "localhost");
        set("Port:", Integer.toString(greenMail.getSmtp().getPort()));
        set("User:", "user@localhost");
        set("Passw:", "secret");
        set("SSL:", "false");
        set("TLS:", "false");
        set("Auth:", auth);
        set("Debug:", debug);
        set("Type:", "plain");
        set("From:", "user@localhost");
        click(button("Change"));
    }

    private static void cc(String which, String value) throws Exception {
        if (value == null) {
            menu("Remove", which);
            assertEquals("Removed " + which, message());
        } else {
            menu("Add", which);
            answer(value);
        }
        waitFor(() -> report().contains(which + ": " + (value == null ? "Not Exists" : "Exists") + "<br>"));
    }

    private static String report() throws Exception {
        menu("Help", "Report");
        return (String) message();
    }

    /** The final status of the table's one row, once it is the send with this subject. */
    private static String status(String subject) throws Exception {
        JTable table = all(frame, JTable.class).get(0);
        return waitFor(() -> {
            Object s = table.getRowCount() == 1 && subject.equals(table.getValueAt(0, 2)) ? table.getValueAt(0, 3) : null;
            return "".equals(s) || "sending".equals(s) ? null : (String) s;
        });
    }

    private static File choose(String name) throws Exception {
        menu("Set", "Set");
        JFileChooser chooser = waitFor(() -> visibleDialogs().stream()
            .flatMap(d -> all(d, JFileChooser.class).stream()).findFirst().orElse(null));
        File dir = chooser.getCurrentDirectory();
        onEdt(() -> {
            chooser.setSelectedFile(new File(dir, name));
            chooser.approveSelection();
        });
        return dir;
    }

    private static void menu(String menu, String item) throws Exception {
        for (JMenu m : all(frame, JMenu.class))
            if (m.getText().equals(menu))
                for (int i = 0; i < m.getItemCount(); i++)
                    if (m.getItem(i) != null && m.getItem(i).getText().equals(item)) {
                        click(m.getItem(i));
                        return;
                    }
        throw new AssertionError(menu + " > " + item);
    }

    private static void click(AbstractButton b) throws Exception {
        onEdt(() -> SwingUtilities.invokeLater(b::doClick));
        onEdt(() -> { });
    }

    private static void set(String label, String value) throws Exception {
        Component c = field(label);
        onEdt(() -> {
            if (c instanceof JComboBox) ((JComboBox) c).setSelectedItem(value);
            else ((JTextField) c).setText(value);
        });
    }

    private static String text(String label) throws Exception {
        return ((JTextField) field(label)).getText();
    }

    /** The component placed right after the label. */
    private static Component field(String label) {
        for (JLabel l : all(frame, JLabel.class))
            if (label.equals(l.getText())) {
                Container p = l.getParent();
                return p.getComponent(Arrays.asList(p.getComponents()).indexOf(l) + 1);
            }
        throw new AssertionError(label);
    }

    private static JButton button(String text) {
        return buttons(text).get(0);
    }

    private static List<JButton> buttons(String text) {
        List<JButton> found = new ArrayList<>();
        for (JButton b : all(frame, JButton.class))
            if (text.equals(b.getText())) found.add(b);
        return found;
    }

    /** Types the answer into the newest input dialog and presses OK. */
    private static void answer(String text) throws Exception {
        JOptionPane pane = waitFor(() -> pane().getWantsInput() ? pane() : null);
        onEdt(() -> all(pane, JTextField.class).get(0).setText(text));
        ok(pane);
    }

    /** Returns the message of the newest dialog and presses its OK. */
    private static Object message() throws Exception {
        JOptionPane pane = waitFor(DemoEasyMailTest::pane);
        ok(pane);
        return pane.getMessage();
    }

    private static void ok(JOptionPane pane) throws Exception {
        for (JButton b : all(pane, JButton.class))
            if ("OK".equals(b.getText())) onEdt(b::doClick);
        waitFor(() -> !pane.isShowing());
    }

    private static JOptionPane pane() {
        List<JDialog> dialogs = visibleDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            List<JOptionPane> panes = all(dialogs.get(i), JOptionPane.class);
            if (!panes.isEmpty()) return panes.get(0);
        }
        return null;
    }

    private static List<JDialog> visibleDialogs() {
        List<JDialog> found = new ArrayList<>();
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) found.add((JDialog) w);
        return found;
    }

    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static <T> T waitFor(Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                T t = probe.call();
                if (t != null && !Boolean.FALSE.equals(t)) return t;
            } catch (NullPointerException notYet) {
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
