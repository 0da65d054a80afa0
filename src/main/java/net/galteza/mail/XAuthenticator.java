package net.galteza.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the SMTP server's login with the user name and password it was made with.
 */
public final class XAuthenticator extends Authenticator {
    
    private final String user;
    private final String password;
    
    public XAuthenticator(final String user, final String password) {
        this.user = user;
        this.password = password;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
