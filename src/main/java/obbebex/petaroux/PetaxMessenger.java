/*
 * Implements the Messenger plug-in for a protocol that exchanges XML packets. begin binds a TCP
 * server and a UDP server on the configured local address and runs each on its own thread.
 * Outgoing messages go to port 20205 on each peer as a length-prefixed XML frame over a new TCP
 * connection. The UDP server supplies each destination's address and gizmoid, and the servers'
 * notify calls are forwarded to the ServerListener. setConfiguration must come before begin, and
 * setAppPreferences before any send, because begin and makeData read them.
 */
package obbebex.petaroux;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.ControlCreator;
import obbebex.Destination;
import obbebex.DownloadListener;
import obbebex.LaunchConfiguration;
import obbebex.LaunchException;
import obbebex.Member;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.Protocol;
import obbebex.RuntimeProperties;
import obbebex.SendingResultListener;
import obbebex.ServerListener;
import obbebex.UniqueMember;

public class PetaxMessenger implements Messenger {
	private static final Logger logger = Logger.getLogger(PetaxMessenger.class);
	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Shared by every instance; the static block builds it once with limits of 500 message
	 * characters and 10 user-name characters.
	 */
	private static Protocol protocol;
	static {
		protocol = new Protocol();
		protocol.maxMessageLength = 500;
		protocol.maxUserNameLength = 10;
		protocol.protocolName = mm.get("PetaxMessenger.protocolName");
		protocol.signature = "petax";
	}
	private AppPreferences pref;
	LaunchConfiguration configuration;
	private ServerListener serverListener;
	PetaxUDPServer udp;
	PetaxTCPServer tcp;
	/**
	 * Resolved in begin. makeData advertises the local host's address instead when this is null.
	 */
	InetAddress bindAddress;
	private Thread tcpThread;
	private Thread udpThread;

	private InetAddress getBindAddress(LaunchConfiguration conf) {
		// The configuration stores the bind address as a number, which InetAddressUtils maps to
		// one of the local addresses.
		int bindAddressNumber = conf.getBindAddress();
		return InetAddressUtils.getLocalAddress(bindAddressNumber);
	}

	public void createConfigControl(ControlCreator creator) {
		// Labels for the expression combo box, where entry i pairs with facesValues[i]. Both
		// arrays must keep eight entries in the same order, and the last label is empty.
		String[] faces = new String[] { mm.get("PetaxMessenger.expression.normal"),
				mm.get("PetaxMessenger.expression.smiling"), mm.get("PetaxMessenger.expression.angry"),
				mm.get("PetaxMessenger.expression.crying"), mm.get("PetaxMessenger.expression.puzzled"),
				mm.get("PetaxMessenger.expression.surprised"), mm.get("PetaxMessenger.expression.sleeping"),
				"" };
		String[] facesValues = new String[] { "normal", "smile", "anger", "cry", "lost", "surprise", "quiet", "special" };
		creator.createComboBox("face", mm.get("PetaxMessenger.expression.label"), faces, facesValues, "normal", true);
		creator.createSeparator();
		creator.createLabel(mm.get("PetaxMessenger.portInfo.label"));
		creator.createSeparator();
		creator.createLabel(mm.get("PetaxMessenger.original.label"));
	}

	public void begin(ThreadGroup gr) throws LaunchException {
		// Makes sure a valid gizmoid is stored first, because outgoing packets and message uids
		// read it from the configuration.
		checkGizmoid();
		bindAddress = getBindAddress(configuration);
		// result stays false if any constructor or bind throws, so the finally block quits
		// whichever servers exist before the LaunchException propagates. For example, a UDP bind
		// failure still shuts down the TCP server that was already bound.
		boolean result = false;
		try {
			tcp = new PetaxTCPServer(this);
			tcp.bind();
			udp = new PetaxUDPServer(this);
			udp.bind();
			result = true;
		} catch (BindException e) {
			throw new LaunchException(mm.get("PetaxMessenger.serverAddressIsUnavailable"), e, configuration);
		} catch (SocketException e) {
			throw new LaunchException(mm.get("PetaxMessenger.underlyingProtocolError"), e, configuration);
		} catch (IOException e) {
			throw new LaunchException(mm.get("PetaxMessenger.IOException"), e, configuration);
		} finally {
			if (result == false) {
				if (tcp != null)
					tcp.quit();
				if (udp != null)
					udp.quit();
			}
		}
		// Threads start only after both binds succeed, and they join the caller's thread group.
		tcpThread = new Thread(gr, tcp);
		tcpThread.setName("PetarouX TCP");
		tcpThread.start();
		udpThread = new Thread(gr, udp);
		udpThread.setName("PetarouX UDP");
		udpThread.start();
	}

	private void checkGizmoid() {
		String gizmoid = configuration.getProperty("gizmoid", "");
		// Any missing or malformed value, meaning anything other than 32 digits 0-9 or a-f, is
		// replaced by a freshly generated id and written back to the configuration.
		if (PetaxPacket.isGizmoid(gizmoid) == false) {
			String id = PetaxPacket.generateGizmoid();
			configuration.setProperty("gizmoid", id);
		}
	}

	public boolean getAlive() {
		if (udp == null || tcp == null)
			return false;
		// Alive only when both servers exist and both report alive.
		return tcp.getAlive() && udp.getAlive();
	}

	public String getId() {
		if (configuration == null)
			return null;
		return configuration.getId();
	}

	public int getMessageLength(String message) {
		// Counts UTF-16 chars, the same unit as protocol.maxMessageLength.
		return message.length();
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void getStatusMessage(UniqueMember member) {

	}

	public InetSocketAddress[] getTcpBindAddress(LaunchConfiguration conf) throws UnknownHostException {
		// TCP and UDP both report port 20205, the same port sendRaw connects to on peers.
		return getAddressAndPort(conf, 20205);
	}

	public InetSocketAddress[] getUdpBindAddress(LaunchConfiguration conf) throws UnknownHostException {
		return getAddressAndPort(conf, 20205);
	}

	private InetSocketAddress[] getAddressAndPort(LaunchConfiguration conf, int port) {
		InetAddress addr = getBindAddress(conf);
		// Always returns one endpoint, so the TCP and UDP queries give the same address and port.
		InetSocketAddress[] addrs = new InetSocketAddress[1];
		addrs[0] = new InetSocketAddress(addr, port);
		return addrs;
	}

	public Messenger newInstance() {
		return new PetaxMessenger();
	}

	public void quit() {
		// Sends the UDP departure notice before stopping both servers. This must follow a
		// successful begin, because udp and tcp are dereferenced directly.
		udp.sendDelete();
		tcp.quit();
		udp.quit();
	}

	public void sendAbsenceMode(boolean isAbsence) {

	}

	public void sendFind(boolean addOnly) {
		udp.sendFind(addOnly);
	}

	public void sendMessage(Message message, UniqueMember[] destinations, SendingResultListener listener) {
		// Each call gets its own thread, so the caller never waits on connections. Results come
		// back later through the listener, one callback per destination.
		Send send = new Send(message, destinations, listener);
		Thread th = new Thread(send);
		th.start();
	}

	/**
	 * Delivers one message to each destination in turn and reports a success or failure for each.
	 */
	private class Send implements Runnable {
		Message message;
		UniqueMember[] dest;
		SendingResultListener listener;

		Send(Message message, UniqueMember[] destinations, SendingResultListener listener) {
			this.message = message;
			this.dest = destinations;
			this.listener = listener;
		}

		public void run() {
			// A failure for one destination is reported, and the loop continues with the next.
			for (int i = 0; i < dest.length; i++) {
				InetSocketAddress addr = null;
				try {
					byte[] buffer = makeData(dest[i]);
					if (buffer == null)
						throw new IOException("Could not build the message data.");
					// Prefers the address the UDP server knows for this identifier. Otherwise the
					// computer name is resolved through DNS, and the resolved IP is recorded on
					// the member.
					addr = udp.getIPAddress(dest[i].getIdentifier());
					if (addr == null) {
						InetAddress iaddr = InetAddress.getByName(dest[i].getComputerName());
						dest[i].setIpAddress(iaddr.getHostAddress());
						addr = new InetSocketAddress(iaddr, 20205);
					} else {
						// The known address's own port is dropped; sends always go to 20205.
						addr = new InetSocketAddress(addr.getAddress(), 20205);
					}
					sendRaw(addr, buffer);
					// Reports success with the last Destination flag set to true and a null
					// exception.
					Destination d = new Destination(configuration.getId(), dest[i].getOsUserName(), dest[i]
							.getComputerName(), dest[i].getUserName(), dest[i].getIpAddress(), 0, true);
					listener.onSendResult(d, null);
				} catch (Exception e) {
					// Any exception is logged with the address (still null if resolution had not
					// finished) and passed to the listener with the flag false. This includes the
					// IOException for a null buffer and a failed name lookup.
					logger.warn("Failed to send. " + addr, e);
					Destination d = new Destination(configuration.getId(), dest[i].getOsUserName(), dest[i]
							.getComputerName(), dest[i].getUserName(), dest[i].getIpAddress(), 0, false);
					listener.onSendResult(d, e);
				}
			}
		}

		private byte[] makeData(UniqueMember um) {
			byte[] sendbytes;
			// An unknown peer gets the literal "undefined" in place of its gizmoid.
			String gizmoid = udp.getGizmoid(um.getIdentifier());
			if (gizmoid == null) {
				logger.info("Could not get destination gizmoid.");
				gizmoid = "undefined";
			}
			// The uid joins our gizmoid, the peer's gizmoid and the current epoch milliseconds,
			// e.g. 32 hex chars + 32 hex chars + 13 digits. It is set on the shared Message just
			// before each destination's packet is serialized.
			String uid = configuration.getProperty("gizmoid", "");
			uid += gizmoid;
			uid += System.currentTimeMillis();
			message.setExt("uid", uid);

			RuntimeProperties rp = pref.getRuntime();
			PetaxPacket packet = new PetaxPacket();
			packet.gmversion = PetaxPacket.GMVERSION;
			// msgseq is fixed at 1 for every message.
			packet.msgseq = 1;
			packet.id = "SENDMSG";
			packet.gizmoid = configuration.getProperty("gizmoid", "");
			packet.username = rp.getLoginName();
			packet.hostname = InetAddressUtils.getHostName();
			packet.displayname = pref.getUserName();
			if (bindAddress == null) {
				try {
					packet.ipaddress = InetAddress.getLocalHost().getHostAddress();
				} catch (UnknownHostException e) {
					logger.error("Failed to get local ip address.", e);
					// A null result is reported to the listener as a failed send.
					return null;
				}
			} else {
				packet.ipaddress = bindAddress.getHostAddress();
			}
			packet.msg = message;
			try {
				String xml = packet.toXml();
				logger.debug(xml);
				// UTF-8 is a charset every JVM must support, so this catch is reached only in
				// theory.
				sendbytes = xml.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Failed to convert from XML string into byte array.", e);
				return null;
			}
			// 4-byte big-endian length prefix followed by the XML body
			byte[] sendbytes2 = new byte[4 + sendbytes.length];
			// For example, a 300-byte body yields a 304-byte frame starting 00 00 01 2C.
			Tool.writeInt32BigEndian(sendbytes2, 0, sendbytes.length);
			System.arraycopy(sendbytes, 0, sendbytes2, 4, sendbytes.length);
			return sendbytes2;
		}
	}

	/**
	 * Opens a new connection per message and writes the whole frame. It then passes the socket's
	 * input stream to the TCP server's readStream, and closes the input, the output and the socket
	 * in reverse order of opening. A null address or null data returns without connecting.
	 */
	private void sendRaw(InetSocketAddress addr, byte[] rawData) throws IOException {
		if (addr == null || rawData == null)
			return;
		Socket sock = null;
		OutputStream os = null;
		try {
			logger.info("Send packet: addr=" + addr);
			sock = new Socket();
			// The connect gives up after 5000 ms.
			sock.connect(addr, 5000);
			try {
				os = sock.getOutputStream();
				os.write(rawData);
				os.flush();
				InputStream is = null;
				try {
					is = sock.getInputStream();
					tcp.readStream(is);
				} finally {
					if (is != null)
						is.close();
				}
			} finally {
				if (os != null)
					os.close();
			}
		} finally {
			if (sock != null)
				sock.close();
		}
	}

	public void sendOpenNotice(Message message2) {
	}

	public void sendRegister() {
		udp.sendRegister();
	}

	public void sendRename() {
		udp.sendRename();
	}

	public void setAppPreferences(AppPreferences pref) {
		this.pref = pref;
	}

	public void setConfiguration(LaunchConfiguration conf) {
		this.configuration = conf;
	}

	public void setServerListener(ServerListener listener) {
		this.serverListener = listener;
	}

	public void addDownloadListener(DownloadListener listener) {
	}

	public void cancelSavingAttachment(Attachment attachment) {
	}

	public void releaseAttachments(Message message) {
	}

	public void removeDownloadListener(DownloadListener listener) {
	}

	public void saveAttachment(Message message, Attachment attachment, File dest) {
	}

	/**
	 * Package-level accessor for the preferences given to setAppPreferences.
	 */
	AppPreferences getAppPreferences() {
		return pref;
	}

	/**
	 * This and the following notify methods forward directly to the ServerListener, so
	 * setServerListener must be called before traffic arrives.
	 */
	void notifyError(String message, Throwable t) {
		serverListener.onError(message, t);
	}

	void notifyMessage(Message message) {
		serverListener.onMessage(message);
	}

	void notifyOpenNotice(Message message) {
		serverListener.onOpenNotice(message);
	}

	void notifyDeleteMember(Member member) {
		serverListener.deleteMember(member);
	}

	void notifyAddMember(Member member) {
		serverListener.addMember(member);
	}

	void notifyUpdateMember(Member member) {
		serverListener.updateMember(member);
	}
}
