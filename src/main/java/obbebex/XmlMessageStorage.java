/*
 * Keeps four lists of Message objects in memory (desktop, received, sent, pending) and saves each
 * one to its own XML file in the directory given to the constructor. add and delete route a
 * message by its messageClass: 3 goes to pending, 2 to received, and any other value to sent.
 * Changes to received and sent set dirty flags, so write rewrites those two files only when
 * needed, while desktop.xml and pending.xml are rewritten on every write. read and write merge the
 * received and sent files with messages added before the first load, placing stored messages
 * first. The nested SAX handler XMLIn parses the files, and every piece of code that touches
 * pending synchronizes on this instance.
 */
package obbebex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Tool;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * メッセージをXMLファイルに保存する。
 *
 */
public class XmlMessageStorage implements MessageStorage
{
	private static final Logger logger =
		Logger.getLogger(XmlMessageStorage.class);
	private List desktop;
	protected List received;
	/**
	 * Set by add and delete, and cleared by write only after received.xml has been written.
	 */
	private boolean receivedChanged;
	protected List sent;
	private boolean sentChanged;
	/**
	 * Guarded by this: every method that reads, replaces or changes it either is synchronized or
	 * locks this.
	 */
	private List pending;

	/** receivedおよびsentが読み込み済みか。 */
	private boolean cached;
	
	/**
	 * Absolute file paths, fixed by the constructor and never changed afterwards.
	 */
	private String DESKTOP;
	private String RECEIVED;
	private String SENT;
	private String PENDING;
	
	/**
	 * No file is read here; the lists start empty and cached is false, so the first read or write
	 * loads received.xml and sent.xml.
	 */
	public XmlMessageStorage(File path)
	{
		File f = new File(path, "desktop.xml");
		DESKTOP = f.getAbsolutePath();
		f = new File(path, "received.xml");
		RECEIVED = f.getAbsolutePath();
		f = new File(path, "sent.xml");
		SENT = f.getAbsolutePath();
		f = new File(path, "pending.xml");
		PENDING = f.getAbsolutePath();

		desktop = new ArrayList();
		received = new ArrayList();
		sent = new ArrayList();
		pending = new ArrayList();
		cached = false;
	}
	
	/**
	 * received.xmlおよびsent.xmlを読み込み、メモリ上のメッセージをその後ろに加える。
	 * 
	 * @return 未読み込みデータを読み込んだ場合true
	 * @throws MessageStorageIOException 
	 */
	protected boolean read() throws MessageStorageIOException {
		// Once loaded, later calls return without touching the disk, so changes made to the files
		// by other means afterwards are not seen.
		if (cached) {
			return false;//読み込み済み
		}
		List receivedL = xmlIn(received, RECEIVED);
		List sentL = xmlIn(sent, SENT);
		
		// Both fields are replaced only after both files parse. If either parse throws, the
		// in-memory lists and cached stay as they were.
		received = receivedL;
		sent = sentL;
		cached = true;
		return true;
	}
	
	/**
	 * Unlike read, nothing guards against repeat calls. If desktop.xml holds A, the first call
	 * yields [A] and a second call yields [A, A].
	 */
	protected void readDesktop() throws MessageStorageIOException
	{
		desktop = xmlIn(desktop, DESKTOP);
		
		synchronized(this)
		{
			// pending is swapped under the same lock that add, delete and getPending use.
			pending = xmlIn(pending, PENDING);
		}
	}

	protected void write() throws MessageStorageIOException
	{
		logger.debug("write start.");
		writeToFile(desktop, DESKTOP);

		List r = received, s = sent;
		// Without this merge, writing before the first read would replace the stored messages with
		// only those added in memory. With it, file [A,B] plus added [C] is saved as [A,B,C].
		if (!cached) {
			r = xmlIn(received, RECEIVED);
			s = xmlIn(sent, SENT);
		}
		// The flag is cleared only after writeToFile returns, so if xmlOut throws, the next write
		// tries again.
		if(receivedChanged)
		{
			writeToFile(r, RECEIVED);
			receivedChanged = false;
		}
		if(sentChanged)
		{
			writeToFile(s, SENT);
			sentChanged = false;
		}
		
		synchronized(this)
		{
			// Written even when empty, which gives a file whose root element has no children.
			writeToFile(pending, PENDING);
		}
		
		// The merged lists become the in-memory state, and cached is set so that a later read()
		// does not merge the files in a second time.
		received = r;
		sent = s;
		cached = true;
		logger.debug("write end.");
	}
	
	private void writeToFile(List data, String path) {
		logger.debug(new StringBuffer("writeToFile() called. ")
				.append("path=")
				.append(path).toString());
		xmlOut(data, path);
	}

	/**
	 * Pending messages are stored without being marked isSaved, while received and sent messages
	 * are marked isSaved before they are added.
	 */
	public void add(Message message)
	{
		if(message.messageClass == 3)
		{
			synchronized(this)
			{
				pending.add(message);
			}
		}
		else
		{
			if(message.messageClass == 2)
			{
				message.isSaved = true;
				received.add(message);
				receivedChanged = true;
			}
			else
			{
				message.isSaved = true;
				sent.add(message);
				sentChanged = true;
			}
		}
	}
	
	/**
	 * Sets no flag, because write saves desktop.xml unconditionally.
	 */
	public void addDesktop(Message message)
	{
		desktop.add(message);
	}

	public void addListener(MessageStorageListener listener)
	{
	}
	
	public void removeListener(MessageStorageListener listener)
	{
	}
	
	/**
	 * List.remove drops the first element that equals the given message according to
	 * Message.equals. Routing follows the same messageClass rules as add.
	 */
	public void delete(Message message)
	{
		if(message.messageClass == 3)
		{
			synchronized(this)
			{
				pending.remove(message);
			}
		}
		else
		{
			if(message.messageClass == 2)
			{
				received.remove(message);
				receivedChanged = true;
			}
			else
			{
				sent.remove(message);
				sentChanged = true;
			}
		}
	}
	
	/**
	 * Returns current itself when the file is missing. Otherwise it returns a new list holding the
	 * file's messages followed by every element of current. xmlIn declares no throws clause, so
	 * MessageStorageIOException must be unchecked.
	 */
	private List xmlIn(List current, String path)
	{
		logger.debug(new StringBuffer("xmlIn(List, String) start. ")
				.append("file=")
				.append(path)
				.toString());
		// The elapsed time is logged in finally, both when the method returns and when it throws.
		long start = System.currentTimeMillis();
		try
		{
			File file = new File(path);
			if(!file.exists())
				return current;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			XMLIn xmlIn = null;
			try
			{
				// 外部エンティティは読み込まない
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = spf.newSAXParser();
				xmlIn = new XMLIn();
				// XMLIn collects the messages as the document streams through. Any parse or
				// number-format failure surfaces here and is wrapped below.
				parser.parse(file, xmlIn);
				
				List l = xmlIn.getResult();
				// Stored messages come first and in-memory ones after. For example, file [A,B]
				// with current [C] gives [A,B,C].
				l.addAll(current);
				return l;
			}
			catch (Exception e)
			{
				throw new MessageStorageIOException(e);
			}
		}
		finally {
			logger.debug(new StringBuffer("xmlIn(List, String) end. ")
					.append("file=")
					.append(path)
					.append(", time=")
					.append(System.currentTimeMillis() - start)
					.toString());
		}
	}
	
	/**
	 * Truncates and rewrites the whole file: an XML declaration, a messagestorage root element,
	 * then each message's own writeXml output in list order. An element that is not a Message
	 * causes a ClassCastException, which is wrapped like any other failure.
	 */
	private void xmlOut(List data, String path)
	{
		FileOutputStream fo = null;
		OutputStreamWriter os = null;
		BufferedWriter writer = null;
		try
		{
			fo = new FileOutputStream(path);
			// The UTF-8 encoding matches the declaration written just below.
			os = new OutputStreamWriter(fo, "UTF-8");
			writer = new BufferedWriter(os);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			writer.newLine();
			writer.write("<messagestorage>");
    		Iterator i = data.iterator();
    		while(i.hasNext())
    		{
    			Message msg = (Message) i.next();
    			msg.writeXml(writer);
    		}
    		writer.write("</messagestorage>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new MessageStorageIOException(e);
		}
		finally
		{
			try
			{
				// Closing the outermost wrapper that was created also closes the streams beneath
				// it and flushes buffered text, which is why only one close is needed.
				if(writer != null)
					writer.close();
				else if(os != null)
					os.close();
				else if(fo != null)
					fo.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new MessageStorageIOException(e);
			}
		}
	}

	/**
	 * Hands the whole list to the caller and starts a fresh one, so each pending message is
	 * returned once. Callers get null, not an empty list, when nothing is pending.
	 */
	public synchronized List getPending()
	{
		if(pending.isEmpty())
			return null;
		List result = pending;
		pending = new ArrayList();
		return result;
	}

	public synchronized int getPendingCount()
	{
		return pending.size();
	}
	
	/**
	 * Unlike getPending, this returns the list even when it is empty. Because write always saves
	 * desktop, a write after this call stores an empty desktop.xml unless messages have been added
	 * back.
	 */
	protected synchronized List getDesktop()
	{
		List result = desktop;
		desktop = new ArrayList();
		return result;
	}

	/**
	 * SAX handler that builds Message objects. startElement maps each tag name,
	 * case-insensitively, to a code in current. characters collects text while current is not
	 * NONE. endElement stores the text into the message through handleString and then resets
	 * buffer and current. While inside replyfrom, fields, attachments and destinations go to
	 * curMessage.replyFrom instead of curMessage. Each finished message element is appended to
	 * result.
	 */
	private static class XMLIn extends DefaultHandler
	{
		private static final String EOL = System.getProperty("line.separator");
		private List result;
		private Message curMessage;
		private Attachment curAttachment;
		private Destination curDestination;
		private boolean isInReplyFrom;
		private String curKey;
		/**
		 * NONE means the text of the current element is discarded.
		 */
		private int current = NONE;
		
		/**
		 * These codes are only compared with current and used as switch labels; their values
		 * matter only in being distinct. GROUP and EXT are assigned in startElement, but
		 * handleString has no case for them.
		 */
		private static final int NONE = -1,
		ID = 0,
		MESSAGE_CLASS = 20,
		ENCRYPT_METHOD = 28,
		IS_MULTICAST = 29,
		IS_SAVED = 30,
		IS_OPENED = 40,
		IS_PASSWORD_REQUIRED = 50,
		DESKTOP = 60,
		TIME = 70,
		IP_ADDRESS = 80,
		COMPUTER_NAME = 90,
		PORT = 91,
		OS_USER_NAME = 100,
		USER_NAME = 110,
		GROUP = 120,
		MESSAGE_BODY = 130,
		SELECTION_START = 131,
		SELECTION_END = 132,
		TOP_INDEX = 133,
		EXT = 140,
		EXT_ITEM = 150,
		PROTOCOL = 160,
		LAUNCH_ID = 161,
		WINDOW_LEFT = 170,
		WINDOW_TOP = 180,
		FOREGROUND_COLOR = 181,
		WIDTH = 190,
		HEIGHT = 200,
		WINDOW_STYLE = 210,
		REPLY_FROM = 220,
		TRAY_RATIO = 230,
		MAGNIFICATION = 231,
		ALPHA = 232,
		ST_FONTFACE = 300,
		ST_FONTSIZE = 301,
		ST_FONTSTYLE = 302,
		ST_FOREGROUND = 303,
		ST_BACKGROUND1 = 304,
		ST_BACKGROUND2 = 305,
		ATTACHMENT_NAME = 1000,
		ATTACHMENT_TYPE = 1001,
		ATTACHMENT_LOCALPATH = 1002,
		ATTACHMENT_POSITION = 1003,
		DESTINATION_TO = 1050,
		DESTINATION_LAUNCH_ID = 1051,
		DESTINATION_RESULT = 1052,
		DESTINATION_LOGINNAME = 1053,
		DESTINATION_COMPUTERNAME = 1054,
		DESTINATION_USERNAME = 1055,
		WINDOW_MODE = 1056;

		/**
		 * Holds the text of the element that is open. It is reset to empty after every end tag.
		 */
		private String buffer = "";
		
		XMLIn()
		{
			result = new ArrayList();
		}
		
		/**
		 * SAX may split one element's text across several characters calls, so the pieces are
		 * joined in buffer rather than handled one by one.
		 */
		public void characters(char[] ch, int start, int length)
		throws SAXException
		{
			if(current == NONE)//対象外の要素の文字はバッファに溜めない。
				return;
			bufferCharacters(new String(ch, start, length));
		}
		
		private void bufferCharacters(String text)
		{
			if(buffer == null || buffer.length() == 0)
				buffer = text;
			else
				buffer += text;
		}
		
		/**
		 * Called on every end tag. When current is NONE or has no case, nothing happens.
		 * Integer.parseInt throws NumberFormatException on text that is not a number, and this
		 * aborts the whole file through xmlIn.
		 */
		private void handleString()
		{
			Message target;
			if(isInReplyFrom)
				target = curMessage.replyFrom;
			else
				target = curMessage;
			switch(current)
			{
			case ID:
				/* XMLファイルが壊れている場合は例外となる */
				target.id = Integer.parseInt(buffer.trim());
				break;
			case MESSAGE_CLASS:
				target.messageClass = Integer.parseInt(
						buffer.trim());
				break;
			case ENCRYPT_METHOD:
				target.encryptMethod = buffer.trim();
				break;
			case IS_MULTICAST:
				if(isTrue())
					target.isMulticast = true;
				break;
			case IS_SAVED:
				if(isTrue())
					target.isSaved = true;
				break;
			case IS_OPENED:
				if(isTrue())
					target.isOpened = true;
				break;
			case IS_PASSWORD_REQUIRED:
				if(isTrue())
					target.isPasswordRequired = true;
				break;
			case DESKTOP:
				if(isTrue())
					target.desktop = true;
				break;
			case TIME:
				target.time = buffer.trim();
				target.setTimeDirectly(target.time);
				break;
			case IP_ADDRESS:
				target.ipAddress = buffer.trim();
				break;
			case COMPUTER_NAME:
				target.computerName = buffer.trim();
				break;
			case PORT:
				target.port = Integer.parseInt(buffer.trim());
				break;
			case OS_USER_NAME:
				target.osUserName = buffer.trim();
				break;
			case USER_NAME:
				target.userName = buffer.trim();
				break;
			/* case GROUP 無視 */
			case MESSAGE_BODY:
				StringBuffer sb = new StringBuffer();
				sb.append(buffer);
				Tool.replaceAll(sb, "\r\n", "\n");
				Tool.replaceAll(sb, "\r", "\n");
				Tool.replaceAll(sb, "\n", EOL);
				target.message = sb.toString();
				break;
			// These three values are parsed without trim, so any whitespace around the number
			// makes parseInt throw.
			case SELECTION_START:
				target.selectionStart = Integer.parseInt(buffer);
				break;
			case SELECTION_END:
				target.selectionEnd = Integer.parseInt(buffer);
				break;
			case TOP_INDEX:
				target.topIndex = Integer.parseInt(buffer);
				break;
			/* case EXT 無視 */
			case EXT_ITEM:
				// An extitem without a name attribute is dropped. curKey is cleared so that the
				// next item must supply its own name. The value is stored untrimmed.
				if(curKey == null)
					break;
				target.setExt(curKey, buffer);
				curKey = null;
				break;
			case PROTOCOL:
				target.protocol = buffer.trim();
				break;
			case LAUNCH_ID:
				target.launchId = buffer.trim();
				break;
			case WINDOW_LEFT:
				target.windowLeft =  Integer.parseInt(buffer.trim());
				break;
			case WINDOW_TOP:
				target.windowTop =  Integer.parseInt(buffer.trim());
				break;
			case FOREGROUND_COLOR:
				parseColor(target, buffer.trim());
				break;
			case WIDTH:
				target.width = Integer.parseInt(buffer.trim());
				break;
			case HEIGHT:
				target.height = Integer.parseInt(buffer.trim());
				break;
			case WINDOW_STYLE:
				target.windowStyle = Integer.parseInt(buffer.trim());
				break;
			case REPLY_FROM:
				break;
			case TRAY_RATIO:
				parseTrayRatio(target, buffer.trim());
				break;
			case MAGNIFICATION:
				if(isTrue())
					target.magnification = true;
				break;
			case ALPHA:
				target.alpha = Integer.parseInt(buffer.trim());
				break;
			case ST_FONTFACE:
				// The colour scheme is created on the first st* element that appears, and the
				// later st* elements fill the same object.
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				target.colorScheme.stickyFontFace = buffer.trim();
				break;
			case ST_FONTSIZE:
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				target.colorScheme.stickyFontSize = Integer.parseInt(buffer.trim());
				break;
			case ST_FONTSTYLE:
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				target.colorScheme.stickyFontStyle
					= Integer.parseInt(buffer.trim());
				break;
			case ST_FOREGROUND:
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				// parseIntArray may return null, and that null is stored as is.
				target.colorScheme.stickyForeground
					= parseIntArray(buffer.trim(), 3);
				break;
			case ST_BACKGROUND1:
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				target.colorScheme.stickyBackground1
					= parseIntArray(buffer.trim(), 3);
				break;
			case ST_BACKGROUND2:
				if(target.colorScheme == null)
					target.colorScheme = new MessageColorScheme();
				target.colorScheme.stickyBackground2
					= parseIntArray(buffer.trim(), 3);
				break;
				
			//添付ファイル
			case ATTACHMENT_NAME:
				// curAttachment comes from the enclosing attacheditem start tag, so these elements
				// are only expected inside one. The name and the path keep their whitespace.
				curAttachment.name = buffer;
				break;
			case ATTACHMENT_TYPE:
				curAttachment.type = Integer.parseInt(buffer.trim());
				break;
			case ATTACHMENT_LOCALPATH:
				curAttachment.localPath = buffer;
				break;
			case ATTACHMENT_POSITION:
				curAttachment.position = Integer.parseInt(buffer.trim());
				break;
			//宛先
			case DESTINATION_LAUNCH_ID:
				curDestination.setLaunchId(buffer.trim());
				break;
			case DESTINATION_RESULT:
				if(isTrue()) curDestination.setResult(true);
				break;
			case DESTINATION_LOGINNAME:
				curDestination.setLoginName(buffer.trim());
				break;
			// A to element sets the same field as destcomputername.
			case DESTINATION_TO:
			case DESTINATION_COMPUTERNAME:
				curDestination.setComputerName(buffer.trim());
				break;
			case DESTINATION_USERNAME:
				curDestination.setUserName(buffer.trim());
				break;
			case WINDOW_MODE:
				target.windowMode = Integer.parseInt(buffer.trim());
				break;
			}
		}
		
		/**
		 * @return		(XMLの文字列項目が)trueかfalseか(bufferが長さ0だったらfalse)
		 */
		private boolean isTrue()
		{
			// Only the first character is checked. "1" gives true, and "0" or "0x" gives false;
			// text is not trimmed, so " 0" gives true. Callers only ever set flags to true, so
			// false leaves a new Message's default unchanged.
			if(buffer.length() == 0 || buffer.charAt(0) == '0')
				return false;
			return true;
		}
		
		private void parseColor(Message target, String text)
		{
			target.color = parseIntArray(text, 3);
		}
		private void parseTrayRatio(Message target, String text)
		{
			target.trayRatio = parseIntArray(text, 2);
		}
		/**
		 * split uses length as its limit, so surplus commas stay in the last piece and make it
		 * fail to parse. With length 3, "10,20,30" gives [10,20,30]; "10,20" gives null because
		 * there are too few parts; "1,2,3,4" leaves "3,4" as the last piece and gives null; "10,
		 * 20, 30" gives null because " 20" is not trimmed.
		 */
		private int[] parseIntArray(String text, int length)
		{
			String[] elements = text.split(",", length);
			if(elements.length != length)
				return null;
			
			int[] result = new int[length];
			for(int i = 0; i < length; i++)
			{
				try
				{
					result[i] = Integer.parseInt(elements[i]);
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
			return result;
		}
		
		/**
		 * target is chosen before isInReplyFrom is cleared, so the closing replyfrom tag still
		 * acts on the reply message itself.
		 */
		public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException
		{
			Message target;
			if(isInReplyFrom)
				target = curMessage.replyFrom;
			else
				target = curMessage;
			handleString();
			buffer = "";
			if(qName.equalsIgnoreCase("message"))
			{
				//受信・保留メッセージは表示済みとして扱う。
				if (target.messageClass == 2 || target.messageClass == 3) {
					target.isOpened = true;
				}
				
				// The outer message is added, not target, so a reply is stored only inside its
				// parent.
				result.add(curMessage);
			}
			else if(qName.equalsIgnoreCase("replyfrom"))
			{
				//リプライ先についても同様。
				if (target.messageClass == 2 || target.messageClass == 3) {
					target.isOpened = true;
				}
				isInReplyFrom = false;
			}
			else if(qName.equalsIgnoreCase("attacheditem")) {
				if(target.attachments == null) {
					target.attachments = new ArrayList();
				}
				curAttachment.getFileInfo();
				curAttachment.status = -4L;
				target.attachments.add(curAttachment);
			}
			//宛先
			else if(qName.equalsIgnoreCase("destination")) {
				// The destination is attached to the reply message when it sits inside replyfrom.
				target.addDestination(curDestination);
			}
			// Resetting current here means container end tags, and text between elements, fall
			// through handleString without effect.
			current = NONE;
		}
		
		/**
		 * Container tags (message, replyfrom, attacheditem, messagestorage) set current to NONE
		 * and create or reset state. Unknown tags also set NONE, so their text is skipped.
		 * destination only creates a new Destination and leaves current as the previous end tag
		 * left it.
		 */
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts)
			throws SAXException
		{
			if(qName.equalsIgnoreCase("id")) {
				current = ID;
			}
			else if(qName.equalsIgnoreCase("messagetype"))
			{
				current = NONE;
			}
			else if(qName.equalsIgnoreCase("messageclass"))
			{
				current = MESSAGE_CLASS;
			}
			else if(qName.equalsIgnoreCase("windowmode"))
			{
				current = WINDOW_MODE;
			}
			else if(qName.equalsIgnoreCase("encryptmethod"))
			{
				current = ENCRYPT_METHOD;
			}
			else if(qName.equalsIgnoreCase("issaved"))
			{
				current = IS_SAVED;
			}
			else if(qName.equalsIgnoreCase("ismulticast"))
			{
				current = IS_MULTICAST;
			}
			else if(qName.equalsIgnoreCase("ispasswordrequired"))
			{
				current = IS_PASSWORD_REQUIRED;
			}
			else if(qName.equalsIgnoreCase("isopened"))
			{
				current = IS_OPENED;
			}
			else if(qName.equalsIgnoreCase("desktop"))
			{
				current = DESKTOP;
			}
			else if(qName.equalsIgnoreCase("time"))
			{
				current = TIME;
			}
			else if(qName.equalsIgnoreCase("ipaddress"))
			{
				current = IP_ADDRESS;
			}
			else if(qName.equalsIgnoreCase("computername"))
			{
				current = COMPUTER_NAME;
			}
			else if(qName.equalsIgnoreCase("port"))
			{
				current = PORT;
			}
			else if(qName.equalsIgnoreCase("osusername"))
			{
				current = OS_USER_NAME;
			}
			else if(qName.equalsIgnoreCase("username"))
			{
				current = USER_NAME;
			}
			else if(qName.equalsIgnoreCase("group"))
			{
				current = GROUP;
			}
			else if(qName.equalsIgnoreCase("messagebody"))
			{
				current = MESSAGE_BODY;
			}
			else if(qName.equalsIgnoreCase("selectionstart"))
			{
				current = SELECTION_START;
			}
			else if(qName.equalsIgnoreCase("selectionend"))
			{
				current = SELECTION_END;
			}
			else if(qName.equalsIgnoreCase("topindex"))
			{
				current = TOP_INDEX;
			}
			else if(qName.equalsIgnoreCase("ext"))
			{
				current = EXT;
			}
			else if(qName.equalsIgnoreCase("extitem"))
			{
				current = EXT_ITEM;
				curKey = atts.getValue("name");
			}
			else if(qName.equalsIgnoreCase("protocol"))
			{
				current = PROTOCOL;
			}
			else if(qName.equalsIgnoreCase("launchid"))
			{
				current = LAUNCH_ID;
			}
			else if(qName.equalsIgnoreCase("windowleft"))
			{
				current = WINDOW_LEFT;
			}
			else if(qName.equalsIgnoreCase("windowtop"))
			{
				current = WINDOW_TOP;
			}
			else if(qName.equalsIgnoreCase("width"))
			{
				current = WIDTH;
			}
			else if(qName.equalsIgnoreCase("height"))
			{
				current = HEIGHT;
			}
			else if(qName.equalsIgnoreCase("windowstyle"))
			{
				current = WINDOW_STYLE;
			}
			else if(qName.equalsIgnoreCase("foregroundcolor"))
			{
				current = FOREGROUND_COLOR;
			}
			else if(qName.equalsIgnoreCase("trayratio"))
			{
				current = TRAY_RATIO;
			}
			else if(qName.equalsIgnoreCase("replyfrom"))
			{
				current = NONE;
				isInReplyFrom = true;
				// Any earlier reply object is replaced. A replyfrom tag before any message tag has
				// no curMessage and throws NullPointerException.
				curMessage.replyFrom = new Message();
			}
			else if(qName.equalsIgnoreCase("message"))
			{
				isInReplyFrom = false;//もし前にreplyfromが閉じていなくても、正しい状態にする。
				current = NONE;
				// Each message element starts a fresh Message, so fields from the previous one
				// never carry over.
				curMessage = new Message();
			}
			else if(qName.equalsIgnoreCase("messagestorage"))
			{
				current = NONE;
				isInReplyFrom = false;
			}
			else if(qName.equalsIgnoreCase("attacheditem")) {
				current = NONE;
				curAttachment = new Attachment();
			}
			else if(qName.equalsIgnoreCase("attachmentname")) {
				current = ATTACHMENT_NAME;
			}
			else if(qName.equalsIgnoreCase("attachmenttype")) {
				current = ATTACHMENT_TYPE;
			}
			else if(qName.equalsIgnoreCase("attachmentpath")) {
				current = ATTACHMENT_LOCALPATH;
			}
			else if(qName.equalsIgnoreCase("attachmentposition")) {
				current = ATTACHMENT_POSITION;
			}
			//宛先
			else if(qName.equalsIgnoreCase("destination")) {
				curDestination = new Destination();
			}
			else if(qName.equalsIgnoreCase("to")) {
				current = DESTINATION_TO;
			}
			else if(qName.equalsIgnoreCase("destlaunchid")) {
				current = DESTINATION_LAUNCH_ID;
			}
			else if(qName.equalsIgnoreCase("result")) {
				current = DESTINATION_RESULT;
			}
			else if(qName.equalsIgnoreCase("destloginname")) {
				current = DESTINATION_LOGINNAME;
			}
			else if(qName.equalsIgnoreCase("destcomputername")) {
				current = DESTINATION_COMPUTERNAME;
			}
			else if(qName.equalsIgnoreCase("destusername")) {
				current = DESTINATION_USERNAME;
			}
			else if(qName.equalsIgnoreCase("magnification")) {
				current = MAGNIFICATION;
			}
			else if(qName.equalsIgnoreCase("alpha")) {
				current = ALPHA;
			}
			else if(qName.equalsIgnoreCase("stfontface"))
			{
				current = ST_FONTFACE;
			}
			else if(qName.equalsIgnoreCase("stfontsize"))
			{
				current = ST_FONTSIZE;
			}
			else if(qName.equalsIgnoreCase("stfontstyle"))
			{
				current = ST_FONTSTYLE;
			}
			else if(qName.equalsIgnoreCase("stforeground"))
			{
				current = ST_FOREGROUND;
			}
			else if(qName.equalsIgnoreCase("stbackground1"))
			{
				current = ST_BACKGROUND1;
			}
			else if(qName.equalsIgnoreCase("stbackground2"))
			{
				current = ST_BACKGROUND2;
			}
			else
			{
				current = NONE;
			}
		}
		
		/**
		 * Returns the live list, to which xmlIn then appends its current messages.
		 */
		public List getResult()
		{
			return result;
		}
	}
}
