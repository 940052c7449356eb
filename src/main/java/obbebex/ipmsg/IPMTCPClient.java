/*
 * Downloads attachments from IP Messenger peers over TCP using a small pool of daemon worker
 * threads. saveAttachment puts a DownloadKey on a shared queue and then either starts a Client, up
 * to the configured limit, or wakes an idle one. Each Client takes keys in a loop, connects to the
 * sender and writes a request packet built by DownloadKey. It then streams a single file or a
 * directory hierarchy to disk and reports progress and the outcome to the messenger's download
 * listeners. Idle threads sit on a waiting list and end after LIFETIME without work; code that
 * locks several lists takes dataQueue, then activeThreads, then waitingThreads.
 */
package obbebex.ipmsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.ByteList;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

import obbebex.Attachment;
import obbebex.Message;

/**
 * Receive data on another end of
 * TCP socket sent from IP Messenger.
 */
public class IPMTCPClient {
	private static final Logger logger =
		Logger.getLogger(IPMTCPClient.class);
	/**
	 * Read once when the class loads, so the println tracing below does not follow later changes
	 * to the logger level.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();
	private static final MessageMap mm = MessageMap.getMessageMap();

	/**
	 * Supplies the configuration, the thread group for workers and every download listener
	 * notification.
	 */
	private IPMessenger messenger;

	/**
	 * Waiting download requests are held in this queue.
	 */
	private final LinkedList dataQueue;

	/**
	 * Processing threads are held in this queue.
	 */
	private final LinkedList activeThreads;

	/**
	 * Idle threads are held in this queue.
	 */
	private final LinkedList waitingThreads;

	/**
	 * Max thread count.
	 */
	private int maxThreadCount = 2;

	/**
	 * Count of all threads.
	 */
	private int threadCount;

	/**
	 * Whether all threads are needed or not.
	 */
	private volatile boolean quit = false;

	/**
	 * How long idle threads will wait for next download request.
	 * Unit:Milliseconds
	 */
	private static final int LIFETIME = 60 * 1000;

	/**
	 * Sets the worker limit from the "concurrentDownloads" property, accepting only 1 to 4.
	 */
	IPMTCPClient(IPMessenger messenger) {
		this.messenger = messenger;
		this.dataQueue = new LinkedList();
		this.activeThreads = new LinkedList();
		this.waitingThreads = new LinkedList();

		Properties prop = messenger.configuration.getProperties();
		maxThreadCount = PropertiesUtils.getInt(prop, "concurrentDownloads", 2);
		// Any value outside the range falls back to 2; for example, 0 or 5 both become 2.
		if (maxThreadCount > 0 && maxThreadCount <= 4) {
			//do nothing
		} else {
			maxThreadCount = 2;
		}
	}

	/**
	 * Stops the pool: idle threads exit at once, and busy ones exit when they next reach the top
	 * of their loop.
	 */
	void releaseThreads() {
		synchronized (dataQueue) {
			synchronized (activeThreads) {
				synchronized (waitingThreads) {
					// Set while all three list locks are held, so a worker taking its next key
					// under the same locks sees the flag before taking another key.
					quit = true;
					for (Iterator itr = waitingThreads.iterator(); itr.hasNext();) {
						Client client = (Client) itr.next();
						synchronized (client) {
							// The interrupt makes wait() in waiting() throw InterruptedException,
							// which deregisters the thread through expired() and ends its loop.
							client.interrupt();
						}
					}
				}
			}
		}
	}

	/**
	 * An empty file (0 bytes) is deleted when its download ends before
	 * all data has arrived and the download was not cancelled.
	 */
	void saveAttachment(Message message,
						Attachment attachment,
						File dest,
						boolean utf8) {
		// Bundles what a worker needs to send the request and write the result; the file offset is
		// taken later from dest's current length.
		DownloadKey data = new DownloadKey();

		data.attach = attachment;
		data.dest = dest;
		data.packetId = message.id;
		data.utf8 = utf8;

		// If the sender's address cannot be resolved, the download is reported as aborted and
		// nothing is queued.
		try {
			data.addr = message.getAddress();
		} catch (UnknownHostException e) {
			String str = mm.get("IPMTCPClient.convertIPAddress", new Object[] { message.computerName });
			logger.error(str, e);
			messenger.notifyDownloadListenerToAbort(data.attach, data.attach.localPath, str);
			return;
		}
		data.port = message.port;
		if (DEBUG)
			print("IPMTCPClient.saveAttachment(): Attempt to lock(dataQueue)");
		synchronized (dataQueue) {
			if (DEBUG)
				print("IPMTCPClient.saveAttachment(): Attempt to lock(activeThreads)");
			synchronized (activeThreads) {
				if (DEBUG)
					print("IPMTCPClient.saveAttachment(): Attempt to lock(waitingThreads)");
				synchronized (waitingThreads) {
					if (DEBUG)
						print("IPMTCPClient.saveAttachment(): locked.");
					// The key is queued before a thread is chosen, so whichever worker runs next
					// finds it with removeFirst.
					dataQueue.addLast(data);
					messenger.notifyDownloadListenerToAdd(data.attach);
					if (waitingThreads.isEmpty()) {
						// At the limit no thread is started; the key stays queued until an active
						// worker finishes its current download and loops back.
						if (threadCount < maxThreadCount) {
							Client client = new Client();
							if (DEBUG)
								print(new StringBuffer("Generating new thread:").append(threadCount).toString());
							activeThreads.addLast(client);
							threadCount++;
							client.start();
						}
					} else {
						// Takes the most recently idled thread; that worker moves itself back to
						// activeThreads on its next loop pass.
						Client client = (Client) waitingThreads.removeLast();
						if (DEBUG)
							print(new StringBuffer("Waiting thread ").append(client.getName())
								.append(" will be waked up.")
								.toString());
						// wakeup() sets notified under the client's monitor, so a wakeup sent
						// before the thread reaches wait() is not lost.
						client.wakeup();
						if (DEBUG)
							print(new StringBuffer("Waiting thread ").append(client.getName())
								.append(" has been waked up.")
								.toString());
					}
				}
			}
		}
		if (DEBUG)
			print("IPMTCPClient.saveAttachment(): unlock");

	}

	/**
	 * Debug tracing goes to standard output rather than the logger.
	 */
	static void print(String message) {
		System.out.println(message);
	}

	/**
	 * Handles both queued and in-progress downloads; an attachment found in neither place is
	 * ignored.
	 */
	void cancelSavingAttachment(Attachment attachment) {
		if (DEBUG)
			print("cancelSavingAttachment");
		synchronized (dataQueue) {
			synchronized (activeThreads) {
				synchronized (waitingThreads) {
					Iterator itr;

					// Matching is by reference to the Attachment object, and a queued key is
					// dropped before any connection is made.
					for (itr = dataQueue.iterator(); itr.hasNext();) {
						DownloadKey key = (DownloadKey) itr.next();
						if (key.attach == attachment) {
							itr.remove();
							messenger.notifyDownloadListenerToSuspend(attachment, key.dest.getAbsolutePath());
							return;
						}
					}

					// A worker's data is null while it is idle, which the check guards against.
					for (itr = activeThreads.iterator(); itr.hasNext();) {
						Client client = (Client) itr.next();
						if (client.data != null && client.data.attach == attachment) {
							// Returns at once; the worker itself reports the suspension after its
							// transfer fails or ends.
							client.cancel();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Worker thread that alternates between taking keys from dataQueue and waiting on its own
	 * monitor for up to LIFETIME.
	 */
	private class Client extends Thread {
		/**
		 * The key being processed, or null when the queue was empty on the last pass.
		 */
		private DownloadKey data;
		/**
		 * Tracks which list this thread is in: true for activeThreads, false for waitingThreads.
		 */
		private boolean active = true;
		/**
		 * Set by wakeup() and cleared by loop() once the wakeup has been consumed.
		 */
		private boolean notified;
		/**
		 * Set by cancel() from another thread, cleared when a new key is taken and after
		 * notifySuspend().
		 */
		private boolean canceled;
		private Socket socket;
		/**
		 * Guarded by this thread's monitor so that cancel() on another thread can close it
		 * mid-read.
		 */
		private BufferedInputStream inputStream = null;
		/**
		 * Scratch space of 8 KiB shared by saveInput and parseHierarchy, both of which run only on
		 * this thread.
		 */
		private byte[] buffer = new byte[1024 * 8];

		Client() {
			// Daemon status keeps idle or blocked workers from holding the JVM open.
			super(messenger.getThreadGroup(), "IPMTCPClient$Client");
			setDaemon(true);
		}

		public void run() {
			loop();
		}

		private void loop() {
			while (true) {
				if (DEBUG)
					print(new StringBuffer("IPMTCPClient.loop(): Attempt to lock(dataQueue)").append(getName())
						.toString());
				synchronized (dataQueue) {
					if (DEBUG)
						print(new StringBuffer("IPMTCPClient.loop(): Attempt to lock(activeThreads)").append(getName())
							.toString());
					synchronized (activeThreads) {
						if (DEBUG)
							print(new StringBuffer("IPMTCPClient.loop(): Attempt to lock(waitingThreads)").append(
								getName()).toString());
						synchronized (waitingThreads) {
							if (DEBUG)
								print(new StringBuffer("IPMTCPClient.loop(): locked").append(getName()).toString());
							if (quit)
								return;
							try {
								// removeFirst throws NoSuchElementException on an empty list,
								// which is turned into data = null.
								data = (DownloadKey) dataQueue.removeFirst();
								canceled = false;
							} catch (NoSuchElementException e) {
								data = null;
							}
							// Moves this thread between the two lists to match whether it now has
							// work.
							if (data == null && active) {
								activeThreads.remove(this);
								waitingThreads.addLast(this);
								active = false;
							} else if (data != null && !active) {
								waitingThreads.remove(this);
								activeThreads.addLast(this);
								active = true;
							}
						}
					}
				}
				if (DEBUG)
					print(new StringBuffer("IPMTCPClient.loop(): unlocked").append(getName()).toString());
				// The transfer runs outside all list locks, so other threads can queue or cancel
				// while bytes are flowing.
				if (data != null) {
					// types 0 and 3 are fetched as a single file, type 1 as a directory tree
					if ((data.attach.type == 0)
						|| (data.attach.type == 3)) {
						downloadFile();
					} else if (data.attach.type == 1) {
						downloadDirectory();
					} else {
						messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), mm
							.get("IPMTCPClient.unsupportedEntryType"));
					}
				} else {
					// A false result means the wait was interrupted and expired() has already
					// removed this thread.
					if (!waiting())
						return;
					synchronized (waitingThreads) {
						synchronized (this) {
							// Checked under waitingThreads, so saveAttachment cannot pick this
							// thread off the waiting list between the timeout and its removal; if
							// notified is still false, the wait timed out.
							if (!notified) {
								expired();
								return;
							}
							notified = false;
						}
					}
				}
			}
		}

		/**
		 * Skips waiting when a wakeup has already arrived; otherwise it returns after a notify or
		 * after LIFETIME milliseconds, and the caller tells these apart by notified.
		 */
		synchronized boolean waiting() {
			if (!notified) {
				try {
					if (DEBUG)
						print(new StringBuffer("waiting()").append(getName()).toString());
					wait(LIFETIME);
				} catch (InterruptedException e) {
					expired();
					return false;
				}
				if (DEBUG)
					print(new StringBuffer("notify()ed.").append(getName()).toString());
			}
			return true;
		}

		/**
		 * Deregisters this thread so that saveAttachment may start a replacement while threadCount
		 * stays below maxThreadCount.
		 */
		private void expired() {
			if (DEBUG)
				print(new StringBuffer("IPMTCPClient.Client.expired(): Attempt to lock(waitingThreads)").append(
					getName()).toString());
			synchronized (waitingThreads) {
				if (DEBUG)
					print("IPMTCPClient.Client.expired()");
				try {
					waitingThreads.remove(this);
				} catch (NoSuchElementException e) {
					//do nothing
				}
				synchronized (IPMTCPClient.this.getClass()) {
					threadCount--;
				}
			}
			if (DEBUG)
				print(new StringBuffer("IPMTCPClient.Client.expired(): unlocked(waitingThreads)").append(getName())
					.toString());
			logger.debug("This thread will terminate.");
		}

		synchronized void wakeup() {
			this.notified = true;
			this.notify();
		}

		/**
		 * Closing the socket makes the worker's blocked read fail or end early; the canceled flag
		 * makes the download methods report a suspension instead of an abort.
		 */
		void cancel() {
			if (DEBUG)
				print("cancel(): download will be cancelled.");
			synchronized (this) {
				this.canceled = true;
				closeConnection(null);
			}
		}

		/**
		 * Reports the download as suspended and clears the flag so the next key starts
		 * uncancelled.
		 */
		private void notifySuspend() {
			if (DEBUG)
				print("notifySuspend(): Broadcast cancelling download.");
			messenger.notifyDownloadListenerToSuspend(data.attach, data.dest.getAbsolutePath());
			canceled = false;
		}

		/**
		 * Copies up to length bytes into file and returns false if the stream ends first, after
		 * reporting the abort.
		 */
		private boolean saveInput(InputStream is,
								  File file,
								  long length,
								  boolean append) throws IOException {
			assert !file.isDirectory();
			if (DEBUG)
				print(new StringBuffer("Saving stream:").append(file.getAbsolutePath()).toString());
			FileOutputStream fo = null;
			BufferedOutputStream os = null;
			try {
				fo = new FileOutputStream(file, append);
				os = new BufferedOutputStream(fo);
				// When appending, only the missing tail is read; for example, a 10000-byte file
				// with 4096 bytes already on disk reads 5904 bytes, and a file already at full
				// length reads nothing.
				long remain = length - (append ? file.length() : 0);
				while (remain > 0) {
					// The cast is in range because the minimum never exceeds buffer.length.
					int n = is.read(this.buffer, 0, (int) Math.min(remain, buffer.length));
					if (n == -1) {
						messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), mm
							.get("IPMTCPClient.unexpectedEndOfStream"));
						return false;
					}
					os.write(buffer, 0, n);
					remain -= n;
					// status accumulates bytes received and serves as the attachment's progress
					// counter.
					data.attach.status += n;
				}
				return true;
			} finally {
				// Closing the buffered stream also closes fo; fo is closed directly only when
				// wrapping it failed.
				if (os != null)
					os.close();
				else if (fo != null)
					fo.close();
			}
		}

		/**
		 * Resumes or starts a single-file transfer and appends to dest, then reports the result as
		 * finished, aborted or suspended.
		 */
		private void downloadFile() {
			// The request offset is the destination's current length, so a partial file is
			// continued rather than restarted.
			byte[] requestData = data.getPacketData(data.dest.length());
			OutputStream os = null;
			InputStream is = null;
			InputStream localStream = null;
			try {
				if (DEBUG) {
					print(new StringBuffer("FileID=").append(data.attach.id)
						.toString());
					print(new StringBuffer("destination=").append(data.addr.getHostAddress()).toString());
					print(new StringBuffer("port=").append(data.port).toString());
				}
				// Socket setup runs under this thread's monitor so cancel() sees either no socket
				// or a complete socket with its stream.
				synchronized (this) {
					this.socket = new Socket(data.addr, data.port);
					// A read that stalls for 30 seconds throws an IOException and is reported as
					// an abort unless the download was cancelled.
					this.socket.setSoTimeout(30000);
					os = this.socket.getOutputStream();
					os.write(requestData);
					is = this.socket.getInputStream();
					inputStream = new BufferedInputStream(is);
					localStream = inputStream;
				}
				messenger.notifyDownloadListenerToConnect(data.attach);

				// For example, 2 bytes available and an attachment size of 5000 give 5000.
				long size = Math.max(localStream.available(), data.attach.size);
				final long start = System.currentTimeMillis();
				final boolean result = saveInput(localStream, data.dest, size, true);
				final long end = System.currentTimeMillis();
				// For example, 1048576 bytes in 2000 ms give 524288 bytes per second; the max
				// avoids division by zero.
				data.attach.bytePerSec = size * 1000 / Math.max(1, end - start);
				if (DEBUG) {
					print(new StringBuffer("size:").append(size).append(", time(msec):").append(end - start).toString());
				}
				// saveInput has already sent the abort notice; a cancelled download falls through
				// to report a suspension instead.
				if (!result) {
					if (!canceled && data.dest.length() == 0) {
						data.dest.delete();
					}
					if (!canceled) {
						return;
					}
				} else {
					setFileAttribute(data.dest, data.attach);
				}
			} catch (IOException e) {
				if (DEBUG)
					print(new StringBuffer("IPMTCPClient#canceled=").append(canceled).toString());
				if (!canceled) {
					logger.error("Failed to download file.", e);
					messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), e
						.getLocalizedMessage());
					return;
				}
			} finally {
				try {
					if (os != null)
						os.close();
				} catch (IOException e) {
					logger.error("Failed to close socket output stream during file download.", e);
				}
				// Runs on every path, including after cancel() has already closed the connection,
				// since closeConnection clears its fields as it closes them.
				closeConnection(is);
			}
			if (canceled) {
				notifySuspend();
			} else {
				messenger.notifyDownloadListenerToFinish(data.attach, data.dest.getAbsolutePath());
				if (DEBUG)
					print(new StringBuffer("Download successful:thread: ").append(getName())
						.append(" Attachment: ")
						.append(data.attach)
						.toString());
			}
		}

		/**
		 * Prefers the buffered stream so its wrapped socket stream closes with it; is is closed
		 * directly only when no buffered stream was set up.
		 */
		private synchronized void closeConnection(InputStream is) {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.error("Failed to close socket input stream.", e);
			}
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
					logger.error("Failed to close socket.", e);
				}
			}
			socket = null;
		}

		private void setFileAttribute(File file, Attachment att) {
			// Attachment times are in seconds, while File uses milliseconds.
			file.setLastModified(att.lastModified * 1000);
			if (att.isReadOnly) {
				file.setReadOnly();
			}
		}

		/**
		 * Downloaded file won't be deleted, if download has aborted.
		 */
		private void downloadDirectory() {
			// Directory requests carry no offset, so a directory transfer cannot resume.
			byte[] requestData = data.getPacketData(0);
			OutputStream os = null;
			InputStream is = null;
			InputStream localStream = null;
			try {
				if (DEBUG) {
					print(new StringBuffer("FileID=").append(data.attach.id)
						.toString());
					print(new StringBuffer("destination=").append(data.addr.getHostAddress()).toString());
					print(new StringBuffer("port=").append(data.port).toString());
				}
				synchronized (this) {
					this.socket = new Socket(data.addr, data.port);
					this.socket.setSoTimeout(30000);
					os = this.socket.getOutputStream();
					os.write(requestData);
					is = this.socket.getInputStream();
					inputStream = new BufferedInputStream(is);
					localStream = inputStream;
				}
				messenger.notifyDownloadListenerToConnect(data.attach);
				File current = data.dest;
				String encoding = IPMessenger.getEncoding(data.utf8);
				// The first header must describe a directory; its contents are written directly
				// into dest.
				Attachment first = parseHierarchy(localStream, encoding);
				if (first == null || first.type != 1) {
					messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), mm
						.get("IPMTCPClient.invalidHierarchyInformation"));
					return;
				}
				// Nesting depth, starting at 1 for the top directory; the loop ends when the
				// matching return entry brings it back to 0.
				int dirCount = 1;
				LinkedList dirs = new LinkedList();
				Attachment attach;
				do {
					attach = parseHierarchy(localStream, encoding);
					if (attach == null) {
						messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), mm
							.get("IPMTCPClient.invalidHierarchyInformation"));
						return;
					}
					switch (attach.type) {
					case 0: // file
						attach.validateName();
						// Files are written fresh rather than appended, into whichever directory
						// is current.
						File saveTo = new File(current, attach.name);
						if (!saveInput(localStream, saveTo, attach.size, false)) {
							return;
						}
						setFileAttribute(saveTo, attach);
						break;
					case 1: // directory
						dirCount++;
						attach.validateName();
						// Descends into the new subdirectory and records it so the read-only flag
						// can be applied when it is left.
						current = new File(current, attach.name);
						current.mkdirs();
						dirs.addLast(attach);
						break;
					case 2: // return to parent directory
						dirCount--;
						current.setLastModified(attach.lastModified * 1000);
						// The top directory was never pushed, so its own return entry finds the
						// list empty and does not mark dest read-only.
						if (!dirs.isEmpty() && ((Attachment) dirs.removeLast()).isReadOnly) {
							current.setReadOnly();
						}
						current = current.getParentFile();
						break;
					default:
						if (DEBUG)
							print(new StringBuffer("Other ").append(attach).toString());
						// Entries of unknown type are skipped by their declared size; the skip
						// stops early if skip returns 0.
						for (long skip = attach.size; skip > 0;) {
							long skipped = localStream.skip(skip);
							if (skipped > 0) {
								skip -= skipped;
							} else {
								break;
							}
						}
					}
				} while (dirCount != 0);
			} catch (IOException e) {
				if (DEBUG)
					print(new StringBuffer("IPMTCPClient#canceled=").append(canceled).toString());
				if (!canceled) {
					logger.error("Failed to download directory.", e);
					messenger.notifyDownloadListenerToAbort(data.attach, data.dest.getAbsolutePath(), e.toString());
					return;
				}
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						logger.error("Failed to close socket output stream.", e);
					}
				}
				closeConnection(is);
			}
			if (canceled) {
				notifySuspend();
			} else {
				messenger.notifyDownloadListenerToFinish(data.attach, data.dest.getAbsolutePath());
				if (DEBUG)
					print(new StringBuffer("Directory download successful:thread: ").append(getName())
						.toString());
			}
		}

		/**
		 * Reads one hierarchy header of the form "size:name:filesize:type:key=value:..." and
		 * returns null on end of stream or malformed data.
		 */
		private Attachment parseHierarchy(InputStream is, String encoding) throws IOException {
			final StringBuffer sb = new StringBuffer(4);
			int b;
			while (true) {
				b = is.read();
				if (b == ':') {
					int headerSize;
					try {
						// The size field is hex and counts the whole header; for example, "1d"
						// gives 29, and after the 3 bytes of "1d:" are removed, 26 bytes remain to
						// read.
						headerSize = Integer.parseInt(sb.toString(), 16);
					} catch (NumberFormatException e) {
						logger.warn("Invalid header size of hierarchy information.", e);
						return null;
					}
					headerSize = headerSize - (sb.length() + 1);
					if (headerSize < 0) {
						logger.warn("Invalid header size of hierarchy information.");
						return null;
					}
					ByteArrayOutputStream received =
						new ByteArrayOutputStream(Math.min(headerSize, this.buffer.length));
					int n;
					for (int remain = headerSize; remain > 0;) {
						n = is.read(this.buffer, 0, Math.min(remain, this.buffer.length));
						if (n == -1) {
							return null;
						}
						received.write(this.buffer, 0, n);
						remain = remain - n;
					}
					byte[] buffer = received.toByteArray();
					ArrayList elements = new ArrayList();
					ByteList buf = new ByteList();
					for (int i = 0; i < buffer.length; i++) {
						if (buffer[i] == ':') {
							// A doubled colon in the first field, the name, is kept as one literal
							// colon; bytes after the final colon are not kept as an element.
							if (elements.isEmpty() && i + 1 < headerSize && buffer[i + 1] == ':') {
								buf.add(buffer[i]);
								i++;
							} else {
								elements.add(buf.toArray());
								buf = new ByteList();
							}
						} else {
							buf.add(buffer[i]);
						}
					}
					if (elements.size() < 3)
						return null;

					Attachment att = new Attachment();
					att.name = new String((byte[]) elements.get(0), encoding);

					try {
						att.size = Long.parseLong(new String((byte[]) elements.get(1), encoding), 16);
						int type = Integer.parseInt(new String((byte[]) elements.get(2), encoding), 16);
						// low byte: entry kind, higher bits: file attributes
						switch (type & 0x000000FF) {
						case 1: // regular file
							att.type = 0;
							break;
						case 2: // directory
							att.type = 1;
							break;
						case 3: // return to parent directory
							att.type = 2;
							break;
						default:
							att.type = -1;
							break;
						}
						// Attribute bits above the low byte are tested independently of the entry
						// kind; for example, type 0x102 is a read-only directory.
						int attr = type & ~0xFF;
						if ((attr & 0x100L) != 0) { // read-only
							att.isReadOnly = true;
						}
						if ((attr & 0x1000L) != 0) { // hidden
							att.isHidden = true;
						}
					} catch (NumberFormatException e) {
						logger.warn("Invalid file size or entry type in hierarchy information.", e);
						return null;
					}

					// Elements after the first three are optional extended attributes with hex
					// keys; unknown keys are ignored.
					for (int i = 3; i < elements.size(); i++) {
						final byte[] bytes = (byte[]) elements.get(i);
						int pos = Tool.indexOf(bytes, 0, '=');
						// A position equal to the element's length is treated as having no '=' and
						// the element is skipped.
						if (pos == bytes.length) {
							continue;
						}
						final String key = new String(bytes, 0, pos, encoding);
						try {
							// A key that is not hex is logged and skipped without rejecting the
							// header.
							long attr = Long.parseLong(key, 16);
							pos++;
							if (attr == 20L) { // modification time
								String val = new String(bytes, pos, bytes.length - pos, encoding);
								att.lastModified = Long.parseLong(val, 16);
							} else if (attr == 65L) { // UTF-8 file name
								att.name = new String(bytes, pos, bytes.length - pos, "UTF-8");
							}
						} catch (NumberFormatException e) {
							logger.warn("Invalid extended attributes.", e);
						}
					}
					return att;
				} else if (b == -1) {
					return null;
				} else {
					sb.append((char) b);
				}
			}
		}
	}

	/**
	 * Holds one download request, taken from the incoming message and the caller's choice of
	 * destination.
	 */
	private class DownloadKey {
		InetAddress addr;
		int port;
		long packetId;
		Attachment attach;
		File dest;
		boolean utf8;

		/**
		 * Builds the request text in hex fields; for example, packet id 0x1a2b, file id 3 and
		 * offset 4096 give "1a2b:3:1000:".
		 */
		byte[] getPacketData(long offset) {
			IPMPacket packet = new IPMPacket(messenger);
			StringBuffer sb = new StringBuffer();
			sb.append(Long.toHexString(packetId)).append(':');
			sb.append(Integer.toHexString(attach.id)).append(':');
			if (attach.type != 1) {
				sb.append(Long.toHexString(offset)).append(':');
			}
			packet.data = sb.toString();
			// This option bit is set on the command only when utf8 is true.
			long utf8opt = utf8 ? 8388608L : 0L;
			switch (attach.type) {
			case 0:
			case 3:
				packet.command = 0x60L | utf8opt; // file data request
				break;
			case 1:
				packet.command = 0x62L | utf8opt; // directory files request
				break;
			// Types other than 0, 1 and 3 produce no request.
			default:
				return null;
			}
			// Each request gets its own packet number before it is serialized.
			packet.setPacketNumber();
			return packet.getBytes();
		}
	}
}
