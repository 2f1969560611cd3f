/*
 * A downloadable entry with a page count, an end date and a day count between its start and end.
 * It is built either from values or from a binary stream whose field order must match write.
 * applyResult later overwrites its dates from a verification result.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.VerifyResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class Download extends Entry {

	int		pageCount;

	Date	endDate;

	int		days;

	public Download(final int id, String name, int pageCount, Date pubDate, Date endDate, String description) {
		this.id = id;
		this.name = name;
		this.pageCount = pageCount;
		this.date = pubDate;
		this.endDate = endDate;
		this.description = description == null ? "" : description;
		// With no end date, the day count runs to the session's current date, so it is fixed at
		// construction and does not follow later dates.
		Date e = this.date, end;
		if (this.endDate == null) {
			AppSession.getInstance();
			end = AppSession.currentDate();
		} else {
			end = this.endDate;
		}
		this.days = EntitlementCache.daysBetween(e, end);
	}

	public Download(DataInput input) throws IOException {
		this.id = input.readInt();
		this.pageCount = input.readInt();
		this.date = new Date(input.readLong());
		this.endDate = new Date(input.readLong());
		this.name = input.readUTF();
		this.description = input.readUTF();
		this.finished = input.readBoolean();

		this.days = EntitlementCache.daysBetween(this.date, this.endDate);
	}

	public final Date getEndDate() {
		return this.endDate;
	}

	public final void applyResult(VerifyResult result) {
		// A missing start date becomes the epoch. A failed verification, matched
		// case-insensitively, removes this download from the cached subscriptions.
		this.date = result.startDate == null ? new Date(0) : result.startDate;
		this.days = result.days;
		this.endDate = result.endDate;

		this.finished = true;

		if (result.verify.equalsIgnoreCase("failed")) {
			App.getInstance().getCache().subscriptions.remove(this);
		}
	}

	public final void write(DataOutput output) throws IOException {
		output.writeInt(this.id);
		output.writeInt(this.pageCount);
		output.writeLong(this.date.getTime());
		output.writeLong(this.endDate.getTime());
		output.writeUTF(this.name);
		output.writeUTF(this.description);
		output.writeBoolean(this.finished);
	}

	/**
	 * Start is inclusive and end exclusive. With no end date, any date on or after the start
	 * counts; with no start date, nothing does.
	 */
	public final boolean isActiveOn(final Date date) {
		if (this.date == null) {
			return false;
		} else if (this.endDate == null && this.date != null) {
			return !date.before(this.date);
		} else {
			return !date.before(this.date) && date.before(this.endDate);
		}
	}

	public final int getPageCount() {
		return this.pageCount;
	}
}
