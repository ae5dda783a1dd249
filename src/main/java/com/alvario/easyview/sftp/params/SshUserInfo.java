/*
 * Supplies JSch with fixed login data: host, port and user for the caller, and the password for
 * JSch itself.
 */
package com.alvario.easyview.sftp.params;

import com.jcraft.jsch.UserInfo;

public class SshUserInfo implements UserInfo {

    private final String password;
    private final String host;
    private final String user;
    private final int port;

    public SshUserInfo(String host, int port, String user, String password) {
        this.password = password;
        this.host = host;
        this.user = user;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPassphrase() {
        // No passphrase is kept, so key-based logins get null.
        return null;
    }

    @Override
    public boolean promptPassphrase(String s) {
        // Answering true to both prompts lets JSch go on to read the password or passphrase
        // getter.
        return true;
    }

    @Override
    public boolean promptPassword(String s) {
        return true;
    }

    /** Yes to a first key and to creating known_hosts; no to a key that has changed. */
    @Override
    public boolean promptYesNo(String s) {
        return !s.contains("HOST IDENTIFICATION HAS CHANGED");
    }

    @Override
    public void showMessage(String s) {}
}
