package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Int-keyed records kept in one encrypted file. The file holds a 12 byte IV followed by the
 * AES/GCM encryption of: int count, then per record int key, int length, bytes. The AES key is the
 * SHA-256 of the key bytes the caller passes, and GCM's tag makes a wrong key fail the load.
 * Subclasses override load() and save() to move their own fields in and out of the records.
 */
public class SecureStorage {

	private static final int IV_LENGTH = 12;

	private final File file;
	private final byte[] key;
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	private boolean autoSave = true;

	/**
	 * The file sits in the app's private files directory under the given name.
	 */
	public SecureStorage(Context context, String fileName, byte[] key) {
		this(new File(context.getFilesDir(), fileName).getPath(), key);
	}

	public SecureStorage(String path, byte[] key) {
		this.file = new File(path);
		this.key = key == null ? new byte[0] : key.clone();
	}

	/**
	 * When on, every put or remove writes the file at once.
	 */
	public final void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	public final boolean hasStoredData() {
		return file.length() > 0;
	}

	public final synchronized boolean hasValue(int id) {
		return records.containsKey(id);
	}

	/**
	 * Replaces the records with the file's. A missing file, a wrong key or a damaged file return
	 * false and leave no records.
	 */
	public synchronized boolean load() {
		records.clear();
		if (!file.isFile()) {
			return false;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, data);
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			DataInputStream r = new DataInputStream(new ByteArrayInputStream(plain));
			int count = r.readInt();
			TreeMap<Integer, byte[]> read = new TreeMap<Integer, byte[]>();
			for (int i = 0; i < count; i++) {
				int id = r.readInt();
				byte[] value = new byte[r.readInt()];
				r.readFully(value);
				read.put(id, value);
			}
			records.putAll(read);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean save() {
		return write();
	}

	/**
	 * Drops every record.
	 */
	public synchronized void reset() {
		records.clear();
		changed();
	}

	private boolean write() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream w = new DataOutputStream(bo);
			w.writeInt(records.size());
			for (java.util.Map.Entry<Integer, byte[]> e : records.entrySet()) {
				w.writeInt(e.getKey());
				w.writeInt(e.getValue().length);
				w.write(e.getValue());
			}
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bo.toByteArray());
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(iv);
				out.write(sealed);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Cipher cipher(int mode, byte[] ivSource) throws Exception {
		if (ivSource.length < IV_LENGTH) {
			throw new IOException("no IV");
		}
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, ivSource, 0, IV_LENGTH));
		return cipher;
	}

	private void changed() {
		if (autoSave) {
			write();
		}
	}

	public final synchronized byte[] getBytes(int id) {
		byte[] value = records.get(id);
		return value == null ? null : value.clone();
	}

	/**
	 * A null value removes the record.
	 */
	public final synchronized void putBytes(int id, byte[] value) {
		if (value == null) {
			records.remove(id);
		} else {
			records.put(id, value.clone());
		}
		changed();
	}

	public final synchronized void remove(int id) {
		if (records.remove(id) != null) {
			changed();
		}
	}

	public final String getString(int id) {
		return getString(id, null);
	}

	public final synchronized String getString(int id, String defaultValue) {
		byte[] value = records.get(id);
		return value == null ? defaultValue : new String(value, StandardCharsets.UTF_8);
	}

	public final void putString(int id, String value) {
		putBytes(id, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public final synchronized boolean getBoolean(int id, boolean defaultValue) {
		byte[] value = records.get(id);
		return value == null || value.length == 0 ? defaultValue : value[0] != 0;
	}

	public final void putBoolean(int id, boolean value) {
		putBytes(id, new byte[] { (byte) (value ? 1 : 0) });
	}
}
