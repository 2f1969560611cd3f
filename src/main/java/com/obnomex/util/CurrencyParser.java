/*
 * Parses text such as "12,50 kr" into a Price by splitting on whitespace: the first token, with
 * its comma turned into a dot, gives the amount 12.5, and the last token is the symbol, looked up
 * in the alias table for a code.
 */
package com.obnomex.util;

public final class CurrencyParser {
	private static final String[][] currencyAliases = { 
		{ "BGN", "Lv", "лв." },
		{ "CHF" },
		{ "CZK", "Kč", "Кч"  },
		{ "DKK", "Dkr", "kr" },
		{ "EUR", "€" },
		{ "GBP", "£", "GB£", "£UK" },
		{ "HUF", "Ft" },
		{ "NOK", "kr", "NKr" },
		{ "PLN", "zł", "zl", "зл" },
		{ "RON", "L" },
		{ "RUB", "руб.", "Руб.", "рас. руб." },
		{ "SEK", "kr" },
		{ "USD", "$US", "US$", "$" }
	};

	public static Price parse( String priceString ) {
		Price result = null;

		try {
			String[] parts = priceString.split("\\s");
			result = new Price();
			result.amount = Double.parseDouble(parts[0].replace(',', '.'));
			result.currencySymbol = parts[parts.length - 1];
			String currency = null;
			// Stops at the first row with a match, so "kr" gives DKK, which is listed before NOK
			// and SEK.
			for ( int i = 0; i < currencyAliases.length && currency == null; ++i ) {
				for ( int j = 0; j < currencyAliases[i].length; ++j ) {
					if ( currencyAliases[i][j].equals(result.currencySymbol) ) {
						currency = currencyAliases[i][0];
					}
				}
			}
			if ( currency == null ) {
				currency = "---";
			}
			result.currencyCode = currency;
		} catch ( Throwable t ) {
			// Any failure, such as a null string or a non-numeric first token, yields null.
			result = null;
		}

		return result;
	}

	
}
