/*
 * Tracks which peers are present by exchanging short colon-separated UDP datagrams on a fixed
 * port. bind opens the socket, and run receives each datagram, parses it with PetaUDPMessage and
 * updates the members map, telling the messenger of additions and removals. sendRegister,
 * sendDelete and sendFind broadcast this host's own announcement built by getString, and a
 * received REGISTER is answered directly with a REPLY. The map is shared between the receive
 * thread and callers of isAliveMember, getIPAddress and sendFind, and is guarded by locking on the
 * map itself.
 */
package obbebex.petarou;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.util.HashMap;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Member;
import obbebex.RuntimeProperties;

public class PetaUDPServer implements Runnable
{
    private static final Logger logger = Logger.getLogger(PetaUDPServer.class);
    private static final MessageMap mm = MessageMap.getMessageMap();

    private static final boolean DEBUG = false;

    private volatile boolean isAlive;

    /**
     * A sequence number placed in the second field of each outgoing datagram. It is shared by all
     * instances and is raised once per successful send to each address.
     */
    private static int count = 1;

    private DatagramSocket socket = null;

    static final int port = 39376;

    private PetaMessenger messenger;

    /**
     * The receive buffer size; a longer datagram is truncated to this length by DatagramPacket.
     */
    private static final int MAX_MESSAGE_LENGTH = 80;

    /**
     * Keyed by Member.getIdentifier(); each value is the last PetaUDPMessage from that peer, so
     * getIPAddress can return its sender address.
     */
    private HashMap members;

    PetaUDPServer(PetaMessenger messenger)
    {
        this.messenger = messenger;
        this.members = new HashMap();
    }

    synchronized boolean getAlive()
    {
        return (this.isAlive);
    }

    boolean isAliveMember(String key)
    {
        synchronized (this.members) {
            return (this.members.containsKey(key));
        }
    }

    /**
     * Nothing happens unless bind succeeded first. After quit, the receive failure caused by
     * closing the socket ends the loop without being reported.
     */
    public void run()
    {
        byte[] buff = new byte[MAX_MESSAGE_LENGTH];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);

        try {
            while (this.isAlive) {
                try {
                    socket.receive(packet);

                } catch (IOException e) {
                    if (this.isAlive) {
                        logger.error("I/O exception occurred while waiting or receiving.", e);

                        this.messenger.notifyError(mm.get("PetaUDPServer.IOException.receive"), e);
                        continue;
                    }

                    break;
                }

                // Unless the configuration accepts them, datagrams from any local address,
                // including this host's own broadcasts, are dropped.
                if (! this.messenger.configuration.acceptSelfBroadcast()) {
                    if (InetAddressUtils.isLocalAddress(packet.getAddress())) {
                        continue;
                    }
                }

                // Only the received length is copied, because buff is reused by the next receive.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buff, 0, data, 0, data.length);

                PetaUDPMessage udpMsg =
                    new PetaUDPMessage(
                        data,
                        new InetSocketAddress(packet.getAddress(), packet.getPort()));

                switch (udpMsg.messageType) {
                    // A REGISTER is answered with a REPLY to its sender only. It then falls
                    // through, so the sender is recorded just as a REPLY would be.
                    case PetaUDPMessage.REGISTER:
                        InetSocketAddress[] addrs = {udpMsg.address};
                        this.send(PetaUDPMessage.REPLY, addrs);
                        // no break;

                    case PetaUDPMessage.REPLY:
                        // A peer that is already known is first reported deleted and then added
                        // again; every REGISTER or REPLY ends with an add notification.
                        synchronized (this.members) {
                            if (this.members.containsKey(udpMsg.member.getIdentifier())) {
                                this.members.remove(udpMsg.member.getIdentifier());
                                this.messenger.notifyDeleteMember(udpMsg.member);
                            }

                            this.members.put(udpMsg.member.getIdentifier(), udpMsg);
                        }

                        this.messenger.notifyAddMember(udpMsg.member);
                        break;

                    case PetaUDPMessage.DELETE:
                        synchronized (this.members) {
                            if (this.members.containsKey(udpMsg.member.getIdentifier())) {
                                this.members.remove(udpMsg.member.getIdentifier());
                            } else {
                                // A DELETE from a peer not in the map is ignored without any
                                // notification.
                                continue;
                            }
                        }

                        this.messenger.notifyDeleteMember(udpMsg.member);
                        break;

                    default:
                        continue;
                }
            }
        } finally {
            this.isAlive = false;
            this.close();
        }
    }

    void bind()
    throws BindException, SocketException, IOException
    {
        socket = new DatagramSocket(port, messenger.bindAddress);
        this.isAlive = true;

        logger.info("Bound: addr=" + messenger.bindAddress + ", port=" + port);
    }

    private void close()
    {
        if ((socket != null) && (! socket.isClosed())) {
            socket.close();
        }
    }

    /**
     * The datagram bytes are built once, so every address receives the same count. A failure for
     * one address is printed and skipped, and count rises only after a send that did not throw.
     */
    private void send(int messageType, InetSocketAddress[] addrs)
    {
        byte[] msg = this.getString(messageType);
        if (msg == null) {
            return;
        }

        for (int i = 0; i < addrs.length; i++) {
            try {
                DatagramPacket packet = new DatagramPacket(msg, msg.length, addrs[i]);

                socket.send(packet);
            } catch (NoRouteToHostException e) {
                e.printStackTrace();
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            synchronized (PetaUDPServer.class) {
                count++;
            }
        }
    }

    /**
     * Fields are 1, count, the escaped login name, the escaped host name, the type, and then the
     * user name, which is left out for DELETE. With count 3, REGISTER gives 1:3:login:host:1:name
     * and DELETE gives 1:3:login:host:2: with an empty last field. Returns null if the charset is
     * unavailable, and send then does nothing.
     */
    private byte[] getString(int messageType)
    {
        AppPreferences pref = this.messenger.getAppPreferences();
        RuntimeProperties rp = pref.getRuntime();

        StringBuffer sb = new StringBuffer("1:").append(count);
        sb.append(':').append(rp.getLoginNameEscaped());
        sb.append(':').append(InetAddressUtils.getHostNameEscaped());
        sb.append(':').append(messageType).append(':');

        if (messageType != PetaUDPMessage.DELETE) {
            sb.append(pref.getUserName());
        }

        try {
            return (sb.toString().getBytes("Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            return (null);
        }
    }

    /**
     * Returns null for an identifier that is not in the map. The check and the read happen under
     * one lock, so a removal cannot come between them.
     */
    InetSocketAddress getIPAddress(String id)
    {
        PetaUDPMessage udpMsg = null;

        synchronized (this.members) {
            if (! this.members.containsKey(id)) {
                return (null);
            }

            udpMsg = (PetaUDPMessage)this.members.get(id);
        }

        return (udpMsg.address);
    }

    void sendRegister()
    {
        AppPreferences pref = this.messenger.getAppPreferences();
        InetSocketAddress[] addrs =
            this.messenger.configuration.getBroadcastAddresses(
                pref, (InetSocketAddress)socket.getLocalSocketAddress());

        this.send(PetaUDPMessage.REGISTER, addrs);
    }

    void sendDelete()
    {
        AppPreferences pref = this.messenger.getAppPreferences();
        InetSocketAddress[] addrs =
            this.messenger.configuration.getBroadcastAddresses(
                pref, (InetSocketAddress)socket.getLocalSocketAddress());

        this.send(PetaUDPMessage.DELETE, addrs);
    }

    /**
     * Broadcasts DELETE and then REGISTER. Peers drop this host, re-add it and answer with a
     * REPLY, which refills the map. When addOnly is false the map is emptied first, so only peers
     * that answer reappear.
     */
    void sendFind(boolean addOnly)
    {
        AppPreferences pref = this.messenger.getAppPreferences();
        InetSocketAddress[] addrs =
            this.messenger.configuration.getBroadcastAddresses(
                pref, (InetSocketAddress)socket.getLocalSocketAddress());

        if (! addOnly) {
            synchronized (this.members) {
                this.members.clear();
            }
        }

        this.send(PetaUDPMessage.DELETE, addrs);
        this.send(PetaUDPMessage.REGISTER, addrs);
    }

    /**
     * A rename reuses the DELETE then REGISTER cycle so that peers pick up the new user name, and
     * it keeps the current map.
     */
    void sendRename()
    {
        this.sendFind(true);
    }

    void quit()
    {
        this.isAlive = false;
        this.close();
    }

    private class PetaUDPMessage
    {
        int messageType;

        static final int REGISTER = 1;
        static final int DELETE = 2;
        static final int REPLY = 3;

        Member member;
        InetSocketAddress address;

        /**
         * Reads fields by position: 2 is the OS user name, 3 the computer name, 4 the type and,
         * when six fields are present, 5 the user name. Any other field count, a non-numeric type
         * or a decoding failure leaves messageType at 0, which run ignores. The member's location
         * and defaults are set before parsing, so they are filled in even then.
         */
        PetaUDPMessage(byte[] rawData, InetSocketAddress address)
        {
            this.address = address;

            this.member = new Member();
            this.member.group = null;
            this.member.launchId = PetaUDPServer.this.messenger.getId();
            this.member.canReceiveFile = false;
            this.member.setLocation(address);


            String s = null;
            try {
                s = new String(rawData, "Windows-31J");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            String[] sa = Tool.split(s, ':', 6);

            try {
                switch (sa.length) {
                case 5:
                    this.member.osUserName = sa[2];

                    this.member.computerName = sa[3];
                    this.messageType = Integer.parseInt(sa[4].trim());
                    break;

                case 6:
                    this.member.userName = sa[5];

                    this.member.osUserName = sa[2];

                    this.member.computerName = sa[3];
                    this.messageType = Integer.parseInt(sa[4].trim());
                    break;

                default:
                    logger.warn("Invalid data. " + sa.length);
                    break;
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid message type.");
                this.messageType = 0;
            }

            // Computer names are stored upper-cased, as in PetaTCPServer.
            if (this.member.computerName != null) {
                this.member.computerName = this.member.computerName.toUpperCase();
            }
        }
    }
}

// EOF
