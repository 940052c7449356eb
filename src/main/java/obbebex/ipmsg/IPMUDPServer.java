package obbebex.ipmsg;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Task;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.Destination;
import obbebex.InvalidDataFormatException;
import obbebex.Message;
import obbebex.RuntimeProperties;
import obbebex.SendingResultListener;
import obbebex.UniqueMember;

/**
 * Socket server which communicates with other IP Messenger clients. It sends
 * messages or updates the member list.
 * 
 * <p>IPメッセンジャーネットワークのUDPサーバクラス。
 * メッセージの送信・ホストリストの更新、外部からの要求への応答、
 * 受信したメッセージのメッセンジャーへの通知を行う。</p>
 */
public class IPMUDPServer implements Runnable {
	/** ロガー */
	private static final Logger logger = Logger.getLogger(IPMUDPServer.class);

	/** このクラスに関するログを出力するか */
	private static final boolean DEBUG = logger.isDebugEnabled();

	/** メッセージマップ */
	private static final MessageMap messageMap = MessageMap.getMessageMap();

	/** ソケットがアライブ状態か */
	private volatile boolean isAlive;

	/** ソケット データグラムソケットクラス */
	private DatagramSocket socket = null;

	/** チェックリスト */
	private HashMap checkList = new HashMap();

	/** チェックリストの大きさの上限 */
	private static final int MAX_SEND_THREAD = 4;

	/** 重複リスト */
	private LinkedList duplicationList = new LinkedList();

	/** IPMessenger */
	private IPMessenger messenger;

	/** メンバーリスト */
	private HashMap members;

	/** ダイアルアップ対応のメンバーリスト */
	private HashMap dialup;

	/** 公開鍵リスト */
	private HashMap publicKeys;

	/** 暗号化オプションの値（0の場合は暗号化しない） */
	private long encryptOption;

	/** 最大メッセージ長 65535から19を引いた値 */
	private static final int MAX_MESSAGE_LENGTH = 65516;

	/** 自分の公開鍵文字列のキャッシュ */
	private String publicKeyCache;

	/** 小さな公開鍵を使うか */
	private boolean useSmallKey;

	/**
	 * コンストラクタ
	 * 
	 * @param _messenger IPMessenger
	 * @param _encryptOption 暗号化オプション
	 */
	IPMUDPServer(IPMessenger _messenger, long _encryptOption) {
		messenger = _messenger;
		encryptOption = _encryptOption;
		members = new HashMap();
		dialup = new HashMap();
		publicKeys = new HashMap();
		useSmallKey = messenger.getAppPreferences().useSmallKey();

		if (!messenger.isOptionUsePlain()) {
			StringBuffer sb = new StringBuffer();
			long cap = this.messenger.getCipherCapability();
			sb.append(Long.toString(cap, 0x10).toUpperCase());
			sb.append(':');
			RSAPublicKey publicKey = (RSAPublicKey) this.messenger.publicKey;
			sb.append(IPMCipher.makeRSAPublicKeyString(publicKey));

			publicKeyCache = sb.toString();
		}
	}

	/**
	 * ソケットがアライブかどうか返す
	 * 
	 * @return ソケットがアライブならtrue
	 */
	synchronized boolean getAlive() {
		return isAlive;
	}

	/**
	 * ソケットを終了する
	 */
	void quit() {
		isAlive = false;
		close();
	}

	public void run() {
		// データ受信用バイト配列
		byte[] buffer = new byte[MAX_MESSAGE_LENGTH];
		// 受信用データグラムパケット作成
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// 解析メッソド呼び出しループ
		try {
			while (isAlive) {
				try {
					socket.receive(packet);
				} catch (IOException e) {
					if (isAlive == true) {
						logger.error("IO exception occurred while receiving or waiting.", e);
						messenger.notifyError(messageMap.get("IPMUDPServer.ioExceptionOccurred"), e);
						continue;
					} else {
						return;
					}
				}
				// 自分自身からのパケットを除外
				if (messenger.configuration.acceptSelfBroadcast() == false && InetAddressUtils.isLocalAddress(packet.getAddress())) {
					if (DEBUG) {
						logger.debug("Packet from local address is blocked.");
					}
					continue;
				}

				// 受信パケットからIPMPacketに変換
				byte[] buffer2 = new byte[packet.getLength()];
				System.arraycopy(buffer, 0, buffer2, 0, buffer2.length);
				InetSocketAddress source = new InetSocketAddress(packet.getAddress(), packet.getPort());
				if (DEBUG) {
					logger.debug(new StringBuffer("Received: source=").append(source).append(",data=").append(Tool.escapeControl(buffer2)).toString());
				}
				IPMPacket pack;

				try {
					pack = new IPMPacket(messenger, buffer2, source);
				} catch (InvalidDataFormatException e) {
					logger.warn("Invalid packet data.", e);
					continue;
				}

				dispatchCommand(pack);
			}
			return;
		} finally {
			isAlive = false;
			close();
		}
	}

	/**
	 * ソケットを閉じる
	 */
	private void close() {
		if (socket != null && socket.isClosed() == false) {
			if (socket instanceof MulticastSocket) {
				MulticastSocket sock = (MulticastSocket) socket;
				try {
					sock.leaveGroup(InetAddress.getByName("ff02::1"));
				} catch (IOException e) {
					logger.error("Exception occurred while leaving multicast group.", e);
				}
			}
			socket.close();
		}
	}

	/**
	 * 指定のアドレスにソケットをバインドする(IPv6の場合はマルチキャストグループにjoinする)
	 * 
	 * @param bindAddress バインドするアドレス
	 * @throws BindException バインド失敗
	 * @throws SocketException ソケット例外
	 * @throws IOException IOエラー
	 */
	void bind(InetAddress bindAddress) throws BindException, SocketException, IOException {
		switch (InetAddressUtils.getIpVersion(bindAddress)) {
		case 6:
			InetSocketAddress addr = new InetSocketAddress(bindAddress, messenger.port);

			MulticastSocket multicastSocket = new MulticastSocket(addr);
			multicastSocket.joinGroup(InetAddress.getByName("ff02::1"));
			socket = multicastSocket;
			break;
		default:
			socket = new DatagramSocket(messenger.port, bindAddress);
		}
		isAlive = true;

		logger.info(new StringBuffer("bind: addr=").append(bindAddress).append(", port=").append(messenger.port).toString());
	}

	/**
	 * 受信したパケットが重複しているか判定する
	 * 
	 * 最近受信したパケットと比較して2重受信を防ぐ
	 * 
	 * @param _pack <code>IPMPacket</code>
	 * @return 受信済みかどうか
	 */
	private boolean isDuplicationPacket(IPMPacket _pack) {
		int count;
		synchronized (members) {
			count = members.size();
		}
		Long id = _pack.getPacketValue();

		synchronized (duplicationList) {
			if (duplicationList.contains(id)) {
				return true;
			}

			duplicationList.addFirst(id);

			while (duplicationList.size() > Math.max(20, count * 3)) {
				duplicationList.removeLast();
			}

			return false;
		}
	}

	/**
	 * 受信したパケットを元にコマンドを切り分ける メンバーを追加して、更新
	 * 
	 * @param _pack <code>IPMPacket</code>
	 * @return 重複により無視した場合はfalse。それ以外はtrue。
	 */
	private boolean dispatchCommand(IPMPacket _pack) {
		if (_pack.version != 1) {
			// 未サポートバージョン
			return true;
		}

		boolean duplication = isDuplicationPacket(_pack);
		boolean responseRequired = _pack.isResponseRequired();

		if (responseRequired == false && duplication) {
			return false;
		}

		String key = _pack.getIdentifierLong();

		switch ((int) _pack.getPacketClass()) {
		case 1: // BR_ENTRY
			sendReply(_pack);
			dispatchANSENTRY(key, _pack);
			break;
		case 2: // BR_EXIT
			dispatchBR_EXIT(key, _pack);
			break;
		case 3: // ANSENTRY
			dispatchANSENTRY(key, _pack);
			break;
		case 4: // BR_ABSENCE
			dispatchBR_ABSENCE(key, _pack);
			break;
		case 32: // SENDMSG
			dispatchSENDMSG(key, _pack, duplication);
			break;
		case 33: // RECVMSG
		case 50: // ANSREADMSG
			Sender send;
			synchronized (checkList) {
				send = (Sender) checkList.get(_pack.data);
			}
			if (send != null) {
				send.setVerified();
			}
			break;
		case 48: // READMSG
			dispatchREADMSG(key, _pack, duplication);
			break;
		case 49: // DELMSG
			dispatchDELMSG(_pack);
			break;
		case 19: // ANSLIST
			dispatchANSLIST(key, _pack);
			break;
		case 114: // GETPUBKEY
			dispatchGETPUBKEY(_pack);
			break;
		case 115: // ANSPUBKEY
			dispatchANSPUBKEY(key, _pack);
			break;
		case 64: // GETINFO
			dispatchGETINFO(_pack);
			break;
		case 80: // GETABSENCEINFO
			dispatchGETABSENCEINFO(_pack);
			break;
		case 81: // SENDABSENCEINFO
			dispatchSENDABSENCEINFO(_pack);
			break;
		case 97: // RELEASEFILES
			dispatchRELEASEFILES(_pack);
			break;
		case 0:
		case 18:
		case 65:
			// 未サポート
			break;
		default:
			logger.error(new StringBuffer("Unsupported command:").append(_pack.getPacketClass()).toString());
			break;
		}
		return true;
	}

	/**
	 * リリースファイルの内容を判別し、attachmentの削除を行う
	 * 
	 * @param pack
	 */
	private void dispatchRELEASEFILES(IPMPacket pack) {
		long id;

		try {
			id = Long.parseLong(pack.data);
		} catch (NumberFormatException e) {
			return; // 不明なパケット
		}

		messenger.releaseAttachment(id);
	}

	/**
	 * ANSLISTコマンドの条件分岐
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信データ
	 */
	private void dispatchANSLIST(String key, IPMPacket _pack) {
		String[] elements = Tool.split(_pack.data, '\u0007', 0);

		// 要素数が9以上かつ要素数が7の倍数+3であること
		if (elements.length < 9 || (elements.length - 2) % 7 != 1) {
			logger.warn(new StringBuffer("ANSLIST is short: ").append(elements.length).toString());
			return;
		}

		int next;
		int count;

		try {
			next = Integer.parseInt(elements[0].trim());
			count = Integer.parseInt(elements[1].trim());
		} catch (NumberFormatException e) {
			logger.warn("ANSLIST: Next index or number of hosts is invalid.", e);
			return; // 不正な次回インデックスまたはホスト数
		}

		if (count != (elements.length - 2) / 7) {
			logger.warn(new StringBuffer("count: ").append(count).toString());
			return;
		}

		InetAddress[] localAddresses = InetAddressUtils.getLocalAddresses();

		for (int i = 0; i < count; i++) {
			IPMPacket member = new IPMPacket(messenger);

			member.loginName = elements[2 + 7 * i];
			member.hostName = elements[2 + 7 * i + 1];

			int membersPort;

			try {
				member.command = Long.parseLong(elements[2 + 7 * i + 2]);
				membersPort = Integer.parseInt(elements[2 + 7 * i + 4]);
			} catch (NumberFormatException e) {
				continue;
			}

			membersPort = Tool.exchangeEndian(membersPort);

			try {
				String addrStr = elements[2 + 7 * i + 3];

				if (addrStr == null || addrStr.length() == 0) {
					continue;
				}

				InetAddress iaddr = InetAddress.getByName(addrStr);

				if (InetAddressUtils.isLocalAddressCached(iaddr, localAddresses)) {
					continue;
				}

				member.address = new InetSocketAddress(iaddr, membersPort);
			} catch (UnknownHostException e) {
				continue;
			}

			if (!_pack.hostName.equals(member.hostName) || _pack.address.getPort() != membersPort) {
				if (!elements[2 + 7 * i + 5].equals("\b")) {
					member.data = elements[2 + 7 * i + 5];
				} else {
					member.data = member.loginName;
				}

				if (!elements[2 + 7 * i + 6].equals("\b")) {
					member.extension = elements[2 + 7 * i + 6];
				}

				dispatchANSENTRY(member.getIdentifierLong(), member);
			}
		}

		if (next > 0) {
			// 次回あり
			IPMPacket nextPack = new IPMPacket(messenger);
			nextPack.command = 18L;
			nextPack.data = Integer.toString(next);
			nextPack.setPacketNumber();

			try {
				sendRaw(nextPack.getBytes(), _pack.address);
			} catch (IOException e) {
				logger.error("Exception occurred while sending request of GETLIST.", e);
			}
		}
	}

	/**
	 * GETINFOコマンドに対する応答
	 * 
	 * @param _pack
	 */
	private void dispatchGETINFO(IPMPacket _pack) {
		IPMPacket info = new IPMPacket(messenger);
		info.command = 65L;
		info.data = new StringBuffer("Obbebex ").append(Version.getVersionText()).append(" (Build ").append(Version.getBuildNumber()).append(")").toString();
		info.setPacketNumber();

		try {
			sendRaw(info.getBytes(), _pack.address);
		} catch (IOException e) {
			logger.error("Exception occurred during responding GETINFO.", e);
		}
	}

	/**
	 * GETABSENCEINFOコマンドに対する応答
	 * 
	 * @param _pack
	 */
	private void dispatchGETABSENCEINFO(IPMPacket _pack) {
		IPMPacket info = new IPMPacket(messenger);
		info.command = 81L;
		info.setPacketNumber();

		AppPreferences pref = messenger.getAppPreferences();
		RuntimeProperties rp = pref.getRuntime();

		if (rp.isAbsence()) {
			info.data = rp.getAbsenceMessage();
			info.convertReturnCode();
		} else {
			info.data = messageMap.get("IPMUDPServer.iAmHere");
		}

		try {
			sendRaw(info.getBytes(), _pack.address);
		} catch (IOException e) {
			logger.error("Exception occurred while sending absent message.", e);
		}
	}

	/**
	 * SENDABSENCEINFOコマンドに対する応答（何もしない）
	 * 
	 * @param _pack
	 */
	private void dispatchSENDABSENCEINFO(IPMPacket _pack) {
	}

	/**
	 * GETPUBKEYコマンドに対する応答
	 * 
	 * @param _pack
	 */
	private void dispatchGETPUBKEY(IPMPacket _pack) {
		if (publicKeyCache == null) {
			// 暗号化無効
			return;
		}

		IPMPacket info = new IPMPacket(messenger);
		info.command = 115L;
		info.setPacketNumber();
		info.data = publicKeyCache;

		try {
			sendRaw(info.getBytes(), _pack.address);
		} catch (IOException e) {
			logger.error("Exception occurred while sending public key.", e);
		}
	}

	/**
	 * ANSPUBKEYコマンドへの応答
	 * 
	 * @param key キー
	 * @param _pack 受信データ
	 */
	private void dispatchANSPUBKEY(String key, IPMPacket _pack) {
		IPMCipher cipher;

		try {
			cipher = new IPMCipher(key, _pack.data);
			synchronized (publicKeys) {
				publicKeys.put(key, cipher);
			}
		} catch (Exception e) {
			logger.error("Exception occurred while processing received public key.", e);
			return;
		}

		MessageSender sender;
		synchronized (checkList) {
			sender = (MessageSender) checkList.get(key);
		}

		if (sender != null) {
			sender.setPublicKey(cipher);
		}

	}

	/**
	 * sealed message
	 * 
	 * @param _pack <code>IPMPacket</code>
	 */
	private void dispatchDELMSG(IPMPacket _pack) {
		// TODO sealed message処理未対応
		logger.info(new StringBuffer("Sealed message got dumped: ").append(_pack).toString());
	}

	/**
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信したメッセージデータ
	 */
	private void dispatchREADMSG(String key, IPMPacket _pack, boolean duplication) {
		sendArrivalNotification(_pack, 50L);

		if (duplication) {
			return;
		}

		Message msg = _pack.toMessage();
		IPMPacket ipmp;

		synchronized (members) {
			ipmp = (IPMPacket) members.get(key);
		}

		if (ipmp != null && ipmp.data != null) {
			msg.userName = ipmp.data;
		}

		messenger.notifyOpenNotice(msg);
	}

	/**
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信したメッセージデータ
	 */
	private void dispatchSENDMSG(String key, IPMPacket _pack, boolean duplication) {
		sendArrivalNotification(_pack, 33L);

		if (duplication) {
			return;
		}

		Message msg = _pack.toMessage();
		msg.messageClass = 3;

		IPMPacket ipmp;

		synchronized (members) {
			ipmp = (IPMPacket) members.get(key);
		}

		if (ipmp != null && ipmp.data != null) {
			msg.userName = ipmp.data;
		}

		messenger.notifyMessage(msg);

		AppPreferences pref = messenger.getAppPreferences();
		RuntimeProperties rp = pref.getRuntime();

		if (!rp.isAbsence() || (_pack.command & 0x2000L) != 0) {
			return;
		}

		IPMPacket absenceMessage = new IPMPacket(messenger);
		absenceMessage.setPacketNumber();
		absenceMessage.setUserGroupName();
		absenceMessage.command = 0x2020L;
		absenceMessage.data = rp.getAbsenceMessage();
		absenceMessage.convertReturnCode();

		try {
			sendRaw(absenceMessage.getBytes(), _pack.address);
		} catch (IOException e) {
			logger.error("Cannot reply absent message automatically.", e);
		}
	}

	private void sendArrivalNotification(IPMPacket _pack, long command) {
		if (_pack.isResponseRequired()) {
			IPMPacket checkPacket = new IPMPacket(messenger);
			checkPacket.command = command;
			checkPacket.data = Long.toString(_pack.id);
			checkPacket.setPacketNumber();

			try {
				sendRaw(checkPacket.getBytes(), _pack.address);
			} catch (IOException e) {
				logger.error("Cannot send arrival notification.", e);
			}
		}
	}

	/**
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信したメッセージデータ
	 */
	private void dispatchBR_ABSENCE(String key, IPMPacket _pack) {
		synchronized (members) {
			members.put(key, _pack);
		}

		// ダイアルアップオプション
		if ((_pack.command & 0x10000L) != 0) {
			synchronized (dialup) {
				dialup.put(key, _pack.address);
			}
		}

		messenger.notifyUpdateMember(_pack.toMember());
	}

	/**
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信したメッセージデータ
	 */
	private void dispatchANSENTRY(String key, IPMPacket _pack) {
		synchronized (members) {
			if (members.containsKey(key)) {
				return;
			}
			members.put(key, _pack);
		}

		// ダイアルアップオプション
		if ((_pack.command & 0x10000L) != 0) {
			synchronized (dialup) {
				dialup.put(key, _pack.address);
			}
		}

		messenger.notifyAddMember(_pack.toMember());
	}

	/**
	 * 
	 * @param key ユニークな識別ID
	 * @param _pack 受信したメッセージデータ
	 */
	private void dispatchBR_EXIT(String key, IPMPacket _pack) {
		synchronized (members) {
			if (!members.containsKey(key)) {
				return;
			}
			members.remove(key);
		}
		synchronized (dialup) {
			dialup.remove(key);
		}
		synchronized (publicKeys) {
			publicKeys.remove(key);
		}

		messenger.notifyDeleteMember(_pack.toMember());
	}

	/**
	 * ブロードキャスト先（ダイアルアップのメンバーを含む）を取得
	 * 
	 * @return InetSocketAddressの配列
	 */
	private InetSocketAddress[] getBroadcastAddresses() {
		AppPreferences pref = messenger.getAppPreferences();

		InetSocketAddress[] addrs = messenger.configuration.getBroadcastAddresses(pref, (InetSocketAddress) socket.getLocalSocketAddress());

		InetSocketAddress[] result;

		synchronized (dialup) { // dialupの変更を阻止
			result = new InetSocketAddress[addrs.length + dialup.size()];

			System.arraycopy(addrs, 0, result, 0, addrs.length);

			if (!dialup.isEmpty()) {
				int i = addrs.length;

				Iterator itr = dialup.values().iterator();

				while (itr.hasNext()) {
					result[i] = (InetSocketAddress) itr.next();
					i++;
				}
			}
		}

		return result;
	}
	
	/**
	 * 組織化パケットを指定の間隔で順にブロードキャストする
	 * 
	 * @param commands IPMessengerコマンド
	 * @param delays 送信間隔
	 */
	private void sendOrganizationPacket(long[] commands, long[] delays) {
		Task.schedule(messenger.timer, new SendOrganizationPacketTask(commands, delays), delays[0]);
	}

	private class SendOrganizationPacketTask implements Runnable {
		private int count;

		private InetSocketAddress[] addrs;

		private IPMPacket packet;

		private final long[] commands;
		private final long[] delays;

		public SendOrganizationPacketTask(long[] commands, long[] delays) {
			this.commands = commands;
			this.delays = delays;
		}

		public void run() {
			try {
				switch (count) {
				case 0:
					addrs = getBroadcastAddresses();
					packet = new IPMPacket(messenger);
					packet.setUserGroupName();
					//$FALL-THROUGH$
				default:
					break;
				}
	
				packet.setOrganizationCommand(commands[count], encryptOption, null);
	
				for (int i = 0; i < addrs.length; i++) {
					try {
						packet.setPacketNumber();
						byte[] rawData = packet.getBytes();
						sendRaw(rawData, addrs[i]);
					} catch (IOException e) {
						logger.error("Failed to send organizing command.", e);
					}
				}
	
				count ++;
	
				if (count < delays.length) {
					Task.schedule(messenger.timer, this, delays[count]);
				}
			} catch (Exception e) {
				logger.error("Exception occurred while sending organization packet.", e);
			}
		}

	}
		


	/**
	 * 添付ファイルの解放を送信元に通知する
	 * 
	 * @param message メッセージ
	 */
	void releaseAttachments(Message message) {
		if (message.hasAttachment() == false) {
			logger.warn("No file is attached on this message.");
			return;
		} 

		InetSocketAddress addr = new InetSocketAddress(message.ipAddress, message.port);

		IPMPacket pack = new IPMPacket(messenger);
		pack.command = 97L;
		pack.setPacketNumber();
		pack.data = Integer.toString(message.id);
		byte[] rawData = pack.getBytes();

		try {
			sendRaw(rawData, addr);
		} catch (IOException e) {
			logger.error("Failed to send the destruction notification of attachment.", e);
		}
	}

	private void sendRaw(byte[] rawData, InetSocketAddress addr) throws IOException {
		if (DEBUG) {
			String s = new StringBuffer("Sending packet:dest=").append(addr.toString()).toString();
			s += new StringBuffer(", data=").append(Tool.escapeControl(rawData)).toString();
			logger.debug(s);
		}

		DatagramPacket packet = new DatagramPacket(rawData, rawData.length, addr);
		socket.send(packet);
	}

	/**
	 * Sends messages.
	 * 
	 * @param msg message
	 * @param dest destination members
	 * @param listener sending result listener
	 */
	void sendMessage(Message msg, UniqueMember[] dest, SendingResultListener listener) {
		if (msg.hasAttachment()) {
			List attachments = msg.attachments;

			for (int i = 0; i < attachments.size(); i++) {
				Attachment att = (Attachment) attachments.get(i);
				att.id = i;
			}
		}

		for (int i = 0; i < dest.length; i++) {
			MessageSender sender = new MessageSender(msg, dest[i], listener);
			sender.send();
		}
	}

	/**
	 * boolean value that represents utf8OPT enable(true)/disable(false)
	 * 
	 * @return true if the sender of the message supports UTF-8
	 */
	boolean isMessageFromUTF8Member(Message message) {
		String id = message.getIdentifierLong();
		IPMPacket packet;
		synchronized (members) {
			packet = (IPMPacket) members.get(id);
		}

		if (packet != null) {
			return packet.isUTF8Supported();
		} else {
			return false;
		}
	}

	/**
	 * Message sender.
	 * 
	 * There are three tasks to do before sending message. 1) overwrite
	 * destination information by something more precise. 2) acquire public key
	 * for encryption. 3) encrypt message body.
	 */
	private class MessageSender implements Runnable, Sender {
		/** 受信確認を受け取ったかどうか */
		private boolean notified;

		/** メッセージ */
		private Message msg;

		/** ホストユーザ */
		private UniqueMember dest;

		/** 送信結果リスナー */
		private SendingResultListener listener;

		/** 公開鍵から作成したIPMCipherオブジェクト */
		private IPMCipher cipher;

		/** 最大試行回数 */
		private static final int limit = 2;

		/** パケット送信後の待機時間(ms) */
		private static final long timeout = 2500;

		/**
		 * コンストラクタ
		 * 
		 * @param msg 送信するメッセージ
		 * @param dest 送信先
		 * @param listener 送信結果リスナー
		 */
		MessageSender(Message msg, UniqueMember dest, SendingResultListener listener) {
			this.msg = msg;
			this.dest = dest;
			this.listener = listener;
		}

		/**
		 * Creates thread and sends message.
		 */
		void send() {
			Thread th = new Thread(messenger.getThreadGroup(), this, "IPMUDPServer$MessageSender");
			th.start();
		}

		/**
		 * 送信先メンバーのキーを取得する
		 * 
		 * @return 送信先が判明した場合は、そのキー。判明しなかった場合はnull。
		 */
		private String getDestId() {
			String destId = dest.getIdentifierLong();

			synchronized (members) {
				if (!members.containsKey(destId)) {
					return null;
				}

				return destId;
			}
		}

		/**
		 * 送信先メンバーを取得する
		 * 
		 * @param destId 送信先のキー
		 * @return 送信先
		 * @throws UnknownHostException
		 */
		private IPMPacket getMember(String destId) throws UnknownHostException {
			IPMPacket member;
			synchronized (members) {
				member = (IPMPacket) members.get(destId);
			}

			if (member == null) {
				// 保持していない場合、送信先として与えられた情報を用いる
				member = new IPMPacket(messenger);
				member.address = new InetSocketAddress(InetAddress.getByName(dest.getComputerName()), messenger.port);

			}
			return member;
		}

		/**
		 * 相手の公開鍵を取得する
		 * 
		 * @param destId 送信先へのキー
		 * @param address 送信先アドレス
		 * @throws IOException IOエラー
		 * @throws InterruptedException 中断
		 */
		private void getPublicKey(String destId, InetSocketAddress address) throws IOException, InterruptedException {
			synchronized (publicKeys) {
				cipher = (IPMCipher) publicKeys.get(destId);
			}

			if (cipher != null) {
				return;
			}

			IPMPacket getPubkeyPacket = new IPMPacket(messenger);
			getPubkeyPacket.loginName = msg.osUserName;
			getPubkeyPacket.hostName = msg.computerName;
			getPubkeyPacket.command = 114L;
			getPubkeyPacket.setPacketNumber();
			String capability = Long.toString(messenger.getCipherCapability(), 0x10).toUpperCase();
			getPubkeyPacket.data = capability;

			byte[] rawData = getPubkeyPacket.getBytes();

			String key = destId;
			try {
				addSendThread(key, this);

				for (int i = 0; i < 5; i++) {
					sendRaw(rawData, address);

					synchronized (this) {
						wait(timeout);

						if (notified) {
							notified = false;
							logger.info("Got public key.");
							return;
						}
					}
				}
			} finally {
				removeSendThread(key);
			}

			logger.info("Failed to get public key.");
			cipher = null;
		}

		private void resolveDestination() {
			if (dest.getIpAddress() == null) {
				// IPアドレスが未設定の場合は名前解決してメンバーに登録する
				try {
					InetAddress addr = InetAddress.getByName(dest.getComputerName());
					dest.setIpAddress(addr.getHostAddress());

					IPMPacket pack = new IPMPacket(messenger);
					pack.address = new InetSocketAddress(dest.getIpAddress(),
							messenger.port);
					pack.hostName = dest.getComputerName();
					pack.loginName = dest.getOsUserName();
					pack.data = dest.getUserName();

					synchronized (members) {
						members.put(dest.getIdentifierLong(), pack);
					}
				} catch (UnknownHostException e) {
				}
			}
		}

		public void run() {
			resolveDestination();
			
			String destId = getDestId();

			if (destId == null) {
				if (DEBUG) {
					synchronized (members) {
						logger.debug(new StringBuffer(String.valueOf(dest.getIdentifierLong())).append(" is not recognized. members=").append(members).toString());
					}
				}
				String str = messageMap.get("IPMUDPServer.isNotRecognized", new Object[] { dest.getUserName() });
				listener.onSendResult(createDestination(dest, false), new Exception(str));
				return;
			}

			IPMPacket member;

			try {
				member = getMember(destId);
			} catch (UnknownHostException e) {
				listener.onSendResult(createDestination(dest, false), e);
				return;
			}

			if (DEBUG) {
				logger.debug(new StringBuffer("Selected member: ").append(member).toString());
			}

			// 暗号化オプション
			if (encryptOption != 0 && (member.getOption() & 0x400000L) != 0) {
				try {
					getPublicKey(destId, member.address);
				} catch (Exception e) {
					logger.error("Exception occurred while getting public key.", e);
					listener.onSendResult(createDestination(dest, false), e);
					cipher = null;
					return;
				}
			}

			IPMPacket pack = new IPMPacket(messenger, msg);
			pack.setSendMsgCommand(msg, member);
			pack.setAttachments(msg, member);

			if (encryptOption != 0 && cipher != null && (member.command & 0x400000L) != 0) {
				boolean useRC2 = messenger.getAppPreferences().getCipherIsUnlimited();
				String encrypted = cipher.encrypt(pack.data, pack.getEncodingForUTF8OPT(), useRC2, useSmallKey);

				if (!encrypted.equals(pack.data)) {
					pack.command |= 0x400000L;
					pack.data = encrypted;
					logger.info("Encrypt successful.");
				} else {
					logger.warn("Failed to encrypt.");
				}
			} else {
				logger.info("No encryption.");
			}

			pack.setPacketNumber();

			if (msg.hasAttachment()) {
				messenger.addDownloadPermission(pack.id, (List) msg.attachments.clone());
			}

			String packetId = getKey(pack);
			addSendThread(packetId, this);

			byte[] rawData = pack.getBytes();

			if (DEBUG) {
				logger.debug(new StringBuffer("send data:").append(Tool.escapeControl(rawData)).toString());
			}

			try {
				synchronized (this) {
					for (int i = 0; i < limit; i++) {
						sendRaw(rawData, member.address);

						wait(timeout);

						if (notified) {
							if (listener != null) {
								listener.onSendResult(createDestination(dest, true), null);
							}
							return;
						}
					}
				}

				throw new Exception(messageMap.get("IPMUDPServer.failedToSendMessage", new Object[] { member.address }));
			} catch (Exception e) {
				logger.error("Failed to send message.", e); //$NON-NLS-1$
				// Release attachments if failed to send.
				if ((pack.command & 0x200000L) != 0) {
					messenger.releaseAttachment(pack.id);
				}

				if (listener != null) {
					listener.onSendResult(createDestination(dest, false), e);
				}
			} finally {
				removeSendThread(packetId);
			}
		}

		String getKey(IPMPacket packet) {
			return Long.toString(packet.id);
		}

		public synchronized void setVerified() {
			notified = true;
			notify();
		}

		synchronized void setPublicKey(IPMCipher cipher) {
			this.cipher = cipher;
			notified = true;
			notify();
		}
	}
	
	private static String getIdentifierLong(Message msg) {
		StringBuffer sb = new StringBuffer();
		sb.append(msg.osUserName).append('@').append(msg.ipAddress);
		return sb.toString().toUpperCase();
	}

	/**
	 * メッセージの開封通知を送信する
	 * 
	 * @param message 開封したメッセージ
	 */
	void sendOpenNotice(Message message) {
		IPMPacket pack = new IPMPacket(messenger);
		pack.setPacketNumber();
		pack.data = Integer.toString(message.id);
		pack.command = 0x100030L;

		String key = getIdentifierLong(message);

		IPMPacket info;

		synchronized (members) {
			info = (IPMPacket) members.get(key);

			if (info == null) {
				logger.warn(new StringBuffer("Destination of open notification is not recognized. key=").append(key).toString());
				return;
			}
		}

		OpenNoticeSender sender = new OpenNoticeSender(pack, info.address, null, null);
		sender.send();
	}

	/**
	 * BR_ENTRYに対する返信
	 * 
	 * @param _pack <code>IPMPacket</code>
	 */
	private void sendReply(IPMPacket _pack) {
		int count;

		synchronized (members) {
			count = members.size();
		}

		long delay;

		if (count < 50) {
			delay = (long) (1023 * Math.random());
		} else if (count < 300) {
			delay = (long) (2047 * Math.random());
		} else {
			delay = (long) (4095 * Math.random());
		}

		Task.schedule(messenger.timer, new SendReplyPacketTask(_pack), delay);
	}

	private class SendReplyPacketTask implements Runnable {
		private final IPMPacket dest;

		public SendReplyPacketTask(IPMPacket dest) {
			this.dest = dest;
		}

		public void run() {
			IPMPacket data = new IPMPacket(messenger);
			data.setOrganizationCommand(3L, encryptOption, dest);
			data.setUserGroupName();
			data.setPacketNumber();

			try {
				byte[] rawData = data.getBytes();
				sendRaw(rawData, dest.address);
			} catch (IOException e) {
				logger.warn("Reply failed.", e);
			}
		}
	}

	/**
	 * 初回接続で、自分のPC情報をブロードキャストする
	 */
	void sendRegister() {
		long[] commands ={ 0, 2, 2, 1, 1
		};
		long[] delays ={ 0, 500, 500, 500, 5000
		};
		sendOrganizationPacket(commands, delays);
	}

	/**
	 * 終了の場合呼び出し
	 */
	void sendDelete() {
		long[] commands ={ 2, 2
		};
		long[] delays ={ 0, 500
		};
		sendOrganizationPacket(commands, delays);
	}

	void sendUpdate() {
		long[] commands ={ 4 
		};
		long[] delays ={ 0 
		};
		sendOrganizationPacket(commands, delays);
	}

	/**
	 * メンバーを検索するためにブロードキャストする
	 * 
	 * @param addOnly 追加のみか否か
	 */
	void sendFind(boolean addOnly) {
		if (!addOnly) {
			synchronized (members) {
				members.clear();
			}

			synchronized (dialup) {
				dialup.clear();
			}

			synchronized (publicKeys) {
				publicKeys.clear();
			}
		}
		
		long[] commands ={ 0, 1, 1
		};
		long[] delays ={ 0,500,5000
		};

		sendOrganizationPacket(commands, delays);
	}



	/**
	 * チェックリストに送信スレッドを登録する（上限を超えている場合は空くまで待つ）
	 * 
	 * @param _key <code>IPMPacket</code>に含まれる一意のキー
	 * @param _send 呼び出し元の送信スレッド
	 */
	private void addSendThread(String _key, Sender _send) {
		synchronized (checkList) {
			while (checkList.size() >= MAX_SEND_THREAD) {
				try {
					checkList.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			checkList.put(_key, _send);
		}
	}

	/**
	 * 待ち状態にあるチェックリストのスレッドを削除して、スレッド終了を待ち状態のスレッドに教える
	 * 
	 * @param _key キー,<code>IPMPacket</code>に含まれる一意のキー
	 */
	private void removeSendThread(String _key) {
		synchronized (checkList) {
			checkList.remove(_key);
			checkList.notify();
		}
	}

	/**
	 * Thread to send open notice.
	 */
	private class OpenNoticeSender implements Runnable, Sender {
		/** 受信確認を受け取ったかどうか */
		private boolean notified;

		private IPMPacket packet;

		private InetSocketAddress address;

		private UniqueMember dest;

		private SendingResultListener listener;

		/** 最大試行回数 */
		private static final int limit = 2;

		/** パケット送信後の待機時間(ms) */
		private static final long timeout = 2500;

		/**
		 * コンストラクタ
		 * 
		 * @param packet パケット
		 * @param addr 送信先アドレス
		 * @param dest 送信先
		 * @param listener 送信結果リスナー
		 */
		OpenNoticeSender(IPMPacket packet, InetSocketAddress addr, UniqueMember dest, SendingResultListener listener) {
			this.packet = packet;
			this.address = addr;
			this.dest = dest;
			this.listener = listener;

			assert this.packet.id != 0;
		}

		String getKey() {
			return Long.toString(packet.id);
		}

		void send() {
			Thread th = new Thread(messenger.getThreadGroup(), this, "IPMUDPServer$OpenNoticeSender");
			th.start();
		}

		public void run() {
			String packetId = getKey();

			addSendThread(packetId, this);

			byte[] rawData = packet.getBytes();
			try {
				synchronized (this) {
					for (int i = 0; i < limit; i++) {
						sendRaw(rawData, address);

						wait(timeout);

						if (notified) {
							if (listener != null) {
								listener.onSendResult(createDestination(dest, true), null);
							}
							return;
						}
					}
				}

				throw new Exception(messageMap.get("IPMUDPServer.failedToSendOpenNotification", new Object[] { address }));
			} catch (Exception e) {
				logger.error("Failed to send open notification.", e); //$NON-NLS-1$

				if (listener != null) {
					listener.onSendResult(createDestination(dest, false), e);
				}
			} finally {
				removeSendThread(packetId);
			}
		}

		public synchronized void setVerified() {
			notified = true;
			notify();
		}
	}

	private Destination createDestination(UniqueMember dest, boolean result) {
		String launchId = messenger.configuration.getId();
		return new Destination(launchId, dest.getOsUserName(), dest.getComputerName(), dest.getUserName(), dest.getIpAddress(), 0, result);
	}

	private interface Sender {
		public void setVerified();
	}

}
