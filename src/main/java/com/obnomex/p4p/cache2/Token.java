package com.obnomex.p4p.cache2;

import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * A print subscription key entry. The name is built from both parts and the app id, and also
 * serves as the description.
 */
public final class Token extends Entry {

	int		kind;

	String			primaryPart, secondaryPart;

	Token(int appId, int kind, String primaryPart, String secondaryPart, Date date) {
		this.id = appId;
		this.kind = kind;
		this.name = SubscriptionApi.buildPrintAboKey(primaryPart, secondaryPart, appId);
		this.date = date;
		this.description = this.name;
		this.primaryPart = primaryPart;
		this.secondaryPart = secondaryPart;
	}

	/**
	 * Only the built name is stored. The parts are recovered from it and stay null if it cannot be
	 * parsed.
	 */
	Token(DataInput input) throws IOException {
		this.id = input.readInt();
		this.kind = input.readInt();
		this.name = input.readUTF();
		this.date = new Date(input.readLong());
		this.finished = input.readBoolean();
		this.description = this.name;

		String[] parts = SubscriptionApi.parsePrintAboKey(this.name);
		if (parts != null) {
			this.primaryPart = parts[0];
			this.secondaryPart = parts[1];
		}
	}

	public final int getKind() {
		return this.kind;
	}

	protected final void write(DataOutput output) throws IOException {
		output.writeInt(this.id);
		output.writeInt(this.kind);
		output.writeUTF(this.name);
		output.writeLong(this.date.getTime());
		output.writeBoolean(this.finished);
	}

	/**
	 * Fresh only strictly after the token date and before weekMs has passed; a future
	 * date is not fresh.
	 */
	public final boolean isFreshAt(Date date) {
		long diff = date.getTime() - this.date.getTime();
		return diff > 0 && diff < AppConfig.instance.weekMs;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	/**
	 * A future-dated token counts as expired, as does one older than halfDayMs. With a max age
	 * of 1000 ms, an age of 1500 ms is expired.
	 */
	public final boolean isExpired() {
		AppSession.getInstance();
		long diff = AppSession.currentDate().getTime() - this.date.getTime();
		return diff < 0 || diff > AppConfig.instance.halfDayMs;
	}
}
