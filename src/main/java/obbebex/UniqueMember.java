/*
 * Merges one or more Member launches into one table row. The constructor copies identity fields
 * from the first member and registers its launch id. addMessenger and removeMessenger then keep
 * sorted sets of launch ids and of file-receivable ids, whose sizes decide getStatus. Identity for
 * equals and hashCode is the IP address when set, otherwise the upper-cased computer name. clone
 * shares the id sets and freezes the hash. compareBy orders rows for UniqueMemberComparator, and
 * resolveMessenger picks the launch id to send to.
 */
package obbebex;

import java.util.Iterator;
import java.util.TreeSet;

import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.Tool;

public class UniqueMember implements TableViewable, Cloneable {

	private boolean isAbsence;
	private String userName;
	private String osUserName;
	private String computerName;
	private String ipAddress = "";
	private String group;
	/**
	 * Set only by clone, to the source's hash, so a clone's hashCode stays fixed if its
	 * identifying fields are later changed.
	 */
	private int clonedHashCode;
	/**
	 * TreeSet ordering means first() in resolveMessenger returns the smallest launch id.
	 */
	private TreeSet launchIDs = new TreeSet();
	private TreeSet fileReceivableLaunchIDs = new TreeSet();

	/**
	 * Status codes returned by getStatus, running from offline up to online with file receiving.
	 */
	public final static int OFFLINE = 0;
	public final static int ABSENCE = 1;
	public final static int ABSENCE_FILE = 2;
	public final static int ONLINE = 3;
	public final static int ONLINE_FILE = 4;

	public UniqueMember(Member member) {
		// A null member gives an instance with no launch ids, which getStatus reports as OFFLINE.
		if(member == null)
			return;
		isAbsence = member.isAbsence;
		userName = member.userName;
		osUserName = member.osUserName;
		computerName = member.computerName;
		group = member.group;
		ipAddress = member.getIpAddress();
		assert(member.launchId != null);
		// The copied fields were just set, so in practice this call only registers the launch id,
		// the file flag and the absence flag.
		addMessenger(member);
	}

	public void addMessenger(Member member) {
		launchIDs.add(member.launchId);
		if(member.canReceiveFile)
			fileReceivableLaunchIDs.add(member.launchId);
		// A missing or empty group, user name or OS user name is filled from later members, but a
		// non-empty value is never overwritten.
		if(member.group != null && (group == null || group.length() == 0))
			group = member.group;
		if(userName == null || userName.length() == 0)
			userName = member.userName;
		if(osUserName == null || osUserName.length() == 0)
			osUserName = member.osUserName;
		// The net effect is that the IP address always follows the latest member, as does the
		// absence flag below.
		if(ipAddress == null || ipAddress.length() == 0 || ! ipAddress.equals(member.getIpAddress()))
			ipAddress = member.getIpAddress();
		this.isAbsence = member.isAbsence;
	}

	public int removeMessenger(Member member) {
		// Absence follows the departing member even when other launches remain.
		this.isAbsence = member.isAbsence;
		if(member.canReceiveFile)
			fileReceivableLaunchIDs.remove(member.launchId);
		launchIDs.remove(member.launchId);
		// The caller can use a zero result to drop the row.
		return launchIDs.size();
	}

	public int getMessengerCount() {
		return launchIDs.size();
	}

	public int getFileReceivableMessengerCount() {
		return fileReceivableLaunchIDs.size();
	}

	/**
	 * Encoded fields contain only '%' and digits, so the ':' separators cannot appear inside a
	 * field.
	 */
	public String toEncodedString() {
		StringBuffer sb = new StringBuffer();
		sb.append(encode(userName)).append(':');
		sb.append(encode(osUserName)).append(':');
		sb.append(encode(computerName)).append(':');
		sb.append(encode(group));
		return sb.toString();
	}

	private static String encode(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			int value = str.charAt(i);
			// Each char becomes '%' followed by its decimal code, so "Ab" becomes "%65%98".
			sb.append('%').append(value);
		}
		return sb.toString();
	}

	public int getStatus() {
		assert(getMessengerCount() >= getFileReceivableMessengerCount());
		if (getMessengerCount() == 0) // no messenger is online
			return OFFLINE;
		// For example, two launches with one file-receivable and absence set give ABSENCE_FILE.
		if (getFileReceivableMessengerCount() > 0) { // someone can receive file
			if (isAbsence)
				return ABSENCE_FILE;
			return ONLINE_FILE;
		}
		// no one can receive file
		if (isAbsence)
			return ABSENCE;
		return ONLINE;
	}
	
	public String getIdentifier() {
	    // Because the computer name is upper-cased, "pc1" and "PC1" give the same identifier when
	    // no IP address is set.
	    if(ipAddress != null && ipAddress.length() != 0)
		return ipAddress;
	    else
		return computerName.toUpperCase();
	}
	
	public String getIdentifierLong() {
		StringBuffer sb = new StringBuffer();
		sb.append(osUserName).append('@').append(ipAddress);
		return sb.toString().toUpperCase();
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getComputerName() {
		return computerName;
	}

	public String getGroup() {
		return group;
	}

	public String getOsUserName() {
		return osUserName;
	}

	public String getUserName() {
		return userName;
	}
	
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
	
	public void setIpAddress(String ipAddress) {
		// On a non-clone, changing the IP address or computer name changes getIdentifier and
		// therefore hashCode, which matters while the object sits in a hashed collection.
		this.ipAddress = ipAddress;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public void setOsUserName(String osUserName) {
		this.osUserName = osUserName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	// equalsとcloneで使うフィールドがずれないようにすること

	public int compareBy(int sortColumn, UniqueMember um) {
		// Columns 0 to 3 follow the getRowStrings order. Each case compares its own column first
		// and breaks ties on the other two named fields, ignoring case. Any other index, including
		// the comparator's initial -1, gives 0.
		switch (sortColumn) {
		case 0: // by user name
			int r = Tool.compareToIgnoreCase(userName, um.userName);
			if (r != 0)
				return r;
			r = Tool.compareToIgnoreCase(computerName, um.computerName);
			if (r != 0)
				return r;
		    return Tool.compareToIgnoreCase(group, um.group);
		case 1: // by computer name
			r = Tool.compareToIgnoreCase(computerName, um.computerName);
			if (r != 0)
				return r;
			r = Tool.compareToIgnoreCase(userName, um.userName);
			if (r != 0)
				return r;
		    return Tool.compareToIgnoreCase(group, um.group);
		case 2: // group;
			r = Tool.compareToIgnoreCase(group, um.group);
			if (r != 0)
				return r;
			r = Tool.compareToIgnoreCase(computerName, um.computerName);
			if (r != 0)
				return r;
		    return Tool.compareToIgnoreCase(userName, um.userName);
		case 3: // by ipAddress
			r = InetAddressUtils.compareIpAddress(ipAddress, um.ipAddress);
			if (r != 0)
				return r;
			r = Tool.compareToIgnoreCase(computerName, um.computerName);
			if (r != 0)
				return r;
		    return Tool.compareToIgnoreCase(userName, um.userName);
		default:
		    return 0;
		}
	}

	public Object clone() {
		UniqueMember um;
		try {
			um = (UniqueMember) super.clone();
		} catch (CloneNotSupportedException e) {
			// here should be unreachable code
			return null;
		}
		um.isAbsence = this.isAbsence;
		um.userName = this.userName;
		um.osUserName = this.osUserName;
		um.computerName = this.computerName;
		um.ipAddress = this.ipAddress;
		um.group = this.group;
		// The id sets are shared rather than copied, so adding or removing messengers on either
		// object changes both.
		um.launchIDs = this.launchIDs;
		um.fileReceivableLaunchIDs = this.fileReceivableLaunchIDs;
		// The clone takes the source's current hash, even one already frozen, so the two keep
		// hashing alike.
		um.clonedHashCode = this.hashCode();
		return um;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("UniqueMember{");
		sb.append("isAbsence=").append(isAbsence);
		sb.append(", userName=").append(userName);
		sb.append(", osUserName=").append(osUserName);
		sb.append(", computerName=").append(computerName);
		sb.append(", ipAddress=").append(ipAddress);
		sb.append(", group=").append(group);
		sb.append(", clonedHashCode=").append(clonedHashCode);
		sb.append(", launchIDs={");
		for(Iterator itr = launchIDs.iterator(); itr.hasNext();) {
		    String id = (String)itr.next();
		    sb.append(id);
		    if(itr.hasNext())
			sb.append(',');
		}
		sb.append('}');
		sb.append(", fileReceivableLaunchIDs={");
		for(Iterator itr = fileReceivableLaunchIDs.iterator(); itr.hasNext();) {
		    String id = (String)itr.next();
		    sb.append(id);
		    if(itr.hasNext())
			sb.append(',');
		}
		sb.append("}}");
		return sb.toString();
	}
	
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof UniqueMember))
			return false;
		// For two non-clones, differing hashes imply differing identifiers. The identifier
		// comparison therefore only changes the result when a clone's frozen hash is involved.
		if (this.hashCode() == obj.hashCode())
			return true; // fastpath
		return getIdentifier().equals(((UniqueMember) obj).getIdentifier());
	}

	public int hashCode() {
		if (clonedHashCode != 0)
			return clonedHashCode;
		return getIdentifier().hashCode();
	}

	/**
	 * The column order here is the index order used by compareBy and by the comparator's
	 * sortColumn.
	 */
	public String [] getRowStrings() {
		return new String [] {userName, computerName, group, ipAddress};
	}
	
	public String resolveMessenger(boolean attached, String firstId, String defaultId) {
		if(defaultId == null)
			throw new IllegalArgumentException("defaultId == null.");
		// The order of preference is firstId, then defaultId, each accepted only if it is present
		// and, when attached, also file-receivable. After that comes the smallest file-receivable
		// id when attached, then the smallest id.
		if(firstId != null) {
			if(launchIDs.contains(firstId)) {
				if(! attached)
					return firstId;
				if(fileReceivableLaunchIDs.contains(firstId))
					return firstId;
			}
		}
		if(launchIDs.contains(defaultId)) {
			if(! attached)
				return defaultId;
			if(fileReceivableLaunchIDs.contains(defaultId))
				return defaultId;
		}
		// Use a messenger who can receive file.
		if(attached && ! fileReceivableLaunchIDs.isEmpty()) {
			// For example, when attached, with neither firstId nor defaultId present and a file
			// set of {"b","c"}, the result is "b".
			return (String) fileReceivableLaunchIDs.first();
		}
		// Use a messenger.
		if(! launchIDs.isEmpty())
			return (String) launchIDs.first();
		// This is reached only when launchIDs is empty, so the returned defaultId is not a current
		// launch id.
		return defaultId;
	}
}
