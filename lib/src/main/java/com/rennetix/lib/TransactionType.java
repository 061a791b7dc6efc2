/*
 * Lists the transaction kinds, each with a numeric id, a display name and a colour string.
 * fromCode parses a decimal string and hands it to fromId, which scans the constants and returns
 * null on no match. For example, id 12 yields null, since no constant uses it.
 */
package com.rennetix.lib;

public enum TransactionType {

	SALE(1,"Sale","#f3bde1"),
	VOID(2,"Void","#f2efb4"),
	SETTLEMENT(3, "Settle", "#b6e8de"),
	REFUND(4, "Refund", "#d3bae5"),
	REVERSE(5, "Reverse", "#cdc7bd"),
	BATCH(6,"Batch","#000000"),
	TIP(7,"Tip","#000000"),
	PREAUTH(8,"PreAuth","99daec"),
	SALE_COMPLETE(9,"Sale Complete","#8ed7b0"),
	CHECK_INVOICE(10,"Cash","#000000"),
	CHEQUE(11,"cheque","#000000"),
	PWCB(13, "PWCB", "#f3bde1"),
	CBWP(14, "CBWP", "#f3bde1"),
	BHARAT_QR(24, "BHARAT QR", "#f3bde1"),
	CASH_BACK(28, "INSTANT DISCOUNT", "#f3bde1"),
	BALANCE_ENQUIRY(29, "Balance Enquiry", "#f3bde1"),
	CASH_WITHDRAWAL(36, "Cash Withdrawal", "#f3bde1");


	private int id;
	private String name;
	private String color;
	
	TransactionType(int id, String name, String color){
		this.id = id;
		this.name = name;
		this.color = color;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	
	/**
	 * Non-numeric input makes Integer.parseInt throw NumberFormatException before any lookup.
	 */
	public static TransactionType fromCode(String transcationType) {
		return fromId(Integer.parseInt(transcationType));
	}
	
	public static TransactionType fromId(int transcationType) {
		
		for (TransactionType txnType : TransactionType.values()) {
			if (txnType.getId() == transcationType) {
				return txnType;
			}
		}
		return null;
	}

}
