/*
 * A dated entry with a kind code, built from values or from a stream whose field order matches
 * write. applyResult takes the verified start date and marks the job finished. When verification
 * failed, matched case-insensitively, the result's document id is removed from the cache's
 * oneTimePurchases.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.App;
import com.obnomex.p4p.VerifyResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class Job extends Entry {

	int kind;

	Job(int id, int kind, Date date, String name, String description) {
		this.id = id;
		this.kind = kind;
		this.date = date;
		this.name = name;
		this.description = description == null ? "" : description;
	}

	/**
	 * Reads id, kind, date, name, description and finished, in the exact order write emits them.
	 */
	Job(DataInput input) throws IOException {
		this.id = input.readInt();
		this.kind = input.readInt();
		this.date = new Date(input.readLong());
		this.name = input.readUTF();
		this.description = input.readUTF();
		this.finished = input.readBoolean();
	}

	public final int getKind() {
		return this.kind;
	}

	public final void applyResult(VerifyResult result) {
		this.date = result.startDate;
		this.finished = true;
		if (result.verify.equalsIgnoreCase("failed")) {
			App.getInstance().getCache().oneTimePurchases.remove(Integer.valueOf(result.pdfDocumentId));
		}
	}

	protected final void write(DataOutput output) throws IOException {
		output.writeInt(this.id);
		output.writeInt(this.kind);
		output.writeLong(this.date.getTime());
		output.writeUTF(this.name);
		output.writeUTF(this.description);
		output.writeBoolean(this.finished);
	}
}
