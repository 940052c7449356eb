/*
 * Validates numeric input. checkType accepts only ASCII digits, checkValue accepts text that
 * parses as an int between min and max inclusive, and getReason formats that range into a
 * localized message.
 */
package obbebex;

import jp.selnolio.tools.MessageMap;

public class NumberControlChecker implements ControlChecker{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private int min;
	private int max;


	public NumberControlChecker( int min, int max ){
		this.min = min;
		this.max = max;
	}


	public boolean checkType( char character ){
		if( '0'<=character && character<='9' ){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * For example, with range 1 to 65535, "80" passes, "0" and "99999" fail, and "8a" fails
	 * through NumberFormatException.
	 */
	public boolean checkValue( String value ){
		try{
			int i = Integer.parseInt(value);
			if( min<=i && i<=max ){
				return true;
			}else{
				return false;
			}
		}catch( NumberFormatException ex ){
			return false;
		}
	}


	public boolean checkValues( String[] values ){
		return true;
	}


	public int getFrequency(){
		return 1;
	}


	public String getReason(){
		return mm.get( "NumberControlChecker.reason", new Object[]{
			new Integer(min), new Integer(max)
		} );
	}

}
