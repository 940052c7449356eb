/*
 * Runs the UDP side of peer discovery: it receives XML datagrams, keeps a table of known peers
 * keyed by identifier, and sends this host's own announcements. SENDBROAD registers the sender and
 * is answered with a unicast RECVBROAD, RECVBROAD only registers, and GIZMOEND removes the sender.
 * Each change is reported to the messenger as an add, update or delete. The members table is used
 * from several threads and is guarded by synchronizing on the map itself. As with the TCP server,
 * bind must come before run, and quit ends the loop by closing the socket.
 */
package obbebex.petaroux;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;

import obbebex.AppPreferences;
import obbebex.InvalidDataFormatException;
import obbebex.Member;
import obbebex.RuntimeProperties;

public class PetaxUDPServer implements Runnable {
	private static final Logger logger = Logger.getLogger(PetaxUDPServer.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	private static final MessageMap mm = MessageMap.getMessageMap();
	private DatagramSocket socket = null;
	
	static final int port = 20205;
	private PetaxMessenger messenger;
	private volatile boolean isAlive;
	
    /**
     * receive cuts any longer datagram to this size.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;

    /* members 구조
     * IDENTIFIER --> PetaxPacket
     */
    private HashMap members;

	static final int REGISTER = 1;
	static final int DELETE = 2;
	static final int REPLY = 3;
    
	/**
	 * Returns null when the id is not registered.
	 */
	String getGizmoid(String id) {
		PetaxPacket packet;
		
		synchronized (members) {
			packet = (PetaxPacket) members.get(id);
		}

		if (packet == null) {
			return null;
		}
		return packet.gizmoid;
	}
	
	PetaxUDPServer(PetaxMessenger messenger) {
		this.messenger = messenger;
		members = new HashMap();
	}
	
	synchronized boolean getAlive() {
		return isAlive;
	}
	
	boolean isAliveMember(String key) {
		synchronized (members) {
			return members.containsKey(key);
		}
	}
	
	/**
	 * One buffer and one DatagramPacket are reused, so each payload is copied out by its received
	 * length before parsing. A receive error after quit has cleared isAlive ends the loop;
	 * otherwise the error is reported and receiving continues.
	 */
	public void run() {
		byte[] buffer = new byte[MAX_MESSAGE_LENGTH];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		byte[] data;
		ByteArrayInputStream is;
		PetaxPacket msg;
		
		try {
			while (isAlive) {
				try {
					socket.receive(packet);
				} catch (IOException e) {
					if (isAlive) {
						logger.error("I/O exception occurred while waiting or receiving.", e);
						messenger.notifyError(mm.get("PetaxUDPServer.IOException.receive"), e);
					} else {
						break;
					}
					continue;
				}
				
				if (!messenger.configuration.acceptSelfBroadcast() && InetAddressUtils.isLocalAddress(packet.getAddress())) {
					// 자신의 broadcast를 무시한다.
					if (DEBUG) {
						logger.debug("Broadcast from local address.");
					}
					continue;
				}

				
				data = new byte[packet.getLength()];
				System.arraycopy(buffer, 0, data, 0, data.length);

				is = new ByteArrayInputStream(data);
				msg = null;

				try {
					msg = PetaxPacketHandler.parse(is);
				} catch (InvalidDataFormatException e) {
					logger.warn("Format of received data is invalid.", e);
					continue;
				}
				// The source address and port are kept so that getIPAddress can return them for
				// this peer later.
				msg.address = new InetSocketAddress(packet.getAddress(), packet.getPort());
	
				if (msg.id.equals("SENDBROAD")) {
					registerMember(msg);
					
					InetSocketAddress[] addrs = { msg.address };
					send(REPLY, addrs);
				} else if (msg.id.equals("RECVBROAD")) {
					registerMember(msg);
				} else if (msg.id.equals("GIZMOEND")) {
					deleteMember(msg);
				} else {
					logger.warn("Unsupported format=" + msg.toString());
				}
			}
		} finally {
			isAlive = false;
			close();
		}
	}

	/**
	 * The delete notification is sent even if the identifier was not in the table.
	 */
	private void deleteMember(PetaxPacket msg) {
		Member member = getMember(msg);
		String id = member.getIdentifier();
		
		synchronized (members) {
			members.remove(id);
		}
		
		messenger.notifyDeleteMember(member);
	}

	/**
	 * A repeat announcement that isSameMember accepts triggers nothing. A changed announcement
	 * replaces the entry and reports an update, and a new identifier reports an add. The table is
	 * changed while the lock is held, but the messenger is notified after the lock is released.
	 */
	private void registerMember(PetaxPacket msg) {
		PetaxPacket registered;
		boolean update = false;

		String id = msg.getIdentifier();
		
		// 이전과 같으면 통지하지 않는다.

		synchronized (members) {
			registered = (PetaxPacket)members.get(id);
			if (registered != null) {
				if (registered.isSameMember(msg)) {
					return;
				}
				update = true;
			}

			// 갱신된다.
			members.put(id, msg);
		}
		
		Member member = getMember(msg);
		if (update) {
			messenger.notifyUpdateMember(member);
		} else {
			messenger.notifyAddMember(member);
		}
	}

	private Member getMember(PetaxPacket packet) {
		String launchId = messenger.getId();
		return packet.toMember(launchId);
	}

	void bind() throws BindException, SocketException, IOException {
		socket = new DatagramSocket(port, messenger.bindAddress);
		
		isAlive = true;
		logger.info("Bound: addr=" + messenger.bindAddress + ", port=" + port);
	}

	private void close() {
    	if (socket != null && !socket.isClosed()) {
	    	socket.close();
    	}
	}

	/**
	 * A failure for one address is printed and the remaining addresses are still tried. Nothing is
	 * sent if the payload could not be built.
	 */
	private void send(int messageType, InetSocketAddress[] addrs) {
	    byte[] msg = getString(messageType);
		DatagramPacket packet;

	    if (msg == null) {
	    	return;
	    }

	    for (int i = 0; i < addrs.length; i++) {
		    try {
		    	packet = new DatagramPacket(msg, msg.length, addrs[i]);
		    	socket.send(packet);
		    } catch (NoRouteToHostException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
	    }
	}

    /**
     * Builds this host's announcement. The id tag follows the type: REGISTER gives SENDBROAD,
     * DELETE gives GIZMOEND and REPLY gives RECVBROAD, and any other type throws
     * IllegalArgumentException. The advertised IP is the bind address, or the local host's address
     * when no bind address is set; returns null if that lookup fails.
     */
    private byte[] getString(int mType) {
		AppPreferences pref = messenger.getAppPreferences();
        RuntimeProperties rp = pref.getRuntime();
    	
		PetaxPacket packet = new PetaxPacket();
		packet.gmversion = "GIZMOIPMSG2";
		packet.msgseq = 0;
		packet.gizmoid = messenger.configuration.getProperty("gizmoid", "bug");
		packet.username = rp.getLoginName();
		packet.hostname = InetAddressUtils.getHostName();
		packet.displayname = pref.getUserName();
		if (messenger.bindAddress == null) {
			try {
				packet.ipaddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				logger.error("Cannot get local IP address.", e);
				return null;
			}
		} else {
			packet.ipaddress = messenger.bindAddress.getHostAddress();
		}
		
		switch (mType) {
			case REGISTER:
				packet.id = "SENDBROAD";
				break;
			case DELETE:
				packet.id = "GIZMOEND";
				break;
			case REPLY:
				packet.id = "RECVBROAD";
				break;
			default:
				throw new IllegalArgumentException("Invalid mType=" + mType);
		}

		try {
			return packet.toXml().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			return null;
		}
    }

	/**
	 * Returns the datagram source address last stored for the peer, or null if the peer is
	 * unknown.
	 */
	InetSocketAddress getIPAddress(String id) {
		PetaxPacket udpMsg = null;
		
		synchronized (members) {
			if (!members.containsKey(id)) {
				return null;
			}
			udpMsg = (PetaxPacket)members.get(id);
		}
		
		return udpMsg.address;
	}

    /**
     * The broadcast targets come from configuration and depend on the socket's local address, so
     * bind must already have run.
     */
    void sendRegister() {
		AppPreferences pref = messenger.getAppPreferences();
        InetSocketAddress[] addrs = messenger.configuration.getBroadcastAddresses(pref, (InetSocketAddress)socket.getLocalSocketAddress());
        
    	send(REGISTER, addrs);
    }

    void sendDelete() {
		AppPreferences pref = messenger.getAppPreferences();
        InetSocketAddress[] addrs = messenger.configuration.getBroadcastAddresses(pref, (InetSocketAddress)socket.getLocalSocketAddress());

        send(DELETE, addrs);
    }
    
	/**
	 * With addOnly false the table is emptied first, so every peer that answers is reported as
	 * newly added. With addOnly true, known peers stay, and only replies with changed details
	 * produce updates.
	 */
	void sendFind(final boolean addOnly) {
		AppPreferences pref = messenger.getAppPreferences();
        InetSocketAddress[] addrs = messenger.configuration.getBroadcastAddresses(pref, (InetSocketAddress)socket.getLocalSocketAddress());

		if (!addOnly) {
			synchronized (members) {
				members.clear();
			}
		}
			
		send(REGISTER, addrs);
	}
	
	/**
	 * Re-announces this host while keeping the current table.
	 */
	void sendRename() {
		sendFind(true);
	}

	void quit() {
		isAlive = false;
		close();
	}
}
