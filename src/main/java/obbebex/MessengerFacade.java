/*
 * Keeps a registry of installed messenger implementations keyed by protocol signature and a list
 * of started messengers, and spreads application actions over them. start validates a launch
 * configuration, picks the installed template or a new instance of it, and hands it to setup.
 * setup wires in preferences and the server listener, runs the messenger in a thread group shared
 * by name, and appends it to the started list. The first entry of that list is the default sender
 * and the fallback for lookups by launch ID. setAppPreferences must run before sendMessage or
 * autoDownload, because both read the stored preferences directly.
 */
package obbebex;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

public class MessengerFacade {
	private static final boolean DEBUG = false;
	private static final MessageMap mm = MessageMap.getMessageMap();


	// インストール済み/アクティブなメッセンジャ
	private LinkedHashMap installed = new LinkedHashMap(4);
	/**
	 * Started messengers in start order. Index 0 is the default sender and the fallback in
	 * getMessenger. Entries leave only all at once, through quit.
	 */
	private ArrayList messengers = new ArrayList();
	private AppPreferences pref;


	void setAppPreferences(AppPreferences pref){
		this.pref = pref;
	}


	/**
	 * <p>メッセンジャをインストールします。
	 * このメッセンジャを使えるのはstart()によって提供された起動設定のなかで、
	 * isValidが真の場合のみです。</p>
	 * @param signature プロトコルのシグネチャ
	 * @param msgr インストールされるメッセンジャのインスタンス
	 */
	void addInstalled(String signature, Messenger msgr) {
		assert signature != null;
		assert signature.length() != 0;
		assert msgr != null;

		// A second put with the same signature replaces the earlier messenger but keeps that
		// signature's original position. Insertion order sets the order of
		// getInstalledMessengerNames and getInstalledMessengerSignatures.
		installed.put(signature, msgr);
	}


	/**
	 * <p>メッセンジャ起動設定のプロトコル及びIDを検証します。</p>
	 */
	private void validateLaunchConfiguration(LaunchConfiguration conf)
		throws LaunchException {

		// The checks run in order, so a configuration lacking both a protocol and an ID reports
		// only the protocol message.
		String signature = conf.getProtocol();
		if (signature == null || signature.length() == 0) {
			throw new LaunchException(mm.get("MessengerFacade.validate.protocolMustBeSet"), conf);
		}
		if (! installed.containsKey(signature)) {
			throw new LaunchException(mm.get("MessengerFacade.validate.protocolNotInstalled"), conf);
		}

		String id = conf.getId();
		if (id == null || id.length() == 0) {
			throw new LaunchException(mm.get("MessengerFacade.validate.launchIdMustBeSet"), conf);
		}
	}


	/**
	 * <p>メッセンジャ起動設定に従って、メッセンジャを起動します。</p>
	 * @param listener 他のホストからの接続をリッスンするサーバリスナ
	 * @param conf 起動するメッセンジャの起動設定
	 * @throws LaunchException 起動設定が無効です
	 */
	public void start(LaunchConfiguration conf, ServerListener listener, EventBroker broker)
		throws LaunchException {
		// After validation the protocol is known to be installed, so the template lookup below
		// finds a messenger. A configuration not marked valid fails with IllegalStateException
		// rather than LaunchException.
		validateLaunchConfiguration(conf);
		if (! conf.getIsValid()){
			throw new IllegalStateException("Messenger("+conf.getId()+") is not configured to start.");
		}

		Messenger template = (Messenger) installed.get(conf.getProtocol());
		Messenger instance;
		// A template whose getId() is still null is configured and started itself. Otherwise
		// newInstance() supplies the messenger that setup configures.
		if (template.getId() == null) {
			instance = template;
		} else {
			instance = template.newInstance();
		}
		setup(instance, conf, listener, broker);
	}


	/**
	 * Thread groups keyed by the display name built in setup. A messenger started again with the
	 * same protocol name, configuration name and ID reuses its group, and groups are never
	 * removed.
	 */
	private HashMap threadGroups = new HashMap();


	/**
	 * <p>メッセンジャを起動します。</p>
	 */
	private void setup(Messenger messenger, LaunchConfiguration conf, ServerListener listener, EventBroker broker) throws LaunchException {
		messenger.setAppPreferences(pref);
		messenger.setConfiguration(conf);
		messenger.setServerListener(listener);

		// For example, protocol name "X", configuration name "Office" and ID "1" give
		// "X(Office;1)".
		String name = messenger.getProtocol().protocolName
			+'('+
			conf.getName()+';'+
			conf.getId()+
			')';

		// メッセンジャーのスレッドグループを取得します。
		// すでにグループが作成されているならそれを使い、そうでないなら新しいグループを作成します。
		MessengerThreadGroup gr = (MessengerThreadGroup)threadGroups.get(name);
		if( gr==null ){
			gr = new MessengerThreadGroup(name,broker);
			threadGroups.put(name,gr);
		}

		logger.info("Starting messenger. name="+name);

		// begin runs before the messenger is added, so if begin throws, the messenger never enters
		// the started list.
		messenger.begin(gr);
		messengers.add(messenger);
	}


	public void quit(){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger m=(Messenger)itr.next();
			// Every started messenger is quit, whether alive or not. The list is then emptied, so
			// isSendable is false and getMessenger returns null until start runs again.
			m.quit();
		}
		messengers.clear();
	}


	public void sendFind(boolean addOnly){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			// Messengers that do not report alive are skipped, here and in the other send methods.
			if( msgr.getAlive() ){
				msgr.sendFind(addOnly);
			}
		}
	}


	public void sendRename(){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			if( msgr.getAlive() ){
				msgr.sendRename();
			}
		}
	}


	public void sendAbsenceMode(boolean isAbsence){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			if( msgr.getAlive() ){
				msgr.sendAbsenceMode(isAbsence);
			}
		}
	}


	public void sendRegister(){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			if( msgr.getAlive() ){
				msgr.sendRegister();
			}
		}
	}


	/**
	 * <p>添付ファイル受信フェーズに関するイベントリスナを追加します。
	 * launchIdがnullなら、すべてのメッセンジャに追加します。</p>
	 */
	public void addDownloadListener( String launchId, DownloadListener listener){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			// A null launchId matches every messenger; otherwise only messengers with an equal ID
			// are touched.
			if( launchId!=null && !launchId.equals(msgr.getId()) ){
				continue;
			}
			msgr.addDownloadListener(listener);
		}
	}


	public void removeDownloadListener( String launchId, DownloadListener listener){
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			if( launchId!=null && !launchId.equals(msgr.getId()) ){
				continue;
			}
			msgr.removeDownloadListener(listener);
		}
	}


	/**
	 * <p>起動されているメッセンジャも見つけて返します。
	 * 所定のメッセンジャがみつからず、他のメッセンジャが起動されているなら、
	 * 一つ目のメッセンジャを返します。
	 * それ以外の場合、nullを返します。</p>
	 */
	public Messenger getMessenger( String launchId){
		// For example, with started IDs "a" and "b", getMessenger("c") returns the messenger for
		// "a", while findMessenger("c") returns null.
		Messenger msgr = findMessenger(launchId);
		if( msgr!=null ){
			return msgr;
		}
		if( messengers.isEmpty() ){
			return null;
		}else{
			return (Messenger)messengers.get(0);
		}
	}


	/**
	 * <p>ローンチIDを指定して、起動されているメッセンジャを返します。
	 * 所定のメッセンジャがみつからない場合、他のメッセンジャが起動されていたとしても、
	 * nullを返します。</p>
	 */
	public Messenger findMessenger( String launchId){
		if( launchId==null || messengers.isEmpty() ){
			return null;
		}
		// Linear scan in start order; if IDs repeat, the first match wins.
		for( Iterator itr=messengers.iterator(); itr.hasNext(); ){
			Messenger msgr = (Messenger)itr.next();
			if (launchId.equals(msgr.getId())) return msgr;
		}
		return null;
	}


	/**
	 * <p>デフォルトで送信に使われるメッセンジャのローンチIDを返します。</p>
	 */
	private String getDefaultMessengerId(){
		if( messengers.isEmpty() ){
			return null;
		}else{
			Messenger msgr = (Messenger)messengers.get(0);
			return msgr.getId();
		}
	}


	/**
	 * <p>メッセージを送信できる状態かを返します。</p>
	 */
	public boolean isSendable(){
		return !messengers.isEmpty();
	}


	/**
	 * <p>メッセージを送信します。送信結果はlistenerに通知されます。
	 * メッセージが長すぎる場合は何も送信しません。</p>
	 * @param dests 送信目的地
	 * @throws IllegalStateException メッセンジャが起動されていません。
	 */
	public void sendMessage( Message msg, UniqueMember[] dests, SendingResultListener listener ){
		assert dests!=null;
		assert dests.length!=0;

		// More than one destination marks the message as multicast, even when every destination
		// resolves to the same messenger.
		if (dests.length > 1){
			msg.isMulticast = true;
		}else{
			msg.isMulticast = false;
		}

		RuntimeProperties rp = pref.getRuntime();
		msg.userName = pref.getUserName();
		msg.osUserName = rp.getLoginName();
		msg.computerName = InetAddressUtils.getHostName();

		// 送信時刻
		msg.setTime( Calendar.getInstance() );

		// The message fields above are already filled in when an empty started list makes this
		// throw.
		String defaultLaunchId = this.getDefaultMessengerId();
		if( defaultLaunchId==null ){//Check with isSendable() in advance.
			throw new IllegalStateException("defaultLaunchId == null, Check with isSendable() in advance.");
		}

		// 解決されたLaunchId/Destinationのセットを構築します。
		HashMap map = new HashMap();
		// Groups destinations by the launch ID each one resolves to, from the attachment flag, the
		// message's launchId and the default. For example, destinations resolving to "a", "b", "a"
		// give {"a": [d0, d2], "b": [d1]}.
		for (int i=0; i<dests.length; i++) {
			String launchId = dests[i].resolveMessenger(msg.hasAttachment(),msg.launchId,defaultLaunchId);
			ArrayList list;
			if( map.containsKey(launchId) ){
				list = (ArrayList)map.get(launchId);
			}else{
				list = new ArrayList();
				map.put(launchId,list);
			}
			list.add(dests[i]);
		}

		// まず大きすぎるメッセージを送ろうとしていないかをチェックします。
		for( Iterator idIter=map.entrySet().iterator(); idIter.hasNext(); ){
			Map.Entry entry = (Map.Entry)idIter.next();
			String launchId = (String)entry.getKey();
			// If the resolved ID is not running, getMessenger falls back to the first started
			// messenger. The list is not empty here, so the lookup yields a messenger.
			Messenger msgr = this.getMessenger(launchId);
			int length = msgr.getMessageLength(msg.message);
			if( length>msgr.getProtocol().maxMessageLength ){
				List list = (List)entry.getValue();
				UniqueMember member = (UniqueMember)list.get(0);
				listener.onTooLongMessage(msgr.getProtocol(),member,length);
				return;//何も送らない。
			}
		}

		// 解決されたローンチIDごとに送信を実行します。
		for( Iterator itr=map.entrySet().iterator(); itr.hasNext(); ){
			Map.Entry entry = (Map.Entry)itr.next();
			String launchId = (String)entry.getKey();
			List list = (List)entry.getValue();
			// Each messenger receives one array holding all of its destinations.
			UniqueMember[] to = (UniqueMember[])list.toArray(new UniqueMember[list.size()]);
			Messenger msgr = this.getMessenger(launchId);
			msgr.sendMessage(msg,to,listener);
		}
	}


	public void sendOpenNotice(Message msg){
		// Only a message with messageClass 2 that is not yet opened goes on. isOpened is set
		// before the launchId check, so a message without a launchId is still marked and is not
		// retried.
		if (msg.isOpened || msg.messageClass!=2){
			return;
		}else{
			msg.isOpened = true;
		}

		if (msg.launchId == null){
			logger.error("msg.launchId must not be null.");
			return;
		}

		// 受信に使ったメッセンジャーを見つけます。
		Messenger msgr = this.getMessenger(msg.launchId);
		if( msgr!=null ){
			msgr.sendOpenNotice(msg);
		}
	}


	/**
	 * <p>添付ファイルをディスクに保存します。</p>
	 * @param attachment 保存する添付ファイル
	 */
	public void saveAttachment( Message message, Attachment attachment, File destDir ){
		assert destDir!=null;
		assert destDir.isDirectory();

		// Statuses -4, -2 and -5 each need a local path to work from. Without one, each becomes -5
		// and is reported through onAbort.
		if (attachment.status==-4L && attachment.localPath==null) {
			attachment.status = -5L;
			if (attachment.listener != null) 
				attachment.listener.onAbort(attachment,"loccalPath must not be null.(FINISHED && localPath == null)");
			return;
		}

		if (attachment.status==-2L && attachment.localPath==null) {
			attachment.status = -5L;
			if (attachment.listener != null)
				attachment.listener.onAbort(attachment,"loccalPath must not be null.(SUSPENDED && localPath == null)");
			return;
		}

		if (attachment.status==-5L && attachment.localPath==null) {
			attachment.status = -5L;
			if (attachment.listener != null)
				attachment.listener.onAbort(attachment,"loccalPath must not be null.(ABORTED && localPath == null)");
			return;
		}


		boolean resuming = false;

		// Any status of -1 or above returns here without change. Of the rest, -4 with a local path
		// is only moved into destDir.
		if (attachment.status >= -1L) return;


		if (attachment.localPath != null && attachment.status==-4L) {
			attachment.move(destDir);
			return;
		}

		// 中断からの再開
		if (attachment.localPath != null && (attachment.status == -5L || attachment.status == -2L)) {
			// For -5 or -2 with a local path, resuming takes whatever move returns. When it is
			// true the existing name is reused; otherwise a new unique name is made, as for a
			// fresh download.
			resuming = attachment.move(destDir);
		}


		// 受信準備
		Messenger msgr = this.findMessenger( message.launchId );
		if( msgr==null ){
			attachment.status = -5L;
			if( attachment.listener!=null ){
				String msg = mm.get("MessengerFacade.downloaderNotStarted");
				attachment.listener.onAbort(attachment, msg);
			}
			return;
		}
		// The name is checked before anything is created under destDir, so a name with separators,
		// "." or ".." never reaches the tool calls below.
		if (!isPlainFileName(attachment.name)) {
			attachment.status = -5L;
			if( attachment.listener!=null ){
				attachment.listener.onAbort(attachment,"Attachment name is not a plain file name.");
			}
			return;
		}
		// Types other than 0 and 3 get a directory, while 0 and 3 get a file. In both branches a
		// null unique-name result aborts with the same message key.
		if (attachment.type!=0 && attachment.type!=3){
			File destination;
			if (resuming) {
				destination = new File(destDir,attachment.name);
			}else {
				destination = Tool.createUniqueDierectory(destDir,attachment.name,10000);
				if( destination==null ){
					attachment.status = -5L;
					if( attachment.listener!=null ){
						attachment.listener.onAbort(attachment,mm.get("MessengerFacade.failedToRenameFolder"));
					}
					return;
				}
				// The chosen name is written back, so the attachment carries the name actually
				// used on disk.
				attachment.name = destination.getName();
			}
			msgr.saveAttachment(message,attachment,destination);
		}else{
			File destination;
			if (resuming) {
				destination = new File(destDir,attachment.name);
			}else{
				destination = Tool.createUniqueFile(destDir,attachment.name,10000);
				if( destination==null ){
					attachment.status = -5L;
					if( attachment.listener!=null ){
						attachment.listener.onAbort(attachment,mm.get("MessengerFacade.failedToRenameFolder"));
					}
					return;
				}
				attachment.name = destination.getName();
			}
			msgr.saveAttachment(message,attachment,destination);
		}
	}


	/**
	 * <p>名前がディレクトリ区切りや親ディレクトリ参照を含まない単一の名前なら真を返します。</p>
	 */
	private static boolean isPlainFileName(String name){
		// For example, "a.txt" returns true, while "dir/a.txt" gives getName() "a.txt", which
		// differs, so it returns false. The running platform's File rules decide which characters
		// count as separators.
		if( name==null || name.length()==0 || name.equals(".") || name.equals("..") ){
			return false;
		}
		return name.equals(new File(name).getName());
	}


	public void cancelDownload(String launchId, Attachment attachment){
		Messenger messenger = findMessenger(launchId);
		if( messenger==null ){
			// Without a started messenger the attachment is marked -5 and aborted here, in the
			// same way as in saveAttachment.
			attachment.status = -5L;
			if( attachment.listener!=null ){
				attachment.listener.onAbort(attachment,mm.get("MessengerFacade.downloaderNotStarted"));
			}
			return;
		}
		messenger.cancelSavingAttachment(attachment);
	}


	public void autoDownload(Message message){
		if( !message.hasAttachment() ){
			return;
		}
		long max = pref.getMaxAutoDownloadSize();
		boolean downloadInlineImages = pref.useInlineImageAutoDownload();
		// Nothing downloads when the size limit is zero or less and inline-image download is off.
		if( max<=0L && !downloadInlineImages ){
			return;
		}
		boolean folderDownload = pref.useFolderAutoDownload();
		String base = pref.getAttachmentStorage();
		File basePath = new File(base);
		// Auto-download stops if the storage directory cannot be made.
		if(  !Tool.makeDirectory(basePath) ){
			return;
		}
		for( Iterator itr=message.attachments.iterator(); itr.hasNext(); ){
			Attachment att = (Attachment)itr.next();
			if( att.localPath!=null ){
				// 添付ファイルがすでに保存されています。
				continue;
			}
			// Type 0 needs a positive limit that covers its size; type 1 needs folder
			// auto-download on. Type 3 always downloads when inline-image download is on;
			// otherwise it needs size within max, so with max 100 a size of 80 downloads and 120
			// is skipped. Other types never auto-download.
			switch(att.type){
			case 0:
				if( max>0L && att.size<=max ){
					saveAttachment(message,att,basePath);
				}
				break;

			case 1:
				if( folderDownload ){
					saveAttachment(message,att,basePath);
				}
				break;

			case 3:
				if( !downloadInlineImages && att.size>max ){
					break;
				}
				saveAttachment(message,att,basePath);
				break;
			}
		}
	}


	/**
	 * 指定したシグネチャを持つ通信プロトコルの実装を返します。
	 * 指定したシグネチャを持つものがなかった場合にはnullを返します。
	 */
	public Messenger getInstalledMessenger( String signature ){
		return (Messenger)this.installed.get(signature);
	}


	// インストールされているプロトコル名を取得します。
	public String[] getInstalledMessengerNames(){
		// Both arrays follow install order, and i advances with the iterator so each slot gets
		// exactly one installed messenger.
		String result[] = new String[installed.size()];
		int i = 0;
		for( Iterator itr=installed.values().iterator(); itr.hasNext(); i++){
			Messenger messenger = (Messenger)itr.next();
			result[i] = messenger.getProtocol().protocolName;
		}
		return result;
	}


	public String[] getInstalledMessengerSignatures() {
		String result[] = new String[installed.size()];
		int i = 0;
		for( Iterator itr=installed.values().iterator(); itr.hasNext(); i++){
			Messenger messenger = (Messenger)itr.next();
			result[i] = messenger.getProtocol().signature;
		}
		return result;
	}


	// オーバーラップしている設定を検出します。
	// 有効な設定のTCP/UDPのバインドアドレスを調べ、ポートとアドレスの衝突を探します。
	// 衝突している設定のインデックスを返します。
	// 重複がなければ-1を返します。
	public int getConflictConfiguration(List confs){
		// The returned index belongs to the later configuration of a clashing pair, since each one
		// is checked only against those before it. TCP and UDP tables are separate, so the same
		// port number on TCP and UDP is no clash.
		if( confs.size() <= 1 ){
			return -1;
		}

		// 使用済みアドレスを記憶するための表と、その構成
		// TCP: [TCPポート番号: [アドレス, ...], ... ]
		Map tcpAddrs = new HashMap();

		// UDP: [UDPポート番号: [アドレス, ...], ... ]
		Map udpAddrs = new HashMap();

		for( int i=0; i<confs.size(); i++) {
			LaunchConfiguration conf = (LaunchConfiguration)confs.get(i);
			if( !conf.getIsValid() ){
				continue;
			}
			String id = conf.getId();
			Messenger messenger = this.getInstalledMessenger(conf.getProtocol());
			try{
				InetSocketAddress[] addrs = messenger.getTcpBindAddress(conf);
				if( hasConflict(tcpAddrs,addrs,id,"TCP") ){
					return i;
				}
			}catch(UnknownHostException e){
				logger.warn("Could not resolve bind address.",e);
			}
			try{
				InetSocketAddress[] addrs = messenger.getUdpBindAddress(conf);
				if( hasConflict(udpAddrs,addrs,id,"UDP") ){
					return i;
				}
			}catch(UnknownHostException e){
				logger.warn("Could not resolve bind address.",e);
			}
		}
		return -1;
	}


	private boolean hasConflict( Map ports, InetSocketAddress[] addrs, String id, String type ){
		NEXT_ADDR:
		for( int i=0; i<addrs.length; i++){
			Integer port = new Integer(addrs[i].getPort());
			if( ports.containsKey(port) ){
				// すでに同じポートを使ったサービスがある場合
				InetAddress addr = addrs[i].getAddress();
				if( addr==null || addr.isAnyLocalAddress() ){
					// すべてのアドレスからの受信を試みる場合は
					// どのアドレスに対しても衝突が起こります。
					logger.warn( mm.get("MessengerFacade.competitionDetected",
						new Object[]{ type,"all",port,id }
					));
					return true;
				}
				List list = (List)ports.get(port);
				for( Iterator addrItr=list.iterator(); addrItr.hasNext(); ){
					InetAddress addr2 = (InetAddress)addrItr.next();
					if( addr2==null || addr2.isAnyLocalAddress() ){
						logger.warn( mm.get("MessengerFacade.competitionDetected",
							new Object[]{ type,"all",port,id }
						));
						return true;
					}
					if( addr2.equals(addr) ){
						// アドレスが重複した場合には問題ありです。
						logger.warn( mm.get("MessengerFacade.competitionDetected",
							new Object[]{ type,addr2,port,id }
						));
						return true;
					}
				}
				// 重ならないので大丈夫
				list.add(addr);
			}else{
				List list = new ArrayList();
				list.add(addrs[i].getAddress());
				ports.put(port,list);
				continue NEXT_ADDR;
			}
		}
		return false;
	}

	
	
	private static final Logger logger = Logger.getLogger(MessengerFacade.class);

}
