/*
 * Serves attachment downloads over TCP. After bind opens the server socket, run accepts
 * connections and hands each one to a pooled worker thread. The worker reads a small request
 * packet and checks it against the download permissions registered through addPermission. It then
 * streams back either the file's bytes or a directory tree of headed records on the same socket.
 * Permissions sit in a shared map keyed by the packet ID in hex, and a worker parks on its own
 * monitor between connections until it times out or quit wakes it.
 */
package obbebex.ipmsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.ByteList;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.Attachment;
import obbebex.InvalidDataFormatException;

/**
 * バイナリデータを転送するサーバ。
 * 実体はbindメソッドが呼ばれるまで存在しない。
 */
public class IPMTCPServer implements Runnable {
	/** ロガー */
	private static final Logger logger = Logger.getLogger(IPMTCPServer.class);
	
	/** デバッグログフラグ */
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	/** メッセージマップ */
	private static final MessageMap messageMap = MessageMap.getMessageMap();
	
	/** メインクラスへの参照 */
	private IPMessenger messenger;
	
	/** サーバが生きているか */
	private volatile boolean isAlive;
	
	/** サーバソケット */
	private ServerSocket server;
	
	/** 添付ファイルリスト
	 * Map
	 *   key-> パケットID(16進文字列)
	 *   value-> Attachmentのリスト */
	private HashMap permission = new HashMap();
	
	/** UTF-8形式のファイル名を送信するか */
	private final boolean sendUnicodeFilename;
	
	/** スレッドプール */
	private ThreadPool pool;
 
	/**
	 * コンストラクタ
	 * 
	 * @param messenger メインクラスへの参照
	 */
	IPMTCPServer(IPMessenger messenger) {
		this.messenger = messenger;
		this.pool = new ThreadPool();
		
		// The option is copied once here into a final field, so later changes to it in the
		// messenger do not affect headers built by this server.
		sendUnicodeFilename = messenger.isOptionSendUnicodeFilename();
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// isAlive is set by bind and cleared by close or quit; the loop also dereferences
			// server, so run has to be started after bind.
			while (isAlive) {
				try {
					// accept blocks until a client connects; closing the socket from another
					// thread makes it throw, which is how quit ends this loop.
					Socket socket = server.accept();
					
					startHandler(socket);
				}
				catch (IOException e) {
					// When close or quit has cleared isAlive first, the exception is the expected
					// result of closing the socket and is not reported.
					if (isAlive) {
						logger.error("IO exception occurred during waiting.", e);
						messenger.notifyError(messageMap.get("IPMTCPServer.ioExceptionOccurred"), e);
					}
					else {
						break;
					}
				}
			}
		}
		finally {
			// Closing here also covers an exit through a runtime exception; close skips a socket
			// that is already closed.
			close();
		}
	}
	
	/**
	 * サーバをバインドし、リクエストを待ち受ける。
	 *
	 * @param bindAddress バインドするアドレス
	 *
	 * @throws BindException 他のサーバソケットがすでにバインドされていた場合
	 * @throws SocketException
	 * @throws IOException
	 */
	void bind(InetAddress bindAddress)
			throws BindException, SocketException, IOException {
		server = new ServerSocket(messenger.port, -1, bindAddress);
		// isAlive is set only after the socket opened, so a failed bind leaves it false and run's
		// loop is never entered.
		isAlive = true;
		
		logger.info(new StringBuffer("bind: addr=")
			.append(bindAddress).append(", port=").append(messenger.port).toString());
	}
	
	/**
	 * バインドされたサーバソケットを閉じ、リクエストを待ち受けないようにする。
	 */
	private synchronized void close() {
		if (server != null && !server.isClosed()) {
			try {
				// isAlive is cleared before closing so that the accept loop treats the resulting
				// exception as a shutdown, not as an error.
				isAlive = false;
				
				server.close();
			}
			catch (IOException e) {
				logger.error("Failed to close ServerSocket.", e);
			}
		}
	}
	
	/**
	 * ソケットに対するパケットを処理する。
	 *
	 * @param socket 処理対象のソケット
	 */
	private void startHandler(Socket socket) {
		// getServer either reuses the most recently pooled idle worker or starts a new one and
		// waits until it is parked; handleSocket then blocks until the worker has released its
		// monitor by waiting.
		Server server = pool.getServer();
		
		server.handleSocket(socket);
	}
	
	/**
	 * サーバが待ち受けしているかを返す。
	 *
	 * @return 待ち受けしている場合はtrue、していない場合はfalse
	 */
	synchronized boolean getAlive() {
		return isAlive;
	}
	
	/**
	 * サーバを終了する。
	 */
	void quit() {
		// Clearing isAlive before close makes the accepting thread exit quietly; only workers idle
		// in the pool are woken afterwards, and a worker busy with a connection is not in the pool
		// at that moment.
		isAlive = false;
		
		close();
		
		pool.quitServers();
	}
	
	/**
	 * 添付ファイルのファイルリストを追加する。
	 *
	 * @param packetId パケットID
	 * @param attachments 添付ファイルリスト
	 */
	void addPermission(long packetId, List attachments) {
		synchronized (permission) {
			// The key is the packet ID in lowercase hex, e.g. 255 becomes "ff"; a second call with
			// the same ID replaces the earlier list, and the list itself is later locked and
			// shortened by the request-side methods.
			permission.put(Long.toHexString(packetId), attachments);
			
			if (DEBUG) {
				logger.debug(new StringBuffer().append("Adding download permission. packetId=")
					.append(packetId).toString());
				for (Iterator itr= attachments.iterator(); itr.hasNext();) {
					Attachment att= (Attachment)itr.next();
					
					logger.debug(att.toString());
				}
			}
		}
	}
	
	/**
	 * 添付ファイルのファイルリストを削除する。
	 *
	 * @param packetId パケットID
	 */
	void removePermission(long packetId) {
		synchronized (permission) {
			// Removing an ID that has no entry leaves the map unchanged.
			permission.remove(Long.toHexString(packetId));
			
			if (DEBUG) {
				logger.debug(new StringBuffer().append("Removing download permission:")
					.append(packetId).toString());
			}
		}
	}
	
	/**
	 * 添付ファイルのファイルリストから送信が終わったファイルを削除する。
	 *
	 * @param req 添付ファイル要求データ
	 */
	private void removePermission(AttachmentRequest req) {
		Attachment att;
		List attachments;
		
		if (DEBUG) {
			logger.debug(new StringBuffer().append("Removing download permission: packetId=")
					.append(req.packId).append(",fileId=").append(req.fileId).toString());
		}
		
		synchronized (permission) {
			attachments = (List)permission.get(Long.toHexString(req.packId));
			if (attachments == null) {
				return ;
			}
			
			/* ファイルリストの要素が1つ以下の場合はリストごと削除して終了 */
			if (attachments.size() <= 1) {
				removePermission(req.packId);
				
				return ;
			}
		}
		
		// The list is locked on its own after the map lock is released, the same order
		// getAttachment uses.
		synchronized (attachments) {
			/* ファイルが見つかれば該当するファイルを削除する */
			for (Iterator itr= attachments.iterator(); itr.hasNext();) {
				att = (Attachment)itr.next();
				
				// Example: with files 0, 1 and 2 listed and fileId 1, only entry 1 is removed and
				// two remain; returning right after the removal means the iterator is not advanced
				// over the changed list, and an unlisted fileId changes nothing.
				if (att.id == req.fileId) {
					/* ファイルを削除する */
					attachments.remove(att);
					
					return ;
				}
			}
		}
	}
	
	/**
	 * ファイル添付リクエストに該当する Attachmentオブジェクトを返す。
	 *
	 * @return 該当する Attachmentオブジェクト
	 */
	private Attachment getAttachment(AttachmentRequest req) {
		Attachment att;
		List attachments;
		
		synchronized (permission) {
			/* 保持されるファイルリストを取り出す */
			attachments = (List)permission.get(Long.toHexString(req.packId));
			// A null result means the packet has no registered permission, which sendAttachment
			// logs as a refused request.
			if (attachments == null) {
				return null;
			}
		}
		
		synchronized (attachments) {
			/* ファイルリストから該当するものを探す */
			for (Iterator itr= attachments.iterator(); itr.hasNext();) {
				att = (Attachment)itr.next();
				
				// Matching uses the packet ID as the map key and the file ID here; the requested
				// offset plays no part in the lookup.
				if (att.id == req.fileId) {
					return att;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Serverスレッドのプールクラス。
	 * 待機中のスレッドを再利用する。
	 */
	private class ThreadPool {
		/** 待機中のスレッド */
		private final LinkedList threads= new LinkedList();
		
		/** スレッドの番号 */
		private int count;
		
		/**
		 * 新しくスレッドを作成するか、してあるものを取り出す。
		 *
		 * @return 新しいスレッド
		 */
		synchronized Server getServer() {
			Server server;
			
			/* スレッドリストの最後のものを取り出す */
			if (threads.isEmpty()) {
				/* スレッドが1つもない場合は新しく作成する */
				if (DEBUG) {
					logger.debug("new Server()");
				}
				
				// count only grows and is guarded by this method's lock, giving each new worker a
				// distinct thread name.
				server= new Server(++count);
				
				/* スレッドが作成されたらそのスレッドが待ち状態になるまで待つ */
				synchronized (server) {
					// The new thread cannot enter its synchronized run until wait below releases
					// the worker's monitor; run then calls notifyAll before waiting itself, so
					// this wait ends only once the worker is parked. The pool lock stays held
					// meanwhile, so other pool calls block until then.
					server.start();
					
					try {
						server.wait();
					}
					catch (InterruptedException e) {
						// On interrupt the worker is returned anyway; handleSocket still cannot
						// proceed until the worker holds no monitor, i.e. is waiting.
						logger.error(e);
					}
				}
			}
			else {
				if (DEBUG) {
					logger.debug("threads.removeLast()");
				}
				/* プールにスレッドが１つ以上ある場合 */
				server= (Server)threads.removeLast();
			}
			
			return server;
		}
		
		/**
		 * スレッドをプールに登録する。
		 *
		 * @param server 登録するスレッド
		 */
		synchronized void addServer(Server server) {
			// Called by a worker from waiting after it served a connection, while it still holds
			// its own monitor.
			threads.addLast(server);
		}
		
		/**
		 * スレッドをプールから削除する
		 *
		 * @param server 削除するスレッド
		 */
		synchronized void removeServer(Server server) {
			threads.remove(server);
		}
		
		/**
		 * プールされているすべてのスレッドを終了する
		 */
		synchronized void quitServers() {
			// Each pooled worker wakes with notified still false, finds itself in the pool,
			// removes itself and ends; that removal needs this lock, so the list is not changed
			// while this loop walks it.
			for (Iterator itr= threads.iterator(); itr.hasNext();) {
				Server server= (Server)itr.next();
				
				synchronized (server) {
					server.notifyAll();
				}
			}
		}
	}
	
	/**
	 * TCPコネクションを介して受け取った添付ファイルのダウンロード要求を表す。
	 * <code>IPMTCPServer</code>の<code>Server</code>からローカルクラスとして使用する。
	 */
	private static class AttachmentRequest {
		/** パケットID */
		long packId;
		
		/** ファイルID */
		int fileId;
		
		/** オフセット */
		long offset;
		
		/** データのエンコーディング */
		String encoding;
		
		/**
		 * コンストラクタ
		 *
		 * @param data パケットから取り出した':'で区切られているデータ
		 * @param encoding データに適用するエンコーディング
		 *
		 * @throws InvalidDataFormatException データを読み取れなかった場合
		 */
		AttachmentRequest(String data, String encoding) {
			this.encoding = encoding;
			
			// Parsing may throw InvalidDataFormatException, so no request object is produced for
			// malformed data.
			parseAttachmentRequest(data);
		}
		
		/**
		 * ダウンロード要求からパケットID、添付ファイルID、オフセットを取り出す。
		 *
		 * @param data ダウンロード要求文字列
		 *
		 * @throws InvalidDataFormatException データを読み取れなかった場合
		 */
		private void parseAttachmentRequest(String data) {
			// The request is hex fields separated by ':' as packetId:fileId[:offset]. Example:
			// "1a2b:3:400" gives packId 6699, fileId 3 and offset 1024, while "1a2b:3" or
			// "1a2b:3:" gives offset 0.
			String[] info= Tool.split(data, ':', 0);
			// Fewer than two fields means there is no file ID, so the request is rejected before
			// any number is parsed.
			if (info.length < 2) {
				throw new InvalidDataFormatException("Invalid attachment request.");
			}
			
			try {
				packId= Long.parseLong(info[0], 16);
				fileId= Integer.parseInt(info[1], 16);
				offset= 0;
				if (info.length >= 3 && info[2].length() > 0) {
					offset= Long.parseLong(info[2], 16);
				}
			}
			catch (NumberFormatException e) {
				// A value outside the range of long or int, such as a fileId above 7fffffff, also
				// ends here and reaches serve as an InvalidDataFormatException.
				throw new InvalidDataFormatException(
					"Invalid number format in attachment request.", e, data);
			}
		}
		
		/**
		 * この<code>AttachmentRequest</code>の文字列表現を返す。
		 * 
		 * @return この<code>AttachmentRequest</code>の文字列表現
		 */
		public String toString() {
			StringBuffer sb= new StringBuffer("AttachmentRequest@");
			
			sb.append(hashCode());
			sb.append('{');
			sb.append("packId=").append(this.packId);
			sb.append(", fileId=").append(this.fileId);
			sb.append(", offset=").append(this.offset);
			sb.append(", encoding=").append(this.encoding);
			sb.append('}');
			
			return sb.toString();
		}
	}
	
	/**
	 * TCPコネクションを介してデータを送信するサーバ。
	 * コネクションの数に応じて並行して動作し、コネクション処理後はスレッドプールへ登り、
	 * 新しいコネクションが入ってくるまで待機する。
	 */
	private class Server extends Thread {
		/** 対象となるソケット */
		private Socket socket;
		
		/** 通知があったか */
		private boolean notified;
		
		/** ファイルの送信時に使用するバッファ */
		private byte[] buffer;
		
		/**
		 * コンストラクタ
		 */
		Server(int count) {
			super(messenger.getThreadGroup(), "IPMTCPServer$Server" + count);
			// Daemon workers do not keep the JVM running once all non-daemon threads have ended.
			this.setDaemon(true);
		}
		
		/**
		 * スレッド本体
		 */
		public void run() {
			// The whole loop runs holding this worker's monitor, which only wait releases; this is
			// what lines up getServer's start-and-wait handshake and handleSocket's notify.
			synchronized (this) {
				while (true) {
					try {
						if (DEBUG) {
							logger.debug(new StringBuffer().append("IPMTCPServer.Server.wait() start")
								.append(getName()).toString());
						}
						
						// Wakes getServer, which waits for this right after starting the thread;
						// on later passes the call wakes any thread waiting on this monitor, if
						// there is one.
						this.notifyAll();
						// No socket within five minutes, or a wake-up from quitServers, leaves
						// notified false and ends the thread, unless it was already taken from
						// the pool.
						this.wait(5 * 60 * 1000);
						
						if (DEBUG) {
							logger.debug(new StringBuffer().append("IPMTCPServer.Server.wait() end")
								.append(getName()).toString());
						}
					}
					catch (InterruptedException e) {
						// An interrupt removes the worker from the pool before it ends, so
						// getServer cannot hand a socket to a finished thread.
						logger.error(e);
						
						expire();
						
						break;
					}
					
					// notified is cleared before serving so the next wait starts clean; after
					// serving, the worker rejoins the pool and waits again.
					if (notified) {
						notified= false;
						
						serve();
						
						waiting();
					}
					else {
						synchronized (pool) {
							// Holding the pool lock makes the check and the removal one step
							// relative to getServer and quitServers; a worker getServer has just
							// taken is no longer listed and goes back to waiting for handleSocket.
							if (!pool.threads.contains(this)) {
								continue;
							}
							expire();
						}
						
						break;
					}
				}
			}
		}
		
		/**
		 * 待ち状態にする。
		 */
		private void waiting() {
			pool.addServer(this);
			logger.debug("Added thread to pool.");
		}
		
		/**
		 * 待ち状態を終了する。
		 */
		private void expire() {
			pool.removeServer(this);
			logger.debug("Removed thread from pool.");
		}
		
		/**
		 * ソケットを処理する。
		 */
		synchronized void handleSocket(Socket socket) {
			// Runs on the accepting thread; because it shares the worker's monitor, the socket and
			// flag written here are visible to the worker when its wait returns.
			assert socket != null;
			
			this.socket= socket;
			notified= true;
			this.notify();
		}
		
		/**
		 * 内部用スレッド本体。
		 */
		private void serve() {
			InputStream is= null;
			IPMPacket pack;
			
			try {
				is= socket.getInputStream();
				
				// The request is read in 64-byte chunks until end of stream or until available
				// reports no more bytes ready at that moment.
				byte[] rBuffer= new byte[64];
				ByteList list= new ByteList();
				do {
					int readSize= is.read(rBuffer);
					if (readSize == -1) {
						break;
					}
					list.add(rBuffer, readSize);
					
					/* 添付ファイル要求パケット以上のデータ量を受け取った場合は無視する */
					if (list.size() > 0x2000) {
						logger.warn("Input data is too big.");
						return ;
					}
				} while (is.available() != 0);
				// Only the input side is shut down, so the output side stays open for the reply.
				socket.shutdownInput();
				
				byte[] result= list.toArray();
				
				pack= new IPMPacket(messenger, result, null);
				// Packets whose version field is not 1 are dropped and the connection is closed
				// without sending anything.
				if (pack.version == 1) {
					/* ファイルが指定されていた場合 */
					AttachmentRequest req= new AttachmentRequest(pack.data, pack.getEncodingForUTF8OPT());
					
					/* ファイルの送信 */
					sendAttachment(req);
				}
			}
			catch (InvalidDataFormatException e) {
				/* パケットを読み込めなかった場合 */
				logger.error("Invalid received data.", e);
			}
			catch (IOException e) {
				logger.error("IO exception has occurred.", e);
			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {
					logger.error("Failed to close input stream.", e);
				}
				
				try {
					// sendFile and sendDirectory have usually closed the socket already through
					// its output stream; closing a closed socket again has no effect.
					socket.close();
				}
				catch (IOException e) {
					logger.error("Failed to close socket.", e);
				}
				// Dropping the reference keeps an idle pooled worker from holding on to a finished
				// socket.
				socket= null;
			}
		}
		
		/**
		 * 添付ファイル転送リクエストの内容を検証し、ファイルのデータを送信する。
		 *
		 * @param req 添付ファイル転送リクエストの内容
		 */
		private void sendAttachment(AttachmentRequest req)
				throws IOException {
			Attachment att;
			
			att= getAttachment(req);
			
			/* リクエストの確認 */
			if (att == null) {
				logger.info(new StringBuffer().append("download request: refuse")
					.append(req).toString());
				
				return ;
			}
			else {
				logger.info(new StringBuffer().append("download request: allow")
					.append(req).toString());
			}
			
			// sendFileData copies through this field, so it has to be allocated before either send
			// path and is released afterwards; each read and write moves at most 8192 bytes.
			buffer= new byte[8192];
			/* タイプ0と3はファイルとして、それ以外はディレクトリとして送信する */
			if (att.type == 0 || att.type == 3) {
				sendFile(att, req.offset);
			}
			else {
				sendDirectory(att, req.encoding);
			}
			buffer= null;
			
			// The permission is dropped only when the send returns normally; if it throws an
			// IOException, the entry stays registered for a later request.
			removePermission(req);
			
			logger.info("sendAttachment() end.");
		}
		
		/**
		 * 指定されたアドレスに対してフォルダ <code>att.localPath</code> 以下のファイルを送信する。
		 *
		 * @param encoding ソケットにデータを書き込むときに用いるエンコーディング
		 *
		 * @throws IOException エラーが発生した場合
		 */
		private void sendDirectory(Attachment att, String encoding)
				throws IOException {
			OutputStream ss= null;
			BufferedOutputStream os= null;
			File root;
			
			root= att.getFile();
			if (!root.isDirectory()) {
				/* 添付ファイルタイプがディレクトリの場合は
				 * Attachment.localPathはディレクトリを指していなければならない */
				logger.warn(new StringBuffer().append("Attachment.localPath must be a directory")
					.append(" when its type is directory.").toString());
				
				return ;
			}
			
			try {
				ss= socket.getOutputStream();
				os= new BufferedOutputStream(ss);
				
				/* 送信対象のファイルのキュー */
				LinkedList stack= new LinkedList();
				// The list is used as a stack: removeLast takes the newest entry, which gives a
				// depth-first walk.
				stack.addLast(new Entry(root, false));
				
				/* ヘッダーの作成と単一ファイルの転送を繰り返す */
				while (!stack.isEmpty()) {
					Entry entry= (Entry)stack.removeLast();
					byte[] buffer;
					
					long size;
					if (entry.file.isDirectory()) {
						/* サイズはディレクトリの時は”0”にする */
						size= 0;
					}
					else {
						size= entry.file.length();
					}
					// Times are sent in whole seconds, e.g. 1500 ms becomes 1.
					long lastModified= entry.file.lastModified() / 1000;
					
					/* ヘッダー作成 */
					buffer= makeHeader(entry.file, entry.isReturnParent, size, lastModified, encoding);
					// Entries that are neither regular files nor directories get no header and are
					// skipped, together with anything below them.
					if (buffer == null) {
						continue;
					}
					
					/* ヘッダー送信 */
					os.write(buffer);
					
					// A return-parent entry only emits its header, which closes that directory for
					// the receiver.
					if (entry.isReturnParent) {
						continue;
					}
					
					// The directory goes back on the stack marked as a return record before its
					// children; since children are popped first, its '.' record comes after all
					// its contents. Example: root R with listFiles giving a then b sends R, b, a,
					// then R's return record.
					if (entry.file.isDirectory()) {
						/* ディレクトリの場合は、子ファイルをキューに登録する */
						entry.isReturnParent= true;
						stack.addLast(entry);
						
						File[] files= entry.file.listFiles();
						// listFiles returns null when the directory cannot be listed, and then
						// only the directory's header and its return record are sent.
						if (files != null) {
							for (int i= 0; i < files.length; i++) {
								stack.addLast(new Entry(files[i], false));
							}
						}
					}
					else if (entry.file.isFile()) {
						/* ファイルの場合はデータを送信する */
						sendFileData(os, entry.file, 0, size);
					}
				}
			}
			finally {
				// Closing the buffered stream flushes it and closes the socket's output stream,
				// which for a Socket also closes the socket.
				if (os != null) {
					os.close();
				}
				else if (ss != null) {
					ss.close();
				}
			}
		}
		
		/**
		 * 指定された Attachment からファイルデータを送信する。
		 *
		 * @param offset ダウンロード開始位置
		 *
		 * @throws IOException エラーが発生した場合
		 */
		private void sendFile(Attachment att, long offset)
				throws IOException {
			BufferedOutputStream os= null;
			OutputStream ss= null;
			try {
				if (DEBUG) {
					logger.debug("Creating output stream.");
				}
				
				/* ソケットの出力ストリームを作成 */
				ss= socket.getOutputStream();
				os= new BufferedOutputStream(ss);
				
				/* データの送信 */
				if (DEBUG) {
					logger.debug("sending file.");
				}
				// A maxLength of -1 copies from the offset to the end of the file with no size
				// limit.
				sendFileData(os, new File(att.localPath), offset, -1);
			}
			finally {
				if (os != null) {
					os.close();
				}
				else if (ss != null) {
					ss.close();
				}
			}
		}
		
		/**
		 * 指定されたファイルのデータをストリームに出力する。
		 *
		 * @param os 書き込み対象のストリーム
		 * @param file データを読み取るファイル
		 * @param offset ダウンロード開始位置
		 * @param maxLength ダウンロード終了位置
		 *
		 * @throws IOException 読み込み中にエラーが発生した場合
		 */
		private void sendFileData(OutputStream os, File file, long offset, long maxLength)
				throws IOException {
			/* ファイルの転送 */
			BufferedInputStream is= null;
			FileInputStream fin= null;
			try {
				fin= new FileInputStream(file);
				is= new BufferedInputStream(fin);
				
				/* offset を調整する */
				if (offset != 0) {
					// skip may advance fewer bytes than asked, so it is repeated; when it makes no
					// progress the loop stops and sending starts wherever the stream is.
					long skip= offset;
					while (skip > 0) {
						long skipped= is.skip(skip);
						if (skipped <= 0) {
							break;
						}
						
						skip-= skipped;
					}
				}
				
				if (maxLength == -1) {
					int n;
					while ((n= is.read(buffer)) != -1) {
						os.write(buffer, 0, n);
					}
				}
				else {
					// remain counts the bytes still owed; e.g. with offset 0 and maxLength 10000,
					// copying stops after 10000 bytes even if the file has grown.
					long remain= maxLength - offset;
					
					while (remain > 0) {
						int n= is.read(buffer, 0, (int)Math.min(remain, buffer.length));
						if (n == -1) {
							break;
						}
						
						os.write(buffer, 0, n);
						
						remain-= n;
					}
					// Padding keeps the byte count equal to the size already written in the
					// header; e.g. a file that shrank to 9000 bytes of a declared 10000 is
					// followed by 1000 zero bytes.
					if (remain > 0) {
						/* 足りない分は0で埋める */
						Arrays.fill(buffer, (byte)0);
						
						while (remain > 0) {
							os.write(buffer, 0, (int)Math.min(remain, buffer.length));
							// Subtracting the whole buffer length can push remain below zero on
							// the last pass, which just ends the loop.
							remain-= buffer.length;
						}
					}
				}
			}
			finally {
				if (is != null) {
					is.close();
				}
				else if (fin != null) {
					fin.close();
				}
			}
		}
		
		/**
		 * 指定されたファイル情報から送信用ヘッダパケットを作成して返す。
		 *
		 * @param file ヘッダを作成するファイル
		 * @param returnParent 親フォルダに戻るレコードの場合はtrue
		 * @param size ファイルサイズ
		 * @param lastModified 最終更新日時
		 * @param encoding ヘッダ作成時に使うエンコーディング
		 *
		 * @return ヘッダパケット
		 */
		private byte[] makeHeader(File file, boolean returnParent, long size, long lastModified,  String encoding) {
			long kind;
			if (returnParent) {
				/* 親フォルダに戻る */
				kind= 3;
			}
			else if (file.isDirectory()) {
				/* ディレクトリ */
				kind= 2;
			}
			else if (file.isFile()) {
				/* 通常ファイル */
				kind= 1;
			}
			else {
				/* fifoやデバイスファイルなどはファイルとして認めない */
				return null;
			}
			// Flags are OR-ed onto the record kind, e.g. a hidden, read-only regular file gives 1
			// | 0x100 | 0x1000 = 0x1101.
			if (!file.canWrite()) {
				/* 書き込み不可 */
				kind|= 0x100;
			}
			if (file.isHidden()) {
				/* 隠しファイル属性 */
				kind|= 0x1000;
			}
			
			String fileName;
			if (returnParent) {
				fileName= ".";
			}
			else {
				/* ファイル名の作成 */
				StringBuffer sb= new StringBuffer(file.getName());
				// A colon inside a name is doubled, e.g. "a:b" becomes "a::b", so it is not read
				// as the ':' field separator.
				Tool.replaceAll(sb, ":", "::");
				
				/* ファイル名を正規化する */
				fileName= Tool.normalize(sb);
			}
			
			/* パケットヘッダの作成 */
			StringBuffer sb= new StringBuffer();
			sb.append(':').append(fileName).append(':');
			sb.append(Long.toHexString(size)).append(':');
			sb.append(Long.toHexString(kind)).append(':');
			/* 最終更新日時の項目 */
			sb.append(Long.toHexString(0x14)).append('=');
			sb.append(Long.toHexString(lastModified)).append(':');
			
			/* UTF-8形式のファイル名も送る場合は、ヘッダーにその項目を追加する */
			if (!returnParent && sendUnicodeFilename) {
				sb.append(Long.toHexString(0x00000041)).append('=');
			}
			
			byte[] data= null;
			try {
				// An encoding name that the JVM does not support makes the whole record null, and
				// sendDirectory skips that entry.
				data= sb.toString().getBytes(encoding);
				
				if (!returnParent && sendUnicodeFilename) {
					/* UTF-8形式でもファイル名を送る場合 */
					ByteList buf= new ByteList(data.length + 0x0100);
					buf.add(data);
					// The UTF-8 name is appended as raw bytes after the header was encoded, so it
					// stays UTF-8 whatever encoding the header used.
					buf.add(fileName.getBytes("UTF-8"));
					buf.add((byte)':');
					
					data= buf.toArray();
				}
			}
			catch (UnsupportedEncodingException e) {
				logger.error("Cannot convert to byte array.", e);
				
				return null;
			}
			
			/* パケットヘッダ長のカウント */
			int length= data.length + 4;
			
			/* パケットデータの作成 */
			byte[] lData;
			try {
				// Prefixing "000" and keeping the last four characters gives a four-digit hex
				// length, e.g. 18 becomes "00012" and then "0012".
				String hex= new StringBuffer().append("000").append(Long.toHexString(length)).toString();
				hex= hex.substring(hex.length() - 4, hex.length());
				
				lData= hex.getBytes(IPMessenger.ENCODING);
			}
			catch (UnsupportedEncodingException e) {
				logger.error(new StringBuffer().append("Cannot convert to byte array.")
					.append(" ENCODING=").append(IPMessenger.ENCODING).toString(), e);
				
				return null;
			}
			
			// Example: the header ":a:10:1:14=20:" (14 bytes, a regular file of size 0x10) gives
			// length 18 and the record "0012:a:10:1:14=20:".
			byte[] result= new byte[length];
			System.arraycopy(lData, 0, result, 0, lData.length);
			System.arraycopy(data, 0, result, lData.length, data.length);
			
			return result;
		}
	}
	
	/**
	 * ヘッダ作成/ファイル転送のスタックエントリ
	 */
	private static class Entry {
		/** true:戻りファイルレコードを作成、false:普通にレコード作成*/
		boolean isReturnParent;
		
		/** エントリに対応するファイル */
		File file;
		
		/**
		 * コンストラクタ。
		 */
		Entry(File file, boolean isReturnParent) {
			// sendDirectory later sets isReturnParent to true in place when it pushes a directory
			// entry back onto the stack.
			this.file= file;
			this.isReturnParent= isReturnParent;
		}
	}
}
