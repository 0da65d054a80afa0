package net.galteza.mail;

import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.security.Security;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.galteza.table.Charsets;
import net.galteza.table.Constants;
import net.galteza.table.IP;
import net.galteza.table.LabelRenderer;
import net.galteza.table.MailTableModel;

/**
 * Swing panel that holds the SMTP settings, the message form and the send table. Settings typed
 * into the left panel take effect only after Change is pressed, while From, To, Subject and body
 * are read fresh on each Send.
 */
public final class DemoEasyMail extends JPanel implements ActionListener {
    
    /**
     * Guards main within one JVM: a second call in the same process shows an error and exits.
     */
    private static boolean initialized = false;
    private boolean starttls = false;
    
    /**
     * Static so the static notice pane's click handler can use it as a dialog parent. Every dialog
     * in the class is parented to it.
     */
    private static final JMenuBar mb = new JMenuBar();
    private final JTextArea ptxt = new JTextArea(15, 15);
    private final Random random = new Random();
    
    private final Vector messagelist = new Vector();
    
    private final IP ip = new IP();
    
    private final MailTableModel model = new MailTableModel();
    
    private final Font FNT = new Font("Dialog", Font.PLAIN, 12);
    
    private JPanel tablePanel;
    private JTable table;
    private JButton changebtn;
    private JTextField fromField, toField, subjectField,
    groupField = getField(""), appendField;
    private JButton afilebtn, rndbtn, appendbtn;
    private JTextArea mettxt;
    private JButton frombtn, sendbtn, stopbtn, cntbtn; 
    private JTextField hostField, portField, userField, trstrField, threadField, waitField;
    private JPasswordField passField, trpassField;
    
    private JComboBox charsetbox, sslbox, tlsbox, authbox, debugbox, typebox;
    
    private String ccString = null;
    private String bccString = null;
    private int timeOut = -1;
    private int connectionTimeOut = -1;
    
    /**
     * Set by ChangeXListener and clamped to 1..40.
     */
    private int THRNUM = 1;
    private final int WUNIT = 104;
    /**
     * Raised to at least 128 by ChangeXListener.
     */
    private int WAITMS = 128;    
    /**
     * Default count and sleep are 12 and 7000 ms. SleepListener restores these on any bad input.
     */
    private int LETTERCOUNT = 12;
    private int SLEEPTIME = 7000;
    
    /**
     * CharListener replaces this with a copy one entry longer rather than changing it in place.
     */
    private String[] charsetArray = Charsets.getCharsets();
    
    private String host = "smtp.gmail.com";
    /**
     * Also the fallback when the port field does not parse as an int.
     */
    private int port = 465;
    
    private String username = "username";
    private String password = "";
    private String charset = "UTF-8";
    private String truststore = null;
    private String trustpassword = null;
    private String type = "plain";
    private boolean typeIsPlain = true;
    
    private boolean debug = false;
    private boolean ssl = true;
    private boolean auth = true;
    
    private String fromAddress = "username@gmail.com";
    private InternetAddress[] toAddresses = null;
    private String subject = "Hello";
    
    private int ROWHEIGHT;

    private final Rectangle RECT = new Rectangle(1,1,1,1);
    
    private final String LICENCE = Constants.getLICENCE();    
    private final String GUIDE = Constants.getGUIDE();
    
    private JFileChooser jfc, jfc_add;
    
    /**
     * Static because the static exitProgram writes it out. As a HashSet it holds each line at most
     * once, in no fixed order.
     */
    private static final HashSet sendset = new HashSet();
    private final Object obj = new Object();
    /**
     * Raised by Stop and cleared when a send thread finishes. The constructor's read loop also
     * stops early if it is raised.
     */
    private boolean stopFlag = false;
    
    /**
     * Kept across calls so each exitProgram starts its search past the last file name it tried.
     */
    private static transient int xsendnumber = 0;
    
    /**
     * One shared notice pane, built once at class load and shown by the A and From File buttons.
     */
    private static final JEditorPane pane = new JEditorPane("text/html", "");
    static {
        pane.setPreferredSize(new Dimension(325, 205));
        pane.setEditable(false);
        pane.setDragEnabled(true);
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<html><body>");
        buffer.append("<p>This is demo version. In demo version<br>");
        buffer.append("you only can send single mail. And in demo<br>");
        buffer.append("you cannot add files to your messages, and<br>");
        buffer.append("you can not get texts from files.<p>");
        buffer.append("If you want to get a full version of this<br>");
        buffer.append("program you can buy now it from <a href=\"http://www.vendor.example/eng.html\">http://www.vendor.example/eng.html</a><br>");
        buffer.append("from the 'Useful Programs' Section.<br>");
        buffer.append("</body></html>");
        pane.setText(buffer.toString());
        pane.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            public void mouseExited(MouseEvent e) {
                pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            @Override
            public final void mouseClicked(MouseEvent e) {
                // Runs on the event thread. waitFor blocks until the launched process exits.
                openLink();
                pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            private final void openLink() {
                try {
                    // Any failure to start or wait on the process ends in the same message.
                    Runtime.getRuntime().exec("explorer http://www.vendor.example/eng.html").waitFor();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mb, "Error: Could not found 'explorer' program!");
                }
            }
        });
    }
    
    /**
     * Private: only showScreen creates the panel.
     */
    private DemoEasyMail() {
        super(new BorderLayout());
        
        try {
            // Loads sendlist.utf from the working directory, one entry per line. A missing or
            // unreadable file leaves the set as it was, because the exception is dropped.
            BufferedReader br = new BufferedReader(new FileReader(new File("sendlist.utf")));
            String line = null;
            // Cleared first so a flag left raised does not cut the load short.
            stopFlag = false;
            while ( (line = br.readLine()) != null) {
                if (stopFlag) break;
                sendset.add(line);
            }
            stopFlag = false;
            br.close();
            br = null;
        } catch (Exception e) {        }
        
        try {
            // InternetAddress throws on a malformed string, which would leave toAddresses null.
            // sendMessage overwrites it from the To field anyway.
            toAddresses = new InternetAddress[] {
                new InternetAddress("username@gmail.com")
            };
        } catch (Exception e) {            
        }
        
        jfc = new JFileChooser();
        jfc_add = new JFileChooser();
        jfc_add.setMultiSelectionEnabled(true);
        
        mb.setForeground(Color.blue);
        final JPanel pnorth = new JPanel(new BorderLayout());
        pnorth.add("Center", mb);
        
        final JMenu file = getMenu("File");
        file.setMnemonic(KeyEvent.VK_ALT);
        mb.add(file);
        final JMenuItem ip = getItem("IP");
        ip.addActionListener(new IPListener());
        file.add(ip);
        file.addSeparator();        
        final JMenuItem exit = getItem("Exit");
        file.add(exit);
        exit.addActionListener(new ExitListener());
        
        final JMenu set = getMenu("Set");
        mb.add(set);
        final JMenuItem sleep = getItem("Sleep");
        sleep.addActionListener(new SleepListener());
        set.add(sleep);
        set.addSeparator();
        final JMenuItem charset = getItem("Add Charset");
        charset.addActionListener(new CharListener());
        set.add(charset);
        set.addSeparator();
        final JMenuItem setItem = getItem("Set");
        setItem.addActionListener(new SetListener());
        set.add(setItem);
        
        final JMenu add = getMenu("Add");
        mb.add(add);
        final JMenuItem addCC = getItem("CC");
        addCC.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                // The dialog runs on its own thread so the menu handler returns at once. Cancel or
                // close clears ccString rather than keeping the old value.
                new Thread() {
                    @Override
                    public void run() {
                        // Text is kept raw. getAddresses parses it at send time and drops entries
                        // that fail.
                        String res = JOptionPane.showInputDialog(mb, "Enter CC addresses using comma, otherwise\nclose or cancel this dialog!");
                        if (res == null) {
                            ccString = null;
                            return;
                        }
                        ccString = res;
                    }
                }.start();
            }});
        add.add(addCC);
        final JMenuItem addBCC = getItem("BCC");
        addBCC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                new Thread() {
                    @Override
                    public void run() {
                        // Same rule as CC: cancel clears bccString.
                        String res = JOptionPane.showInputDialog(mb, "Enter BCC addresses using comma, otherwise\nclose or cancel this dialog!");
                        if (res == null) {
                            bccString = null;
                            return;                            
                        }
                        bccString = res;
                    }
                }.start();
            }});
        add.add(addBCC);
        
        final JMenu remove = getMenu("Remove");
        mb.add(remove);
        final JMenuItem removeCC = getItem("CC");
        removeCC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                new Thread() {
                    @Override
                    public void run() {
                        ccString = null;
                        JOptionPane.showMessageDialog(mb, "Removed CC");
                    }
                }.start();
            }});
        remove.add(removeCC);
        final JMenuItem removeBCC = getItem("BCC");
        removeBCC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                new Thread() {
                    @Override
                    public void run() {
                        bccString = null;
                        JOptionPane.showMessageDialog(mb, "Removed BCC");
                    }
                }.start();
                
            }});
        remove.add(removeBCC);
        
        final JMenu props = getMenu("Properties");
        mb.add(props);
        final JMenuItem props_add = getItem("Add");
        props_add.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                // The prompt must stay as the first line: every line after it is read as
                // name=value. Because of split("="), "a=b=c" stores a -> b and "a=" is skipped
                // (only one piece). The keys removeProps clears are rewritten on every send, so
                // only other keys persist.
                ptxt.setText(""); ptxt.setText("Enter propName=value\n");
                JOptionPane.showMessageDialog(mb, ptxt);
                String text = ptxt.getText();
                // This is the live JVM-wide property set, so changes reach every later mail
                // session.
                Properties props = System.getProperties();
                try {
                    StringReader sreader = new StringReader (text);
                    BufferedReader breader = new BufferedReader(sreader);
                    // the first line is the prompt
                    String line = breader.readLine();
                    while ( (line = breader.readLine()) != null) {
                        if (line.indexOf("=") < 0) continue;
                        String[] nameval = line.split("=");
                        if (nameval == null || nameval.length < 2) continue;
                        props.put(nameval[0], nameval[1]);
                    }
                    breader.close(); sreader.close();
                    breader = null; sreader = null;
                } catch (Exception e) {                    
                }}});
        props.add(props_add);
        final JMenuItem props_remove = getItem("Remove");
        props_remove.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                // Each line after the prompt is taken whole, untrimmed, as a property name. Blank
                // lines remove the empty-named key.
                ptxt.setText(""); ptxt.setText("Enter propName\n");
                JOptionPane.showMessageDialog(mb, ptxt);
                String text = ptxt.getText();
                Properties props = System.getProperties();
                try {
                    StringReader sreader = new StringReader (text);
                    BufferedReader breader = new BufferedReader(sreader);
                    // the first line is the prompt
                    String line = breader.readLine();
                    while ( (line = breader.readLine()) != null)
                        props.remove(line);
                    breader.close(); sreader.close();
                    breader = null; sreader = null;
                } catch (Exception e) {                    
                }}});
        props.add(props_remove);
        props.addSeparator();
        final JMenuItem props_print = getItem("Print");
        props_print.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                try {
                    final Properties props = System.getProperties();
                    // Overwrites listprops.txt in the working directory each time. Properties.list
                    // shortens long values, so the file is for reading, not for reloading.
                    final PrintStream ps = new PrintStream (new BufferedOutputStream(new FileOutputStream(new File("listprops.txt"))), true);
                    props.list(ps);
                    ps.flush();
                    ps.close();
                    JOptionPane.showMessageDialog(mb, "Please look at listprops.txt");
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mb, "Error Listing Properties!");
                }}});
        props.add(props_print);
        
        final JMenu help = getMenu("Help");
        mb.add(help);
        
        final JMenuItem guide = getItem("Guide");
        guide.addActionListener(new GuideListener());
        help.add(guide);
        final JMenuItem report = getItem("Report");
        report.addActionListener(new ReportListener());
        help.add(report);
        final JMenuItem license = getItem("License");
        license.addActionListener(new LicenceListener());
        help.addSeparator();
        help.add(license);
        
        add("North", pnorth); 
        
        final JPanel pcenter = new JPanel();
        // Null layout: children are placed only by their setBounds. These bounds fit the fixed
        // 800x600 frame set in showScreen, so resizing either side needs both changed.
        pcenter.setLayout(null);
        
        final JPanel pwest = getSetPanel();
        pwest.setBounds(15, 10, 200, 500);
        pcenter.add(pwest);
        
        final JPanel pletter = getLetterPanel();
        pletter.setPreferredSize(new Dimension(530, 315));
        pletter.setBounds(220, 15, 530, 315);
        pcenter.add(pletter);
        
        tablePanel = getTablePanel();
        tablePanel.setPreferredSize(new Dimension(530, 145));
        tablePanel.setBounds(220, 350, 530, 145);
        pcenter.add(tablePanel);
        
        add("Center", pcenter);
    }
    
    // Writes the send list to the first unused "x<n>sendlist.utf" file, then exits, even when the
    // file cannot be written.
    private static void exitProgram() {
        try {
            File file = null;
            // The counter is incremented before the first check, so the first candidate is
            // x1sendlist.utf. Existing files are never overwritten. The constructor reads only
            // sendlist.utf, not these files.
            do {
                file = new File ("x" + (++xsendnumber) + "sendlist.utf");
            } while (file.exists());
            final OutputStream ostr = new FileOutputStream(file);
            final OutputStream ostr2 = new BufferedOutputStream(ostr);
            final PrintStream writer = new PrintStream(ostr2, true);
            String line = "";
            for (java.util.Iterator i = sendset.iterator(); i.hasNext();) {
                line = (String) i.next();
                writer.print(line);
                writer.print("\r\n");
            }
            // Cleared after writing, so the same entries are not written twice if this runs again.
            sendset.clear();
            writer.flush();
            writer.close();
            ostr2.flush();
            ostr2.close();
            ostr.flush();
            ostr.close();
        } catch (Exception e ) { e.printStackTrace(); }
        System.exit(-1);
    }
    
    private final String[] getAddressArray(final String emails) {
        return null;
    }
    
    /**
     * Returns null for null, empty or all-blank input. Otherwise returns a multipart whose first
     * part is the body text, followed by one part per comma-separated path. Example: "a.txt,b.txt"
     * gives three parts.
     */
    private final MimeMultipart getPartContent(String listoffiles) {
        if (listoffiles == null) return null;
        if (listoffiles.equals("")) return null;
        if (listoffiles.equals(" ")) return null;
        listoffiles = listoffiles.trim();
        if (listoffiles.length()<1) return null;
        // Used only to test for a comma. Each path is trimmed, so "a.txt, b.txt" gives "b.txt".
        // split drops trailing empties, so "a.txt," gives one file.
        final int lastComma = listoffiles.lastIndexOf(",");
        File[] files = null;
        if (lastComma < 0) {
            files = new File[1];
            files[0] = new File(listoffiles);
        }
        else {
            final String[] filearray = listoffiles.split(",");
            final int len = filearray.length;
            files = new File[len];
            for (int i=0; i<len; i++)
                files[i] = new File(filearray[i].trim());
        }
        final MimeMultipart multi = new MimeMultipart();
        final MimeBodyPart part = new MimeBodyPart();
        String text = mettxt.getText();
        
        try {
            // type is used as the text subtype ("plain" or "html"). If this throws, the text is
            // set without charset or subtype.
            part.setText(text, charset, type);
        } catch (Exception e) {
            try { part.setText(text); } catch (Exception e2){ }
        }
        try { multi.addBodyPart(part);		} catch (Exception e) {}
        
        final int len = files.length;
        for (int i=0; i<len; i++) {
            try {
                final MimeBodyPart part2 = new MimeBodyPart();
                // A file that cannot be attached is skipped silently. The result can hold only the
                // text part.
                part2.attachFile(files[i]);
                multi.addBodyPart(part2);
            } catch (Exception e) {    }
        }
        
        return multi;
    }
    
    private final JMenu getMenu(final String h) {
        final JMenu m = new JMenu(h);
        m.setForeground(Color.blue);
        m.setFont(FNT);
        return m;
    }
    private final JMenuItem getItem(final String h) {
        final JMenuItem m = new JMenuItem(h);
        m.setForeground(Color.blue);
        m.setFont(FNT);
        return m;
    }
    private final JButton getButton(final String h) {
        final JButton b = new JButton(h);
        b.setBorder(BorderFactory.createLineBorder(Color.orange.darker(), 1));
        b.setForeground(Color.blue);
        b.setFont(FNT);
        b.setToolTipText(h);
        return b;
    }
    private final JLabel getLabel(final String h) {
        final JLabel l = new JLabel(h, SwingConstants.LEFT);
        l.setForeground(Color.green.darker());
        l.setFont(FNT);
        return l;
    }
    private final JTextField getField(final String h) {
        final JTextField f = new JTextField(h);
        f.setFont(FNT);
        f.setCaretPosition(0);
        return f;
    }
    private final JPasswordField getPassField() {
        final JPasswordField f = new JPasswordField();
        f.setFont(FNT);
        f.setEchoChar( (char) 9827);
        return f;
    }
    private final JComboBox getComboBox(final String[] items) {
        final JComboBox f = new JComboBox(items);
        f.setFont(FNT);
        return f;
    }
    private final JTextArea getTextArea() {
        final JTextArea f = new JTextArea();
        f.setForeground(Color.black);
        f.setFont(FNT);
        f.setDragEnabled(true);
        return f;
    }
    
    private final JPanel getSetPanel() {
        final JPanel p = new JPanel(new BorderLayout());
        p.setPreferredSize(new Dimension(200, 500));
        p.setBorder(BorderFactory.createTitledBorder("Settings"));
        
        final JPanel cen = new JPanel();
        cen.setLayout(new FlowLayout( FlowLayout.CENTER, 3, 11 ));
        p.add("Center", cen);
        
        JLabel label = getLabel("Host:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        hostField = getField(host);
        hostField.setPreferredSize(new Dimension(103, 20));
        cen.add(hostField);
        
        label = getLabel("Port:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        portField = getField(Integer.toString(port));
        portField.setPreferredSize(new Dimension(103, 20));
        cen.add(portField);
        
        label = getLabel("User:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        userField = getField("username@gmail.com");
        userField.setPreferredSize(new Dimension(103, 20));
        cen.add(userField);
        
        label = getLabel("Passw:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        passField = getPassField();
        passField.setPreferredSize(new Dimension(103, 20));
        cen.add(passField);
        
        label = getLabel("Charset:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        charsetbox = getComboBox(charsetArray);
        charsetbox.setFont(new Font("Dialog", Font.PLAIN, 10));
        charsetbox.setPreferredSize(new Dimension(103, 20));
        // Picks the second entry. CharListener reselects the same index after rebuilding the list.
        charsetbox.setSelectedIndex(1);
        cen.add(charsetbox);
        
        // Index 0 is "true" and 1 is "false". SetListener selects by these indexes, so the order
        // must stay.
        final String yesno[] = new String[] {"true", "false"};
        final String typelist[] = new String[] {"plain", "html"};
        
        label = getLabel("SSL:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        sslbox = getComboBox(yesno);
        sslbox.setPreferredSize(new Dimension(103, 20));
        sslbox.setSelectedIndex(0);
        cen.add(sslbox);
        
        label = getLabel("TLS:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        tlsbox = getComboBox(yesno);
        tlsbox.setPreferredSize(new Dimension(103, 20));
        tlsbox.setSelectedIndex(1);
        cen.add(tlsbox);
        
        label = getLabel("Auth:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        authbox = getComboBox(yesno);
        authbox.setPreferredSize(new Dimension(103, 20));
        authbox.setSelectedIndex(0);
        cen.add(authbox);
        
        label = getLabel("Debug:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        debugbox = getComboBox(yesno);
        debugbox.setPreferredSize(new Dimension(103, 20));
        debugbox.setSelectedIndex(1);
        cen.add(debugbox);
        
        label = getLabel("Type:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        typebox = getComboBox(typelist);
        typebox.setPreferredSize(new Dimension(103, 20));
        typebox.setSelectedIndex(0);
        cen.add(typebox);
        
        label = getLabel("Threads:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        threadField = getField("1");
        threadField.setPreferredSize(new Dimension(103, 20));
        cen.add(threadField);
        
        label = getLabel("Wait:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        // Shows 1024, but WAITMS stays 128 until Change copies this field.
        waitField = getField("1024");
        waitField.setPreferredSize(new Dimension(103, 20));
        cen.add(waitField);
        
        label = getLabel("TrStr:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        trstrField = getField("");
        trstrField.setPreferredSize(new Dimension(103, 20));
        cen.add(trstrField);
        
        label = getLabel("TrPass:");
        label.setPreferredSize(new Dimension(65, 20));
        cen.add(label);
        trpassField = getPassField();
        trpassField.setPreferredSize(new Dimension(103, 20));
        cen.add(trpassField);
        
        final JPanel sou = new JPanel(new BorderLayout());
        sou.setPreferredSize(new Dimension(200, 25));
        changebtn = getButton("Change");
        changebtn.addActionListener(new ChangeXListener());
        sou.add("Center", changebtn);
        p.add("South", sou);
        
        return p;
    }
    
    private final JPanel getLetterPanel() {
        final JPanel p = new JPanel(new FlowLayout( FlowLayout.CENTER, 3, 3 ));
        p.setBorder(BorderFactory.createTitledBorder("Send Mail"));
        
        JLabel label = getLabel("From:");
        label.setPreferredSize(new Dimension(65, 20));
        p.add(label);
        fromField = getField("username@gmail.com");
        fromField.setPreferredSize(new Dimension(435, 20));
        p.add(fromField);
        
        label = getLabel("To:");
        label.setPreferredSize(new Dimension(65, 20));
        p.add(label);
        toField = getField("");
        toField.setPreferredSize(new Dimension(435, 20));
        p.add(toField);
        
        label = getLabel("Subject:");
        label.setPreferredSize(new Dimension(65, 20));
        p.add(label);
        subjectField = getField("Hello");
        subjectField.setPreferredSize(new Dimension(435, 20));
        p.add(subjectField);
        
        label = getLabel("Group:");
        label.setPreferredSize(new Dimension(65, 20));
        p.add(label);
        groupField.setPreferredSize(new Dimension(330, 20));
        p.add(groupField);
        afilebtn = getButton("A");
        afilebtn.setPreferredSize(new Dimension(99, 20));
        afilebtn.addActionListener(new GroupListener());
        p.add(afilebtn);
        rndbtn = getButton("R");
        
        label = getLabel("Append");
        label.setPreferredSize(new Dimension(65, 20));
        p.add(label);
        appendField = getField("");
        appendField.setPreferredSize(new Dimension(385, 20));
        p.add(appendField);
        appendbtn = getButton("A");
        appendbtn.setPreferredSize(new Dimension(50, 20));
        appendbtn.addActionListener( new AFileListener());
        p.add(appendbtn);
        
        mettxt = getTextArea();
        final JScrollPane scr = new JScrollPane();
        scr.setPreferredSize(new Dimension(480, 140));
        scr.getViewport().add(mettxt);
        p.add(scr);
        
        frombtn = getButton("From File");
        frombtn.setPreferredSize(new Dimension(65, 20));
        frombtn.addActionListener(new AppendTextAction());
        p.add(frombtn);
        
        sendbtn = getButton("Send");
        sendbtn.setPreferredSize(new Dimension(65, 20));
        sendbtn.addActionListener(this);
        p.add(sendbtn);
        
        stopbtn = getButton("Stop");
        stopbtn.setPreferredSize(new Dimension(65, 20));
        stopbtn.addActionListener( new StopListener());
        p.add(stopbtn);
        
        cntbtn = getButton("Count");
        
        final JButton exitbtn = getButton("Exit");
        exitbtn.setPreferredSize(new Dimension(65, 20));
        exitbtn.addActionListener( new ExitListener());
        p.add(exitbtn);
        
        return p;
    }
    
    private final JPanel getTablePanel() {
        final JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder("Mail Send Table"));
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(JTextField.class, new LabelRenderer(""));
        ROWHEIGHT = table.getRowHeight();
        p.add("Center", new JScrollPane(table));
        return p;
    }
    
    private final boolean isAddress(final String add) {
        if (add == null) return false;
        final String add2 = add.trim();
        if (add2.length() < 5)	return false;
        if (add2.indexOf("@") < 1) return false;
        return true;
    }
    /**
     * The whole string must pass isAddress before splitting. A single address that InternetAddress
     * rejects gives null. In a comma list, bad entries are dropped, so the result can be an empty
     * array. The CC and BCC paths check for that; the To path passes it on as is.
     */
    private final InternetAddress[] getAddresses(final String list) {
        if (!isAddress(list))	return null;
        if (list.indexOf(",") == -1) {
            final InternetAddress[] ia = new InternetAddress[1];
            try {
                ia[0] = new InternetAddress(list);
            } catch (Exception e) {
                return null;
            }
            return ia;
        }
        
        // Entries are not trimmed here. isAddress trims only for its own length check.
        final String[] entries = list.split(",");
        if (entries == null) return null;
        final int length = entries.length;
        if (length < 1) return null;
        final Vector v = new Vector();
        InternetAddress add = null;
        for (int i=0; i<length; i++) {
            if (!isAddress(entries[i])) continue;
            try { add = new InternetAddress(entries[i]);
            } catch (Exception e) { add = null; }
            if (add == null) continue;
            v.addElement(add);
        }
        final int size = v.size();
        final InternetAddress[] ia = new InternetAddress[size];
        for (int i=0; i<size; i++)
            ia[i] = (InternetAddress) v.get(i);
        v.removeAllElements();
        return ia;
    }
    
    /**
     * Clears every key addProps can set, plus keystore keys. A setting switched off since the last
     * send, such as SSL, therefore does not linger in the JVM-wide properties. Must run before
     * addProps.
     */
    private final void removeProps(final Properties props) {
        try {
            props.remove("mail.smtp.host");
            props.remove("mail.smtp.auth");
            props.remove("mail.debug");
            props.remove("mail.smtp.port");
            props.remove("mail.smtp.starttls.enable");
            props.remove("mail.smtp.allow8bitmime");
            props.remove("mail.smtp.sendpartial");
            props.remove("mail.smtp.timeout");
            props.remove("mail.smtp.connectiontimeout");
            props.remove("mail.smtp.socketFactory.port");
            props.remove("mail.smtp.socketFactory.class");
            props.remove("mail.smtp.socketFactory.fallback");
            props.remove("javax.net.ssl.keyStore");
            props.remove("javax.net.ssl.keyStorePassword");
            props.remove("javax.net.ssl.trustStore");
            props.remove("javax.net.ssl.trustStorePassword");
        } catch (Exception e) { }
    }
    
    private final void addProps(final Properties props) {
        props.put("mail.smtp.host",host);
        props.put("mail.smtp.port", Integer.toString(port));
        
        // auth, starttls and debug are written only when true. Their absence means false, which
        // relies on removeProps having run first.
        if (auth) props.put("mail.smtp.auth", "true");
        if (starttls) props.put("mail.smtp.starttls.enable","true");
        
        if (debug) props.put("mail.debug","true");
        
        // SSL wraps the connection through the socket factory on the same port as SMTP. Fallback
        // false means no plain-socket retry.
        if (ssl) {
            props.put("mail.smtp.socketFactory.port", Integer.toString(port));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
        // Values shorter than 2 characters are not set. ChangeXListener already turns those into
        // null.
        if (truststore != null && truststore.length() >= 2)
            props.put("javax.net.ssl.trustStore", truststore);
        if (trustpassword != null && trustpassword.length() >= 2)
            props.put("javax.net.ssl.trustStorePassword", trustpassword);
    }
    
    /**
     * Sending runs off the event thread. stopFlag is cleared once sendMessage returns.
     */
    public void actionPerformed(ActionEvent ae) {
        new Thread() {
            @Override
            public void run() {
                sendMessage();
                stopFlag = false;
            }
        }.start();
    }
    
    private final void sendMessage()  {
        // Both stop flags stay raised for 512 ms, then drop. Anything polling them in that window
        // sees a stop before this send begins. MessageSession.stopped is static, so it is shared
        // by every session.
        stopFlag = true; MessageSession.stopped = true;
        try { Thread.sleep(512); } catch (Exception e){}
        stopFlag = false; MessageSession.stopped = false;
        int size = model.getRowCount();
        if (size <= 0) {
        } else {
            // Empties the table before the new session is added, so the table lists only the
            // current send.
            model.fireTableRowsDeleted(0, size - 1);
            model.getList().clear(); model.fireTableDataChanged();
        }
        
        // Edits the live system properties, so the settings apply JVM-wide, not just to this
        // session.
        final Properties props = System.getProperties();
        removeProps(props);
        addProps(props);
        System.setProperties(props);
        
        // Null when the Append field is blank.
        final MimeMultipart multi = getPartContent(appendField.getText());
        
        // Uses the credentials copied at the last Change, not the current password field.
        final XAuthenticator auth = new XAuthenticator(username, password);
        fromAddress = fromField.getText();
        toAddresses = getAddresses(toField.getText());
        subject = subjectField.getText();
        final String textcontent = mettxt.getText();
        
        final MessageSession session = new MessageSession(1, 1, props, auth, debug, fromAddress,
                toAddresses, subject, textcontent, type, charset, multi, model);
        // A CC list with no surviving address is ignored rather than sent empty.
        if (ccString != null) {
            final InternetAddress[] ia2 = getAddresses(ccString);
            if (ia2 != null && ia2.length > 0)
                session.addCC(ia2);
        }
        if (bccString != null) {
            final InternetAddress[] ia2 = getAddresses(bccString);
            if (ia2 != null && ia2.length > 0)
                session.addBCC(ia2);
        }
        model.addSession(session);
        session.start();
    }
    
    /**
     * Windows gets the Windows look, other non-Linux systems get the platform default. Linux keeps
     * the default look with decorated dialogs. Failures leave the current look.
     */
    private static final void setLookAndFeel() {
        final String osname = System.getProperty("os.name");
        if (osname.indexOf("Windows") != -1) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e2) {}
        }
        else if (osname.indexOf("Linux") != -1) {
            JDialog.setDefaultLookAndFeelDecorated(true);
        } else {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e3){	}
        }
    }
    
    private static final void addProviders() {
        try {
            // Failure to add the provider is ignored, and startup continues.
            Security.addProvider(new Provider());
        } catch (Exception e){  }
    }
    
    private static final void showScreen() {
        // Both run before the panel and frame are built.
        addProviders(); setLookAndFeel();
        final JFrame f = new JFrame("Multi Mail Sender, www.vendor.example");
        f.addWindowListener(new ExitWindowListener());
        final JComponent c = new DemoEasyMail();
        c.setOpaque(true);
        f.setContentPane(c);
        f.pack();
        // pack sizes to preferred sizes, which the null-layout center panel does not give. The
        // fixed size and setResizable(false) keep the absolute bounds valid.
        f.setSize(800, 600);
        f.setResizable(false);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
    
    public static void main (String[] args) {
        if (initialized) {
            JOptionPane.showMessageDialog(null, "Already running error!");
            System.exit(-1);
        }
        initialized = true;
        // mkdir returns false without error when the directory already exists.
        new File("debugs").mkdir();
        // The window is built on the event dispatch thread.
        SwingUtilities.invokeLater (new Runnable() {
            public void run() {
                showScreen();
            }
        });
    }
    
    private final class StopListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            // Running sessions check MessageSession.stopped before each letter. The next
            // sendMessage drops it again.
            stopFlag = true; MessageSession.stopped = true;
        }    
    }
    
    private final class GuideListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            new Thread() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(mb, GUIDE,
                                                  "Guide", JOptionPane.INFORMATION_MESSAGE);
                }
            }.start();
        }
    }

    /**
     * Not attached to any button.
     */
    private final class CountListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
        }    
    }
    
    private final class AFileListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            // Shows the shared notice pane; no file is chosen.
            JOptionPane.showMessageDialog(mb, pane);        
        }    
    }

    private final class GroupListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            JOptionPane.showMessageDialog(mb, pane);        
        }    
    }

    private final class AppendTextAction implements ActionListener {
        public void actionPerformed(final ActionEvent ev) {
            JOptionPane.showMessageDialog(mb, pane);        
        }
    }
    
    /**
     * Copies the settings panel into the fields used at send time, and host, port, user, password,
     * SSL and TLS into TransportStatus. Nothing here takes effect until this button is pressed.
     */
    private final class ChangeXListener implements ActionListener {
        public void actionPerformed(final ActionEvent ae) {
            host = hostField.getText();
            TransportStatus.setTHost(host);
            try {
                // A non-numeric port falls back to 465. Range is not checked.
                port = Integer.parseInt(portField.getText());
            } catch (Exception e) {
                port = 465;
            }
            TransportStatus.setTPort(port);
            username = userField.getText();
            TransportStatus.setTUser(username);
            password =  new String(passField.getPassword());
            TransportStatus.setTPass(password);
            
            charset = (String) charsetbox.getSelectedItem();
            type = (String) typebox.getSelectedItem();
            
            // Exact, case-sensitive match. Any other value counts as not plain.
            if (type.equals("plain")) typeIsPlain = true;
            else typeIsPlain = false;
            
            truststore = trstrField.getText();
            // A truststore shorter than 2 characters counts as none. The password is kept only
            // when a truststore is set and the password is at least 2 characters.
            if (truststore.length() < 2) truststore = null;
            trustpassword = new String(trpassField.getPassword());
            if (truststore == null || trustpassword.length() < 2) trustpassword = null;
            
            String selected = (String) sslbox.getSelectedItem();
            if (selected.equalsIgnoreCase("true")) ssl = true;
            else ssl = false;
            TransportStatus.setTssl(ssl);
            
            selected = (String) tlsbox.getSelectedItem();
            if (selected.equalsIgnoreCase("true")) starttls = true;
            else starttls = false;
            TransportStatus.setTtls(starttls);
            
            selected = (String) debugbox.getSelectedItem();
            if (selected.equalsIgnoreCase("true")) debug = true;
            else debug = false;
            
            selected = (String) authbox.getSelectedItem();
            if (selected.equalsIgnoreCase("true")) auth = true;
            else auth = false;
            
            try {
                // Non-numeric input gives 20, then the clamp applies. Examples: "0" becomes 1,
                // "99" becomes 40, "abc" becomes 20.
                THRNUM = Integer.parseInt(threadField.getText());
            } catch (Exception e4) {
                THRNUM = 20;
            }
            if (THRNUM <= 0) THRNUM = 1;
            if (THRNUM >= 40) THRNUM = 40;
            try {
                // Non-numeric or below 128 becomes 128. "1024" stays 1024.
                WAITMS = Integer.parseInt(waitField.getText());
            } catch (Exception e4) {
                WAITMS = 128;
            }
            if (WAITMS < 128) WAITMS = 128;
        }
    }
    
    private final class LicenceListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            new Thread() {
                @Override            
                public void run() {
                    JOptionPane.showMessageDialog(mb, LICENCE,
                                                  "LICENCE", JOptionPane.INFORMATION_MESSAGE);
                }
            }.start();
        }
    }
    
    private final class ReportListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            new Thread() {
                @Override
                public void run() {
                    // Values are inserted into the HTML without escaping. The password is not
                    // shown.
                    final StringBuffer buffer = new StringBuffer("<html><body><font color=\"#272727\" size=\"3\">");
                    buffer.append("Host: "+host+"<br>");
                    buffer.append("Port: "+port+"<br>");
                    buffer.append("Username: "+username+"<br>");
                    buffer.append("SSL: "+ssl+"<br>");
                    buffer.append("TLS: "+starttls+"<br>");
                    buffer.append("Auth: "+auth+"<br>");
                    buffer.append("Debug: "+debug+"<br>");
                    buffer.append("Charset: "+charset+"<br>");
                    buffer.append("Type: "+type+"<br>");
                    buffer.append("Threads: "+THRNUM+"<br>");
                    buffer.append("Wait: "+WAITMS+"<br>");
                    buffer.append("Letter Count: "+LETTERCOUNT+"<br>");
                    buffer.append("Sleep Time: "+SLEEPTIME+"<br>");
                    buffer.append("TrustStore: "+truststore+"<br>");
                    buffer.append("CC: "+(ccString != null ? "Exists" : "Not Exists")+"<br>");
                    buffer.append("BCC: "+(bccString != null ? "Exists" : "Not Exists")+"<br>");
                    buffer.append("From: "+fromField.getText()+"<br>");
                    buffer.append("To: "+toField.getText()+"<br>");
                    String subjectf = subjectField.getText();
                    // Subjects over 18 characters are cut to the first 18 plus "...", so a
                    // 25-character subject shows 21 characters.
                    if (subjectf.length() > 18) subjectf = subjectf.substring(0, 18) + "...";
                    buffer.append("Subject: "+subjectf+"<br>");
                    buffer.append("</font></body></html>");
                    final String message = buffer.toString();
                    JOptionPane.showMessageDialog(mb, message,
                                                  "Report", JOptionPane.INFORMATION_MESSAGE);
                }
            }.start();
        }
    }    
    
    private final class SleepListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            new Thread() {
                @Override            
                public void run() {
                    // "12:7" gives LETTERCOUNT 12 and SLEEPTIME 7000 ms (seconds times 1000).
                    // Parts after the second colon are ignored, so "5:3:9" gives 5 and 3000.
                    // Cancel, no colon, a leading colon or a non-number restores 12 and 7000.
                    // Negative numbers are not rejected.
                    final String res = JOptionPane.showInputDialog (mb, "Enter letter count and sleep seconds like 12:7 here:");
                    if (res == null) {
                        LETTERCOUNT = 12; SLEEPTIME = 7000; return;
                    }
                    try {
                        final int index = res.indexOf(":");
                        if (index < 1) {
                            LETTERCOUNT = 12; SLEEPTIME = 7000; return;
                        }
                        final String[] inttouple = res.split(":");
                        if (inttouple == null || inttouple.length < 2) {
                            LETTERCOUNT = 12; SLEEPTIME = 7000; return;
                        }
                        LETTERCOUNT = Integer.parseInt(inttouple[0]);
                        SLEEPTIME = 1000 * Integer.parseInt(inttouple[1]);
                    } catch (Exception e2) {
                        LETTERCOUNT = 12; SLEEPTIME = 7000;
                    }
                }
            }.start();
        }
    }
    
    private final class IPListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            new Thread() {
                @Override            
                public void run() {
                    final String res = JOptionPane.showInputDialog (mb, "Enter IP Number:");
                    if (res == null) return;
                    // The raw input is passed on; whatever printIP returns is shown as is.
                    final String ipres = ip.printIP(res);
                    JOptionPane.showMessageDialog(mb, ipres);
                }
            }.start();
        }
    }    
    
    /**
     * Static because exitProgram is static. Window close and both Exit entries end in the same
     * method.
     */
    private static final class ExitWindowListener extends WindowAdapter {
        public void windowClosing (WindowEvent event) { exitProgram(); }
    }
    
    private final class ExitListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            exitProgram();
        }
    }
    
    // Loads a settings file of "name: value" lines in a fixed order.
    private final class SetListener implements ActionListener {
        /**
         * Expects exactly these lines in order: host, port, user, password, SSL, TLS, auth, type,
         * debug, from, to. Type comes before debug, unlike the panel. Each value is the text after
         * the first ':', trimmed. A line without ':' is taken whole. A short file hits a null
         * line, and the exception is printed; fields filled before that keep their new values.
         * Values only fill the widgets, so Change must still be pressed.
         */
        public final void actionPerformed (ActionEvent e) {
            new Thread() {
                @Override            
                public void run() {
                    BufferedReader breader = null;
                    try {
                        // Relative to the working directory.
                        jfc.setCurrentDirectory ( new File("settings") );
                        final int returnVal = jfc.showOpenDialog(mb);
                        if (returnVal != JFileChooser.APPROVE_OPTION) {
                        } else {
                            String line = null;
                            final File dfile = jfc.getSelectedFile();
                            final FileReader freader = new FileReader (dfile);
                            breader = new BufferedReader(freader);
                            String nameval = null;
                            int index = -1;
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            hostField.setText(nameval);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            portField.setText(nameval);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            userField.setText(nameval);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            passField.setText(nameval);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            // Anything other than "true", ignoring case, selects "false". For
                            // type, anything other than "plain" selects html.
                            if (nameval.equalsIgnoreCase("true") )
                                sslbox.setSelectedIndex(0);
                            else    sslbox.setSelectedIndex(1);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            if (nameval.equalsIgnoreCase("true") )
                                tlsbox.setSelectedIndex(0);
                            else    tlsbox.setSelectedIndex(1);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            if (nameval.equalsIgnoreCase("true") )
                                authbox.setSelectedIndex(0);
                            else    authbox.setSelectedIndex(1);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            if (nameval.equalsIgnoreCase("plain") )
                                typebox.setSelectedIndex(0);
                            else    typebox.setSelectedIndex(1);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            if (nameval.equalsIgnoreCase("true") )
                                debugbox.setSelectedIndex(0);
                            else    debugbox.setSelectedIndex(1);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            fromField.setText(nameval);
                            
                            line = breader.readLine();
                            index = line.indexOf(":");
                            nameval = line.substring(index + 1).trim();
                            toField.setText(nameval);
                            
                            breader.close(); freader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the file also when a short file ends the reading early.
                        try { if (breader != null) breader.close(); } catch (Exception e) {}
                    }
                }
            }.start();
        }
    }
    
    private final class CharListener implements ActionListener {
        public final void actionPerformed(ActionEvent ae) {
            new Thread() {
                @Override            
                public void run() {
                    final String res = JOptionPane.showInputDialog(mb,
                                                                   "If your charset is not in charsetbox\n"  +
                                                                   "please enter its name here:");
                    // Cancel or blank input leaves the list unchanged. Duplicates are not checked.
                    if (res == null) return;
                    final String res2 = res.trim();
                    if (res2.length() < 1) return;
                    
                    int size = charsetArray.length;
                    final String[] charsetArray2 = new String[size + 1];
                    System.arraycopy(charsetArray, 0, charsetArray2, 0, size);
                    charsetArray2[size] = res2;
                    charsetArray = charsetArray2;
                    
                    charsetbox.removeAllItems();
                    size = charsetArray.length;
                    for (int u = 0; u < size; u ++)
                        charsetbox.addItem(charsetArray[u]);
                    // Reselects index 1, not the newly added entry. The charset field changes only
                    // when Change is pressed.
                    charsetbox.setSelectedIndex(1);
                }
            }.start();
        }
    }
    
}
