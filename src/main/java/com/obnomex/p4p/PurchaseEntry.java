/*
 * Records one purchase's date string and day count. The string is parsed with SubscriptionApi's
 * yyyy-MM-dd format. Equality and hashing use all three fields, which lets parseProducts store
 * repeated purchases only once.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class PurchaseEntry {
	
	public String dateString;
	public int days;
	
	public Date date;
	
	public PurchaseEntry(String date, int days) {
		this.dateString = date;
		this.days = days;
		// A parse failure leaves date null, but the entry is still built. It then compares by its
		// string and day count alone.
		try {
			this.date = SubscriptionApi.dateFormat.parse(this.dateString);
		}
		catch (Throwable t) {}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		
		int result = 1;
		result = prime * result + days;
		result = prime * result + ((dateString == null) ? 0 : dateString.hashCode());
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		
		final PurchaseEntry other = (PurchaseEntry) obj;
		
		if ( days != other.days ) return false;
		
		if ( dateString == null ) {
			if ( other.dateString != null ) return false;
		}
		else if ( !dateString.equals(other.dateString) ) return false;
		
		if ( date == null ) {
			if ( other.date != null ) return false;
		}
		else if ( !date.equals(other.date) ) return false;
		
		return true;
		
	}
	
}
