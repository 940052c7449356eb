/*
 * Periodically scans all local network interface addresses and publishes NetworkChanged or Resumed
 * on the EventBroker. The first run only records the address list, and later runs compare against
 * it. Each run reschedules itself on the given scheduler 60000 ms later, so a single initial
 * submission keeps it going.
 */
package obbebex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.selnolio.logging.Logger;

/**
 * InetAddressリストの監視クラス.
 * 現在のネットワークインタフェースのアドレスのうち、前回走査したリストにないものがある場合、変化があったとみなす.
 *
 */
public class IPAddressWatcher implements Runnable {
	private static final Logger logger = Logger.getLogger(IPAddressWatcher.class);
	private final ScheduledExecutorService scheduler;
	private final EventBroker broker;
	private List lastAddressList = new ArrayList();
	private long lastScanTime;

	private static final int SCAN_INTERVAL = 60000;

	public IPAddressWatcher(ScheduledExecutorService scheduler, EventBroker broker) {
		this.scheduler = scheduler;
		this.broker = broker;
	}

	/**
	 * Refills the given list with every address of every interface and stamps lastScanTime, which
	 * run uses to detect a long pause.
	 */
	private synchronized void build(List list) throws SocketException {
		list.clear();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) en.nextElement();
			Enumeration addrs = ni.getInetAddresses();
			while (addrs.hasMoreElements()) {
				InetAddress addr = (InetAddress) addrs.nextElement();
				list.add(addr);
			}
		}
		lastScanTime = System.currentTimeMillis();
	}

	public void run() {
		try {
			// A gap above 120000 ms means the scheduled run came late. For example, a run 150000
			// ms after the last scan rebuilds the list and publishes Resumed without comparing.
			if (lastScanTime != 0 && (System.currentTimeMillis() - lastScanTime) > 2 * 60 * 1000) {
				// システムの稼動停止を検知
				// 前回の走査から2分以上経過していた場合は比較自体は行わず、作り直して通知する。
				logger.debug("Resumed");
				build(lastAddressList);
				broker.notifyEvent(Events.Resumed, null);
			} else if (!lastAddressList.isEmpty()) {
				// 前回のリストが空でない場合のみ比較
				Enumeration en = NetworkInterface.getNetworkInterfaces();
				outer: while (en.hasMoreElements()) {
					NetworkInterface ni = (NetworkInterface) en.nextElement();
					Enumeration addrs = ni.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = (InetAddress) addrs.nextElement();
						// The walk stops at the first unseen address, so the list is rebuilt and
						// the event published at most once per run.
						if (!lastAddressList.contains(addr)) {
							// 変化検知
							build(lastAddressList);
							broker.notifyEvent(Events.NetworkChanged, null);
							break outer;
						}
					}
				}
				// 結果には変化があった場合に作り直される。
				lastScanTime = System.currentTimeMillis();
			} else {
				// 初回
				build(lastAddressList);
			}
		} catch (IOException e) {
			logger.error(e);
		}
		// Rescheduling follows the try block, so an IOException during a scan is logged and the
		// next scan still happens.
		this.scheduler.schedule(this, SCAN_INTERVAL, TimeUnit.MILLISECONDS);
	}

}
