package obbebex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

/**
 * Stores message to be showed in MessageWindow.
 */
public class Message implements Comparable, TableViewable {
	private static final MessageMap mm = MessageMap.getMessageMap();

	/**
	 * Default constructor
	 */
	public Message() {
		// messageType starts as MESSAGE. initialNewMessage(), initialOpened() or initialSealed()
		// then set class, opened state and style.
		messageType = MESSAGE;
	}

	/**
	 * Sets default initial value
	 */
	public void initialNewMessage() {
		messageClass = SEND;
		isOpened = true;
		windowStyle = FRONT;
	}

	/**
	 * Sets default initial value
	 */
	public void initialOpened() {
		messageClass = PENDING;
		isOpened = true;
		windowStyle = FRONT;
	}

	/**
	 * Sets default initial value
	 */
	public void initialSealed() {
		messageClass = PENDING;
		isOpened = false;
		windowStyle = BACK;
	}

	/**
	 * Sets the foreground of this message blue.
	 */
	public void setForegroundBlue() {
		// A new int array is all zeros, so the color becomes {0, 0, 255}, which toString prints as
		// "0.0.ff".
		color = new int[3];
		color[2] = 255;
	}

	/**
	 * Creates a reply message.
	 * @param quote
	 *            quoteString
	 * @param insertNewLineToHead
	 *            If the parameter is true, then a newline character is inserted
	 *            to the beginning of quoted message.
	 * @return reply message of this message.
	 */
	public Message createReplyMessage(String quote, boolean insertNewLineToHead) {
		// The reply inherits windowMode, launchId and protocol. With a null quote, its body stays
		// "".
		Message result = new Message();
		result.messageClass = REPLY;
		result.isOpened = true;
		result.windowStyle = FRONT;
		result.replyFrom = this;
		result.windowMode = windowMode;
		result.launchId = launchId;
		result.protocol = protocol;

		if (quote != null) {
			result.message = getQuotedMessage(quote, insertNewLineToHead);
		}

		return result;
	}

	/**
	 * Creates a new message that has all attributes of this object. This method
	 * is only for Sticky Note.
	 * @return a duplicated message
	 */
	public Message duplicateForSticky() {
		// initialNewMessage() runs first, then windowStyle is overridden to STICKY. Attachments,
		// ext, replyFrom and destinations are not carried over.
		Message result = new Message();
		result.initialNewMessage();
		result.windowStyle = STICKY;
		result.windowMode = windowMode;
		result.windowLeft = windowLeft + 24;	// offset window
		result.windowTop = windowTop + 24;		// offset window
		result.width = width;
		result.height = height;
		result.alpha = alpha;
		result.message = message;
		result.selectionStart = selectionStart;
		result.selectionEnd = selectionEnd;
		// colorScheme is copied with duplicate() rather than shared by reference.
		if (colorScheme != null)
			result.colorScheme = colorScheme.duplicate();

		return result;
	}

	/**
	 * Gets the identifier of this message.
	 * @return identifier of this message
	 */
	public String getIdentifier() {
		return ipAddress;
	}

	/**
	 * Gets user name and ip address form is user@host.
	 * @return full specifier for this user
	 */
	public String getIdentifierLong() {
		// Example: osUserName "abc" and ipAddress "host" give "ABC@HOST".
		StringBuffer sb = new StringBuffer(osUserName);
		sb.append('@').append(ipAddress);
		return sb.toString().toUpperCase();
	}

	/**
	 * Gets the value of extra parameter
	 * @param	key		The key for this extra parameter
	 * @param	defaultValue	Default value will be returned this extra
	 * 				parameter is not specified in this object
	 * @return	The value for this key.
	 * 				If the key is not present, defaultValue will be returned.
	 */
	public String getExt(String key, String defaultValue) {
		// containsKey is checked instead of the get() result, so a key present with a null value
		// returns null, not defaultValue.
		if (!ext.containsKey(key))
			return defaultValue;
		return (String)ext.get(key);
	}

	/**
	 * Sets extra attribute
	 * @param	key		The key for this extra parameter
	 * @param	value	The value for this key
	 */
	public void setExt(String key, String value) {
		ext.put(key, value);
	}

	/**
	 * Converts all of extra parameters to one String.
	 * @return all of extra parameters are unified to one String.
	 */
	private String getExtString() {
		if (ext.isEmpty())
			return "";

		// Each entry becomes "  key: value" plus a newline. HashMap iteration order is
		// unspecified.
		StringBuffer sb = new StringBuffer();
		for (Iterator itr = ext.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry)itr.next();
			sb.append("  ").append(entry.getKey());
			sb.append(": ").append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Gets the message which has all attributes of this object. This method is
	 * for "More Information" window.
	 * @return a message for displaying in "More Information" window.
	 */
	public String getDetailString() {
		if (messageClass != OPEN_NOTICE) {
			return getMessageSizeInfo();
		} else {
			String method;
			if (encryptMethod == null)
				method = mm.get("Message.info.encryptMethod.null");
			else
				method = encryptMethod;

			Object args[] = {
					computerName, ipAddress, new Integer(id), isMulticast,
					method, getMessageSizeInfo(), getExtString()
			};
			return mm.get("Message.info.from", args);
		}
	}

	/**
	 * Gets the string which represents information about message length.
	 * @return message length in String
	 */
	private String getMessageSizeInfo() {
		// Character count and byte count in the default charset can differ: "é" is one char but
		// two bytes in UTF-8.
		return mm.get("Message.info.length", new Object[] {
			new Integer(message.length()), new Integer(message.getBytes().length),
			System.getProperty("file.encoding")
		});
	}

	/**
	 * Implements Comparable interface. A Message is larger if the time
	 * elements of the Message is larger.
	 * @param obj the Object to be compared.
	 * @return a negative value if this object is less than the obj,
	 * 0 if equals, and a positive value if this object is larger than the obj.
	 * This follows the rule of String#compareTo.
	 */
	public int compareTo(Object obj) {
		// Compares the time strings as text. This follows time order only for values stored
		// through setTime or setCurrentTime.
		Message msg = (Message)obj;
		return this.time.compareTo(msg.time);
	}

	/**
	 * Gets InetAddress object which corresponds to this object.
	 * @return InetAddress object
	 * @throws UnknownHostException 
	 */
	public InetAddress getAddress() throws UnknownHostException {
		// A lookup failure on ipAddress is ignored. A failure on computerName is thrown to the
		// caller.
		try {
			return InetAddress.getByName(ipAddress);

		} catch (UnknownHostException e) {
		}

		// fall back to the computer name
		return InetAddress.getByName(computerName);
	}

	/**
	 * Gets a string which represents the window and will be used in the window
	 * title.
	 * @return a string which will be used in the window title.
	 */
	public String getWindowDescription() {
		String classText;
		switch (messageClass) {
		case SEND:
			classText = mm.get("Message.desc.classText.SEND");
			break;
		case REPLY:
			if (replyFrom != null && replyFrom.userName != null)
				classText = mm.get("Message.desc.classText.REPLY_TO", new Object[] {
					replyFrom.userName
				});
			else
				classText = mm.get("Message.desc.classText.REPLY");
			break;
		case RECEIVED:
			classText = mm.get("Message.desc.classText.RECEIVED", new Object[] {
				userName
			});
			break;
		default:
			classText = mm.get("Message.desc.classText.default");
			break;
		}

		String summary;
		// Password-required messages in BACK and ICON styles show a placeholder instead of text.
		// Every other summary is cut to at most 30 by getFirstLine.
		switch (windowStyle) {
		case BACK:
			if (isPasswordRequired)
				summary = mm.get("Message.desc.summary.passwordRequired");
			else
			summary = getFirstLine(30);
			break;
		case FRONT:
		case STICKY:
			summary = getFirstLine(30);
			break;
		case ICON:
			if (isPasswordRequired)
				summary = mm.get("Message.desc.summary.passwordRequired");
			else
				summary = getFirstLine(30);
			break;
		case ONE_LINE:
		case QR_CODE:
			summary = getOneLineText(true);
			summary = Tool.getFirstLine(summary, 30);
			break;
		default:
			summary = mm.get("Message.desc.summary.invalidStyle");
			break;
		}

		if (summary == null || summary.length() == 0)
			summary = mm.get("Message.desc.summary.empty");

		return mm.get("Message.desc.format", new Object[] {
			classText, summary
		});
	}

	/**
	 * Get the string which seems to represent the message selection range.
	 * @return a string which the user select.
	 * If the selection range has zero length, returns null.
	 */
	public String getSelectedText() {
		// Equal start and end mean no selection, which gives null.
		if (selectionStart != selectionEnd)
			return message.substring(selectionStart, selectionEnd);
		else
			return null;
	}

	/**
	 * Gets the one line expression of this message.
	 * If there are some characters selected, the character strings are used for
	 * this message.
	 * @return one line expression of this message
	 */
	public String getOneLineText(boolean firstLine) {
		// A selection is used in full unless firstLine is true. With no selection, the first line
		// of the message, at most 30, is used.
		String oneLine = getSelectedText();
		if (oneLine != null) {
			if (firstLine)
				oneLine = Tool.getFirstLine(oneLine, 30);
		} else {
			oneLine = getFirstLine(30);
		}
		return oneLine;
	}

	/**
	 * Gets a first line of the message.
	 * @param max maximum limit of line length
	 * @return a first line of the message
	 */
	public String getFirstLine(int max) {
		return Tool.getFirstLine(message, max);
	}

	/**
	 * Gets a quoted string of this message.
	 * @param quoteString A string that is used as the quote marker
	 * @param insertNewLineToHead If this parameter is true, then the head of the
	 * result string is newline character. Otherwise, no newline character will be
	 * inserted before the result string.
	 * @return a quoted string of this message
	 */
	public String getQuotedMessage(String quoteString, boolean insertNewLineToHead) {
		return Tool.getQuotedText(message, quoteString, insertNewLineToHead);
	}

	/**
	 * Gets a message which has a newline characters and place holders of
	 * attachment are removed. This method is mainly for displaying reply
	 * message.
	 * @return message
	 */
	public String getMessageWithoutPlaceholder() {
		StringBuffer sb = new StringBuffer(message);
		Tool.replaceAll(sb, "\r\n", "\n");
		Tool.replaceAll(sb, "\r", "\n");

		if (!hasAttachment())
			return sb.toString();

		// Placeholders are removed in descending position order, so deleting one character never
		// shifts the positions of those still to be removed. The collection is non-null here
		// because hasAttachment() returned true above.
		Collection list = getInlineAttachments(false);
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			Attachment att = (Attachment)itr.next();
			sb.replace(att.position, att.position + 1, "");
		}
		return sb.toString();
	}

	/**
	 * Get highest unindented message
	 * @return unindentedMessage
	 */
	public String getUnindentedMessage() {
		String str = Tool.unindent(message);
		// The "$" anchor strips only the trailing run of CR and LF characters.
		return str.replaceFirst("[\\r\\n]+$", "");
	}

	/**
	 * Returns the string that represents all parameters of this message.
	 * @return a String which has detail of this message
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("Message{");
		sb.append("id=").append(id);
		sb.append(", protocol=").append(protocol);
		sb.append(", launchId=").append(launchId);
		sb.append(", messageClass=").append(messageClass);
		sb.append(", messageType=").append(messageType);
		sb.append(", windowStyle=").append(windowStyle);
		sb.append(", isOpened=").append(isOpened);
		sb.append(", isSaved=").append(isSaved);
		sb.append(", desktop=").append(desktop);
		sb.append(", time=").append(time);
		sb.append(", ipAddress=").append(ipAddress);
		sb.append(", computerName=").append(computerName);
		sb.append(", osUserName=").append(osUserName);
		sb.append(", userName=").append(userName);
		sb.append(", message=").append(message);
		sb.append(", color=");
		if (color != null && color.length == 3) {
			sb.append(Integer.toHexString(color[0]));
			sb.append('.');
			sb.append(Integer.toHexString(color[1]));
			sb.append('.');
			sb.append(Integer.toHexString(color[2]));
		} else {
			sb.append("null");
		}
		sb.append(", ext=");
		for (Iterator keys = ext.keySet().iterator(); keys.hasNext();) {
			String key = (String)keys.next();
			sb.append("\"").append(key);
			sb.append("=").append(ext.get(key)).append("\", ");
		}
		return sb.toString();
	}

	/**
	 * Writes this message object to the specified stream as an IPMsg log.
	 * @param	w the writer for IPMsg log
	 */
	public void writeIPMsgLog(BufferedWriter w) throws IOException {
		w.write("=====================================");
		w.newLine();

		if (messageClass == PENDING || messageClass == OPEN_NOTICE) {
			w.write(" From: ");
			w.write(userName);
			w.write(" (");
			w.write(computerName);
			w.write(')');
			w.newLine();

		} else {
			// Only destinations whose getResult() is true get a "To:" line.
			for (Iterator itr = destinations.iterator(); itr.hasNext();) {
				Destination dest = (Destination)itr.next();
				if (!dest.getResult())
					continue;

				w.write(" To: ");
				w.write(dest.getUserName());
				w.write(" (");
				w.write(dest.getComputerName());
				w.write(')');
				w.newLine();
			}
		}

		Date date = getDate();
		if (date != null) {
			// Locale.US keeps weekday and month names in English whatever the default locale is.
			// The date is shown in the default time zone, and the pattern ends with a space.
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy ", Locale.US);
			w.write("  at ");
			w.write(format.format(date));
		}

		if (isMulticast)
			w.write(mm.get("Message.ipmsglog.multicast"));

		if (encryptMethod != null) {
			w.write('(');
			w.write(encryptMethod);
			w.write(')');
		}

		if (!isOpened && isPasswordRequired)
			w.write(mm.get("Message.ipmsglog.isPasswordRequired"));
		else if (!isOpened)
			w.write(mm.get("Message.ipmsglog.sealed"));

		w.newLine();

		if (hasAttachment()) {
			w.write(mm.get("Message.ipmsglog.attachment"));
			for (Iterator itr = attachments.iterator(); itr.hasNext();) {
				Attachment att = (Attachment)itr.next();
				w.write(att.name);
				if (itr.hasNext())
					w.write(", ");
			}
			w.newLine();
		}

		w.write("-------------------------------------");
		w.newLine();
		w.write(message);
		w.newLine();
		w.newLine();
		// Flushed after each message so everything written so far reaches the underlying writer.
		w.flush();
	}

	/**
	 * Writes this message in XML format to the Writer specified.
	 * @param w writer to which message is written
	 */
	public void writeXml(Writer w) throws IOException {
		writeXml(w, false);
	}

	/**
	 * Writes this message in XML format to the Writer specified.
	 * @param w writer to which message is written
	 * @param isReply if true, root tag is &lt;replyfrom&gt;.
	 * Otherwise, &lt;message&gt; is used.
	 */
	public void writeXml(Writer w, boolean isReply) throws IOException {
		String parent;
		if (isReply)
			parent = "replyfrom";
		else
			parent = "message";
		Tool.writeStartElement(w, parent);

		Tool.writeElement(w, "id", Integer.toString(id));
		Tool.writeElement(w, "messagetype", Integer.toString(messageType));
		Tool.writeElement(w, "messageclass", Integer.toString(messageClass));
		Tool.writeElement(w, "windowmode", Integer.toString(windowMode));
		Tool.writeElement(w, "ismulticast", isMulticast);
		if (encryptMethod != null)
			Tool.writeElement(w, "encryptmethod", encryptMethod);
		Tool.writeElement(w, "issaved", isSaved);
		// For these two class values no isopened element is written.
		if (messageClass != OPEN_NOTICE && messageClass != PENDING)
			Tool.writeElement(w, "isopened", isOpened);
		Tool.writeElement(w, "ispasswordrequired", isPasswordRequired);
		Tool.writeElement(w, "desktop", desktop);
		Tool.writeElement(w, "time", time);
		Tool.writeElement(w, "ipaddress", ipAddress);
		Tool.writeElement(w, "computername", computerName);
		Tool.writeElement(w, "port", Integer.toString(port));
		Tool.writeElement(w, "osusername", osUserName);
		Tool.writeElement(w, "username", userName);

		// Tool.escape runs before the character references are inserted, so escaping cannot alter
		// them. CRLF is replaced before lone LF and CR, so "a\r\nb" becomes "a&#10;b" and a lone
		// CR becomes "&#13;". U+FFFC is written as &#65532;.
		StringBuffer str = new StringBuffer(message);
		Tool.escape(str);
		Tool.replaceAll(str, "\r\n", "&#10;");
		Tool.replaceAll(str, "\n", "&#10;");
		Tool.replaceAll(str, "\r", "&#13;");
		Tool.replaceAll(str, "\t", "&#9;");
		Tool.replaceAll(str, "\uFFFC", "&#65532;");
		Tool.writeStartElement(w, "messagebody");
		w.write(str.toString());
		Tool.writeEndElement(w, "messagebody");

		Tool.writeElement(w, "selectionstart", Integer.toString(selectionStart));
		Tool.writeElement(w, "selectionend", Integer.toString(selectionEnd));
		Tool.writeElement(w, "topindex", Integer.toString(topIndex));
		Tool.writeElement(w, "protocol", protocol);
		Tool.writeElement(w, "launchid", launchId);

		// Properties
		Tool.writeElement(w, "windowleft", Integer.toString(windowLeft));
		Tool.writeElement(w, "windowtop", Integer.toString(windowTop));
		Tool.writeElement(w, "height", Integer.toString(height));
		Tool.writeElement(w, "width", Integer.toString(width));
		Tool.writeElement(w, "windowstyle", Integer.toString(windowStyle));
		// These elements are optional. magnification is written only when true and alpha only when
		// it differs from the default 255. trayRatio is written only with exactly two values, as
		// "a,b".
		if (magnification)
			Tool.writeElement(w, "magnification", magnification);

		if (alpha != 255)
			Tool.writeElement(w, "alpha", Integer.toString(alpha));
		if (color != null)
			Tool.writeColor(w, "foregroundcolor", color);
		if (colorScheme != null)
			colorScheme.writeXml(w);
		if (trayRatio != null && trayRatio.length == 2) {
			w.write("<trayratio>");
			w.write(Integer.toString(trayRatio[0]));
			w.write(',');
			w.write(Integer.toString(trayRatio[1]));
			w.write("</trayratio>");
		}

		if (ext != null && !ext.isEmpty()) {
			w.write("<ext>");
			for (Iterator itr = ext.entrySet().iterator(); itr.hasNext();) {
				Map.Entry entry = (Map.Entry)itr.next();

				String key = (String)entry.getKey();
				String val = (String)entry.getValue();
				w.write("<extitem name=\"");
				Tool.escapeXml(w, key);
				w.write("\">");
				Tool.escapeXml(w, val);
				w.write("</extitem>");
			}
			w.write("</ext>");
		}

		if (hasAttachment()) {
			w.write("<attachment>");
			for (Iterator itr = attachments.iterator(); itr.hasNext();) {
				Attachment attach = (Attachment)itr.next();
				if (attach.localPath != null)
					attach.writeXml(w);
			}
			w.write("</attachment>");
		}

		if (destinations != null && !destinations.isEmpty()) {
			Tool.writeStartElement(w, "destinations");
			for (Iterator itr = destinations.iterator(); itr.hasNext();) {
				Destination dest = (Destination)itr.next();
				dest.writeXml(w);
			}
			Tool.writeEndElement(w, "destinations");
		}

		// The nested copy is written with isReply true, so only one level of the reply chain is
		// saved.
		if (replyFrom != null && !isReply)
			replyFrom.writeXml(w, true);
		Tool.writeEndElement(w, parent);
	}

	/**
	 * Returns an array of String objects of this message.
	 * 1st element is user name.
	 * 2nd element is local time.
	 * 3rd element is message.
	 * @return a String array of this message
	 */
	public String[] getRowStrings() {
		String msg;
		// A password-required message shows a placeholder instead of its body.
		if (isPasswordRequired)
			msg = mm.get("Message.desc.summary.passwordRequired");
		else
			msg = message;
		return new String[] {
			userName, getLocalTime(), msg
		};
	}

	/**
	 * Compares with the specified message by the specified column number.
	 * @param column Column number
	 * @param msg a Message
	 * @return a value of comparison
	 */
	public int compareBy(int column, Message msg) {
		// Columns follow getRowStrings: 0 sender, 1 time, 2 message. Each column falls back to the
		// other two fields to break ties. Any other column gives 0.
		switch (column) {
		case 0:	// Sender
			if (!userName.equals(msg.userName))
				return userName.compareToIgnoreCase(msg.userName);
			if (!time.equals(msg.time))
				return time.compareTo(msg.time);
			return message.compareTo(msg.message);
		case 1:	// Time
			if (!time.equals(msg.time))
				return time.compareTo(msg.time);
			if (!userName.equals(msg.userName))
				return userName.compareToIgnoreCase(msg.userName);
			return message.compareTo(msg.message);
		case 2:	// Message
			if (!message.equals(msg.message))
				return message.compareTo(msg.message);
			if (!time.equals(msg.time))
				return time.compareTo(msg.time);
			return userName.compareToIgnoreCase(msg.userName);
		}
		return 0;
	}

	/**
	 * Sets time to this message.
	 * @param c time will be set
	 */
	public void setTime(Calendar c) {
		// Always stored in GMT, so the zone field is "+0000". With the fixed-width fields, string
		// order then matches time order.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.time = format.format(c.getTime());
	}

	/**
	 * Sets time to this message.
	 * @param time time will be set.
	 */
	public void setTime(String time) {
		// Tries the zoned format first, then the zoneless one, which is read in the default time
		// zone. Both are re-stored in GMT. Text that fits neither is kept as given, and getDate()
		// then returns null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(time));
			setTime(c);
		} catch (ParseException e) {
			try {
				SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				c.setTime(oldFormat.parse(time));
				setTime(c);
			} catch (ParseException e2) {
				this.time = time;
			}
		}
	}

	/**
	 * Sets time directly
	 * @param time
	 */
	public void setTimeDirectly(String time) {
		this.time = time;
	}

	/**
	 * Sets the current time
	 */
	public void setCurrentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.time = format.format(new Date());
	}

	/**
	 * Gets a Date object that represents the time of this message.
	 * @return a Date object, or null if the time cannot be parsed
	 */
	public Date getDate() {
		assert time != null;

		try {
			// Uses the default pattern, whose Z field supplies the zone. Text without that field
			// fails to parse and gives null.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			return format.parse(time);

		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Gets time in local time zone. This value is used for displaying message.
	 * @return a String of local time.
	 */
	public String getLocalTime() {
		assert time != null;

		Date date = getDate();
		if (date == null)
			return time;

		// The display pattern comes from the message map, and the date is formatted in the default
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat(mm.get("Message.localTimeFormat"));
		return format.format(date);
	}

	/**
	 * Adds a destination object for this message. When the message is sent,
	 * each destination has flags for the result and error code.
	 * @param dest a destination to be added
	 */
	public void addDestination(Destination dest) {
		// The list is created on first use. destinationCount() treats null as zero.
		if (destinations == null)
			destinations = new Vector();
		destinations.add(dest);
	}

	/**
	 * @return count of destinations added by {@link #addDestination(Destination)}
	 */
	public int destinationCount() {
		if (destinations == null)
			return 0;
		else
			return destinations.size();
	}

	/**
	 * Check whether the message has attachment or not.
	 * @return if the message has attachment(s), then true will be returned.
	 * If the message does not have any attachment, then false will be returned.
	 */
	public boolean hasAttachment() {
		// Side effect: an empty list is replaced by null. After a true result, attachments is
		// non-null and non-empty. After a false one, it is null.
		if (attachments == null)
			return false;

		if (attachments.isEmpty()) {
			attachments = null;
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Gets sorted collection of inline attachments.
	 * @param ascent if it is true, then the return collection is sorted by
	 * 		ascendent order. If it is false, then the collection is sorted by
	 * 		descendent order.
	 * @return sorted collection of Attachment objects(you must cast elements),
	 * 		or null if there is no attachment.
	 */
	public Collection getInlineAttachments(boolean ascent) {
		if (!hasAttachment())
			return null;

		// Only type 3 attachments are kept. With ascent false, they are sorted in descending
		// position order.
		TreeSet result = new TreeSet(new AttachmentPositionComparator(ascent));
		for (Iterator itr = attachments.iterator(); itr.hasNext();) {
			Attachment att = (Attachment)itr.next();
			// type 3 is an inline attachment
			if (att.type == 3)
				result.add(att);
		}
		return result;	// Collection sorted by position value
	}

	/**
	 * Returns if this message has unsaved attachment or not.
	 * Unsaved attachment is attachment whose status is not -4 (saved).
	 * @return true if this message has unsaved attachment(s)
	 */
	public boolean hasUnsavedAttachment() {
		if (!hasAttachment())
			return false;

		for (Iterator itr = attachments.iterator(); itr.hasNext();) {
			Attachment att = (Attachment)itr.next();
			// Any status other than -4 counts as unsaved.
			if (att.status != -4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds attachment by file path. This method will be used to add an attachment
	 * while user is composing a message.
	 * @param attachment an attached file name
	 * @return an Attachment object; If the file is already added or its file
	 * information cannot be obtained, then null will be returned.
	 */
	public Attachment addAttachment(String attachment) {
		// The duplicate check and the stored path both use the normalized form. A file whose info
		// cannot be read is not added.
		attachment = Tool.normalize(attachment);
		if (containsLocalPath(attachment))
			return null;	// attachment of the same name is already added

		Attachment att = new Attachment();
		att.localPath = attachment;
		if (!att.getFileInfo())
			return null;

		addAttachment(att);
		return att;
	}

	/**
	 * Adds attachment with Attachment object. This method will be used to add
	 * an attachment while user is composing a message.
	 * @param att an Attachment object
	 */
	public void addAttachment(Attachment att) {
		if (attachments == null)
			attachments = new ArrayList();
		attachments.add(att);
	}

	/**
	 * Check whether the same attachment file added or not.
	 * @param localPath an attached file name
	 * @return true if the attachment list contains an attachment with the same
	 * local path.
	 */
	private boolean containsLocalPath(String localPath) {
		if (attachments != null) {
			for (Iterator itr = attachments.iterator(); itr.hasNext();) {
				Attachment att = (Attachment)itr.next();
				if (att.localPath.equals(localPath))
					return true;
			}
		}
		return false;
	}

	/**
	 * Removes the file attached to this message. If number parameter is
	 * specified invalidly, nothing will occur.
	 * @param	number the index number of attachment to be removed
	 * @return the Attachment object is removed. If index is specified invalidly,
	 * then null will be returned.
	 */
	public Attachment removeAttachment(int number) {
		// An out-of-range index returns null instead of throwing.
		if (hasAttachment() && number >= 0 && attachments.size() > number)
			return (Attachment)attachments.remove(number);
		else
			return null;
	}

	/**
	 * Deletes the file attached to this message. If number parameter is
	 * specified invalidly, nothing will occur. Deletion of attachment means
	 * that the file is deleted from this message and the file is deleted from
	 * disk drive.
	 * @param number the index number of attachment to be deleted
	 */
	public void deleteAttachment(int number) {
		if (hasAttachment() && number >= 0 && attachments.size() > number) {
			// Removed from the list before the file is deleted.
			Attachment att = (Attachment)attachments.remove(number);
			att.delete();
		}
	}

	/**
	 * Finds Attachment object which has the specified download id.
	 * @param downloadId a download id of attachment.
	 * @return Attachment object that has specified id.
	 * If there is no such object, then null will be returned.
	 */
	public Attachment findAttachment(int downloadId) {
		if (attachments == null)
			return null;

		// Locks the list itself, the same lock getAttachmentInProgress takes.
		synchronized (attachments) {
			for (Iterator itr = attachments.iterator(); itr.hasNext();) {
				Attachment att = (Attachment)itr.next();
				if (att.downloadId == downloadId)
					return att;
			}
			return null;
		}
	}

	/**
	 * Finds Attachment objects which has progress status currently.
	 * @return a list of Attachment objects in progress, or null if there is
	 * no attachment in progress.
	 */
	public List getAttachmentInProgress() {
		if (attachments == null)
			return null;

		synchronized (attachments) {
			// The list is created only on the first match, so no match gives null rather than an
			// empty list.
			List list = null;
			for (Iterator iter = attachments.iterator(); iter.hasNext();) {
				Attachment att = (Attachment)iter.next();
				if (att.isProgress()) {
					if (list == null)
						list = new ArrayList();
					list.add(att);
				}
			}
			return list;
		}
	}

	/**
	 * Sets privacy level of this message.
	 */
	public void setPrivacyLevel(String privacyLevel) {
		// "password" also seals the message. Any other value leaves both flags unchanged.
		if (privacyLevel.equals("sealed")) {
			isOpened = false;
		} else if (privacyLevel.equals("password")) {
			isOpened = false;
			isPasswordRequired = true;
		}
	}

	/**
	 * Compares this object to the specified object. The result is true if and
	 * only if the argument is not null and is a Message object identical to
	 * this object. This method is for checking the obejct has already accepted,
	 * and it will ignore displaying attributes.
	 * @param obj Object to be compared with this object
	 * @return if two objects are identical, then true will be returned
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof Message))
			return false;

		Message m = (Message)obj;
		return ((id == m.id) && (messageClass == m.messageClass) && (messageType == m.messageType)
			&& Tool.equals(protocol, m.protocol) && Tool.equals(launchId, m.launchId)
			&& Tool.equals(message, m.message));
	}

	public int hashCode() {
		int h = id;
		h = 31 * h + messageClass;
		h = 31 * h + messageType;
		h = 31 * h + (protocol == null ? 0 : protocol.hashCode());
		h = 31 * h + (launchId == null ? 0 : launchId.hashCode());
		h = 31 * h + (message == null ? 0 : message.hashCode());
		return h;
	}

	/**
	 * Checks whether there is attachment or not. If there is no attachment,
	 * then returns null.
	 * @return the path of the last image file in attachment list.
	 * @see	Tool#isImageFile
	 */
	public String getLastImageAttachment() {
		if (!hasAttachment())
			return null;

		// Searching from the end returns the most recently added image.
		int size = attachments.size();
		// search from back
		for (int i = size - 1; i >= 0; i--) {
			Attachment att = (Attachment)attachments.get(i);
			if (Tool.isImageFile(att.localPath))
				return att.localPath;
		}
		return null;
	}

	/**
	 * Matches this message with search query. This method searches
	 * sender, message body and attachment names.
	 * @param search	The word to search
	 * @param m	If m is set, then this method uses the matcher for search.
	 * 			Otherwise, simple search by String#indexOf is used.
	 * @return	-1 if doesn't match, or 0 and positive value if found.
	 */
	public int match(String search, Matcher m) {
		// Without a matcher, search is looked for in lowercased text, so only a lowercase term can
		// match letters. A hit in the body returns its offset. A hit in the sender name
		// (OPEN_NOTICE only) or in an attachment name returns 0.
		if (m == null) {
			if (messageClass == OPEN_NOTICE) {
				String lower = userName.toLowerCase();
				int pos = lower.indexOf(search);
				if (pos >= 0)
					return 0;
			}
			{
				String lower = message.toLowerCase();
				int pos = lower.indexOf(search);
				if (pos >= 0)
					return pos;
			}
			if (hasAttachment()) {
				int size = attachments.size();
				for (int i = 0; i < size; i++) {
					Attachment att = (Attachment)attachments.get(i);
					String lower = att.name.toLowerCase();
					int pos = lower.indexOf(search);
					if (pos >= 0)
						return 0;
				}
				return -1;
			}
			return -1;

		} else {
			// search with regular expression
			if (messageClass == OPEN_NOTICE) {
				// reset() rebinds the same matcher to each text in turn.
				m.reset(userName);
				if (m.find()) {
					int s = m.start();
					if (s >= 0)
						return 0;
				}
			}
			{
				m.reset(message);
				if (m.find()) {
					int s = m.start();
					if (s >= 0)
						return s;
				}
			}
			if (hasAttachment()) {
				int size = attachments.size();
				for (int i = 0; i < size; i++) {
					Attachment att = (Attachment)attachments.get(i);
					m.reset(att.name);
					if (m.find()) {
						int pos = m.start();
						if (pos >= 0)
							return 0;
					}
				}
				return -1;
			}
			return -1;
		}
	}

	/**
	 * Returns the string for saving color scheme to file.
	 * @return text save file format(single line only)
	 */
	public String toColorSchemeString() {
		StringBuffer sb = new StringBuffer(48);
		if (colorScheme != null) {
			sb.append(colorScheme.toColorSchemeString());
		} else {
			// Default colors are used when there is no scheme. Example with alpha 255:
			// "000000,FFFFFF,FFFF00,255,Untitled".
			sb.append("000000,FFFFFF,FFFF00");
		}
		sb.append(',');
		sb.append(alpha);
		sb.append(',');
		sb.append("Untitled");
		return sb.toString();
	}

	public int id;
	public int messageType;
	public static final int MESSAGE = 1;
	public static final int OPEN_NOTICE = 2;
	public static final int TYPE_OTHER = -1;

	public int messageClass;
	public static final int SEND = 0;
	public static final int REPLY = 1;
	public static final int RECEIVED = 2;
	public static final int PENDING = 3;

	public boolean isMulticast;
	public boolean isSaved;
	public boolean isOpened;
	public boolean isPasswordRequired;

	public boolean desktop;

	public String encryptMethod;
	public int windowMode;
	public static final int WINDOW_DEFAULT = 0;
	public static final int WINDOW_INDEPENDENT = 1;
	public static final int WINDOW_INDEPENDENT_ONTOP = 2;

	public String time;
	public String ipAddress;
	public String computerName;
	public int port;
	public String osUserName;	// for Identifier
	public String userName;
	public String message = "";
	public ArrayList attachments;
	private HashMap ext = new HashMap();

	public String protocol;
	public String launchId;

	// stored if this message is reply message
	public Message replyFrom;

	private Vector destinations;

	/**
	 * Equals Integer.MIN_VALUE; the window position and size fields start at this value.
	 */
	public static final int IMPOSSIBLE = 0x80000000;

	// window
	public int windowLeft = IMPOSSIBLE;
	public int windowTop = IMPOSSIBLE;
	public int width = IMPOSSIBLE;
	public int height = IMPOSSIBLE;
	public int windowStyle;
	public static final int FRONT = 0;
	public static final int BACK = 1;
	public static final int ICON = 2;
	public static final int ONE_LINE = 3;
	public static final int QR_CODE = 4;
	public static final int STICKY = 5;

	// edit
	public int selectionStart = 0;
	public int selectionEnd = 0;
	public int topIndex = 0;

	// color
	public int alpha = 255;
	public int[] color;
	public int[] trayRatio;

	public boolean magnification;
	public MessageColorScheme colorScheme;

}
