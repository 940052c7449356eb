/*
 * Holds one set of usage figures plus packet metadata and converts them to and from the
 * comma-separated text the UDP server exchanges: parsePacket fills the fields from received text,
 * and toPacket renders them for sending.
 */
package obbebex.denki;

import java.net.InetSocketAddress;
import java.text.DecimalFormat;

import jp.selnolio.tools.Tool;

public class DenkiUsage
{
	String updateTime = "";
	int peekSupply;
	String time = "";
	int demand;
	String epco;
	String command;
	boolean error;
	InetSocketAddress sourceAddress;
	long wait;
	
	/**
	 * Copies only the four figures; epco, command, error, sourceAddress and wait stay at their
	 * defaults.
	 */
	DenkiUsage duplicate()
	{
		DenkiUsage dup = new DenkiUsage();
		dup.updateTime = this.updateTime;
		dup.peekSupply = this.peekSupply;
		dup.time = this.time;
		dup.demand = this.demand;
		return dup;
	}
	
	/**
	 * Demand as a percentage of peak supply; for example, 4000 over 5000 gives 80.0. A supply of 0
	 * returns 0.0 instead of dividing.
	 */
	double getUsageRate()
	{
		if (this.peekSupply == 0) {
			return 0.0;
		}
		return (double) this.demand / (double) this.peekSupply * 100.0;
	}
	
	static String formatRate(double rate)
	{
		return new DecimalFormat("0.00").format(rate);
	}
	
	static String formatRateShort(double rate)
	{
		// Renders a whole number of at least two digits; for example, 7.6 becomes "08".
		return new DecimalFormat("00").format(rate);
	}
	
	boolean parsePacket(String packetStr)
	{
		// Packets are separated by comma like this:
		// denki:command,epco,updateTime,peek,time,demand
		String[] fields = Tool.split(packetStr, ",");
		// Extra fields beyond six are ignored. Fields assigned before a later failure stay set on
		// this instance.
		if (fields.length < 6) {
			return false;
		}
		try {
			this.command = fields[0];
			this.epco = fields[1];
			this.updateTime = fields[2];
			this.peekSupply = Integer.parseInt(fields[3]);
			this.time = fields[4];
			this.demand = Integer.parseInt(fields[5]);
		} catch (NumberFormatException e) {
			return false;
		}
		if (this.peekSupply < 0 || this.demand < 0) {
			return false;
		}
		return true;
	}
	
	synchronized String toPacket(String com)
	{
		return com + ',' + this.epco + ',' + this.updateTime + ','
			+ this.peekSupply + ',' + this.time + ',' + this.demand;
	}
	
	public String toString()
	{
		return "DenkiUsage{updateTime=" + this.updateTime + ", peek="
			+ this.peekSupply + ", time=" + this.time + ", demand="
			+ this.demand + "}";
	}
}
