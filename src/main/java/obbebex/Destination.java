/*
 * Holds one message recipient's identity (launch id, login, computer and user names), its network
 * endpoint and a success flag for the actual send, and writes them out as a destination XML
 * element through the Tool helpers. Instances are filled either by the all-fields constructor or
 * by the no-argument constructor plus setters. No field is validated, so nulls pass straight
 * through to writeXml and toString.
 */
package obbebex;

import java.io.IOException;
import java.io.Writer;

import jp.selnolio.tools.Tool;

public class Destination {
	private String launchId;
	private String loginName;
	private String computerName;
	private String userName;
	private String ipAddress;
	private int port;
	private boolean result;
	// 実送信時のステータス. successもしくはfailure
	public Destination() {}
	
	public Destination(String launchId, String loginName, String computerName, String userName,
			String ipAddress, int port, boolean result) {
		this.launchId = launchId;
		this.result = result;
		this.loginName = loginName;
		this.computerName = computerName;
		this.userName = userName;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * Writes a destination element whose children always come in the same order: launch id,
	 * result, login name, computer name, user name, IP address, port. The port is turned into
	 * decimal text first, so port 5000 is written as "5000"; the boolean result goes to a separate
	 * Tool overload.
	 */
	public void writeXml(Writer w) throws IOException {
		Tool.writeStartElement(w, "destination");
		Tool.writeElement(w, "destlaunchid", launchId);
		Tool.writeElement(w, "result", result);
		Tool.writeElement(w, "destloginname", loginName);
		Tool.writeElement(w, "destcomputername", computerName);
		Tool.writeElement(w, "destusername", userName);
		Tool.writeElement(w, "ipaddress", ipAddress);
		Tool.writeElement(w, "port", Integer.toString(port));		
		Tool.writeEndElement(w, "destination");
	}
	
	public String getComputerName() {
		return computerName;
	}
	public String getLaunchId() {
		return launchId;
	}
	public String getLoginName() {
		return loginName;
	}
	public boolean getResult() {
		return result;
	}
	public String getUserName() {
		return userName;
	}
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
	public void setLaunchId(String launchId) {
		this.launchId = launchId;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public void setResult(boolean result) {
		this.result = result;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Used as this recipient's lookup key; two destinations with the same IP address but different
	 * ports share an identifier.
	 */
	public String getIdentifier() {
		return ipAddress; // ipmsgではipaddressに相当することにする
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("Destination{");
		sb.append("launchId=").append(launchId);
		sb.append(", loginName=").append(loginName);
		sb.append(", computerName=").append(computerName);
		sb.append(", userName=").append(userName);
		sb.append(", ipAddress=").append(ipAddress);
		sb.append(", port=").append(port);
		sb.append(", result=").append(result);
		sb.append('}');
		return sb.toString();
	}
	


}
