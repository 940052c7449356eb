/*
 * Accepts TCP connections on a fixed port and turns each into a message for the messenger. bind
 * opens the listening socket and sets isAlive. run then loops on accept and gives each connection
 * its own thread, which reads it with readStream, filters it by length and type in checkLength,
 * decodes it in analyzeRawData and dispatches it in handleReceiveData. quit clears isAlive and
 * closes the socket, which ends the accept loop.
 */
package obbebex.petarou;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.RuntimeProperties;

public class PetaTCPServer implements Runnable
{
    private static final Logger logger = Logger.getLogger(PetaTCPServer.class);
    private static final MessageMap mm = MessageMap.getMessageMap();

    /**
     * Used both for binding and as the reply port. analyzeRawData stores it in msg.port, so an
     * absence reply goes to the sender's address on this same port number.
     */
    static final int port = 39377;

    private volatile boolean isAlive;

    private ServerSocket server;

    private PetaMessenger messenger;

    private static final String EOL =
        System.getProperty("line.separator");

    PetaTCPServer(PetaMessenger messenger)
    {
        this.messenger = messenger;
    }

    synchronized boolean getAlive()
    {
        return (this.isAlive);
    }

    /**
     * The flag is cleared before closing, so the IOException that accept throws on the closed
     * socket is taken as a shutdown and is not reported as an error.
     */
    void quit()
    {
        this.isAlive = false;
        this.close();
    }

    /**
     * Nothing happens unless bind succeeded first, because isAlive starts false. Each accepted
     * socket is read and closed on a new thread, so a slow sender does not hold up further
     * accepts.
     */
    public void run()
    {
        try {
            while (this.isAlive) {
                Socket client = null;

                try {
                        client = server.accept();
                } catch (IOException e) {
                    if (this.isAlive) {
                        logger.error("IOException occurred during accept().", e);

                        this.messenger.notifyError(mm.get("PetaTCPServer.IOException.accept"), e);
                    }
                    if (server.isBound() && (! server.isClosed())) {
                        // サーバがバインドされたまま開いている場合は、ループを継続する。
                        continue;
                    } else {
                        // A closed or unbound socket cannot accept again, so the loop ends and the
                        // finally block shuts down.
                        break;
                    }
                }

                final Socket accepted = client;
                new Thread(new Runnable() {
                    public void run() {
                        byte[] buff = readStream(accepted);
                        if (buff != null) {
                            handleReceiveData(buff);
                        }
                    }
                }).start();
            }
        } finally {
            this.isAlive = false;
            this.close();
        }
    }

    /**
     * A backlog of -1 leaves the queue length to the platform default. If binding fails, the
     * exception propagates and isAlive stays false.
     */
    void bind()
    throws BindException, SocketException, IOException
    {
        server = new ServerSocket(port, -1, messenger.bindAddress);
        this.isAlive = true;

        logger.info("Bound: addr=" + messenger.bindAddress + ", port=" + port);
    }

    private void close()
    {
        try {
            if ((server != null) && (! server.isClosed())) {
                server.close();
            }
        } catch (IOException e) {
            logger.error("Exception occurred during server.close().", e);
        }
    }

    /**
     * Reads until the peer closes the stream or the 1639-byte buffer is full, shrinking each read
     * to the space left; any further bytes stay unread. The stream and the socket are closed on
     * every path. On success the whole buffer is returned, and bytes past the received count stay
     * zero.
     */
    private byte[] readStream(Socket client)
    {
        byte[] buff = (byte[])null;
        InputStream is = null;

        try {
            is = client.getInputStream();
            buff = new byte[1639];

            int count = 0;
            int len;
            while ((len = is.read(buff, count, buff.length - count)) != -1) {
                count += len;
                if (count >= buff.length) {
                    // バッファが一杯になった時点で読み込みを終了する。
                    break;
                }
            }

            return (checkLength(buff, count));
        } catch (IOException e) {
            this.messenger.notifyError(mm.get("PetaTCPServer.IOException.receive"), e);

            return (null);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error("Exception occurred while closing socket input stream.", e);
            }

            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                logger.error("Exception occurred while closing socket.", e);
            }
        }
    }

    /**
     * len is the received count, while buff.length is always 1639 here, so this is the only real
     * length test; the later tests in analyzeRawData see the full buffer and pass. For example,
     * 400 bytes of type 1 fail the 1639 test and are dropped, but 400 bytes of type 2 are kept.
     */
    private byte[] checkLength(byte[] buff, int len)
    {
        /*
         * 受信長チェック
         *
         * 315バイトに満たない場合は破棄する。
         * MESSAGE(1)は1639バイトに満たない場合も破棄する。
         * それ以外の種別は破棄する。
         */

        if (len < 315) {
            logger.warn("Received data is too short.");
            return (null);
        }

        int type = Tool.byteToInt(buff, 0);
        switch (type) {
            case 1:
                if (len < 1639) {
                    logger.warn("Received message is too short.");
                    return (null);
                }
                break;
            case 2:
                if (len < 315) {
                    // 極端に短い場合のみnullを返す。
                    return (null);
                }
                break;
            default:
                logger.warn("Received message type is incorrect: " + type);
                return (null);
        }

        return (buff);
    }

    /**
     * Runs on the per-connection thread. A type 1 message is always forwarded first. An absence
     * reply follows only when the runtime properties report absence, and a failed send is only
     * logged.
     */
    private void handleReceiveData(byte[] buff)
    {
        Message msg = this.analyzeRawData(buff);
        if (msg == null) {
            return;
        }

        if (msg.messageType == 1) {
            this.messenger.notifyMessage(msg);
            AppPreferences pref = this.messenger.getAppPreferences();
            RuntimeProperties rp = pref.getRuntime();

            if (! rp.isAbsence()) {
                return;
            }

            Message absence = this.createAbsenceMessage(pref);

            try {
               InetSocketAddress addr = new InetSocketAddress(msg.getAddress(), msg.port);
               this.messenger.sendMessage(absence, addr);

            } catch (IOException e) {
               logger.error("Failed to send absence notice.", e);
            }
        } else if (msg.messageType == 2) {
            this.messenger.notifyOpenNotice(msg);
        }
    }

    /**
     * The automatic reply has id 0, an empty character extension, a blue foreground and the
     * configured absence text as its body.
     */
    private Message createAbsenceMessage(AppPreferences pref)
    {
        Message absence = new Message();
        absence.id = 0;
        absence.setExt("peta.character", "");
        absence.setForegroundBlue();
        absence.message = pref.getRuntime().getAbsenceMessage();

        return (absence);
    }

    /**
     * Decodes fixed-offset fields into a Message. Each text field is copied into a scratch buffer,
     * its length is taken from Tool.lengthToZero within the field width, and it is decoded as
     * Windows-31J. Returns null for null or short data, or when that charset is unavailable.
     */
    private Message analyzeRawData(byte[] rawData)
    {
        Message msg = new Message();
        msg.initialSealed();

        msg.launchId = this.messenger.getId();
        msg.port = port;

        byte[] buff;
        byte[] empty;

        if ((rawData == null) || (rawData.length < 315)) {
            return (null);
        }

        msg.messageType = Tool.byteToInt(rawData, 0);

        try {
            if (msg.messageType == 2) {
                msg.id = Tool.byteToInt(rawData, 4);

                // In type 2 the id is at 4, the user name is 16 bytes at 8, the IP address is 15
                // bytes at 41 and the computer name is 20 bytes at 58, all inside the 315 bytes
                // that checkLength requires.
                buff = new byte[20];
                empty = new byte[20];

                System.arraycopy(rawData, 8, buff, 0, 16);
                msg.userName = new String(buff, 0, Tool.lengthToZero(buff, 0, 16), "Windows-31J");

                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 41, buff, 0, 15);
                msg.ipAddress = new String(buff, 0, Tool.lengthToZero(buff, 0, 15), "Windows-31J");

                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 58, buff, 0, 20);
                msg.computerName = new String(buff, 0, Tool.lengthToZero(buff, 0, 20), "Windows-31J");
                msg.computerName = msg.computerName.toUpperCase();

                // Type 2 carries no timestamp, so the time of receipt is used.
                msg.setTime(Calendar.getInstance());
            } else if (msg.messageType == 1) {
                if (rawData.length < 1639) {
                    return (null);
                }

                msg.id = Tool.byteToInt(rawData, 4);

                // キャラクター
                buff = new byte[1024];
                empty = new byte[1024];

                // The character field spans 257 bytes from offset 8, so the user name that follows
                // starts at 265.
                System.arraycopy(rawData, 8, buff, 0, 257);
                msg.setExt(
                    "peta.character",
                    new String(buff, 0, Tool.lengthToZero(buff, 0, 257), "Windows-31J"));

                // UserName
                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 257+8, buff, 0, 16);
                msg.userName = new String(buff, 0, Tool.lengthToZero(buff, 0, 16), "Windows-31J");

                // IPAddress
                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 298, buff, 0, 15);
                msg.ipAddress = new String(buff, 0, Tool.lengthToZero(buff, 0, 15), "Windows-31J");

                // ComputerName
                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 315, buff, 0, 20);
                msg.computerName = new String(buff, 0, Tool.lengthToZero(buff, 0, 20), "Windows-31J");
                msg.computerName = msg.computerName.toUpperCase();

                // Date
                System.arraycopy(empty, 0, buff, 0, buff.length);
                // A 19-character timestamp at 572 in the form yyyy/MM/dd HH:mm:ss. If the text
                // cannot be parsed, the current time is used.
                System.arraycopy(rawData, 572, buff, 0, 19);
                String tmpTime = new String(buff, 0, Tool.lengthToZero(buff, 0, 19), "Windows-31J");
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(tmpTime));

                    msg.setTime(calendar);
                } catch (ParseException e) {
                    // 解析に失敗した場合は現在時刻を使う。
                    msg.setTime(Calendar.getInstance());
                }

                // Message
                System.arraycopy(empty, 0, buff, 0, buff.length);
                System.arraycopy(rawData, 605, buff, 0, 1024);
                String message = new String(buff, 0, Tool.lengthToZero(buff, 0, 1024), "Windows-31J");
                // Received text uses CRLF line breaks. They are rewritten to the local separator
                // unless that separator is already CRLF.
                if (! EOL.equals("\r\n")) {
                    msg.message = Tool.replaceAll(message, "\r\n", EOL);
                } else {
                    msg.message = message;
                }

                // Message Color
                int[] tmp = new int[3];
                tmp[0] = Tool.unsignedByteToInt(rawData[1631]);
                tmp[1] = Tool.unsignedByteToInt(rawData[1632]);
                tmp[2] = Tool.unsignedByteToInt(rawData[1633]);
                // The three colour bytes are at 1631 to 1633. If all three are zero, msg.color
                // keeps the value it was given at initialization.
                if ((tmp[0] != 0) || (tmp[1] != 0) || (tmp[2] != 0)) {
                    msg.color = tmp;
                }

                // Expression
                msg.setExt("peta.expression", Integer.toString(Tool.byteToInt(rawData, 1635)));
            }

            return (msg);
        } catch (UnsupportedEncodingException e) {
            logger.warn(e);

            return (null);
        }
    }
}

// EOF
