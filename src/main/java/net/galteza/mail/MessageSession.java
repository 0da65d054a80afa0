package net.galteza.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.SwingUtilities;

import net.galteza.table.MailTableModel;

/**
 * Sends one mail, count times, in a thread of its own, and shows how it went in its row of the
 * Mail Send Table: sending, sent, stopped, or the error's message.
 */
public final class MessageSession extends Thread {
    
    /**
     * Shared by every session. Checked before each letter: raised means no more are sent.
     */
    public static volatile boolean stopped = false;
    
    private final int number;
    private final int count;
    private final Properties props;
    private final XAuthenticator auth;
    private final boolean debug;
    private final String from;
    private final InternetAddress[] to;
    private final String subject;
    private final String text;
    private final String type;
    private final String charset;
    private final MimeMultipart multi;
    private final MailTableModel model;
    private InternetAddress[] cc = null;
    private InternetAddress[] bcc = null;
    private volatile String status = "";
    
    public MessageSession(final int number, final int count, final Properties props,
                          final XAuthenticator auth, final boolean debug, final String from,
                          final InternetAddress[] to, final String subject, final String text,
                          final String type, final String charset, final MimeMultipart multi,
                          final MailTableModel model) {
        this.number = number;
        this.count = count;
        this.props = props;
        this.auth = auth;
        this.debug = debug;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.text = text;
        this.type = type;
        this.charset = charset;
        this.multi = multi;
        this.model = model;
    }
    
    public final void addCC(final InternetAddress[] cc) {
        this.cc = cc;
    }
    
    public final void addBCC(final InternetAddress[] bcc) {
        this.bcc = bcc;
    }
    
    public final int getNumber() {
        return number;
    }
    
    public final String getTo() {
        final String list = InternetAddress.toString(to);
        return list == null ? "" : list;
    }
    
    public final String getSubject() {
        return subject;
    }
    
    public final String getStatus() {
        return status;
    }
    
    @Override
    public void run() {
        for (int i = 0; i < count; i++) {
            if (stopped) {
                setStatus("stopped");
                return;
            }
            setStatus("sending");
            PrintStream trace = null;
            try {
                final Session session = Session.getInstance(props, auth);
                if (debug) {
                    // One trace file a letter, kept under debugs/.
                    trace = new PrintStream(new FileOutputStream(new File("debugs", "session" + number
                        + "-" + (i + 1) + "-" + System.currentTimeMillis() + ".txt")), true);
                    session.setDebugOut(trace);
                    session.setDebug(true);
                }
                final MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                message.setRecipients(Message.RecipientType.TO, to);
                if (cc != null) message.setRecipients(Message.RecipientType.CC, cc);
                if (bcc != null) message.setRecipients(Message.RecipientType.BCC, bcc);
                message.setSubject(subject, charset);
                // The multipart already holds the text part and the attachments.
                if (multi != null) message.setContent(multi);
                else message.setText(text, charset, type);
                message.setSentDate(new Date());
                Transport.send(message);
                setStatus("sent");
            } catch (Exception e) {
                setStatus(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (trace != null) trace.close();
            }
        }
    }
    
    private final void setStatus(final String status) {
        this.status = status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.fireTableDataChanged();
            }
        });
    }
}
