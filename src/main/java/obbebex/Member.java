/*
 * Holds the details of one peer seen on the network, each held in a public field, plus its socket
 * address. The address is set through setLocation, and it must be set before getIdentifier or
 * getIpAddress is called. Both of those return the textual host address of that socket address.
 */
package obbebex;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * ネットワーク上のPETA Cloneをあらわすデータ.
 */
public class Member {
    /** ユーザ名. */
	public String userName;
    /** コンピュータ名. */
	public String computerName;
    /** OS上でのユーザ名. */
    public String osUserName;
    /** グループ名. */
	public String group;
    /** 不在モードか否か. */
	public boolean isAbsence;
    /** ノードを一意に識別するID. */
	public String launchId;
    /** 本ユーザはファイルを受信可能か否か.trueの場合は受信可能. */
	public boolean canReceiveFile;

	/** ノード（メンバー）のアドレスとポートです。 */
	private InetSocketAddress location;
	
	/**
	 * Returns the literal IP text of the location, so two members on the same host share an
	 * identifier; needs a non-null location with a resolved address, or the chained calls throw
	 * NullPointerException.
	 */
	public String getIdentifier() {
        return location.getAddress().getHostAddress();
    }
	
    /**
     * Unlike the identifier methods, this tolerates a missing location ("null") and an unresolved
     * address ("unresolved") so it can be logged at any time.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer("Member{");
        sb.append("userName=").append(userName);
        sb.append(", computerName=").append(computerName);
        sb.append(", osUserName=").append(osUserName);
        sb.append(", group=").append(group);
        sb.append(", isAbsence=").append(isAbsence);
        sb.append(", launchId=").append(launchId);
        sb.append(", canReceiveFile=").append(canReceiveFile);
        sb.append(", location=");
        if(location == null) {
            sb.append("null");
        } else {
            final InetAddress addr = location.getAddress();
            if(addr == null) {
                sb.append("unresolved");
            } else {
                // InetAddress.toString prints "hostname/literal", so the host name appears here
                // when it is known.
                sb.append(addr);
            }
            sb.append(':');
            sb.append(location.getPort());
        }
        sb.append('}');
        return sb.toString();
    }

    public InetSocketAddress getLocation() {
        return location;
    }

    public void setLocation(final InetSocketAddress location) {
        this.location = location;
    }

    /**
     * IPアドレスを取得します。
     * @return IPアドレス
     */
    public String getIpAddress() {
        return location.getAddress().getHostAddress();
    }
}
