/*
 * Mutable holder for a mailbox's sign-in and server settings. It keeps separate credentials for
 * incoming and SMTP access, the incoming server type, and hosts, ports and SSL flags for both
 * directions. The constructor sets only login and password. Every other field stays null, 0 or
 * false until its setter is called, so readers must treat those values as not yet known. No setter
 * checks its input, so hosts and ports are stored exactly as given.
 */
package ru.pelraro.auth.request;

import ru.pelraro.util.log.Log;

public class MailServerParameters {
    private static final Log LOG = Log.forClass(MailServerParameters.class);
    /**
     * SMTP credentials are kept apart from login and password and are never filled from them here.
     */
    private String smtpLogin;
    private String smtpPassword;
    private String login;
    private String password;
    private INCOMING_SERVER_TYPE incomingType;
    private String incomingServer;
    /**
     * Plain int with no range check; an unset port reads as 0.
     */
    private int incomingPort;
    private boolean incomingSsl;
    private String outgoingServer;
    private int outgoingPort;
    private boolean outgoingSsl;
    /**
     * Stored separately from outgoingServer; setting one leaves the other unchanged.
     */
    private String smtpServer;

    public String getSmtpLogin() {
        return smtpLogin;
    }

    public void setSmtpLogin(String smtpLogin) {
        this.smtpLogin = smtpLogin;
    }

    public MailServerParameters(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public INCOMING_SERVER_TYPE getIncomingType() {
        return incomingType;
    }

    public void setIncomingType(INCOMING_SERVER_TYPE incomingType) {
        this.incomingType = incomingType;
    }

    public String getIncomingServer() {
        return incomingServer;
    }

    public void setIncomingServer(String incomingServer) {
        this.incomingServer = incomingServer;
    }

    public int getIncomingPort() {
        return incomingPort;
    }

    public void setIncomingPort(int incomingPort) {
        this.incomingPort = incomingPort;
    }

    public boolean isIncomingSsl() {
        return incomingSsl;
    }

    public void setIncomingSsl(boolean incomingSsl) {
        this.incomingSsl = incomingSsl;
    }

    public String getOutgoingServer() {
        return outgoingServer;
    }

    public void setOutgoingServer(String outgoingServer) {
        this.outgoingServer = outgoingServer;
    }

    public int getOutgoingPort() {
        return outgoingPort;
    }

    public void setOutgoingPort(int outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    public boolean isOutgoingSsl() {
        return outgoingSsl;
    }

    public void setOutgoingSsl(boolean outgoingSsl) {
        this.outgoingSsl = outgoingSsl;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    /**
     * Each type carries a lowercase string form, read through getValue; for example, EXCHANGE
     * gives exchange.
     */
    public enum INCOMING_SERVER_TYPE {
        IMAP("imap"),
        POP3("pop3"),
        EXCHANGE("exchange");

        private final String value;

        INCOMING_SERVER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
