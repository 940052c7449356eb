/*
 * Implements the Messenger interface for the Petarou protocol. begin binds a PetaTCPServer and a
 * PetaUDPServer to the configured local address and runs each on its own named thread; the servers
 * report back to the ServerListener through the package-private notify methods. Chat messages and
 * open notices are encoded by makeData into fixed-size Windows-31J byte records and written over a
 * short-lived TCP connection by sendRaw. Member lookup, discovery, registration and rename go
 * through the UDP server, and message IDs come from a counter stored in the LaunchConfiguration.
 */
package obbebex.petarou;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.WindowsDirectoryResolver;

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
import obbebex.SendingResultListener;
import obbebex.ServerListener;
import obbebex.UniqueMember;

/**
 * PetarouのMessengerです。
 * サーバースレッドをこのクラスが起動します。
 */
public class PetaMessenger implements Messenger {
	/**
	 * Charset for every text field written into outgoing records and for getMessageLength.
	 */
	static final String ENCODING = "Windows-31J";
	private static final String CHARACTER = "character";
	/**
	 * Used when the configuration has no character property, and always the first entry of the
	 * character combo box.
	 */
	private static final String DEFAULT_CHARACTER = "DEFAULT.EPM";
	private static final String EXPRESSION = "expression"; 
	private static final Logger logger = Logger.getLogger(PetaMessenger.class);
	/** メッセージのトランスレータ。 */
	private static final MessageMap mm = MessageMap.getMessageMap();
	private AppPreferences pref;
	/**
	 * Must be set through setConfiguration before begin, sending or createConfigControl's
	 * counter-dependent paths; begin, Send and getNextMessageCount read it directly.
	 */
	LaunchConfiguration configuration;
	private static Protocol protocol;
	/**
	 * Set by begin; while null, the record builders take the IP text and host name from the local
	 * machine instead.
	 */
	InetAddress bindAddress;
	private PetaTCPServer tcp;
	private Thread tcpThread;
	private PetaUDPServer udp;
	private Thread udpThread;
	private ServerListener serverListener;
	/**
	 * Configuration key holding the last message ID handed out, as decimal text.
	 */
	private static final String PETA_MESSAGE_COUNT = "peta.messageCount";
	static {
		protocol = new Protocol();
		protocol.maxMessageLength = 1024;
		protocol.maxUserNameLength = 16;
		protocol.protocolName = mm.get("PetaMessenger.protocolName");
		protocol.signature = "peta";
	}
	/**
	 * このクラスのインスタンスを作成します。
	 */
	public PetaMessenger(){
	}
	/**
	 * {@inheritDoc}
	 */
	public Messenger newInstance() {
		return new PetaMessenger();
	}
	/**
	 * 設定をセットします。
	 */
	public void setAppPreferences(AppPreferences pref){
		this.pref = pref;
	}
	AppPreferences getAppPreferences(){
		return pref;
	}
	/**
	 * このオブジェクトを構成するプロパティファイルをセットします。
	 */
	public void setConfiguration(LaunchConfiguration conf) {
		this.configuration = conf;
	}
	/**
	 * LaunchConfigurationのIDを返します。
	 * @return ID。LaunchConfigurationが未設定の場合はnull。
	 */
	public String getId(){
		if (configuration == null) return null;
		return configuration.getId();
	}
	public boolean getAlive(){
		// Both servers are null before begin, so the messenger counts as alive only after begin
		// created them and both report alive.
		if (udp == null || tcp == null) return false; 
		if (tcp.getAlive() && udp.getAlive()) return true;
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setServerListener(ServerListener listener) {
		serverListener = listener;
	}
	
	void notifyError(String message, Throwable t){
		// serverListener must be set before the servers call these methods.
		serverListener.onError(message, t);
	}
	void notifyMessage(Message message){
		serverListener.onMessage(message);
	}
	void notifyOpenNotice(Message message){
		serverListener.onOpenNotice(message);
	}
	void notifyDeleteMember(Member member){
		serverListener.deleteMember(member);
	}
	void notifyAddMember(Member member){
		serverListener.addMember(member);
	}
	/**
	 * LaunchConfigurationで指定されたバインド先のIPアドレスを取得します。
	 */
	private InetAddress getBindAddress(LaunchConfiguration conf){
		int bindAddressNumber = conf.getBindAddress();
		return InetAddressUtils.getLocalAddress(bindAddressNumber);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void begin(ThreadGroup gr) throws LaunchException {
		// bindAddress is assigned before the servers are constructed with this instance, so it is
		// already in place when they run.
		bindAddress = getBindAddress(configuration);
		boolean result = false;
		try{
			tcp = new PetaTCPServer(this);
			tcp.bind();
			udp = new PetaUDPServer(this);
			udp.bind();
			result = true;
		} catch (BindException e) {
			throw new LaunchException(
					mm.get("PetaMessenger.serverAddressIsUnavailable"), e, configuration);
		} catch (SocketException e) {
			throw new LaunchException(
					mm.get("PetaMessenger.underlyingProtocolError"), e, configuration);
		} catch (IOException e) {
			throw new LaunchException(
					mm.get("PetaMessenger.IOException"), e, configuration);
		} finally {
			// result stays false whenever an exception leaves the try, so whichever server was
			// already created is closed and no half-bound pair remains.
			if (!result) {
				if (tcp != null) tcp.quit();
				if (udp != null) udp.quit();
			}
		}
		// The threads start only after both binds succeeded, and both join the caller's
		// ThreadGroup.
		tcpThread = new Thread(gr, tcp);
		tcpThread.setName("Petarou TCP");
		tcpThread.start();
		udpThread = new Thread(gr, udp);
		udpThread.setName("Petarou UDP");
		udpThread.start();
	}
	/**
	 * {@inheritDoc}
	 */
	public void quit() {
		// The delete announcement is sent while the UDP socket is still open, so it must come
		// before the servers stop.
		udp.sendDelete();
		tcp.quit();
		udp.quit();
	}
	/**
	 * {@inheritDoc}
	 */
	public Protocol getProtocol() {
		return protocol;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void sendFind(boolean addOnly) {
		udp.sendFind(addOnly);
	}
	/**
	 * {@inheritDoc}
	 */
	public void sendRegister() {
		udp.sendRegister();
	}
	/**
	 * {@inheritDoc}
	 */
	public void sendRename() {
		udp.sendRename();
	}
	/**
	 * 何もしません。
	 */
	public void sendAbsenceMode(boolean isAbsence) {
	}
	/**
	 * {@inheritDoc}
	 * 別スレッドで送信します。
	 */
	public void sendMessage(Message message, UniqueMember[] destinations, SendingResultListener listener) {
		// Each call gets its own thread, so this returns at once; results arrive later through
		// listener.onSendResult, one call per destination.
		Send send = new Send(message, destinations, listener);
		Thread th = new Thread(send);
		th.start();
	}
	/**
	 * メッセージに新しいIDを付けてtoに送信します。
	 */
	void sendMessage(Message message, InetSocketAddress to) throws IOException {
		// The passed message gets a new ID, replacing any earlier one.
		message.id = getNextMessageCount();
		byte[] buffer = makeData(message);
		sendRaw(to, buffer);
	}

	/**
	 * Sends one message to each destination in order; a failure for one destination is reported
	 * and the loop continues with the next.
	 */
	private class Send implements Runnable{
		Message message;
		UniqueMember[] dest;
		SendingResultListener listener;
		Send(Message message, UniqueMember[] destinations, SendingResultListener listener){
			this.message = message;
			this.dest = destinations;
			this.listener = listener;
		}
		public void run() {
			for (int i = 0; i < dest.length; i++){
				InetSocketAddress addr = null;
				try {
					// A new ID is taken for each destination, so each recipient sees a different
					// ID and message.id ends up holding the last one.
					message.id = getNextMessageCount();
					byte[] buffer = makeData(message);
					// An address known to the UDP server is preferred; its port is replaced by
					// 39377, the same port getTcpBindAddress binds.
					addr = udp.getIPAddress(dest[i].getIdentifier());
					if (addr == null){
						// Unknown member: the computer name is resolved by DNS and the IP is
						// stored on the destination so the result record carries it.
						InetAddress iaddr = InetAddress.getByName(dest[i].getComputerName()); 
						dest[i].setIpAddress(iaddr.getHostAddress());
						addr = new InetSocketAddress(iaddr, 39377);
					}else{
						addr = new InetSocketAddress(addr.getAddress(), 39377);
					}
					sendRaw(addr, buffer);
					// Success record; the final flag is true here and false in the failure branch,
					// and the error passed with it is null.
					Destination d = new Destination(
							configuration.getId(),
							dest[i].getOsUserName(),
							dest[i].getComputerName(),
							dest[i].getUserName(),
							dest[i].getIpAddress(),
							0,
							true);
					listener.onSendResult(d, null);
				} catch (Exception e) {
					logger.warn(new StringBuffer("Failed to send.").append(addr).toString(), e);
					Destination d = new Destination(
							configuration.getId(),
							dest[i].getOsUserName(),
							dest[i].getComputerName(),
							dest[i].getUserName(),
							dest[i].getIpAddress(),
							0,
							false);
					listener.onSendResult(d, e);
				}
			}
		}
	}
	/**
	 * synchronized so concurrent Send threads cannot read the same stored value and hand out one
	 * ID twice. Example: stored "41" gives 42 and stores "42"; a missing key reads "0" and gives
	 * 1; at Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
	 */
	private synchronized int getNextMessageCount(){
		try{
			int result = Integer.parseInt(configuration.getProperty(PETA_MESSAGE_COUNT, "0"));
			result++;
			configuration.setProperty(PETA_MESSAGE_COUNT, Integer.toString(result));
			return result;
		}catch(NumberFormatException e){
			// 数値になっていない場合は始めからやり直す。
			configuration.setProperty(PETA_MESSAGE_COUNT, "1");
			return 1;
		}
	}
	/**
	 * メッセージをaddrにバイナリ形式で送信します。
	 * @param addr 送信先のInetSocketAddressです。nullを指定すると何も行いません。
	 * @param rawData 送信データもしくはnull。
	 * @throws IOException ソケットへの接続時に発生した例外です。ソケットの解放は行われます。
	 */
	private void sendRaw(InetSocketAddress addr, byte[] rawData) throws IOException{
		if (addr == null) return;
		if (rawData == null) return;
		Socket sock = null;
		OutputStream os = null;
		try{
			logger.info(new StringBuffer("Sending packet: addr=").append(addr).toString());
			sock = new Socket();
			// タイムアウト時間を設定する
			sock.connect(addr, 5000);
			// The data is written in one call with no reply read, and the stream is closed before
			// the socket.
			try{
				os = sock.getOutputStream();
				os.write(rawData);
			}finally{
				if (os != null) os.close();
			}
		} finally{
			if (sock != null) sock.close();
		}

	}
	/**
	 * {@inheritDoc}
	 */
	public void sendOpenNotice(Message message){
		// Only members the UDP server still lists as alive get an open notice; for anyone else the
		// method returns without sending.
		if (!udp.isAliveMember(message.getIdentifier())) return;
		// The notice carries just type 2 and the received message's ID; makeData encodes any type
		// other than 1 as an open notice.
		Message msg = new Message();
		msg.messageType = 2;
		msg.id = message.id;
		byte[] buffer = makeData(msg);
		try {
			// The notice goes to the address and port recorded on the received message, not to the
			// fixed port 39377.
			InetSocketAddress addr = new InetSocketAddress(message.getAddress(), message.port);
			sendRaw(addr, buffer);
			logger.info(new StringBuffer("Sent open notice.").append(msg.id).toString());
		}catch (IOException e){
			logger.error("Failed to send open notice.", e);
		}
	}
	/**
	 * Type 1 is a chat message; every other type is encoded as an open notice.
	 */
	private byte[] makeData(Message msg){
		byte[] result = (byte[]) null;
		if (msg.messageType == 1){
			result = makeMessageData(msg);
		}else{
			result = makeOpenNoticeData(msg);
		}
		return result;
	}
	/*
	 * 開封通知のバイナリデータを作成する。
	 */
	private byte[] makeOpenNoticeData(Message msg){
		// The record is 0x13b (315) bytes and starts zero-filled, so unused space in each field
		// stays 0. Layout: type at 0, little-endian ID at 4, user name at 8, IP text at 0x29,
		// upper-cased host name at 0x3a.
		byte[] result = new byte[0x013b];

		result[0] = 0x02;
		// IDのセット
		System.arraycopy(intToLittleEndianByte(msg.id), 0, result, 4, 4);

		try{
			// ユーザアカウントのセット
			byte[] buffer = pref.getUserName().getBytes(ENCODING);
			System.arraycopy(buffer, 0, result, 8, buffer.length);
			// IPアドレスのセット
			if (bindAddress != null){
				buffer = bindAddress.getHostAddress().getBytes(ENCODING);
			}else{
				buffer = InetAddress.getLocalHost().getHostAddress().getBytes(ENCODING);
			}
			System.arraycopy(buffer, 0, result, 0x29, buffer.length);
			// マシン名のセット
			if (bindAddress != null){
				buffer = bindAddress.getHostName().toUpperCase().getBytes(ENCODING);
			}else{
				buffer = InetAddress.getLocalHost().getHostName().toUpperCase().getBytes(ENCODING); 
			}
			System.arraycopy(buffer, 0, result, 0x3a, buffer.length);
		} catch (UnsupportedEncodingException e) {
			logger.error("Charactor encoding \"Windows-31J\" is not supported on this computer.");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return result;
	}
	/*
	 * 送信するためのバイナリデータを作成する。
	 */
	private byte[] makeMessageData(Message msg){
		// The record is 0x667 (1639) bytes and starts zero-filled. Offsets: type 0, ID 4,
		// character file name 8, user name 0x109, IP text 0x12a, host name 0x13b, timestamp 0x23c,
		// body 0x25d, RGB color 0x65f to 0x661, expression 0x663.
		byte[] result = new byte[0x667];
		byte[] buffer = (byte[]) null;
		result[0] = 0x01;
		// IDのセット
		System.arraycopy(intToLittleEndianByte(msg.id), 0, result, 4, 4);
		try {
			// キャラクタ名のセット
			buffer = configuration.getProperty(CHARACTER, DEFAULT_CHARACTER).getBytes(ENCODING);
			System.arraycopy(buffer, 0, result, 8, buffer.length);
			// ユーザアカウントのセット
			buffer = pref.getUserName().getBytes(ENCODING);
			System.arraycopy(buffer, 0, result, 0x109, buffer.length);
			// IPアドレスのセット
			if (bindAddress != null){
				buffer = bindAddress.getHostAddress().getBytes(ENCODING);
			}else{
				// With no bind address, InetAddressUtils.getLocalAddress(0) supplies the IP text.
				InetAddress addr = InetAddressUtils.getLocalAddress(0);
				buffer = addr.getHostAddress().getBytes(ENCODING);
			}
			System.arraycopy(buffer, 0, result, 0x12a, buffer.length);
			// マシン名のセット
			if (bindAddress != null){
				// The bound address's host name is upper-cased; the fallback name from
				// InetAddressUtils is written as returned.
				buffer = bindAddress.getHostName().toUpperCase().getBytes(ENCODING);
			}else{
				String name = InetAddressUtils.getHostName();
				// If the name is null, buffer still holds the IP bytes from the step before, and
				// those go into the name field.
				if (name != null) buffer = name.getBytes(ENCODING);
			}
			System.arraycopy(buffer, 0, result, 0x13b, buffer.length);
			// 日付のセット
			Calendar calendar = new GregorianCalendar();
			// A 19-character local timestamp in the dateToString format.
			buffer = dateToString(calendar).getBytes(ENCODING);
			System.arraycopy(buffer, 0, result, 0x23c, buffer.length);
			// 本文のセット
			StringBuffer sb = new StringBuffer(msg.message);
			// Line endings become CRLF: CRLF and lone CR are first turned into LF, then every LF
			// into CRLF, so a\rb\nc becomes a\r\nb\r\nc.
			Tool.replaceAll(sb, "\r\n", "\n");
			Tool.replaceAll(sb, "\r", "\n");
			Tool.replaceAll(sb, "\n", "\r\n");
			buffer = sb.toString().getBytes(ENCODING);
			// The body is cut at 0x400 (1024) bytes, ending at 0x65d, before the color bytes; a
			// cut can fall between the two bytes of a double-byte Windows-31J character.
			if (buffer.length > 0x400){
				System.arraycopy(buffer, 0, result, 0x25d, 0x400);
			}else{
				System.arraycopy(buffer, 0, result, 0x25d, buffer.length);
			}
			// 色のセット
			if (msg.color != null){
				// Only the low 8 bits of each component are kept; with a null color all three
				// bytes stay 0.
				result[0x65f] = (byte) msg.color[0];
				result[0x660] = (byte) msg.color[1];
				result[0x661] = (byte) msg.color[2];
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("Charactor encoding \"Windows-31J\" is not supported on this computer.");
		}
		// 表情のセット
		result[0x663] = (byte) (configuration.getProperty(EXPRESSION, "0").charAt(0) - '0');
		return result;
	}

	/**
	 * 日付をフォーマット「yyyy/MM/dd HH:mm:ss」のテキストに変換します。
	 * @return 日付の文字列。
	 */
	public static String dateToString(Calendar c){
		// A new formatter on each call keeps concurrent Send threads from sharing one
		// SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return f.format(c.getTime());
	}
	/**
	 * intをリトルエンディアン形式のbyteの配列に格納します。
	 * @param integer 格納するint値。
	 * @return リトルエンディアン形式の配列。
	 */
	public static byte[] intToLittleEndianByte(int integer){
		byte[] result = new byte[4];
		// Least significant byte first: 0x12345678 gives 0x78, 0x56, 0x34, 0x12; byteValue keeps
		// only the low 8 bits of each shifted value.
		result[0] = new Integer(integer).byteValue();
		result[1] = new Integer(integer >>> 8).byteValue();
		result[2] = new Integer(integer >>> 16).byteValue();
		result[3] = new Integer(integer >>> 24).byteValue();
		return result;
	}
	/**
	 * {@inheritDoc}
	 */
	public void createConfigControl(ControlCreator creator) {
		// Labels and exValues are parallel: entry n shows the nth label and stores "n" under the
		// expression key, which makeMessageData reads back as a single digit; the eighth label is
		// empty.
		String[] expressions = new String[]{
				mm.get("PetaMessenger.expression.normal"),
				mm.get("PetaMessenger.expression.smiling"),
				mm.get("PetaMessenger.expression.angry"),
				mm.get("PetaMessenger.expression.crying"),
				mm.get("PetaMessenger.expression.puzzled"),
				mm.get("PetaMessenger.expression.surprised"),
				mm.get("PetaMessenger.expression.sleeping"),
				""
		};
		String[] exValues = new String[]{"0","1","2","3","4","5","6","7"};
		creator.createComboBox(
				EXPRESSION,
				mm.get("PetaMessenger.expression.label"),
				expressions,
				exValues,
				"0",
				true
		);
		
		// "EPMディレクトリの選択"コントロールを作成。初期値を正しく指定する。
		String defaultDir;
		// On Windows the default EPM directory is PETA under the application data folder;
		// elsewhere it is the relative path PETA.
		if (Os.isWindows()) {
			WindowsDirectoryResolver r = new WindowsDirectoryResolver();
			File app = r.getApplicationData();
			File dir = new File(app, "PETA");
			defaultDir = dir.getAbsolutePath();
		} else {
			defaultDir = "PETA";
		}
		creator.createDirectorySelector(
				"epm.dir",
				mm.get("PetaMessenger.petacharDir.label"),
				defaultDir,
				null,
				true,
				true
		);
		// キャラクタ一覧の更新についての説明ラベルを作成。
		creator.createLabel(mm.get("PetaMessenger.toUpdateList.label"));
		String epmDir;
		// Before a configuration is set, the character list is read from the default directory.
		if (configuration != null) {
			epmDir = configuration.getProperty("epm.dir", defaultDir);
		} else {
			epmDir = defaultDir;
		}
		PetaEpmReader reader = new PetaEpmReader();
		Map map = reader.readFiles(new File(epmDir));
		// Slot 0 always holds the default character, so an unreadable or empty directory still
		// gives a one-entry list.
		int size = 1;
		if (map != null) size += map.size();
		String[] characters = new String[size];
		String[] charNames = new String[size];
		characters[0] = DEFAULT_CHARACTER;
		charNames[0] = mm.get("PetaMessenger.petachar.default");
		if (map != null){
			// The order of the remaining entries follows HashMap iteration order.
			Iterator itr = map.entrySet().iterator();
			int i = 1;
			while (itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				characters[i] = (String) entry.getKey();
				charNames[i] = (String) entry.getValue();
				i++;
			}
		}
		// The box shows character names but stores the EPM file name under the character key,
		// which makeMessageData writes into outgoing records.
		creator.createComboBox(
				CHARACTER,
				mm.get("PetaMessenger.petacharList.label"),
				charNames,
				characters,
				DEFAULT_CHARACTER,
				true
		);
		creator.createSeparator();
		creator.createLabel(mm.get("PetaMessenger.portInfo.label"));
		creator.createSeparator();
		creator.createLabel(mm.get("PetaMessenger.original.label"));
	}
	/**
	 * {@inheritDoc}
	 * 未実装です。
	 */
	public void addDownloadListener(DownloadListener listener) {
	}
	/**
	 * {@inheritDoc}
	 * 未実装です。
	 */
	public void removeDownloadListener(DownloadListener listener) {
	}
	/**
	 * {@inheritDoc}
	 * 未実装です。
	 */
	public void saveAttachment(Message message, Attachment attachment, File dest) {
	}
	/**
	 * {@inheritDoc}
	 * 未実装です。
	 */
	public void cancelSavingAttachment(Attachment attachment) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getMessageLength(String message) {
		// The length is counted in Windows-31J bytes, the same unit as the 1024 maxMessageLength
		// and the body limit in makeMessageData, so a double-byte character counts as 2.
		if (message == null || message.length() == 0) return 0;
		try {
			return message.getBytes(ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			logger.error("Charactor encoding \"Windows-31J\" is not supported on this computer.");
			return 0;
		}
	}

	/**
	 * 何もしません。
	 */
	public void releaseAttachments(Message message) {}
	
	/**
	 * 何もしません。
	 */
	public void getStatusMessage(UniqueMember member) {}
	
	public InetSocketAddress[] getTcpBindAddress(LaunchConfiguration conf)
					throws UnknownHostException{
		// 39377 is the TCP port Send connects to; the UDP side uses 39376.
		return getAddressAndPort(conf, 39377);
	}
	
	public InetSocketAddress[] getUdpBindAddress(LaunchConfiguration conf)
					throws UnknownHostException{
		return getAddressAndPort(conf, 39376);
	}
	
	/**
	 * Always returns a one-element array built from the configured local address and the given
	 * port.
	 */
	private InetSocketAddress[] getAddressAndPort(LaunchConfiguration conf, int port) {
		InetAddress addr = getBindAddress(conf);
		InetSocketAddress[] addrs = new InetSocketAddress[1];
		addrs[0] = new InetSocketAddress(addr, port);
		return addrs;
	}
}
