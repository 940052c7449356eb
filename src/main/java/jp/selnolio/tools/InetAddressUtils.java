/*
 * Converts address strings into InetSocketAddress values, lists and tests the machine's interface
 * addresses, builds the set of broadcast destinations for a UDP bind address, and orders addresses
 * or folds them into numbers. Parsing matches the text against IPv4, IPv6 and host-name patterns
 * first, and only then calls InetAddress.getByName, which may do a name lookup for host names.
 * Failures come back as null, -1 or an empty array rather than as exceptions. The exceptions are
 * SocketException from the broadcast helpers and IllegalArgumentException for null in the
 * local-address checks.
 */
package jp.selnolio.tools;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetAddressUtils {
    
    public static InetSocketAddress toInetSocketAddress(
            final String addrPort,
            final int defaultPort)
            {
        // IPv4ドット区切り・コロン区切りポート(省略可)のパターン
        Pattern ptn = Pattern.compile(
                "^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
        Matcher m = ptn.matcher(addrPort);
        if (m.matches())
            return getMatchedAddress(defaultPort, m);
        
        // IPv6コロン区切り、またはカギ括弧付きでポート指定のパターン
        ptn = Pattern.compile(
                "^([0-9a-f:%]+)|(\\[([0-9a-f:%]+)\\]:(\\d+))$");
        m = ptn.matcher(addrPort);
        if (m.matches())
            return getMatchedAddressV6(defaultPort, m);
        
        ptn = Pattern.compile(
                "^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
        m = ptn.matcher(addrPort);
        if (m.matches()) {
            return getMatchedAddress(defaultPort, m);
        }
        
        return null;
    }
    
    /**
     * Applies the same three forms to each entry, compiling the patterns once and resetting each
     * Matcher per entry. Null and empty entries, and entries matching no form, add nothing.
     */
    public static void toInetSocketAddress(
            final String[] addrPort,
            final int defaultPort,
            final Set/*<InetSocketAddress>*/ socketAddrs) {
        Pattern ptn4 = Pattern.compile(
                "^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
        Matcher m4 = ptn4.matcher("");
        
        Pattern ptn6 = Pattern.compile(
                "^([0-9a-f:%]+)|(\\[([0-9a-f:%]+)\\]:(\\d+))$");
        Matcher m6 = ptn6.matcher("");
        
        Pattern ptnh = Pattern.compile(
                "^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
        Matcher mh = ptnh.matcher("");
        
        for (int i = 0; i < addrPort.length; i++) {
            if (addrPort[i] == null || addrPort[i].length() == 0)
                continue;
            
            // IPv4ドット区切り・コロン区切りポート(省略可)のパターン
            m4.reset(addrPort[i]);
            if (m4.matches()) {
                socketAddrs.add(getMatchedAddress(defaultPort, m4));
                continue;
            }
            
            // IPv6コロン区切り、またはカギ括弧付きでポート指定のパターン
            m6.reset(addrPort[i]);
            if (m6.matches()) {
                socketAddrs.add(getMatchedAddressV6(defaultPort, m6));
                continue;
            }
            
            mh.reset(addrPort[i]);
            if (mh.matches()) {
                socketAddrs.add(getMatchedAddress(defaultPort, mh));
                continue;
            }
        }
    }
    
    /**
     * group(1) is set only for the bare IPv6 form, which takes defaultPort. The bracketed form
     * carries the address in group(3) and the port in group(4). Returns null on a bad port or an
     * unresolvable address.
     */
    private static InetSocketAddress getMatchedAddressV6(int defaultPort,
            Matcher m) {
        String addr = m.group(1);
        int portNum;
        if (addr == null) {
            // 2つめのパターンのときはグループ番号も変化する
            addr = m.group(3);
            String port = m.group(4);
            
            portNum = getPort(port); //文字列からポート番号を得る
            if (portNum < 0)
                return null;
        } else {
            portNum = defaultPort;
        }
        
        InetAddress iaddr;
        try {
            iaddr = InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            return null;
        }
        return new InetSocketAddress(iaddr, portNum);
    }
    
    /**
     * Shared by the IPv4 and host-name forms, whose patterns both put the address in group(1) and
     * the optional port digits in group(3); without a port, defaultPort is used.
     */
    private static InetSocketAddress getMatchedAddress(int defaultPort, Matcher m) {
        String addr = m.group(1);
        String port = m.group(3);
        int portNum;
        if (port != null) {
            portNum = getPort(port); //文字列からポート番号を得る
            if (portNum < 0)
                return null;
        } else {
            portNum = defaultPort;
        }
        
        InetAddress iaddr;
        try {
            iaddr = InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            return null;
        }
        return new InetSocketAddress(iaddr, portNum);
    }
    
    /**
     * Returns the port for "1" through "65535" and -1 otherwise, as for "0", "65536", non-digits,
     * and null, which Integer.parseInt rejects with NumberFormatException.
     */
    public static int getPort(final String port) {
        try {
            int portNum = Integer.parseInt(port);
            if (portNum <= 0 || portNum > 0xffff)
                return -1;
            else
                return portNum;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * このマシーンのホスト名を大文字で取得する
     * @return ホスト名。取得できなければnull。
     */
    public static String/*@Nullable*/ getHostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostName().toUpperCase();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Passes getHostName()'s result, which may be null, to Tool.escapeColon.
     */
    public static String getHostNameEscaped() {
        String name = getHostName();
        return Tool.escapeColon(name);
    }
    
    /**
     * Textual forms of getLocalAddresses(), in the same order; empty when no interface can be
     * listed.
     */
    public static String[] getLocalAddressesString() {
        InetAddress[] addrs = getLocalAddresses();
        String[] strs = new String[addrs.length];
        for (int i = 0; i < strs.length; i++) {
            strs[i] = addrs[i].getHostAddress();
        }
        return strs;
    }
    
    /**
     * Loopback addresses count as local without listing interfaces; any other address is checked
     * against a fresh enumeration of all interface addresses.
     */
    public static boolean isLocalAddress(final InetAddress addr) {
        if (addr == null) throw new IllegalArgumentException("addr == null");
        if (addr.isLoopbackAddress()) return true;
        return isLocalAddress(addr, getLocalAddresses());
    }
    
    /**
     * Same test against an address list the caller obtained earlier, for example from
     * getLocalAddresses(), so repeated checks skip the enumeration.
     */
    public static boolean isLocalAddressCached(
            final InetAddress addr, final InetAddress[] localAddresses) {
        if (addr == null) throw new IllegalArgumentException("addr == null");
        if (addr.isLoopbackAddress()) return true;
        return isLocalAddress(addr, localAddresses);
    }

    /**
     * 指定したアドレスがローカルアドレスの一覧に
     * 含まれるかを返す。
     * @param addr 調べるアドレス
     * @param localAddresses ローカルアドレスの一覧
     * @return 含まれていればtrue、それ以外はfalse
     */
    private static boolean isLocalAddress(
            final InetAddress addr, final InetAddress[] localAddresses) {
        
        if (localAddresses == null || localAddresses.length == 0)
            return false;
        
        for (int i = 0; i < localAddresses.length; i++) 
            if (addr.equals(localAddresses[i]))
                return true;
        
        return false;
    }
    
    /**
     * Index into the list built by a new getLocalAddresses() call; negative or out-of-range
     * numbers give null.
     */
    public static InetAddress getLocalAddress(final int number) {
        if (number < 0) return null;
        InetAddress[] localAddresses = getLocalAddresses();
        if (number >= localAddresses.length) return null;
        return localAddresses[number];
    }
    
    /**
     * InetAddressからIPバージョンを表す数字を返す。
     * @param bindAddress InetAddress
     * @return 4, 6のいずれかかまたは-1(不明の場合)。
     */
    public static int getIpVersion(InetAddress bindAddress) {
        // null, or any other InetAddress subclass, falls back to the local host's version.
        if (bindAddress instanceof Inet4Address) return 4;
        if (bindAddress instanceof Inet6Address) return 6;
        return getIpVersion();
    }
    
    /**
     * ローカルホストのアドレスからIPバージョンを取得する。
     * @return
     *  4と6のいずれか、不明な場合は-1
     */
    public static int getIpVersion() {
        int ipVersion = -1;
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (local != null) {
                if (local instanceof Inet6Address) {
                    ipVersion = 6;
                } else if (local instanceof Inet4Address) {
                    ipVersion = 4;
                }
            }
        } catch (UnknownHostException e) {
            // 取得に失敗したら-1の扱い
        }
        return ipVersion;
    }
    

    /**
     * 送信先のブロードキャストアドレスを追加する。
     * バインドアドレスがIPv6の場合はff02::1のみを追加する。
     * directedBrが指定されJava 1.6以上であれば、アドレスがnullまたは
     * 0.0.0.0の場合は全NI上の、それ以外はそのアドレスのNI上の
     * ブロードキャストアドレスを追加する。
     * limitedBrが指定されていれば255.255.255.255を追加する。
     * @param socketAddress
     *  (in)バインドするアドレスとポート
     * @param addressSet
     *  (out)ブロードキャストアドレスを追加するセット
     * @param limitedBr
     *  リミテッドブロードキャストを追加するか
     * @param directedBr
     *  ダイレクトブロードキャストを追加するか
     * @throws SocketException 
     */
    public static void addDefaultBroadcastAddress(
            final InetSocketAddress socketAddress,
            final Set addressSet,
            boolean limitedBr,
            boolean directedBr) throws SocketException {
        
        InetAddress bindAddress = socketAddress.getAddress();
        int port = socketAddress.getPort();
        
        // An IPv6 bind address gets only ff02::1, the link-local all-nodes group, whatever the
        // flags say.
        if (bindAddress instanceof Inet6Address) {
            addressSet.add(new InetSocketAddress("ff02::1", port));
            return; // ダイレクトもリミテッドも送る必要はなし
            
        } else if (Tool.javaVersion1_6_orHigher
                && directedBr) {
            
            // Reached only on Java 6 or later with directedBr, since NetworkInterface.isUp and
            // getInterfaceAddresses need Java 6. The wildcard or an unresolved address collects
            // from every interface; a concrete address collects only from the interface that owns
            // it.
            if (bindAddress == null || isDefaultRoute(bindAddress)) {
                Enumeration enu =
                    NetworkInterface.getNetworkInterfaces();
                while (enu.hasMoreElements()) {
                    NetworkInterface ni =
                        (NetworkInterface)enu.nextElement();
                    collectBroadcastAddressFromNI(ni, port, addressSet);
                }
                
            } else {
                NetworkInterface ni =
                    NetworkInterface.getByInetAddress(bindAddress);
                // When no interface owns the address, no directed broadcast is added, but the
                // limited one still may be.
                if (ni != null)
                    collectBroadcastAddressFromNI(ni, port, addressSet);
            }
        }
        if (limitedBr) {
            addressSet.add(new InetSocketAddress("255.255.255.255", port));
        }
            
    }
    
    static boolean isDefaultRoute(InetAddress addr) {
        byte[] bytes = addr.getAddress();
        if (addr instanceof Inet4Address &&
            bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * NIのブロードキャストアドレスを追加する。
     * ブロードキャストアドレスのないIPv6アドレスには
     * LLマルチキャストアドレスを追加する。
     * @param ni NetworkInterface
     * @param port UDPポート番号
     * @param addressSet アドレスの追加先
     * @throws SocketException エラーが発生した場合
     */
    private static void collectBroadcastAddressFromNI(
            final NetworkInterface ni,
            final int port,
            final Set addressSet) throws SocketException {
        
        // up状態でかつLOOPBACKでない場合のみ
        if (!ni.isUp() || ni.isLoopback())
            return;
        
        // Each interface address adds its broadcast address if it has one. IPv6 addresses, which
        // have none, add ff02::1 instead, and the Set keeps it once however many there are. IPv4
        // addresses without a broadcast address add nothing.
        List iaddrs = ni.getInterfaceAddresses();
        for (int i = 0; i < iaddrs.size(); i++) {
            InterfaceAddress iaddr = (InterfaceAddress)iaddrs.get(i);
            InetAddress br = iaddr.getBroadcast();
            if (br != null) {
                addressSet.add(new InetSocketAddress(br, port));
                
            } else if (iaddr.getAddress() instanceof Inet6Address) {
                addressSet.add(new InetSocketAddress("ff02::1", port));
            }
        }
        
    }
    

    private static final Charset iso8859_1 =
        Charset.forName("ISO-8859-1");

    /**
     * ネットワークインターフェイスの<code>getDisplayName()</code>
     * が実装によっては正しくデコードされないのできちんとデコードする。
     * @param ni   ネットワークインターフェイス
     * @return     ネットワークインターフェイスの表示名
     */
    public static String getDisplayName(final NetworkInterface ni) {
        // Turns the name back into one byte per char with ISO-8859-1, then decodes those bytes
        // with the platform default charset, so a name whose bytes were each widened into a char
        // comes out as the intended text.
        if (Tool.javaVersion1_6_orHigher) {
            // Charset版のgetBytesは例外を投げない
            return new String(ni.getDisplayName().getBytes(iso8859_1));
        } else {
            // getBytes(Charset) needs Java 6, so the charset name is used here; result stays null
            // only if that name were rejected.
            String result = null;
            try {
                result = new String(
                        ni.getDisplayName().getBytes(iso8859_1.name()));
            } catch (UnsupportedEncodingException e) {
                // ISO-8859-1は Java SEにおいては必須仕様
                // とされているので保証されるだろう。
            }
            return result;
        }
    }
    
    /**
     * Flattens the addresses of every interface in enumeration order, with nothing filtered out.
     * No interfaces, or a SocketException, give an empty array rather than null.
     */
    public static InetAddress[] getLocalAddresses() {
        ArrayList list = new ArrayList();
        try {
            final Enumeration e = NetworkInterface.getNetworkInterfaces();
            if (e == null)
                return new InetAddress[0];
            
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface)e.nextElement();
                for (Enumeration enu2 = ni.getInetAddresses();
                     enu2.hasMoreElements();) {
                    list.add(enu2.nextElement());
                }
            }
            
            return (InetAddress[])list.toArray(new InetAddress[list.size()]);
        } catch (SocketException e) {
            return new InetAddress[0];
        }
    }
    
    public static int compareIpAddress(String a, String b) {
        if (a != null && b != null) {
            if (a.equals(b)) return 0;
            
            InetAddress ipa = null, ipb = null;
            try {
                ipa = InetAddress.getByName(a);
            } catch (UnknownHostException ignore) {}
            
            try {
                ipb = InetAddress.getByName(b);
            } catch (UnknownHostException ignore) {
                if (ipa != null)
                    return 1;
                else
                    return 0;
            }
            
            if (ipa == null) return -1;
            
            boolean aIsIpv4 = ipa instanceof Inet4Address;
            boolean bIsIpv4 = ipb instanceof Inet4Address;
            if (!aIsIpv4 && bIsIpv4) return 1;
            if (aIsIpv4 && !bIsIpv4) return -1;
            
            byte[] ipaValue = ipa.getAddress();
            byte[] ipbValue = ipb.getAddress();
            for (int i = 0; i < ipaValue.length && i < ipbValue.length; i++) {
                int diff = Tool.unsignedByteToInt(ipaValue[i]) -
                            Tool.unsignedByteToInt(ipbValue[i]);

                if (diff != 0) return diff;
            }
            
            return 0;
        } else if (a == null && b != null) {
            return -1;
        } else if (a != null && b == null) {
            return 1;
        }
        
        return 0;
    }
    
    public static long getAddressValue(InetAddress addr) {
        long result = 0;
        byte[] bytes = addr.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            result ^= ((long)bytes[i] << ((i % 8) * 8)); 
        }
        if (bytes.length <= 4)
            result <<= 32;
        
        return result;
    }
}
