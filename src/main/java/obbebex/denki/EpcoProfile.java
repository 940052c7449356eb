/*
 * Describes one electricity provider's data source and timing. Each nested subclass fixes an id, a
 * CSV URL, a port, a color and its intervals, and inherits the base defaults for the rest. Callers
 * pick a profile and read its getters. getMidnightDelay is a shared helper that two profiles
 * return as their special delay. All times are in milliseconds.
 */
package obbebex.denki;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.selnolio.tools.MessageMap;

public abstract class EpcoProfile
{
	static final MessageMap mm =
		MessageMap.getMessageMap("obbebex.denki.denki");
	/**
	 * 300000 and 3600000 ms.
	 */
	static final int MIN5 = 5 * 60 * 1000;
	static final int HOUR1 = 60 * 60 * 1000;
	
	abstract String getName();
	abstract String getId();
	abstract URL getURL();
	abstract long getMinimumInterval();
	long get2ndMinimumInterval()
	{
		return HOUR1;
	}
	int getUpdate()
	{
		return 0;
	}
	int getPeek()
	{
		return 2;
	}
	abstract int getMinDataLine();
	abstract int getMaxDataLine();
	/**
	 * The default of -1 is kept by profiles that define no second line range; three profiles
	 * override both bounds.
	 */
	int get2ndMinDataLine()
	{
		return -1;
	}
	int get2ndMaxDataLine()
	{
		return -1;
	}
	abstract long getDelay();
	long getRetryDelay()
	{
		// The default is 180000 ms; two profiles shorten it to 40000.
		return 3 * 60 * 1000;
	}
	long getSpecialDelay(Calendar now)
	{
		return 0;
	}
	
	private static final int PORT8496 = 8496;
	abstract int getPort();
	int getPreWait()
	{
		return 0;
	}
	abstract int getColor();
	
	/**
	 * Wraps MalformedURLException in a RuntimeException so getURL declares no checked exception; a
	 * bad literal fails only when getURL is called.
	 */
	private static URL toURL(String url)
	{
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns a nonzero delay only inside the hour that starts at midnight plus baseDelay, and
	 * that delay points at 01:00 plus baseDelay. Example: with a preWait of 300000 and a delay of
	 * 30000, baseDelay is 330000 and the window runs from 00:05:30 to 01:05:30. At 00:20:00 the
	 * result is 2730000 ms, the time left until 01:05:30. Outside the window it returns 0.
	 */
	static long getMidnightDelay(Calendar now, EpcoProfile epco)
	{
		long baseDelay = epco.getPreWait() + epco.getDelay();
		
		// Calculate 00:00 of today.
		Calendar mid = (Calendar) now.clone();
		DenkiYohouClient.setMidnight(mid);
		
		long start = mid.getTimeInMillis() + baseDelay;
		long end = start + HOUR1;
		long nowMillis = now.getTimeInMillis();
		
		if (!(start <= nowMillis && nowMillis < end)) {
			// This update timing is not target.
			return 0;
		}
		
		// Update timing is midnight. Set next update to 1:00.
		Calendar cloned = (Calendar) now.clone();
		cloned.set(Calendar.HOUR_OF_DAY, 1);
		cloned.set(Calendar.MINUTE, 0);
		cloned.set(Calendar.SECOND, 0);
		cloned.set(Calendar.MILLISECOND, 0);
		// baseDelay is cast to int for Calendar.add, which takes an int amount.
		cloned.add(Calendar.MILLISECOND, (int) baseDelay);
		return cloned.getTimeInMillis() - now.getTimeInMillis();
	}
	
	static class Tokyo extends EpcoProfile {
		String getName() { return mm.get("Tokyo"); }
		String getId() { return "TOKYO"; }
		URL getURL() { return toURL(
			"http://www.tepco.co.jp/forecast/html/images/juyo-j.csv"); }
		long getMinimumInterval() { return MIN5; }
		int getMinDataLine() { return 44; }
		int getMaxDataLine() { return 331; }
		int get2ndMinDataLine() { return 8; }
		int get2ndMaxDataLine() { return 31; }
		long getDelay() { return 30 * 1000; }
		long getRetryDelay() { return 40 * 1000; }
		int getPort() { return PORT8496; }
		int getPreWait() { return MIN5; }
		long getSpecialDelay(Calendar now) { return getMidnightDelay(now, this); }
		int getColor() { return 0xD70C19; }
	}
	
	static class Tohoku extends EpcoProfile {
		String getName() { return mm.get("Tohoku"); }
		String getId() { return "TOHOKU"; }
		URL getURL() { return toURL(
			"http://setsuden.tohoku-epco.co.jp/common/demand/juyo_tohoku.csv"); }
		long getMinimumInterval() { return MIN5; }
		int getMinDataLine() { return 44; }
		int getMaxDataLine() { return 331; }
		int get2ndMinDataLine() { return 8; }
		int get2ndMaxDataLine() { return 31; }
		long getDelay() { return 140 * 1000; }
		int getPort() { return 8497; }
		long getSpecialDelay(Calendar now) { return getMidnightDelay(now, this); }
		int getColor() { return 0xE60011; }
	}
	
	static class Chubu extends EpcoProfile {
		String getName() { return mm.get("Chubu"); }
		String getId() { return "CHUBU"; }
		URL getURL() { return toURL(
			"http://denki-yoho.chuden.jp/denki_yoho_content_data/juyo_cepco.csv"); }
		long getMinimumInterval() { return HOUR1; }
		int getMinDataLine() { return 8; }
		int getMaxDataLine() { return 31; }
		long getDelay() { return 30 * 60 * 1000; }
		int getPort() { return 8498; }
		int getColor() { return 0xEB8200; }
	}
	
	static class Kansai extends EpcoProfile {
		String getName() { return mm.get("Kansai"); }
		String getId() { return "KANSAI"; }
		URL getURL() { return toURL(
			"http://www.kepco.co.jp/yamasou/juyo1_kansai.csv"); }
		long getMinimumInterval() { return MIN5; }
		int getMinDataLine() { return 49; }
		int getMaxDataLine() { return 528; }
		int get2ndMinDataLine() { return 11; }
		int get2ndMaxDataLine() { return 34; }
		long getDelay() { return 10 * 1000; }
		int getPreWait() { return MIN5; }
		int getPort() { return 8499; }
		int getColor() { return 0xEA282A; }
	}
	
	static class Kyushu extends EpcoProfile {
		String getName() { return mm.get("Kyushu"); }
		String getId() { return "KYUSHU"; }
		URL getURL() {
			// The file name embeds today's date from the system clock in yyyyMMdd form, so the URL
			// changes at local midnight.
			String yyyyMMdd = new SimpleDateFormat("yyyyMMdd").format(new Date());
			return toURL("http://www.kyuden.co.jp/power_usages/csv/electric_power_usage"
				+ yyyyMMdd + ".csv");
		}
		long getMinimumInterval() { return MIN5; }
		int getMinDataLine() { return 8; }
		int getMaxDataLine() { return 295; }
		long getDelay() { return (3 * 60 + 35) * 1000; }
		long getRetryDelay() { return 40 * 1000; }
		int getPort() { return 8500; }
		int getColor() { return 0x73BC; }
	}
}
