/*
 * Converts one XML packet into a PetaxPacket in a SAX pass. startElement records in current which
 * header field the coming text belongs to, characters collects that text in buffer, and endElement
 * trims the text, stores it on packet and resets both. The msg element carries a second XML
 * document as its text. A nested SAX pass with the inner handler turns that document into a
 * Message, copying sender details from header fields already stored on packet and reusing the
 * outer current field. Callers go through the static parse method, which gives each document a
 * fresh handler.
 */
package obbebex.petaroux;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Tool;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import obbebex.InvalidDataFormatException;
import obbebex.Message;

public class PetaxPacketHandler extends DefaultHandler {
	private static final Logger logger = Logger.getLogger(PetaxPacketHandler.class);
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * Created only when an IPMSGXmlData element opens; stays null if the document has no such
	 * element, and getResult then returns null.
	 */
	private PetaxPacket packet;
	private String buffer = "";
	/**
	 * Names the field that pending text belongs to; while it is NONE, characters drops text such
	 * as the whitespace between elements.
	 */
	private int current = NONE;

	private static final int NONE = -1;
	private static final int GMVERSION = 0;
	private static final int MSGSEQ = 1;
	private static final int ID = 2;
	private static final int GIZMOID = 3;
	private static final int USERNAME = 4;
	private static final int HOSTNAME = 5;
	private static final int DISPLAYNAME = 6;
	private static final int IPADDRESS = 7;
	private static final int MSG = 8;

	private static final int TXT = 10;
	
	/**
	 * Parses four sample files from the working directory and logs each packet and its
	 * re-serialized XML, then generates a gizmoid and checks it with isGizmoid.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		FileInputStream is;
		PetaxPacket packet;
		
		is = new FileInputStream("sendmsg.xml");
		packet = parse(is);
		closeStream(is);
		logger.debug(packet);
		logger.debug(packet.toXml());

		is = new FileInputStream("return.xml");
		packet = parse(is);
		closeStream(is);
		logger.debug(packet);
		logger.debug(packet.toXml());
		
		is = new FileInputStream("sendbroad.xml");
		packet = parse(is);
		closeStream(is);
		logger.debug(packet);
		logger.debug(packet.toXml());

		is = new FileInputStream("recvbroad.xml");
		packet = parse(is);
		closeStream(is);
		logger.debug(packet);
		logger.debug(packet.toXml());
		
		String id = PetaxPacket.generateGizmoid();
		logger.debug(id);
		logger.debug("isGizmoid:" + PetaxPacket.isGizmoid(id));
	}

	private static void closeStream(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			logger.error("Exception occurred while closing stream.", e);
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (current == NONE) {
			// ignore
		} else {
			bufferCharactors(new String(ch, start, length));
		}
	}

	/**
	 * SAX may deliver one element's text across several characters calls, so the pieces are
	 * appended here until the element ends.
	 */
	private void bufferCharactors(String string) {
		if (buffer == null || buffer.length() == 0) {
			buffer = string;
		} else {
			buffer = new StringBuffer(buffer).append(string).toString();
		}
	}

	/**
	 * Runs at every end tag, and for NONE the text is dropped. A non-numeric msgseq makes parseInt
	 * throw, which parse reports as InvalidDataFormatException. The hostname is stored
	 * upper-cased, so "pc01" becomes "PC01".
	 */
	private void handleString() {
		buffer = buffer.trim();
		switch (current) {
			case GMVERSION:
				packet.gmversion = buffer;
				break;
			case MSGSEQ:
				packet.msgseq = Integer.parseInt(buffer);
				break;
			case ID:
				packet.id = buffer;
				break;
			case GIZMOID:
				packet.gizmoid = buffer;
				break;
			case USERNAME:
				packet.username = buffer;
				break;
			case HOSTNAME:
				packet.hostname = buffer.toUpperCase();
				break;
			case DISPLAYNAME:
				packet.displayname = buffer;
				break;
			case IPADDRESS:
				packet.ipaddress = buffer;
				break;
			case MSG:
				packet.msg = parseMsg(buffer);
				break;
			default:
				// ignore
				break;
		}
	}

	/**
	 * Returns null for empty text or when the inner document fails to parse, logging instead of
	 * throwing, so a bad msg leaves the message null rather than failing the whole packet. This
	 * runs when msg closes, so only header fields that appeared before it are copied into the
	 * Message.
	 */
	private Message parseMsg(String msg) {
		if (msg == null || msg.length() == 0) {
			return null;
		}

		try {
			// create parser
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// received data must not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource src = new InputSource(new StringReader(msg));
			SAXParser parser = spf.newSAXParser();
			PetaxMessageHandler hndl = new PetaxMessageHandler();
			parser.parse(src, hndl);

			return hndl.msg;
		} catch (Exception e) {
			logger.error("Exception occurred while parsing xml.", e);
			return null;
		}
	}
	
	/**
	 * Second-stage handler for the msg payload. It writes the enclosing handler's current field,
	 * which the outer endElement resets once this pass returns.
	 */
	private class PetaxMessageHandler extends DefaultHandler {
		private Message msg;
		private String msgBuffer = "";
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str = new String(ch, start, length);
			if (msgBuffer == null || msgBuffer.length() == 0) {
				msgBuffer = str;
			} else {
				msgBuffer = new StringBuffer(msgBuffer).append(str).toString();
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (qName.equalsIgnoreCase("message")) {
				msg = new Message();
				msg.initialSealed();
				// The message id is the epoch time in seconds, truncated to int.
				msg.id = (int)(System.currentTimeMillis() / 1000L);
				msg.computerName = packet.hostname;
				msg.ipAddress = packet.ipaddress;
				msg.osUserName = packet.username;
				msg.userName = packet.displayname;
				msg.setCurrentTime();
				handleMsgAttributes(atts);
				
			} else if (qName.equalsIgnoreCase("txt")) {
				// Setting TXT here is what makes endElement keep the collected text as the message
				// body.
				current = TXT;
				msgBuffer = "";
				parseColor(msg, atts.getValue("color"));
			} else {
				current = NONE;
			}
		}
		private void handleMsgAttributes(Attributes atts) {
			setExt("uid", atts);
			setExt("face", atts);
			setExt("skinurl", atts);
			setExt("skin", atts);
			setExt("displayname", atts);
			setExt("gizmoid", atts);
		}

		private void setExt(String key, Attributes atts) {
			msg.setExt(key, atts.getValue(key));
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (current == TXT) {
				// The order of the replacements matters: converting lone CR first would turn each
				// CRLF into two line breaks. With the order used, "a CRLF b CR c" becomes "a LF b
				// LF c", and only then is each LF turned into the platform separator.
				StringBuffer sb = new StringBuffer();
				sb.append(msgBuffer);
				
				// 1. \r\n to \n
				Tool.replaceAll(sb, "\r\n", "\n");
				
				// 2. \r to \n
				Tool.replaceAll(sb, "\r", "\n");
				
				// 3. \n to EOL
				Tool.replaceAll(sb, "\n", EOL);
				msg.message = sb.toString();
				
			} else	if (qName.equals("message")) {
				packet.msg = msg;
			}

			msgBuffer = "";
			current = NONE;
		}

		/**
		 * Reads a six-digit hex RGB string into three ints from 0 to 255, so "FF8000" gives {255,
		 * 128, 0}. A missing value, one of the wrong length, or "000000" leaves target.color
		 * untouched. Six characters that are not all hex digits make parseInt throw out of the
		 * inner parse, and parseMsg then returns null.
		 */
		private void parseColor(Message target, String str) {
			if (str == null || str.length() != 6) {
				return;
			}
			if (str.equals("000000")) {
				return;
			}

			int[] color = new int[3];
			color[0] = Integer.parseInt(str.substring(0, 2), 16);
			color[1] = Integer.parseInt(str.substring(2, 4), 16);
			color[2] = Integer.parseInt(str.substring(4, 6), 16);
			target.color = color;
		}
	}

	/**
	 * Stores whatever text was collected for the closing element, then clears the state so later
	 * text is not appended to it.
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		handleString();
		buffer = "";
		current = NONE;
	}

	/**
	 * Tag names are matched case-insensitively. An unlisted tag sets NONE, so its text is ignored.
	 * IPMSGXmlData starts a new packet and leaves current as it was.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equalsIgnoreCase("IPMSGXmlData")) {
			packet = new PetaxPacket();
		} else if (qName.equalsIgnoreCase("gmversion")) {
			current = GMVERSION;
		} else if (qName.equalsIgnoreCase("msgseq")) {
			current = MSGSEQ;
		} else if (qName.equalsIgnoreCase("id")) {
			current = ID;
		} else if (qName.equalsIgnoreCase("gizmoid")) {
			current = GIZMOID;
		} else if (qName.equalsIgnoreCase("username")) {
			current = USERNAME;
		} else if (qName.equalsIgnoreCase("hostname")) {
			current = HOSTNAME;
		} else if (qName.equalsIgnoreCase("displayname")) {
			current = DISPLAYNAME;
		} else if (qName.equalsIgnoreCase("ipaddress")) {
			current = IPADDRESS;
		} else if (qName.equalsIgnoreCase("msg")) {
			current = MSG;
		} else {
			current = NONE;
		}
	}

	public PetaxPacket getResult() {
		return packet;
	}

	/**
	 * Any failure, including I/O errors, malformed XML or a bad msgseq, is wrapped in
	 * InvalidDataFormatException. The stream is not closed here, so closing it is up to the
	 * caller. Returns null when no IPMSGXmlData element was seen.
	 */
	static PetaxPacket parse(InputStream is) {
		// create parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		InputSource src = new InputSource(is);

		try {
			// received data must not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
			PetaxPacketHandler hndl = new PetaxPacketHandler();
			parser.parse(src, hndl);

			return hndl.getResult();
		} catch (Exception e) {
			throw new InvalidDataFormatException("Could not parse packet.", e);
		}
	}
}
