/*
 * Runs a TCP listener that takes one length-prefixed XML packet per connection, hands its message
 * to the messenger and answers with a fixed RETURN packet. bind must run before run, because bind
 * creates the server socket and sets isAlive. quit clears isAlive and closes the socket, which
 * ends the blocking accept in run. Each accepted connection is handled on its own thread. Requests
 * and replies share the same framing: a 4-byte big-endian byte count followed by the XML.
 */
package obbebex.petaroux;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.HexDump;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.InvalidDataFormatException;

public class PetaxTCPServer implements Runnable {
	private static final Logger logger = Logger.getLogger(PetaxTCPServer.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	private static final MessageMap mm = MessageMap.getMessageMap();
	
	static final int port = 20205;

	private ServerSocket server;
	private PetaxMessenger messenger;
	private volatile boolean isAlive;
	
	PetaxTCPServer(PetaxMessenger messenger) {
		this.messenger = messenger;
	}
	
	synchronized boolean getAlive() {
		return isAlive;
	}
	
	void quit() {
		isAlive = false;
		close();
	}
	
	/**
	 * An accept failure is reported only while the server is meant to be running. Once the socket
	 * is closed or unbound the loop returns, and in either case the finally block marks the server
	 * dead.
	 */
	public void run() {
		Socket socket;
		
		try {
			while (isAlive) {
				socket = null;
				try {
					socket = server.accept();
				} catch (IOException e) {
					if (isAlive) {
						logger.error("IOException occurred during accept().", e);
						messenger.notifyError(mm.get("PetaxTCPServer.IOException.accept"), e);
					}
					if (!server.isBound() || server.isClosed()) {
						return;
					}
					continue;
				}

				final Socket accepted = socket;
				new Thread(new Runnable() {
					public void run() {
						handleSocket(accepted);
					}
				}).start();
			}
		} finally {
			isAlive = false;
			close();
		}
	}

	/**
	 * An empty or malformed frame closes the connection without a reply; only a packet that
	 * carries a message gets the RETURN answer. The finally block closes both streams and the
	 * socket even when reading or replying fails.
	 */
	private void handleSocket(Socket socket) {
		InputStream is = null;
		OutputStream os = null;
		byte[] buffer;
		
		try {
			is = socket.getInputStream();
			buffer = readStream(is);
			if (buffer == null || buffer.length == 0) {
				return;
			}
			socket.shutdownInput(); // send reply after closing input
			
			if (handleReceiveData(buffer)) {
				os = socket.getOutputStream();
				sendReply(os);
			}
		} catch (IOException e) {
			logger.error("Exception occurred while handling socket.", e);
			messenger.notifyError(mm.get("PetaxTCPServer.IOException.handleSocket"), e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.error("Exception occurred while closing socket input stream.", e);
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				logger.error("Exception occurred while closing socket output stream.", e);
			}
			try {
				socket.close();
			} catch (IOException e) {
				logger.error("Exception occurred while closing socket.", e);
			}
		}
	}

	void bind() throws BindException, SocketException, IOException {
		// A backlog of -1 selects the platform default, and a null bindAddress listens on all
		// local addresses.
		server = new ServerSocket(port, -1, messenger.bindAddress);
		isAlive = true;
		logger.info("Bound: addr=" + messenger.bindAddress + ", port=" + port);
	}

	private void close() {
		try {
			if (server != null && !server.isClosed()) {
				server.close();
			}
		} catch (IOException e) {
			logger.error("Exception occurred during server.close().", e);
		}
	}

	/**
	 * 전송된 데이터의 체크섬은 TCP 층에서 체크하므로 무시해도 된다.
	 */
	byte[] readStream(InputStream is) throws IOException {
		// Returns null when the header is short, when the declared length is zero or negative, or
		// when the stream ends early. For example, header bytes 00 00 01 00 ask for 256 bytes.
		// Data is read in chunks of at most 8192 bytes, so the buffer only grows as bytes actually
		// arrive.
		byte[] buffer = (byte[])null;
		byte[] int32 = new byte[4];
		int read;
		int length;
		
		// read header
		if ((read = Tool.readComplete(is, int32)) < 4) {
			logger.warn("Could not read header.");
			return null;
		}
		length = Tool.byteToIntBigEndian(int32, 0);
		if (length <= 0) {
			logger.warn("Header value is invalid: " + length);
			return null;
		}
		
		// read data (storage grows with the bytes actually received)
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		read = 0;
		while (read < length) {
			int n = is.read(chunk, 0, Math.min(chunk.length, length - read));
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			read += n;
		}
		if (read < length) {
			logger.warn("Could not read data completely: " + read + "/" + length);
			return null;
		}
		
		buffer = out.toByteArray();
		return buffer;
	}

	/**
	 * Returns true only when a message was parsed and handed to the messenger. Before the
	 * hand-off, the message is tagged with this messenger's protocol signature and launch id.
	 */
	private boolean handleReceiveData(byte[] buffer) {
		if (DEBUG) {
			logger.debug(HexDump.dump(buffer));
		}
		
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(buffer);
			PetaxPacket packet = PetaxPacketHandler.parse(is);
			if (packet == null || packet.msg == null) {
				logger.debug("Could not parse received message data.");
				return false;
			}
	
			packet.msg.protocol = messenger.getProtocol().signature;
			packet.msg.launchId = messenger.getId();
			messenger.notifyMessage(packet.msg);
			logger.debug("handleReceiveData end.");
			return true;
		} catch (InvalidDataFormatException e) {
			logger.warn("Format of received data is invalid.", e);
			return false;
		}
	}

	/**
	 * The prefix counts UTF-8 bytes, not characters, so multi-byte text makes it larger than
	 * xml.length().
	 */
	private void sendReply(OutputStream os) throws IOException {
		PetaxPacket reply = new PetaxPacket();
		String xml;

		reply.gmversion = "GIZMOIPMSG2";
		reply.msgseq = 0;
		reply.id = "RETURN";
		reply.gizmoid = "";
		reply.username = "";
		reply.hostname = "";
		reply.displayname = "";
		reply.ipaddress = "0.0.0.0";
		xml = reply.toXml();
		
		// reply: [ 4-byte length info ] [ xml ]

		byte[] bytes = xml.getBytes("UTF-8");
		byte[] int32 = new byte[4];
		
		Tool.writeInt32BigEndian(int32, 0, bytes.length);

		os.write(int32);
		os.write(bytes);
		os.flush();
	}
}
