/*
 * Accepts a string only if its byte length in the configured encoding is within the limit. Type
 * and array checks always pass, and the rejection reason is a localized message that includes the
 * limit.
 */
package obbebex;

import java.io.UnsupportedEncodingException;

import jp.selnolio.tools.MessageMap;

public class StringControlChecker implements ControlChecker {

	private static final MessageMap mm = MessageMap.getMessageMap();
	private int limit;
	private String encoding;
	
	public StringControlChecker(String encoding, int limit) {
		this.encoding = encoding;
		this.limit = limit;
	}
	
	public boolean checkType(char character) {
		return true;
	}

	public boolean checkValue(String value) {
		try {
			// With UTF-8 and limit 4, "ab" encodes to 2 bytes and passes, while "abcde" encodes to
			// 5 and fails.
			if(value.getBytes(encoding).length  <= limit)
				return true;
			else
				return false;
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name is printed here, and the value is accepted, so the limit no
			// longer applies.
			e.printStackTrace();
			return true;
		}
	}

	public boolean checkValues(String[] values) {
		return true;
	}

	public int getFrequency() {
		return 1;
	}

	public String getReason() {
		return mm.get("StringControlChecker.reason", new Object [] {new Integer(limit)});
	}

}
