/*
 * Builds the reader command that starts an EMV transaction, using CLA DE, INS D1 and P1/P2 00. The
 * amount loses its decimal point and is padded to 12 characters, so "10.50" becomes "1050" before
 * padding. Amount, current date (yyMMdd), time (HHmmss) and transaction type are added as tag,
 * length and value. A type other than "00" or "20" is replaced by "00" and adds DFA203 "01".
 * DFA204 "01" is always appended, and the whole payload is wrapped in an E0 template.
 */
package com.rennetix.lib;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.commands.SolicitedType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StartTransactionCommand extends Command {
	
	
	public StartTransactionCommand(String amount,String transactionType,String autoDetect) {
		cla = "DE";
		ins = "D1";
		p1 = "00";
		p2 = "00";
		amount = amount.replace(".", "");

		amount = padLeft(amount, 12);

		final String date = new SimpleDateFormat("yyMMdd").format(Calendar
				.getInstance().getTime());
		final String time = new SimpleDateFormat("HHmmss").format(Calendar
				.getInstance().getTime());
		String currencyCode = "0356";

		// EMV tags: 9F02 amount, 9A date, 9F21 time, 9C transaction type
		String tempn;
		tempn = encodeLength(amount);
		String packageTemp = "9F02" + tempn + amount;

		tempn = encodeLength(date);
		packageTemp = packageTemp + "9A" + tempn + date;

		tempn = encodeLength(time);
		packageTemp = packageTemp + "9F21" + tempn + time;

		if(!transactionType.equals("00") && !transactionType.equals("20")){
			transactionType = "00";
			String autoDetectVaue = "01";
			tempn = encodeLength(autoDetectVaue);
			packageTemp = packageTemp + "DFA203" + tempn + autoDetectVaue;
		}
		tempn = encodeLength(transactionType);
		packageTemp = packageTemp + "9C" + tempn + transactionType;


		final String autoDetectVaue = "01";
		tempn = encodeLength(autoDetectVaue);
		packageTemp = packageTemp + "DFA204" + tempn + autoDetectVaue;
		data = "E0" + encodeLength(packageTemp) + packageTemp;
	}

	@Override
	public String toString() {
		return "Start Transaction";
	}

	@Override
	public SolicitedType getType() {
	
		return SolicitedType.START_TRANSACTION;
	}

}
