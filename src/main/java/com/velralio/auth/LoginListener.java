/*
 * Callback for a login that gives a user name, and a logout that takes no arguments.
 */
package com.velralio.auth;

public interface LoginListener {
    public void login(String user);
    public void logout();
}
