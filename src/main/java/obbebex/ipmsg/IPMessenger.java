/*
 * Runs one IP Messenger network endpoint behind the Messenger interface. begin loads or creates an
 * RSA key pair, binds a TCP server and a UDP server to the configured address and port, and starts
 * each on its own thread in the given thread group. Member announcements and messages go out
 * through the UDP server, attachment permissions are kept by the TCP server, and a TCP client
 * saves attachments. The package-private notify methods forward events to the ServerListener and
 * to the download listeners. quit sends a departure notice and then shuts the servers down on a
 * timer.
 */
package obbebex.ipmsg;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Task;
import jp.selnolio.tools.Tool;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.ControlCreator;
import obbebex.DownloadListener;
import obbebex.LaunchConfiguration;
import obbebex.LaunchException;
import obbebex.Member;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.Protocol;
import obbebex.SendingResultListener;
import obbebex.ServerListener;
import obbebex.UniqueMember;

public class IPMessenger implements Messenger {

	private final static Logger logger =
		Logger.getLogger(IPMessenger.class);

	private final static MessageMap mm = MessageMap.getMessageMap();

	// Debug mode
	private final static boolean DEBUG = logger.isDebugEnabled();

	// optionのキー
	/** ダイアルアップ用接続オプションのキー */
	private final static String DIALUP = "dialup";
	/** 暗号化しないオプションのキー */
	private final static String USE_PLAIN = "usePlain";
	/** 暗号鍵を毎回生成するオプションのキー */
	private final static String GENERATE_KEY_EACH_TIME = "generateKeyEachTime";
	/** UTF-8でのファイル名送信オプションのキー */
	private final static String SEND_UNICODE_FILENAME = "sendUnicodeFilename";
	/** 添付ファイルの同時ダウンロード数 */
	final static String CONCURRENT_DOWNLOADS = "concurrentDownloads";

	/**
	 * Default charset for message text, read from the message resources; getEncoding falls back to
	 * it whenever the peer is not using UTF-8.
	 */
	final static String ENCODING = mm.get("IPMessenger.encoding");
	final static String ENCODING_UTF8 = "UTF-8";

	private static Protocol protocol = new Protocol();

	// 登録するプロトコル設定
	static {
		// The protocol limits live in one static object, so every instance made by newInstance
		// shares and reports the same values: 30000 for messages and 16 for user names.
		protocol.maxMessageLength = 30000;
		protocol.maxUserNameLength = 16;
		protocol.protocolName = "IP Messenger";
		protocol.signature = "ipmsg";
	}

	// 通し番号
	static int count = 1;

	static {
		// Java 1.5未満ではBouncyCastleをプロバイダに追加する
		if (!Tool.javaVersion1_5_orHigher) {
			// Before Java 1.5 the provider is registered once, when the class loads, so that the
			// RSA, Blowfish and RC2 ciphers requested below can be found; on later versions no
			// provider is added.
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public IPMessenger() {
	}

	public Messenger newInstance() {
		// Each call yields a fresh, unstarted endpoint with no configuration, preferences or
		// listener; these must be set before begin.
		return new IPMessenger();
	}

	// 接続のオプションを設定する
	long getCipherCapability() {
		// Capability bits offered for encryption. Small-key mode returns 0x1001 alone; otherwise
		// 0x20002 is always set and 0x5000 is added when the cipher is unlimited, giving 0x25002.
		// decryptMessage tests against the same masks: 0x20002 & 0x60000 is nonzero, which selects
		// Blowfish, while 0x1001 misses that mask and hits 0xd000, which selects RC2.
		if (pref.useSmallKey()) {
			return 0x1001L;
		} else {
			// ブロック暗号は常に使えるようにしておく。
			long cap = 0x20002L;
			if (pref.getCipherIsUnlimited()) {
				cap |= 0x5000L;
			}
			return cap;
		}
	}

	String decryptMessage(String src, String encoding) {
		// Without a private key, as in plain mode or after key setup failed, the text is passed
		// through unchanged.
		if (privateKey == null) {
			return src;
		}
		long start = 0;
		start = System.currentTimeMillis();
		try {
			// The source is expected as three colon-separated hex fields: capability bits, the
			// RSA-encrypted session key and the encrypted message. A missing field makes nextToken
			// throw, which lands in the catch below.
			StringTokenizer token = new StringTokenizer(src, ":");

			long cap = Long.parseLong(token.nextToken(), 16);
			byte[] keydata = Tool.hexStringToBytes(token.nextToken());
			byte[] msgdata = Tool.hexStringToBytes(token.nextToken());

			// 共通鍵を決定する
			String cipherName;
			String algorithm;
			// The Blowfish mask is tested first, so a capability with bits in both masks decrypts
			// as Blowfish. Example: "25002" parses to 0x25002, and 0x25002 & 0x60000 = 0x20000, so
			// Blowfish is used.
			if ((cap & 0x60000L) != 0) {
				cipherName = "Blowfish/CBC/PKCS5Padding";
				algorithm = "Blowfish";
			} else if ((cap & 0xd000L) != 0) {
				cipherName = "RC2/CBC/PKCS5Padding";
				algorithm = "RC2";
			} else {
				throw new Exception(mm.get("IPMessenger.unsupportedEncryption", new Object[] { Long.toHexString(cap) }));
			}

			// 秘密鍵で共通鍵を復元
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The session key is unwrapped with the RSA private key held in privateKey.
			cipher.init(Cipher.PRIVATE_KEY, privateKey);
			byte[] cKey = cipher.doFinal(keydata);

			// 共通鍵でデータを復元
			cipher = Cipher.getInstance(cipherName);
			// Blowfish and RC2 both use 8-byte blocks, so the IV is a fixed 8-byte array, and the
			// sender has to use the same one for CBC to decode.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			SecretKeySpec sks = new SecretKeySpec(cKey, algorithm);
			cipher.init(Cipher.DECRYPT_MODE, sks, iv);
			byte[] msg = cipher.doFinal(msgdata);

			// NULL終端までを文字列にする
			return new String(msg, 0, Tool.lengthToZero(msg, 0, msg.length), encoding);
		} catch (Exception ex) {
			// Failures never propagate: the exception text, a localized notice and the raw source
			// are returned as the message text instead.
			logger.error(new StringBuffer("Failed to decrypt. src=").append(src).toString(), ex);

			StringBuffer sb = new StringBuffer();
			sb.append(ex.getMessage()).append('\n');
			sb.append(mm.get("IPMessenger.failedToDecrypt")).append('\n');
			sb.append("---\n").append(src);
			return sb.toString();
		} finally {
			// Timing is logged only when debug logging was enabled at class load, because DEBUG is
			// fixed at that point.
			if (DEBUG) {
				long time = System.currentTimeMillis() - start;
				logger.debug(new StringBuffer("decryptMessage(String, String) end. time=").append(time).toString());
			}
		}
	}

	LaunchConfiguration configuration;
	/**
	 * Must be set before begin, since getPort, getBindAddress and every option getter read from
	 * it.
	 */
	public void setConfiguration(LaunchConfiguration conf) {
		configuration = conf;
	}
	/**
	 * Returns null until a configuration has been set.
	 */
	public String getId() {
		if (configuration == null) {
			return null;
		}
		return configuration.getId();
	}

	private AppPreferences pref;

	// 接続ポート関連
	int port = 2425;
	/**
	 * Property key holding the port; getPort falls back to 2425 when the value is absent, not a
	 * number, or outside 1..65535.
	 */
	static final String PORT = "port";
	// バインドするアドレス
	private InetAddress bindAddress = null;
	// サーバー処理実装
	IPMUDPServer udp;
	Thread udpThread;
	IPMTCPServer tcp;
	Thread tcpThread;
	// TCPクライアント処理実装 + ファイルダウンロード処理
	Vector downloadListeners;
	IPMTCPClient tcpClient;

	// タイマー
	Timer timer;

	// 公開鍵と秘密鍵
	PublicKey publicKey;
	/**
	 * Both keys stay null in plain mode, which makes decryptMessage a pass-through.
	 */
	PrivateKey privateKey;
	// 暗号化関連オプション
	private long encryptOption;

	// 開始
	private ThreadGroup threadGroup;
	/**
	 * Keys are prepared first because the UDP server is built with the returned encryption option.
	 * TCP is bound before UDP, and if building or binding UDP fails, the already bound TCP server
	 * is quit before LaunchException is thrown. The threads start only after both binds succeed,
	 * and the TCP client is created last. BindException and SocketException are caught ahead of
	 * IOException because they are its subclasses.
	 */
	public void begin(ThreadGroup gr) throws LaunchException {
		threadGroup = gr;
		encryptOption = generateKeys();

		port = getPort(configuration);
		bindAddress = getBindAddress(configuration);

		try {
			tcp = new IPMTCPServer(this);
			tcp.bind(bindAddress);
		} catch (BindException e) {
			throw new LaunchException(mm.get("IPMessenger.serverAddressIsUnavailable"), e, configuration);
		} catch (SocketException e) {
			throw new LaunchException(mm.get("IPMessenger.underlyingProtocolError"), e, configuration);
		} catch (IOException e) {
			throw new LaunchException(mm.get("IPMessenger.IOException"), e, configuration);
		}

		try {
			udp = new IPMUDPServer(this, encryptOption);
			udp.bind(bindAddress);
		} catch (BindException e) {
			tcp.quit();
			throw new LaunchException(mm.get("IPMessenger.serverAddressIsUnavailable"), e, configuration);
		} catch (SocketException e) {
			tcp.quit();
			throw new LaunchException(mm.get("IPMessenger.underlyingProtocolError"), e, configuration);
		} catch (IOException e) {
			tcp.quit();
			throw new LaunchException(mm.get("IPMessenger.IOException"), e, configuration);
		}

		if (Tool.javaVersion1_5_orHigher) {
			// The timer thread is a daemon, so it does not keep the JVM running; it is named after
			// the port only on Java 1.5 or later.
			timer = new Timer(new StringBuffer("IP Messenger Timer ").append(port).toString(), true);
		} else {
			timer = new Timer(true);
		}

		tcpThread = new Thread(gr, tcp);
		tcpThread.setName(new StringBuffer("IP Messenger TCP ").append(port).toString());
		tcpThread.start();
		udpThread = new Thread(gr, udp);
		udpThread.setName(new StringBuffer("IP Messenger UDP ").append(port).toString());
		udpThread.start();

		tcpClient = new IPMTCPClient(this);
	}

	private int getPort(final LaunchConfiguration conf) {
		String portStr = conf.getProperty(PORT, "2425");
		try {
			// Example: " 8080 " gives 8080 after trim, "70000" and "0" give 2425 through the range
			// check, and "abc" gives 2425 through the exception.
			int value = Integer.parseInt(portStr.trim());
			if (value <= 0 || value > 0xffff) {
				return 2425;
			}
			return value;
		} catch (NumberFormatException e) {
			return 2425;
		}
	}

	private InetAddress getBindAddress(LaunchConfiguration conf) {
		// The configured number is resolved to a local interface address by InetAddressUtils.
		int addrNumber = conf.getBindAddress();
		return InetAddressUtils.getLocalAddress(addrNumber);
	}

	// 終了
	public void quit() {
		// The departure notice goes out while the UDP server is still running, and shutdown is
		// deferred 800 ms on the timer so the notice is sent before the servers stop. The caller
		// then blocks until the UDP thread ends.
		udp.sendDelete();

		Task.schedule(timer, new QuitTask(), 800); // 800ms waiting.

		try {
			udpThread.join();
		} catch (InterruptedException e) {
			logger.error(e);
		}
	}

	/**
	 * Runs on the timer thread. It stops both servers, releases the TCP client's threads, waits
	 * for the UDP thread and then cancels the timer it runs on, so this is the last task that
	 * timer executes.
	 */
	private class QuitTask implements Runnable {
		public void run() {
			udp.quit();
			tcp.quit();
			tcpClient.releaseThreads();

			try {
				udpThread.join();
			} catch (InterruptedException e) {
				logger.error("Interrupted while waiting for UDP thread", e);
			}
			timer.cancel();
		}
	}

	public void setAppPreferences(AppPreferences pref) {
		this.pref = pref;
	}

	AppPreferences getAppPreferences() {
		return pref;
	}

	// メッセージを別スレッドで送信する
	private class SendMessage extends Thread {
		/**
		 * Sending runs on its own thread in the endpoint's thread group, so sendMessage returns at
		 * once and the result reaches the caller only through the listener.
		 */
		Message message;
		UniqueMember[] dest;
		SendingResultListener listener;

		SendMessage(Message message,
		UniqueMember[] dest, SendingResultListener listener) {
			super(IPMessenger.this.getThreadGroup(), "IPMessenger$SendMessage");
			this.message = message;
			this.dest = dest;
			this.listener = listener;
		}
		public void run() {
			udp.sendMessage(message, dest, listener);
		}
	}

	public boolean getAlive() {
		// True only when both servers exist, meaning begin got past binding, and each one reports
		// itself alive.
		if (udp == null || tcp == null) {
			return false;
		}
		if (!udp.getAlive() || !tcp.getAlive()) {
			return false;
		}
		return true;
	}

	// ServerListener
	private ServerListener serverListener;
	/**
	 * The notify methods below call this listener without a null check, so it must be set before
	 * any of them is called.
	 */
	public void setServerListener(ServerListener listener) {
		serverListener = listener;
	}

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
		// Updates are reported through addMember, the same call that is used for a new member.
		serverListener.addMember(member);
	}


	public void sendRegister() {
		udp.sendRegister();
	}

	public void sendFind(boolean addOnly) {
		udp.sendFind(addOnly);
	}

	public void sendRename() {
		udp.sendUpdate();
	}

	public void sendAbsenceMode(boolean isAbsence) {
		udp.sendUpdate();
	}

	// 送信
	public void sendMessage(
		Message message,
		UniqueMember[] destinations,
		SendingResultListener listener) {
		// A new thread is created for each call; see SendMessage.
		SendMessage send = new SendMessage(message, destinations, listener);
		send.start();
	}

	public void sendOpenNotice(Message message) {
		udp.sendOpenNotice(message);
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void createConfigControl(ControlCreator creator) {
		// Each control key matches a property that this class reads. The port spinner allows
		// 1..65535 with default 2425, matching getPort's fallback, and the unicode filename box
		// starts checked, matching the default in isOptionSendUnicodeFilename.
		creator.createCheckBox(DIALUP,
			mm.get("IPMessenger.dialupConnection.label"), false);
		creator.createLabel(
			mm.get("IPMessenger.dialupConnectionDesc.label"));
		creator.createSeparator();
		creator.createSpinner(PORT, mm.get("IPMessenger.portNumber.label"), 2425, true, 1, 65535, 1);
		creator.createLabel(mm.get("IPMessenger.portNumberDesc.label"));
		creator.createSeparator();
		// Concurrent downloads range from 1 to 4, with a default of 2.
		creator.createSpinner(CONCURRENT_DOWNLOADS, mm.get("IPMessenger.concurrentDownloads"), 2, true, 1, 4, 1);
		creator.createCheckBox(GENERATE_KEY_EACH_TIME,
			mm.get("IPMessenger.generateNewKeyAtEachLaunch"), false);
		creator.createLabel(
			mm.get("IPMessenger.generateNewKeyAtEachLaunchDesc"));
		creator.createCheckBox(USE_PLAIN,
			mm.get("IPMessenger.doNotEncrypt.label"), false);
		creator.createSeparator();
		creator.createCheckBox(SEND_UNICODE_FILENAME,
			mm.get("IPMessenger.sendUnicodeFileName"), true);
		creator.createLabel(
			mm.get("IPMessenger.sendUnicodeFileNameDesc"));
		creator.createSeparator();
		creator.createLabel(
			mm.get("IPMessenger.ipmsgURL"));
	}

	public void addDownloadListener(DownloadListener listener) {
		// The list is created on first use, so the notifiers treat a null list as having no
		// listeners.
		if (downloadListeners == null) {
			downloadListeners = new Vector();
		}
		downloadListeners.add(listener);
	}

	public void removeDownloadListener(DownloadListener listener) {
		assert downloadListeners != null;
		downloadListeners.remove(listener);
	}

	/**
	 * Attachment permissions on the TCP server are keyed by packet id: addDownloadPermission
	 * registers a list of attachments under an id, and this removes it.
	 */
	void releaseAttachment(long packetId) {
		tcp.removePermission(packetId);
	}

	void addDownloadPermission(long packetId, List attachments) {
		tcp.addPermission(packetId, attachments);
	}

	public void saveAttachment(Message message, Attachment attachment, File dest) {
		// The destination must be an absolute path. Whether the transfer uses UTF-8 is decided by
		// the UDP server from the member the message came from.
		assert dest.isAbsolute();

		boolean utf8 = udp.isMessageFromUTF8Member(message);
		tcpClient.saveAttachment(message, attachment, dest, utf8);
	}

	public void cancelSavingAttachment(Attachment attachment) {
		tcpClient.cancelSavingAttachment(attachment);
	}

	public void releaseAttachments(Message message) {
		udp.releaseAttachments(message);
	}

	void notifyDownloadListenerToAdd(Attachment attachment) {
		// Each notifier first sets the attachment's status code, then calls the attachment's own
		// listener, then every registered listener. The loop holds the Vector's lock, the same
		// lock its add and remove use, so the list cannot change during iteration.
		attachment.status = -1L;
		if (attachment.listener != null) {
			attachment.listener.onAdd(this, attachment);
		}
		if (downloadListeners == null) {
			return;
		}
		synchronized (downloadListeners) {
			for (Iterator itr = downloadListeners.iterator(); itr.hasNext(); ) {
				DownloadListener listener = (DownloadListener)itr.next();
				listener.onAdd(this, attachment);
			}
		}
	}
	void notifyDownloadListenerToConnect(Attachment attachment) {
		attachment.status = 0L;
		if (attachment.listener != null) {
			attachment.listener.onConnect(attachment);
		}
		if (downloadListeners == null) {
			return;
		}
		synchronized (downloadListeners) {
			for (Iterator itr = downloadListeners.iterator(); itr.hasNext(); ) {
				DownloadListener listener = (DownloadListener)itr.next();
				listener.onConnect(attachment);
			}
		}
	}
	void notifyDownloadListenerToFinish(Attachment attachment, String localPath) {
		attachment.status = -4L;
		// Finishing records where the file was saved and drops the cached tooltip along with
		// setting the status.
		attachment.localPath = localPath;
		attachment.setToolTipCache(null);
		if (attachment.listener != null) {
			attachment.listener.onFinished(attachment);
		}
		if (downloadListeners == null) {
			return;
		}
		synchronized (downloadListeners) {
			for (Iterator itr = downloadListeners.iterator(); itr.hasNext(); ) {
				DownloadListener listener = (DownloadListener)itr.next();
				listener.onFinished(attachment);
			}
		}
	}

	void notifyDownloadListenerToAbort(Attachment attachment, String localPath, String reason) {
		// Abort and suspend also store the local path supplied by the caller, together with the
		// status code.
		attachment.status = -5L;
		attachment.localPath = localPath;
		if (attachment.listener != null) {
			attachment.listener.onAbort(attachment, reason);
		}
		if (downloadListeners == null) {
			return;
		}
		synchronized (downloadListeners) {
			for (Iterator itr = downloadListeners.iterator(); itr.hasNext(); ) {
				DownloadListener listener = (DownloadListener)itr.next();
				listener.onAbort(attachment, reason);
			}
		}
	}

	void notifyDownloadListenerToSuspend(Attachment attachment, String localPath) {
		attachment.status = -2L;
		attachment.localPath = localPath;
		if (DEBUG) logger.debug("notifyDownloadListenerToSuspend");
		if (attachment.listener != null) {
			attachment.listener.onSuspend(attachment);
		}
		if (downloadListeners == null) {
			return;
		}
		synchronized (downloadListeners) {
			for (Iterator itr = downloadListeners.iterator(); itr.hasNext(); ) {
				DownloadListener listener = (DownloadListener)itr.next();
				listener.onSuspend(attachment);
			}
		}
	}

	public int getMessageLength(String message) {
		// Length is counted in bytes of ENCODING, not in characters; null text, empty text and an
		// unsupported encoding all give 0. Example: three characters that encode to two bytes each
		// count as 6.
		if (message == null || message.length() == 0) {
			return 0;
		}
		try {
			return message.getBytes(ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			logger.error(new StringBuffer("Cannot get byte length of message. encoding=").append(ENCODING).toString(), e);
			return 0;
		}
	}

	ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public void getStatusMessage(UniqueMember member) {
	}

	public InetSocketAddress[] getTcpBindAddress(LaunchConfiguration conf)
	throws UnknownHostException {
		// TCP and UDP use the same address and port, so both methods return the same
		// single-element array built by getAddressAndPort.
		return getAddressAndPort(conf);
	}
	public InetSocketAddress[] getUdpBindAddress(LaunchConfiguration conf) throws UnknownHostException {
		return getAddressAndPort(conf);
	}

	private InetSocketAddress[] getAddressAndPort(LaunchConfiguration conf) {
		// Uses the same parsing as begin, so the reported address and port match what begin binds.
		int port = getPort(conf);
		InetAddress addr = getBindAddress(conf);
		InetSocketAddress[] addrs = new InetSocketAddress[1];
		addrs[0] = new InetSocketAddress(addr, port);
		return addrs;
	}

	static String getEncoding(boolean utf8) {
		// true gives UTF-8; false gives the resource-defined ENCODING.
		return utf8 ? ENCODING_UTF8 : ENCODING;
	}

	boolean isOptionDialup() {
		// Options are read from the configuration's properties on each call. They default to
		// false, except the unicode filename option, which defaults to true.
		Properties prop = configuration.getProperties();
		return PropertiesUtils.getBoolean(prop, DIALUP, false);
	}

	boolean isOptionUsePlain() {
		Properties prop = configuration.getProperties();
		return PropertiesUtils.getBoolean(prop, USE_PLAIN, false);
	}

	private boolean isOptionGenerateKeyEachTime() {
		Properties prop = configuration.getProperties();
		return PropertiesUtils.getBoolean(prop, GENERATE_KEY_EACH_TIME, false);
	}

	boolean isOptionSendUnicodeFilename() {
		Properties prop = configuration.getProperties();
		return PropertiesUtils.getBoolean(prop, SEND_UNICODE_FILENAME, true);
	}

	// =====================================
	// 暗号鍵関連
	// =====================================

	private long generateKeys() {
		// 暗号オプションが使用しないになっていたら生成しない
		if (isOptionUsePlain()) {
			// Plain mode leaves both keys null and reports 0 as the encryption option.
			return 0;
		}

		// Stored keys are reused unless a new key per launch is requested. A restore that throws
		// or returns 0 falls through to generating a fresh pair.
		try {
			if (!isOptionGenerateKeyEachTime()) {
				long result = restoreRSAKeys();
				if (result != 0) {
					return result;
				}
			}
		} catch (Exception e) {
			logger.warn("Exception occurred while restoring key. Keys will be generated.", e);
		}

		try {
			// 鍵の生成
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// Small-key mode generates 512-bit keys; otherwise the keys are 1024-bit.
			if (pref.useSmallKey()) {
				kpg.initialize(512);
			} else {
				kpg.initialize(1024);
			}
			KeyPair kp = kpg.generateKeyPair();
			publicKey = kp.getPublic();
			privateKey = kp.getPrivate();

			// 保存
			String pub = IPMCipher.makeRSAPublicKeyString((RSAPublicKey)publicKey);
			String pri = IPMCipher.makeRSAPrivateKeyString((RSAPrivateKey)privateKey);
			configuration.setProperty("publicKey", pub);
			configuration.setProperty("privateKey", pri);
			configuration.save();

			logger.info("Keys were generated.");
			// 0x400000 is returned whenever keys were set up, whether generated or restored, and
			// is passed to the UDP server as its encryption option.
			return 0x400000L;
		} catch (Exception e) {
			// Failures are logged and answered with 0 instead of aborting the launch.
			logger.warn("Exception occurred while generating keys.", e);
			// サイレントに抑える
			return 0;
		}
	}

	private long restoreRSAKeys()
		throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Both stored strings are needed; if either is missing, 0 is returned and the caller
		// generates a new pair.
		String pub = configuration.getProperty("publicKey", null);
		String pri = configuration.getProperty("privateKey", null);

		if (pub == null || pri == null) {
			// どちらかないのでムリ
			return 0;
		}

		// 512bit RSA暗号キー利用の設定の時は、それより大きなキーかチェックする。
		if (pref.useSmallKey()) {
			// In small-key mode, a stored private key string longer than 257 characters is
			// rejected by returning 0, so generateKeys replaces it with a new 512-bit pair.
			if (pri.length() > 257) {
				return 0;
			}
		}

		// 鍵生成ファクトリ取得
		KeyFactory kf = KeyFactory.getInstance("RSA");

		// 公開鍵の復元
		RSAPublicKeySpec pubspec = IPMCipher.makePublicKeySpec(pub);
		// Malformed stored strings make the key factory throw; generateKeys catches that and
		// generates new keys.
		publicKey = kf.generatePublic(pubspec);

		// 秘密鍵の復元
		RSAPrivateKeySpec privspec = IPMCipher.makePrivateKeySpec(pri);
		privateKey = kf.generatePrivate(privspec);

		logger.info("Keys were restored.");

		return 0x400000L;
	}
}
