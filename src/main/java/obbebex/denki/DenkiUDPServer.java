/*
 * Runs a UDP peer that trades electricity usage figures with other instances on the network. It
 * shares state with a DenkiYohouClient through its port, epco, scheduler, configuration and the
 * shared denki record. bind must be called first to create the socket. run then blocks in a
 * receive loop on its own thread, filters packets and dispatches get, tell and wait commands.
 * Outgoing packets are sent on the same socket by TimerTask inner classes scheduled on the
 * messenger's scheduler. quit stops the loop.
 */
package obbebex.denki;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;

public class DenkiUDPServer implements Runnable
{
	private DenkiYohouClient messenger;
	/**
	 * Set true by bind and cleared by quit or when run exits; volatile so the receive thread sees
	 * a quit made from another thread.
	 */
	private volatile boolean isAlive;
	private DatagramSocket socket = null;
	/**
	 * Size of the receive buffer in bytes; DatagramSocket.receive truncates longer datagrams to
	 * this length.
	 */
	private static final int MAX_MESSAGE_LENGTH = 80;
	private static final Logger logger =
		Logger.getLogger(DenkiUDPServer.class);
		
	public DenkiUDPServer(DenkiYohouClient messenger)
	{
		this.messenger = messenger;
	}
	
	synchronized boolean getAlive()
	{
		return isAlive;
	}
	
	/**
	 * The flag is cleared before closing, so the IOException that close raises in the blocked
	 * receive makes run break instead of logging and retrying.
	 */
	void quit()
	{
		this.isAlive = false;
		this.close();
	}
	
	/**
	 * A multicast socket first leaves the group joined in bind; if leaving fails, this is logged
	 * and the socket is still closed. A second call does nothing because a closed socket is
	 * skipped.
	 */
	private void close()
	{
		if (this.socket != null && !this.socket.isClosed()) {
			if (this.socket instanceof MulticastSocket) {
				MulticastSocket sock = (MulticastSocket) this.socket;
				try {
					// Leave from multicast group.
					sock.leaveGroup(InetAddress.getByName("ff02::1"));
				} catch (IOException e) {
					DenkiUDPServer.logger.error(
						"Exception occurred while leaving multicast group.",
						e);
				}
			}
			this.socket.close();
		}
	}
	
	/**
	 * An IPv6 address gets a MulticastSocket that also joins the group; any other IP version gets
	 * a plain DatagramSocket. If binding fails, the exception reaches the caller and isAlive stays
	 * unchanged. This must precede run and every send task, since they all use socket.
	 */
	void bind(InetAddress bindAddress)
	throws BindException, SocketException, IOException
	{
		switch (InetAddressUtils.getIpVersion(bindAddress)) {
		case 6:
			InetSocketAddress addr =
				new InetSocketAddress(bindAddress, this.messenger.port);
			MulticastSocket s = new MulticastSocket(addr);
			s.joinGroup(InetAddress.getByName("ff02::1"));
			this.socket = s;
			break;
		default: 
			this.socket = new DatagramSocket(this.messenger.port, bindAddress);
		}
		this.isAlive = true;
		DenkiUDPServer.logger.info(
			"bind: addr=" + bindAddress + ", port=" + this.messenger.port);
	}
	
	/**
	 * A packet reaches dispatchCommand only if it comes from a non-local address, parses, and
	 * names the same epco id as the messenger; every other packet is logged and dropped.
	 */
	public void run()
	{
		byte[] buffer = new byte[MAX_MESSAGE_LENGTH];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		
		try {
			while (this.isAlive) {
				try {
					// Hang until a packet is received.
					this.socket.receive(packet);
				} catch (IOException e) {
					// While still alive, a receive error is logged and the loop retries; after
					// quit, the error is the expected result of closing the socket, so the loop
					// ends.
					if (this.isAlive) {
						DenkiUDPServer.logger.error(
							"IO exception occurred while receiving or waiting.",
							e);
						continue;
					} else {
						break;
					}
				}
				
				if (InetAddressUtils.isLocalAddress(packet.getAddress())) {
					// Ignore loopback packet.
					DenkiUDPServer.logger.debug(
						"Packet from local address is blocked.");
					continue;
				}
				
				InetSocketAddress source = new InetSocketAddress(
					packet.getAddress(), packet.getPort());
				
				// Check message format and epco.
				String packetStr = new String(buffer, 0, packet.getLength());
				if (DenkiUDPServer.logger.isDebugEnabled()) {
					DenkiUDPServer.logger.debug("Received: source=" + source
						+ ",data=" + packetStr);
				}
				
				// Packets are separated by comma like this:
				// denki:command,epco,updateTime,peek,time,demand
				DenkiUsage pack = new DenkiUsage();
				// parsePacket rejects text with fewer than six fields, or with non-numeric or
				// negative numbers.
				if (!pack.parsePacket(packetStr)) {
					DenkiUDPServer.logger.warn(
						"Invalid packet data." + packetStr);
					continue;
				}
				if (!pack.epco.equals(this.messenger.epco.getId())) {
					DenkiUDPServer.logger.warn(
						"Invalid electric power company:" + pack.epco);
					continue;
				}
				
				// Dispatch command.
				this.dispatchCommand(pack, source);
			}
		} finally {
			// Reached when the server stops or the socket fails.
			this.isAlive = false;
			this.close();
		}
	}
	
	/**
	 * The command must match exactly; other commands are dropped silently. Each handler runs under
	 * the lock on messenger.denki, which the send tasks and its synchronized toPacket also take,
	 * so a packet is never built from a half-written update.
	 */
	private void dispatchCommand(DenkiUsage pack, InetSocketAddress source)
	{
		if (pack.command.equals("denki:get")) {
			
			synchronized(this.messenger.denki) {
				this.dispatchGet(pack, source);
			}
			
		} else if (pack.command.equals("denki:tell")) {
			
			synchronized(this.messenger.denki) {
				this.dispatchTell(pack, source);
			}
			
		} else if (pack.command.equals("denki:wait")) {
			
			synchronized(this.messenger.denki) {
				this.dispatchWait(pack, source);
			}
		}
	}
	
	private void dispatchGet(DenkiUsage pack, InetSocketAddress source)
	{
		// Send a reply after a random delay of up to 5 seconds.
		ReplyTask task = new ReplyTask(source);
		// Math.random() returns 0 up to just under 1, so the delay ranges from 0 to 4999 ms. The
		// reply reads the shared data when it fires, not when the get arrived.
		long delay = (long) (Math.random() * 5 * 1000);
		this.messenger.scheduler.schedule(task, delay); 
	}
	
	/**
	 * Sends one unicast tell back to the peer that asked, using the address captured at receive
	 * time.
	 */
	class ReplyTask extends TimerTask
	{
		InetSocketAddress source;
		
		public ReplyTask(InetSocketAddress source)
		{
			this.source = source;
		}
		
		public void run()
		{
			// Any exception is caught and logged here, so it is not thrown into the scheduler.
			synchronized(DenkiUDPServer.this.messenger.denki) {
				try {
					this.sendReplyPacket();
				} catch (Exception e) {
					DenkiUDPServer.logger.warn(
						"Exception occurred while sending reply", e);
				}
			}
		}
		
		private void sendReplyPacket()
		throws IOException
		{
			if (DenkiUDPServer.this.messenger.denki.demand == 0) {
				// There is no meaning in sending reply when the data is not
				// gotten yet.
				DenkiUDPServer.logger.debug(
					"Could not send reply because the data is not gotten yet.");
				return;
			}
			
			// Send a tell packet back to the source.
			String packetStr = DenkiUDPServer.this.messenger.denki.toPacket(
				"denki:tell");
			// getBytes uses the platform default charset, the same one the receive side uses when
			// it builds the String.
			byte[] data = packetStr.getBytes();
			DatagramPacket packet = new DatagramPacket(
				data, data.length, this.source);
			
			if (DenkiUDPServer.logger.isInfoEnabled()) {
				DenkiUDPServer.logger.info("Sending reply:" + packetStr);
			}
			
			DenkiUDPServer.this.socket.send(packet);
		}
	}
	
	/**
	 * A peer's figures are taken only when the local copy is stale and the peer's copy is current.
	 * Example: with a current update time of 10:05 and a local 10:00, a packet at 10:05 is
	 * accepted and one at 10:00 is ignored; a local 10:05 ignores every packet. An empty local
	 * updateTime accepts any packet whose time parses. A ParseException is logged and leaves the
	 * shared data unchanged.
	 */
	private void dispatchTell(DenkiUsage pack, InetSocketAddress source)
	{
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
			
			// Calculate the current updateTime.
			long currentUpdateTime = DenkiYohouClient.getCurrentUpdateTime(
				this.messenger.epco, Calendar.getInstance(),
				this.messenger.period);
			
			// Check the date by parsing updateTime.
			long denkiUpdateTime = 0;
			if (this.messenger.denki.updateTime != null
					&& this.messenger.denki.updateTime.length() != 0) {
				Date d = sdf.parse(this.messenger.denki.updateTime);
				denkiUpdateTime = d.getTime();
			}
			Date d = sdf.parse(pack.updateTime);
			long packetUpdateTime = d.getTime();
			if (denkiUpdateTime != 0
					&& (denkiUpdateTime >= currentUpdateTime
					|| currentUpdateTime > packetUpdateTime)) {
				// Current data is already up to date or the received update is
				// too old, so it is ignored.
				if (DenkiUDPServer.logger.isInfoEnabled()) {
					DenkiUDPServer.logger.info("Ignored because of old data="
						+ this.messenger.denki + ", source=" + source);
				}
				return;
			}
			
			// Set shared data.
			this.messenger.denki.updateTime = pack.updateTime;
			this.messenger.denki.peekSupply = pack.peekSupply;
			this.messenger.denki.time = pack.time;
			this.messenger.denki.demand = pack.demand;
			this.messenger.denki.sourceAddress = source;
			
			if (DenkiUDPServer.logger.isInfoEnabled()) {
				DenkiUDPServer.logger.info("Update by shared data="
					+ this.messenger.denki + ", source=" + source);
			}
			
			// The tray refresh runs while the lock is still held, after all four figures and the
			// sender are written.
			this.messenger.updateTrayItem();
			
		} catch (ParseException e) {
			DenkiUDPServer.logger.warn(
				"UpdateTime received by tell packet=" + pack.updateTime, e);
		}
	}
	
	/**
	 * Stores only the receipt time in milliseconds; the packet's own fields are not used.
	 */
	private void dispatchWait(DenkiUsage pack, InetSocketAddress source)
	{
		this.messenger.denki.wait = System.currentTimeMillis();
	}
	
	void sendGet()
	{
		// Send get packet with 5 seconds delay.
		this.messenger.scheduler.schedule(new GetTask(), 5000);
	}
	
	/**
	 * A fresh DenkiUsage carries only the epco id, so the text reads like denki:get,ID,,0,,0. The
	 * task takes no lock because it never reads messenger.denki.
	 */
	class GetTask extends TimerTask
	{
		public void run()
		{
			try {
				this.sendGetPacket();
			} catch (IOException e) {
				DenkiUDPServer.logger.warn(
					"Exception occurred while sending get.", e);
			}
		}
		
		private void sendGetPacket()
		throws IOException
		{
			// Search all broadcast addresses.
			InetSocketAddress[] addrs =
				DenkiUDPServer.this.getBroadcastAddresses();
			
			// Send get packets to each broadcast address.
			DenkiUsage denki = new DenkiUsage();
			denki.epco = DenkiUDPServer.this.messenger.epco.getId();
			String packStr = denki.toPacket("denki:get");
			byte[] data = packStr.getBytes();
			for (int i = 0; i < addrs.length; i++) {
				DatagramPacket packet = new DatagramPacket(data, data.length,
					addrs[i]);
				
				if (DenkiUDPServer.logger.isInfoEnabled()) {
					DenkiUDPServer.logger.info("Sending get:" + packStr);
				}
				
				DenkiUDPServer.this.socket.send(packet);
			}
		}
	}
	
	void sendTell()
	{
		// Send tell packet with little delay.
		this.messenger.scheduler.schedule(new TellTask(), 100);
	}
	
	/**
	 * Broadcasts the shared figures while holding their lock. Unlike ReplyTask, it sends even when
	 * demand is 0.
	 */
	class TellTask extends TimerTask
	{
		public void run()
		{
			synchronized(DenkiUDPServer.this.messenger.denki) {
				try {
					this.sendTellPacket();
				} catch (IOException e) {
					DenkiUDPServer.logger.warn(
						"Exception occurred while sending tell.", e);
				}
			}
		}
		
		private void sendTellPacket()
		throws IOException
		{
			// Search all broadcast addresses.
			InetSocketAddress[] addrs =
				DenkiUDPServer.this.getBroadcastAddresses();
			
			// Send tell packets to each broadcast addresses.
			String packetStr = DenkiUDPServer.this.messenger.denki.toPacket(
				"denki:tell");
			byte[] data = packetStr.getBytes();
			for (int i = 0; i < addrs.length; i++) {
				DatagramPacket packet = new DatagramPacket(data, data.length,
					addrs[i]);
				
				if (DenkiUDPServer.logger.isInfoEnabled()) {
					DenkiUDPServer.logger.info("Sending tell:" + packetStr);
				}
				
				DenkiUDPServer.this.socket.send(packet);
			}
		}
	}
	
	void sendWait()
	{
		// Send wait packet with little delay.
		this.messenger.scheduler.schedule(new WaitTask(), 100);
	}
	
	/**
	 * Builds its packet like GetTask, with only the epco id set.
	 */
	class WaitTask extends TimerTask
	{
		public void run()
		{
			try {
				this.sendWaitPacket();
			} catch (IOException e) {
				DenkiUDPServer.logger.warn(
					"Exception occurred while sending wait.", e);
			}
		}
		
		private void sendWaitPacket()
		throws IOException
		{
			// Search all broadcast addresses.
			InetSocketAddress[] addrs =
				DenkiUDPServer.this.getBroadcastAddresses();
			
			// Send wait packets to each broadcast address.
			DenkiUsage denki = new DenkiUsage();
			denki.epco = DenkiUDPServer.this.messenger.epco.getId();
			String packStr = denki.toPacket("denki:wait");
			byte[] data = packStr.getBytes();
			for (int i = 0; i < addrs.length; i++) {
				DatagramPacket packet = new DatagramPacket(data, data.length,
					addrs[i]);
				
				if (DenkiUDPServer.logger.isInfoEnabled()) {
					DenkiUDPServer.logger.info("Sending wait:" + packStr);
				}
				
				DenkiUDPServer.this.socket.send(packet);
			}
		}
	}
	
	/**
	 * The configuration derives the targets from the preferences and the socket's local address,
	 * so socket must already be bound. Each broadcast task calls this again on every send.
	 */
	private InetSocketAddress[] getBroadcastAddresses()
	{
		return this.messenger.conf.getBroadcastAddresses(this.messenger.pref,
			(InetSocketAddress) this.socket.getLocalSocketAddress());
	}
}
