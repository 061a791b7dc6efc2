/*
 * Maps currencies to numeric codes; INR and DEFAULT carry the same code.
 */
package com.rennetix.lib;

public enum Currency 
{

	INR("0356"),
	DEFAULT("0356");
	
	private String currencyCode;
	public String getCurrencyCode() {
		return currencyCode;
	}

	Currency(String currencyCode) {
		this.currencyCode = currencyCode;
	} 
	
}
