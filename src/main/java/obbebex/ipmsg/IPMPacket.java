package obbebex.ipmsg;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.InvalidDataFormatException;
import obbebex.Member;
import obbebex.Message;
import obbebex.RuntimeProperties;

/**
 * This class is handling an IP messenger packets.
 */
public class IPMPacket {
	private static final Logger logger = Logger.getLogger(IPMPacket.class);

	private static final long BASE_ID = System.currentTimeMillis() & 0xFFFFFFFFL;

	private static final String TOO_SHORT = "Packet data is too short.";
	private static final MessageMap messageMap = MessageMap.getMessageMap();

	private static final String POS = "8=";

	IPMessenger messenger;
	int version;
	long id;
	String loginName;
	String hostName;
	long command;
	private static final String EOL = System.getProperty("line.separator");
	String data;
	String extension;
	InetSocketAddress address;

	IPMPacket(IPMessenger messenger) {
		this.messenger = messenger;
		this.version = 1;
	}

	IPMPacket(IPMessenger messenger, Message msg) {
		this.messenger = messenger;
		this.version = 1;
		this.data = msg.getMessageWithoutPlaceholder();
		this.loginName = msg.osUserName;
		this.hostName = msg.computerName;
	}

	/**
	 * \r, \r\n to \n
	 */
	void convertReturnCode() {
		StringBuffer sb = new StringBuffer(this.data);
		Tool.replaceAll(sb, "\r\n", "\n");
		Tool.replaceAll(sb, "\r", "\n");
		this.data = sb.toString();
	}

	IPMPacket(IPMessenger messenger, byte[] tmp, InetSocketAddress address) throws InvalidDataFormatException {
		this.messenger = messenger;
		this.address = address;

		this.unpack(tmp);
	}

	void setUserGroupName() {
		AppPreferences pref = messenger.getAppPreferences();
		this.data = pref.getUserName();
		if (pref.getRuntime().isAbsence()) {
			this.data += messageMap.get("IPMPacket.absent");
		}
		this.extension = pref.getGroupName();
	}

	void setPacketNumber() {
		synchronized (IPMPacket.class) {
			this.id = (((BASE_ID + IPMessenger.count++) & 0x7FFFFFFF));
		}
	}

	void setOrganizationCommand(long command, long encryptOption, IPMPacket destSpec) {
		assert (command & 0x3L) != 0 || (command & 0x4L) != 0
				|| (command & 0x1L) != 0 || (command & 0x2L) != 0 : command;

		this.command = command;

		if (messenger.getAppPreferences().getRuntime().isAbsence()) {
			this.command |= 0x100L;
		}

		this.command |= 0x200000L;

		this.command |= encryptOption;

		this.command |= 0x1000000L;
		this.command |= 0x8000000L;

		if (this.messenger.isOptionDialup())
			this.command |= 0x10000L;

		if (destSpec != null && destSpec.isUTF8Supported())
			this.command |= 0x800000L;
	}

	void setSendMsgCommand(Message msg, IPMPacket pack) {
		this.command = 0x120L;

		if (msg.isMulticast) {
			this.command |= 0x800L;
		}
		if (pack.isUTF8Supported()) {
			logger.debug("Added UTF-8 option.");
			this.command |= 0x800000L;
			this.command |= 0x1000000L;
		}

		if (msg.hasAttachment()) {
			this.command |= 0x200000L;
		}

		//seal option.
		if (!msg.isOpened) {
			this.command |= 0x100200L;
			if (msg.isPasswordRequired)
				this.command |= 0x8000L;
		}
	}

	boolean isUTF8Supported() {
		return Tool.hasFlag(this.command, 0x1000000L);
	}

	boolean isInlineImageSupported() {
		return Tool.hasFlag(this.command, 0x8000000L);
	}

	private boolean isAttachmentSupported() {
		return Tool.hasFlag(this.command, 0x200000L);
	}

	private boolean isOrganizationCommand() {
		long c = this.getPacketClass();
		if (c == 1L || c == 2L || c == 3L || c == 4L)
			return true;
		return false;
	}

	private boolean hasUtf8Option() {
		if ((this.command & 0x800000L) != 0) {
			return true;
		}
		return false;
	}

	long getPacketClass() {
		return this.command & 0x000000FFL;
	}

	long getOption() {
		return this.command & 0xFFFFFF00L;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("version: ").append(this.version);
		sb.append(", id: ").append(this.id);
		sb.append(", loginName: ").append(this.loginName);
		sb.append(", hostName: ").append(this.hostName);
		sb.append(", command(PacketClass): ").append(Long.toString(getPacketClass(), 16));
		sb.append(", command(Option): ").append(Long.toString(getOption(), 16));
		sb.append(", data: ").append(this.data);
		sb.append(", group: ").append(this.extension);
		return sb.toString();
	}

	Member toMember() {
		//this.data == userName
		assert (this.command & 0x3L) != 0
				|| (this.command & 0x4L) != 0
				|| (this.command & 0x1L) != 0
				|| (this.command & 0x2L) != 0;

		Member member = new Member();

		if (this.data == null || this.data.length() == 0) {
			member.userName = this.loginName;
		} else {
			member.userName = this.data;
		}
		member.osUserName = this.loginName;
		member.computerName = this.hostName;
		member.group = this.extension == null ? "" : this.extension;
		member.setLocation(this.address);
		if ((this.getOption() & 0x100L) != 0) {
			member.isAbsence = true;
		}
		if ((this.getOption() & 0x200000L) != 0) {
			member.canReceiveFile = true;
		}

		member.launchId = messenger.getId();

		return member;
	}

	Message toMessage() {
		assert (this.command & 0x20L) != 0 ||
				(this.command & 0x30L) != 0;

		Message message = new Message();
		if (this.getPacketClass() == 0x20L) {
			message.messageType = 1;
			if ((this.getOption() & 0x2000L) != 0)
				message.setForegroundBlue();
			if ((this.getOption() & 0x200000L) != 0) {
				message.attachments = this.unpackAttachmentInfo(this.extension);
			}
		} else if ((this.getPacketClass() & 0x30L) != 0) {
			message.messageType = 2;
		} else {
			message.messageType = -1;
		}

		message.id = (int) this.id;
		message.setTime(Calendar.getInstance());
		message.computerName = this.hostName;
		message.ipAddress = this.address.getAddress().getHostAddress();
		message.osUserName = this.loginName;
		message.port = this.address.getPort();
		message.userName = this.loginName;
		String msg;
		long option = this.getOption();
		if ((option & 0x400000L) != 0) {
			long parse1 = System.currentTimeMillis();
			msg = messenger.decryptMessage(this.data, this.getEncodingForUTF8OPT());
			long parse2 = System.currentTimeMillis();
			if (logger.isInfoEnabled()) logger.info("Decryption=" + (parse2 - parse1));

			long cap = IPMCipher.getCapability(this.data);
			if (cap == 0) {
				message.encryptMethod = "plain";
			} else if ((cap & 0x60000L) == 0) {
				message.encryptMethod = "RC2/CBC/PKCS5Padding";
			} else {
				message.encryptMethod = "Blowfish/CBC/PKCS5Padding";
			}
		} else {
			msg = this.data;
		}

		//Attachment: insert an object character for each inline image at its position
		if (message.hasAttachment()) {
			Collection atts = message.getInlineAttachments(true);
			if (atts != null && !atts.isEmpty()) {
				StringBuffer sb = new StringBuffer(msg);
				Iterator itr = atts.iterator();
				while (itr.hasNext()) {
					Attachment att = (Attachment) itr.next();
					if (att.position >= 0 && att.position < sb.length()) {
						sb.insert(att.position, '\ufffc');
					} else {
						sb.append('\ufffc');
						att.position = sb.length() - 1;
					}
				}
				msg = sb.toString();
			}
		}

		if (EOL.equals("\r\n")) {
			message.message = Tool.replaceAll(msg, "\n", "\r\n");
		} else if (EOL.equals("\r")) {
			message.message = msg.replace('\n', '\r');
		} else {
			message.message = msg;
		}

		message.protocol = messenger.getProtocol().signature;

		message.launchId = messenger.getId();

		if ((option & 0x200L) != 0) {
			message.initialSealed();
			if ((option & 0x8000L) != 0)
				message.isPasswordRequired = true;
		} else {
			message.initialOpened();
		}

		if ((option & 0x800L) != 0
				|| (option & 0x400L) != 0) {
			message.isMulticast = true;
		}

		return message;
	}

	String getIdentifierLong() {
		StringBuffer sb = new StringBuffer(this.loginName);
		String ipAddress = this.address.getAddress().getHostAddress();
		sb.append("@").append(ipAddress);
		return sb.toString().toUpperCase();
	}

	/**
	 * パケットをバイト列に変換する
	 */
	byte[] getBytes() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.version).append(':');
		sb.append(this.id).append(':');
		RuntimeProperties rp = messenger.getAppPreferences().getRuntime();
		sb.append(rp.getLoginNameEscaped()).append(':');
		sb.append(InetAddressUtils.getHostNameEscaped()).append(':');
		sb.append(this.command).append(':');
		sb.append(this.data);
		if (this.command != 96L
				&& this.command != 98L) {
			sb.append('\0');
		}

		if (this.extension != null && this.extension.length() != 0) {
			assert (this.command & 0x4L) != 0 ||
					(this.command & 0x1L) != 0 ||
					(this.command & 0x3L) != 0 ||
					(this.command & 0x20L) != 0;
			sb.append(this.extension).append('\0');
		}
		try {
			byte[] tmp = sb.toString().getBytes(getEncodingForUTF8OPT());
			if (!this.isOrganizationCommand() || hasUtf8Option()) {
				return tmp;
			} else {
				StringBuffer utf8 = new StringBuffer();
				utf8.append('\n').append("UN:").append(rp.getLoginNameEscaped());
				utf8.append('\n').append("HN:").append(InetAddressUtils.getHostNameEscaped());
				utf8.append('\n').append("NN:").append(this.data);
				utf8.append('\n').append("GN:");
				if (this.extension != null && this.extension.length() != 0) {
					utf8.append(this.extension);
				}
				utf8.append('\n');
				byte[] tmp2 = utf8.toString().getBytes("UTF-8");
				byte[] ret = new byte[tmp.length + tmp2.length];
				System.arraycopy(tmp, 0, ret, 0, tmp.length);
				System.arraycopy(tmp2, 0, ret, tmp.length, tmp2.length);
				return ret;
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("Cannot encode to byte array.", e);
			return null;
		}
	}

	private void unpack(byte[] tmp) throws InvalidDataFormatException {
		//check
		if (tmp == null)
			throw new InvalidDataFormatException("Target data is null.");

		int st = 0, ed = 0;

		//version
		ed = Tool.indexOf(tmp, st, ':');
		if (ed == 1)
			this.version = tmp[st] - '0';

		if (this.version != 1) {
			logger.info("Unsupported packet version. version=" + this.version);
			return;
		}
		st = ed + 1;
		if (tmp.length <= st)
			throw new InvalidDataFormatException(TOO_SHORT, tmp);

		//packet identifier
		ed = Tool.indexOf(tmp, st, ':');
		String str = new String(tmp, st, ed - st);
		try {
			this.id = Long.parseLong(str);
		} catch (NumberFormatException e) {
			throw new InvalidDataFormatException("Invalid packet id.", e, tmp);
		}
		st = ed + 1;
		if (tmp.length <= st)
			throw new InvalidDataFormatException(TOO_SHORT, tmp);

		//login name
		ed = Tool.indexOf(tmp, st, ':');
		int loginSt = st, loginLen = ed - st;
		st = ed + 1;
		if (tmp.length <= st)
			throw new InvalidDataFormatException(TOO_SHORT, tmp);

		//host name
		ed = Tool.indexOf(tmp, st, ':');
		int hostSt = st, hostLen = ed - st;
		st = ed + 1;
		if (tmp.length <= st)
			throw new InvalidDataFormatException(TOO_SHORT, tmp);

		//command
		ed = Tool.indexOf(tmp, st, ':');
		str = new String(tmp, st, ed - st);
		try {
			this.command = Long.parseLong(str);
		} catch (NumberFormatException e) {
			throw new InvalidDataFormatException("Invalid command.", e, tmp);
		}

		//login name and host name, decoded once the command options are known
		String encoding = this.getEncodingForUTF8OPT();
		try {
			this.loginName = new String(tmp, loginSt, loginLen, encoding);
			this.hostName = new String(tmp, hostSt, hostLen, encoding);
			this.hostName = this.hostName.toUpperCase();
		} catch (UnsupportedEncodingException e) {
			throw new InvalidDataFormatException("Cannot get login name or host name.", e, tmp);
		}

		st = ed + 1;
		if (tmp.length <= st)
			return;

		//data part
		ed = Tool.indexOf(tmp, st, '\0');
		try {
			this.data = new String(tmp, st, ed - st, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new InvalidDataFormatException("Cannot get data part.", e, tmp);
		}

		if (this.isOrganizationCommand() && (this.data == null || this.data.length() == 0)) {
			this.data = this.loginName;
		}
		st = ed + 1;
		if (tmp.length <= st)
			return;

		if (tmp[st] != '\n') {
			//extended part
			ed = Tool.indexOf(tmp, st, '\0');
			try {
				this.extension = new String(tmp, st, ed - st, encoding);
			} catch (UnsupportedEncodingException e) {
				throw new InvalidDataFormatException("Cannot decode extention part.", e, tmp);
			}
			st = ed + 1;
			if (tmp.length <= st + 1)
				return;
		}

		//UTF-8 part: login name, host name, nick name and group name
		try {
			if (!Tool.hasFlag(this.command, 0x1000000L)
					|| !this.isOrganizationCommand()
					|| tmp[st] != '\n')
				return;
			st++;
			do {
				ed = Tool.indexOf(tmp, st, ':');
				if (tmp.length == ed)
					throw new InvalidDataFormatException("Invalid UTF-8 part: premature end of key.", tmp);
				String lt = new String(tmp, st, ed - st, "UTF-8");
				st = ed + 1;
				if (tmp.length <= st)
					return;
				ed = Tool.indexOf(tmp, st, '\n');
				String rt = new String(tmp, st, ed - st, "UTF-8");
				if (lt.equals("UN"))
					this.loginName = rt;
				else if (lt.equals("HN"))
					this.hostName = rt;
				else if (lt.equals("NN"))
					this.data = rt;
				else if (lt.equals("GN"))
					this.extension = rt;
				if (tmp.length == ed)
					return;
				st = ed + 1;
			} while (!(st == tmp.length || (tmp[st] == 0 && tmp.length - 1 == st)));
		} catch (UnsupportedEncodingException e) {
			throw new InvalidDataFormatException("UTF-8", e, tmp);
		}
	}

	String getEncodingForUTF8OPT() {
		return IPMessenger.getEncoding(this.hasUtf8Option());
	}

	String getEncodingForCAPUTF8OPT() {
		return IPMessenger.getEncoding(this.isUTF8Supported());
	}

	private ArrayList unpackAttachmentInfo(String tmp) {
		if (tmp == null) return null;

		ArrayList list = new ArrayList();
		ArrayList elements = new ArrayList();
		int i = 0;
		while (i < tmp.length()) {
			if (tmp.charAt(i) == ':') i++;

			elementLoop:
			while (i < tmp.length()) {
				StringBuffer sb = new StringBuffer();
				while (i < tmp.length()) {
					char c = tmp.charAt(i);
					if (c == ':') {
						//"::" in the file name is an escaped colon
						if (elements.size() == 1 && i + 1 < tmp.length() && tmp.charAt(i + 1) == ':') {
							i += 2;
							sb.append(c);
						} else {
							i++;
							elements.add(sb.toString());
							continue elementLoop;
						}
					} else if (c == '\u0007') {
						//end of this attachment
						i++;
						elements.add(sb.toString());
						break elementLoop;
					} else {
						sb.append(c);
						i++;
					}
				}

				elements.add(sb.toString());
			}
			if (elements.size() < 5) {
				logger.warn("Invalid attachment information.");
				return null;
			}
			Attachment att = new Attachment();
			att.name = (String) elements.get(1);
			att.validateName();
			try {
				att.id = Integer.parseInt((String) elements.get(0), 10);
				att.size = Long.parseLong((String) elements.get(2), 16);
				att.lastModified = Long.parseLong((String) elements.get(3), 16);
				long attr = Long.parseLong((String) elements.get(4), 16);
				if ((attr & 0x1L) != 0)
					att.type = 0;
				else if ((attr & 0x2L) != 0)
					att.type = 1;
				else if ((attr & 0x20L) != 0)
					att.type = 3;
				else att.type = -1;
				if ((attr & 0x100L) != 0)
					att.isReadOnly = true;
				if ((attr & 0x1000L) != 0)
					att.isHidden = true;

				//Optional for inline image
				for (int p = 5; p < elements.size(); p++) {
					String str = (String) elements.get(p);
					if (str.startsWith(POS)) {
						try {
							att.position = Integer.parseInt(str.substring(POS.length()), 16);
						} catch (NumberFormatException e) {
							logger.warn("Invalid inline image position.", e);
							return null;
						}
					}
				}
			} catch (NumberFormatException e) {
				logger.warn("Invalid attachment information.", e);
				return null;
			}

			elements.clear();
			list.add(att);
		}

		return list;
	}

	/**
	 * Setup the attachment information of the extension part.
	 * Nothing is set if the destination cannot receive files or the message has no attachment.
	 * @param msg
	 * @param spec
	 */
	void setAttachments(Message msg, IPMPacket spec) {
		//チェック
		if (!spec.isAttachmentSupported()) return;
		if (!msg.hasAttachment()) return;

		boolean inline = spec.isInlineImageSupported();
		StringBuffer sb = new StringBuffer();
		for (Iterator itr = msg.attachments.iterator(); itr.hasNext();) {
			Attachment att = (Attachment) itr.next();
			att.getFileInfo();

			if (att.type == -1)
				continue;
			// Add additional separator if necessary.
			if (sb.length() > 0)
				sb.append(':');
			// Add attachment ID
			sb.append(att.id).append(':');
			// Add file name
			StringBuffer fileName = new StringBuffer(att.name);
			Tool.replaceAll(fileName, ":", "::");
			sb.append(fileName).append(':');
			// Add file size
			sb.append(Long.toHexString(att.size)).append(':');
			// Add file modification time (unix time)
			sb.append(Long.toHexString(att.lastModified / 1000)).append(':');
			//拡張用ビットマップ
			long attribute = 0;
			switch (att.type) {
				case 0 :
					attribute |= 0x1L;
					break;
				case 1 :
					attribute |= 0x2L;
					break;
				case 3 :
					if (inline)
						attribute |= 0x20L;
					else
						attribute |= 0x1L;
					break;
				default :
					break;
			}
			if (att.isReadOnly) attribute |= 0x100L;
			if (att.isHidden) attribute |= 0x1000L;
			sb.append(Long.toHexString(attribute));

			//インライン画像
			if (inline && att.type == 3 && att.position >= 0) {
				sb.append(":8=").append(Integer.toHexString(att.position));
			}

			// Terminate this file entry.
			sb.append(":\u0007");
		}
		this.extension = sb.toString();
	}

	/**
	 * すぐにレスポンスを返すコマンドかどうか
	 */
	boolean isResponseRequired() {
		long packetClass = this.getPacketClass();
		long option = this.getOption();
		if (Tool.hasFlag(option, 0x400L)
				|| Tool.hasFlag(option, 0x2000L))
			return false;

		if (packetClass == 0x20L) {
			return Tool.hasFlag(option, 0x100L);
		} else if (packetClass == 0x30L) {
			return Tool.hasFlag(option, 0x100000L);
		} else
			return false;
	}

	/**
	 * Key of the packet made from the sender address, port and packet id.
	 */
	Long getPacketValue() {
		long result = InetAddressUtils.getAddressValue(this.address.getAddress());
		result += (this.address.getPort() << 16);
		result += this.id;
		return new Long(result);
	}

}
