package com.velralio.auth;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Keeps the credentials of whoever logged in and hands out SmbFiles that use them.
 * 
 *  Registered LoginListeners (AAASmbFile) are told of each login and logout.
 *  The listener list stands calls from other threads, such as AAASmbFile's finalize().
 */
public class Authenticator {

	private final boolean remote;
	private final List<LoginListener> listeners = new CopyOnWriteArrayList<LoginListener>();
	private volatile NtlmPasswordAuthentication credentials = null;

	public Authenticator(boolean remote) {
		this.remote = remote;
	}

	public boolean isRemote() {
		return this.remote;
	}

	public void add(LoginListener listener) {
		this.listeners.add(listener);
	}

	public void remove(LoginListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * The password is not checked here; the SMB server checks it when a file is used.
	 */
	public void login(String domain, String user, String password) {
		// Credentials are set before listeners are told, so a listener can already get an SmbFile
		// inside its login call.
		this.credentials = new NtlmPasswordAuthentication(domain, user, password);
		for (LoginListener listener : this.listeners) {
			listener.login(user);
		}
	}

	public void logout() {
		// Cleared first, so a listener that calls getAuthenticatedSmbFile during logout gets
		// NoSuchFieldException.
		this.credentials = null;
		for (LoginListener listener : this.listeners) {
			listener.logout();
		}
	}

	/**
	 * @throws NoSuchFieldException while nobody is logged in
	 */
	public SmbFile getAuthenticatedSmbFile(String fullpath) throws MalformedURLException, NoSuchFieldException, UnsupportedOperationException {
		// The volatile field is read once, so a logout on another thread between the check and the
		// use cannot pass null on.
		NtlmPasswordAuthentication current = this.credentials;
		if (null == current) {
			throw new NoSuchFieldException("nobody is logged in");
		}
		return new SmbFile(fullpath, current);
	}
}
