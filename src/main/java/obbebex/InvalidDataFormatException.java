/*
 * Unchecked exception for malformed input that can keep the offending data and appends it to its
 * message.
 */
package obbebex;

import jp.selnolio.tools.HexDump;

public class InvalidDataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private Object data;

	public InvalidDataFormatException(String message) {
		super(message);
	}
	
	public InvalidDataFormatException(String message,Throwable th) {
		super(message,th);
	}
	
	public InvalidDataFormatException(String message,Object data) {
		super(message);
		this.data = data;
	}
	
	public InvalidDataFormatException(String message,Throwable th,Object data) {
		super(message,th);
		this.data = data;
	}

	/**
	 * With data attached, the message becomes the base message followed by the formatted data:
	 * "bad header" with String data "xyz" gives "bad header data=xyz". With no base message, only
	 * " data=xyz" is returned.
	 */
	public String getMessage() {
		if(data == null) {
			return super.getMessage();
		}else {
			String message = super.getMessage();
			if(message == null) {
				return formatData();
			}else {
				return new StringBuffer(message).append(formatData()).toString();
			}
		}
	}
	
	private String formatData() {
		if(data instanceof String) {
			String stringData = (String)data;
			return new StringBuffer(" data=").append(stringData).toString();
		}else if(data instanceof char[]) {
			char[] charData = (char[])data;
			return new StringBuffer(" data=").append(new String(charData)).toString();
		}else if(data instanceof byte[]) {
			byte[] byteData = (byte[])data;
			// Byte arrays are shown as a hex dump that starts on a new line; any other object uses
			// its toString.
			return new StringBuffer(" data=\n").append(HexDump.dump(byteData)).toString();
		}else {
			return new StringBuffer(" data=").append(data.toString()).toString();
		}
	}

	public Object getData() {
		return data;
	}
	
}
