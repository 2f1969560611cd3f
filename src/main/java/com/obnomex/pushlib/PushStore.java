/*
 * Keeps the push token and the push-enabled flag in a SecureStorage file and starts the network
 * tasks that change them. init must run first, because getInstance returns null until then. Each
 * request runs on its own new Thread, and those tasks write pushToken and pushEnabled directly and
 * then call save(). Key 2 holds the token, with an empty string standing for no token, and key 1
 * holds the flag.
 */
package com.obnomex.pushlib;

import com.obnomex.util.SecureStorage;

/**********************************
 * Push specific controller
 * 
 */
public final class PushStore extends SecureStorage {

	private static PushStore instance = null;

	String pushToken;
	
	boolean pushEnabled;

	private PushStore(final String filename, final byte[] password) {
		super(filename, password);
	}

	public static boolean init(final String filename, final byte[] password) {
		instance = new PushStore(filename, password);
		return instance.load();
	}

	public static PushStore getInstance() {
		return instance;
	}

	public final void registerPushToken(final String pushToken) {
		(new Thread(new RegisterTask(this, pushToken))).start();
	}
	
	public final void setPushState(final boolean state, final PushStateListener cb) {
		(new Thread(new SetPushStateTask(this, state, cb))).start();
	}
	
	/**
	 * Starts a state query and returns the last known state
	 */
	public final boolean queryPushState(final PushStateListener cb) {
		(new Thread(new PushStateQueryTask(this, cb))).start();
		// Returns the cached value at once; the server's answer arrives later through the
		// listener.
		return pushEnabled;
	}
	
	public final boolean hasPushToken() {
		return (pushToken!=null);
	}

	@Override
	public final synchronized boolean load() {
		if (super.load()) {
			pushToken = this.getString(2, "");
			if (pushToken.length() == 0) {
				pushToken = null;
			}
			pushEnabled = this.getBoolean(1, false);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final synchronized boolean save() {
		try {
			if (pushToken == null) {
				this.putString(2, "");
			} else {
				this.putString(2, pushToken);
			}
			this.putBoolean(1, pushEnabled);

			return super.save();
		} catch (final Throwable e2) {
			return false;
		}
	}
}
