/*
 * One in-app message: the server's id, text, format and type, plus the local confirmed and synced
 * flags. write and the DataInput constructor handle the same six fields in the same order, and
 * MessageStorage relies on that to persist the list. Equality and hash use only the id. For HTML
 * messages the text is the page URL, and getDirectory and getHtmlUrl locate the downloaded copy
 * under the InappManager cache dir in a folder named by the id.
 */
package com.obnomex.p4p.inapp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * This class represents the In app messages
 **/
public final class InappMessage {

	private int messageId;

	private String messageText;

	private String format;

	private String type;

	private boolean confirmed;

	/**
	 * confirmed and not synced is the state MessageStorage.getPendingSync selects for resending.
	 */
	private boolean synced;

	private File file;

	InappMessage(int id, String msg, String format, String type) {
		this.messageId = id;
		this.messageText = msg;
		this.format = format;
		this.type = type;
		this.confirmed = false;
		this.synced = false;
	}

	/**
	 * Reads fields in the order write emits them; writeUTF and readUTF limit each string to 65535
	 * encoded bytes.
	 */
	InappMessage(DataInput r) throws IOException {
		this.messageId = r.readInt();
		this.messageText = r.readUTF();
		this.format = r.readUTF();
		this.type = r.readUTF();
		this.confirmed = r.readBoolean();
		this.synced = r.readBoolean();
	}

	public final Integer getMessageId() {
		return messageId;
	}

	final void write(DataOutput w) throws IOException {
		w.writeInt(messageId);
		w.writeUTF(messageText);
		w.writeUTF(format);
		w.writeUTF(type);
		w.writeBoolean(confirmed);
		w.writeBoolean(synced);
	}

	final void markConfirmed(boolean pending) {
		this.confirmed = true;
	}

	public final String getMessageText() {
		return messageText;
	}

	final void setSynced(boolean synced) {
		this.synced = synced;
	}

	public final String getFormat() {
		return format;
	}

	public final boolean isConfirmed() {
		return confirmed;
	}

	public final boolean isSynced() {
		return synced;
	}

	public final String getHtmlUrl() {
		if (file == null)
			file = new File(InappManager.getInstance().getCacheDir()
					.getAbsolutePath()
					+ "/" + messageId + "/" + "index.html");
		if (file.exists())
			return "file://" + file.getAbsolutePath();
		else {
			// For format "HTML", each call that finds no file starts another background download.
			if (format.equals("HTML"))
				new HtmlDownloader(this).startDownload(true);
			return null;
		}
	}

	/**
	 * A new File on each call; HtmlDownloader creates it and MessageStorage.add deletes it when it
	 * evicts the message.
	 */
	public final File getDirectory() {
		return new File(InappManager.getInstance().getCacheDir()
				.getAbsolutePath()
				+ "/" + messageId + "/");
	}

	@Override
	public final int hashCode() {
		// Gives 31 + id, matching equals, which compares only ids.
		final int prime = 31;
		int result = 1;
		result = prime * result + messageId;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		InappMessage other = (InappMessage) obj;
		if (messageId != other.messageId) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		return "InappMessage [mId=" + messageId + ", mMessgeText="
				+ messageText + ", mFormat=" + format + ", mType=" + type
				+ ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
	}

}
