/*
 * Holds the fields of one protocol packet and renders it as the XML document that PetaxMessenger
 * length-prefixes and sends. The static helpers check and create the 32-hex-digit gizmoid stored
 * in the configuration. toMember converts the sender fields into a Member, isSameMember compares
 * two packets field by field, and getIdentifier keys a packet by its address.
 */
package obbebex.petaroux;

import java.net.InetSocketAddress;

import jp.selnolio.tools.Tool;

import obbebex.Member;
import obbebex.Message;

public class PetaxPacket {
	/**
	 * toXml always writes this constant, whatever the gmversion field holds.
	 */
	public static final String GMVERSION = "GIZMOIPMSG2";
	/**
	 * Values for the id field; PetaxMessenger sends SENDMSG.
	 */
	public static final String TYPE_SENDBROAD = "SENDBROAD";
	public static final String TYPE_RECVBROAD = "RECVBROAD";
	public static final String TYPE_GIZMOEND = "GIZMOEND";
	public static final String TYPE_SENDMSG = "SENDMSG";
	public static final String TYPE_RETURN = "RETURN";

	public String gmversion;
	public int msgseq;
	public String id;
	public String gizmoid;
	public String username;
	public String hostname;
	public String displayname;
	public String ipaddress;
	public Message msg;
	public InetSocketAddress address;

	/**
	 * Accepts exactly 32 chars, each 0-9 or lowercase a-f. Uppercase hex is rejected, and a
	 * 31-char string fails the length check.
	 */
	static boolean isGizmoid(String gizmoid) {
		if (gizmoid == null)
			return false;
		if (gizmoid.length() != 32)
			return false;
		for (int i = 0; i < 32; i++) {
			char ch = gizmoid.charAt(i);
			if (('0' > ch || ch > '9') && ('a' > ch || ch > 'f'))
				return false;
		}
		return true;
	}

	/**
	 * Appends 16 random values as hex through Tool.intToHexString.
	 */
	public static String generateGizmoid() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int v = (int) Math.round(Math.random() * 256);
			Tool.intToHexString(sb, v);
		}
		return sb.toString();
	}

	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" ?>");
		sb.append("<IPMSGXmlData>");
		// Header elements come in a fixed order.
		append(sb, "gmversion", GMVERSION);
		append(sb, "msgseq", Integer.toString(msgseq));
		append(sb, "id", id);
		append(sb, "gizmoid", gizmoid);
		append(sb, "username", username);
		append(sb, "hostname", hostname);
		append(sb, "displayname", displayname);
		append(sb, "ipaddress", ipaddress);
		// The message element is built in a separate buffer and escaped as a whole into msg, so it
		// travels as text content rather than nested elements. Its attribute values and body were
		// already escaped once, so they end up escaped twice.
		sb.append("<msg>");
		if (msg != null) {
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("<message");
			msgBuf.append(" uid=\"");
			Tool.escape(msgBuf, msg.getExt("uid", ""));
			msgBuf.append('\"');
			msgBuf.append(" face=\"");
			Tool.escape(msgBuf, msg.getExt("face", "normal"));
			msgBuf.append('\"');
			msgBuf.append(" skinurl=\"");
			msgBuf.append("http://www.peta.gr.jp/x/whatschr.html?cid=DEFAULT");
			msgBuf.append('\"');
			msgBuf.append(" skin=\"").append("DEFAULT").append('\"');
			msgBuf.append(" displayname=\"");
			Tool.escape(msgBuf, displayname);
			msgBuf.append('\"');
			msgBuf.append(" gizmoid=\"");
			Tool.escape(msgBuf, gizmoid);
			msgBuf.append('\"');
			msgBuf.append('>');
			msgBuf.append("<txt color=\"");
			// The three color components are hex-encoded one after another; a message with no
			// color gets 000000.
			if (msg.color != null) {
				Tool.intToHexString(msgBuf, msg.color[0]);
				Tool.intToHexString(msgBuf, msg.color[1]);
				Tool.intToHexString(msgBuf, msg.color[2]);
			} else {
				msgBuf.append("000000");
			}
			msgBuf.append("\">");
			StringBuffer buf = new StringBuffer();
			buf.append(msg.message);
			// normalize line endings of the message body to CRLF
			Tool.replaceAll(buf, "\r\n", "\n");
			Tool.replaceAll(buf, "\r", "\n");
			// e.g. a\r\nb\rc becomes a\nb\nc and then a\r\nb\r\nc. Mapping everything to \n first
			// keeps existing CRLF pairs from being doubled.
			Tool.replaceAll(buf, "\n", "\r\n");
			Tool.escape(msgBuf, buf.toString());
			msgBuf.append("</txt>");
			msgBuf.append("</message>");
			Tool.escape(sb, msgBuf.toString());
		}
		sb.append("</msg>");
		// Attachments and option data are always sent empty.
		sb.append("<attachfile></attachfile>");
		sb.append("<optiondata></optiondata>");
		sb.append("</IPMSGXmlData>");

		return sb.toString();
	}

	private void append(StringBuffer sb, String name, String value) {
		sb.append('<').append(name).append('>');
		// String.valueOf turns a null value into the text null rather than throwing.
		Tool.escape(sb, String.valueOf(value));
		sb.append("</").append(name).append('>');
	}

	/**
	 * hostname becomes the computer name, displayname the user name and username the OS user name,
	 * and the group is left null.
	 */
	public Member toMember(final String launchId) {
		Member m = new Member();
		m.computerName = hostname;
		m.userName = displayname;
		m.osUserName = username;
		m.setLocation(address);
		m.group = null;
		m.launchId = launchId;
		return m;
	}

	public String toString() {
		String str = "";
		str += PetaxPacket.class.getSimpleName() + "@" + hashCode();
		str += "{";
		str += "gmversion=" + gmversion;
		str += ", msgseq=" + msgseq;
		str += ", id=" + id;
		str += ", gizmoid=" + gizmoid;
		str += ", username=" + username;
		str += ", hostname=" + hostname;
		str += ", displayname=" + displayname;
		str += ", ipaddress=" + ipaddress;
		str += ", msg=" + msg;
		str += "}";
		return str;
	}

	/**
	 * Matches only if all five sender fields are equal. The fields of this packet are
	 * dereferenced, so none may be null.
	 */
	public boolean isSameMember(PetaxPacket packet) {
		do {
			if (displayname.equals(packet.displayname) == false)
				break;
			if (ipaddress.equals(packet.ipaddress) == false)
				break;
			if (gizmoid.equals(packet.gizmoid) == false)
				break;
			if (username.equals(packet.username) == false)
				break;
			if (hostname.equals(packet.hostname) == false)
				break;
			return true;
		} while (false);
		return false;
	}

	public String getIdentifier() {
		// Two senders on one host get the same identifier, since only the IP text of address is
		// used. address must be set.
		return address.getAddress().getHostAddress();
	}

}
