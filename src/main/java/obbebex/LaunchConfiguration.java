/*
 * Wraps the Properties of one launch configuration, stored as launch_<id>.properties, and offers
 * typed accessors with defaults for name, protocol, validity, bind address, broadcast settings and
 * ordering. An instance built from a File alone has no properties until setId and then load are
 * called; the Properties constructor makes it ready at once. save writes the same properties back
 * with the id as the header. getRowStrings gives a table row of name, protocol and an empty third
 * column.
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.PropertiesUtils;

public class LaunchConfiguration implements TableViewable {
	public static final String NAME = "name";
	public static final String IS_VALID = "isValid";
	
	public static final String PROTOCOL = "protocol";	
	public static final String BIND_ADDRESS = "bindAddress";
	public static final String BROADCAST = "broadcast";
	public static final String LIMITED_BROADCAST = "limitedBroadcast";
	public static final String DIRECTED_BROADCAST = "directedBroadcast";
	public static final String USE_DEFAULT_BROADCAST = "useDefaultBroadcast";
	public static final String ACCEPT_SELF_BROADCAST = "acceptSelfBroadcast";
	

    private static final String ORDER = "launchOrder";

	private Properties prop;

	private File path;
	private String id;
	
	public LaunchConfiguration(File path) {
		this.path = path;
	}
	
	public LaunchConfiguration(Properties prop,File path) {
		this.path = path;
		this.prop = prop;
	}

	/**
	 * The id is required here only as a readiness check; the properties are read from path, not
	 * from a name built from the id.
	 */
	public void load() throws FileNotFoundException,IOException {
		if(id == null) {
			throw new IllegalStateException("Set ID before load.");
		}else {			
			prop = PropertiesUtils.getPropertiesByFile(path);
		}
	}
	
	/**
	 * For example, id "abc" under basePath gives basePath/launch_abc.properties.
	 */
	public static File makePath(File basePath,String id) {
		StringBuffer sb = new StringBuffer();
		sb.append("launch_")
			.append(id)					
			.append(".properties");
		return new File(basePath,sb.toString());
	}

	public void save() throws IOException {
		String header = getId();	
		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		try {			
			fos = new FileOutputStream(path);
			out = new BufferedOutputStream(fos);
			prop.store(out, header);
		}finally {
			// Closing the buffered stream also closes the underlying file stream; the file stream
			// is closed directly only when the buffered wrapper was never created.
			if(out != null) {
				out.close();
			}else if(fos != null) {
				fos.close();
			}
		}
	}
	
	public void delete() {
		path.delete();
	}
	
	/**
	 * 有効/非有効の区別をします 不正な状態をとっても全て有効とみなされるようにしてあります
	 * 
	 * @return 有効かどうか この設定を使ってネットワークアクセスして接続始動するかどうか
	 */
	public boolean getIsValid() {
		// Only the exact string "0" disables; a missing key or a value such as "false" counts as
		// valid.
		return !prop.getProperty(IS_VALID,"1").equals("0");
	}

	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @param isValid the isValid to set
	 */
	public void setIsValid(boolean isValid) {
		if(isValid) {
			prop.setProperty(IS_VALID, "1");
		}else {
			prop.setProperty(IS_VALID, "0");
		}
	}

	/**
	 * 名前を返します
	 * 
	 * @return 名前
	 */
	public String getName() {
		return prop.getProperty(NAME,"default");
	}
	/**
	 * 接続先プロトコル名称を返します
	 * 
	 * @return プロトコル名称
	 */
	public String getProtocol() {
		return prop.getProperty(PROTOCOL,"ipmsg");
	}
	
	/**
	 * バインドアドレスの取得
	 * 
	 * @return 未設定または不正な値の場合は-1
	 */
	public int getBindAddress() {
		// Surrounding whitespace is trimmed, so " 3 " returns 3, while an empty or non-numeric
		// value returns -1.
		String str = prop.getProperty(BIND_ADDRESS);
		if(str == null || str.length() == 0){
			return -1;
		}else {
			try {
				return Integer.parseInt(str.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
	
	public boolean acceptSelfBroadcast() {
		return PropertiesUtils.getBoolean(prop, ACCEPT_SELF_BROADCAST, true);
	}
    
    /**
     * 一般的な設定値を取得します
     * 
     * @param  key           探す設定値のキーです
     * @param  defaultValue  その設定値に実態がないとき、これが返ります
     * @return       キーに対する値を返します
     */
	public String getProperty(String key,String defaultValue) {
		return prop.getProperty(key,defaultValue);
	}
	
	/**
	 * 一般的な設定値をセットします.
	 * 
	 * @param key キー
	 * @param value 設定する値
	 */
	public void setProperty(String key,String value) {
		prop.setProperty(key, value);
	}
	
	/**
	 * 内部データを直接使用したいとき用のインタフェースを提供します
	 * 
	 * @return プロパティ
	 */
	public Properties getProperties() {
		return prop;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LaunchConfiguration{");
		sb.append("path=").append(path);
		sb.append(", id=").append(id);
		sb.append(", prop=").append(prop.toString());
		sb.append('}');
		return sb.toString();
	}

	public String[] getRowStrings() {
		return new String[] {
				getName(),
				getProtocol(),
				""
		};
	}
	
	public InetSocketAddress[] getBroadcastAddresses(AppPreferences pref,InetSocketAddress socketAddress) {
		// When useDefaultBroadcast is unset or true, the application-wide list and flags from
		// AppPreferences apply. Otherwise this configuration's own broadcast list is used, with
		// limited broadcast defaulting to true and directed broadcast to false.
		if(PropertiesUtils.getBoolean(prop,USE_DEFAULT_BROADCAST, true)) {
			// 全体共通の設定を適用
			String[] list = pref.getBroadcastAddresses();			
			return stringsToInetSocketAddress(list, socketAddress, pref.getLimitedBroadcast(), pref.getDirectedBroadcast());						
		}else {
			String[] list = PropertiesUtils.getArray(prop,BROADCAST, false);
			boolean limitedBr = PropertiesUtils.getBoolean(prop,LIMITED_BROADCAST, true);
			boolean directedBr = PropertiesUtils.getBoolean(prop, DIRECTED_BROADCAST, false);
			return stringsToInetSocketAddress(list, socketAddress, limitedBr, directedBr);			
		}
	}
	
	private InetSocketAddress[] stringsToInetSocketAddress(String[] broadcast,InetSocketAddress socketAddress,boolean lb,boolean db) {
		// The set removes duplicates between the default and the listed addresses, so the returned
		// array has no repeats and no defined order.
		Set set = new HashSet(broadcast.length + 5);
		try {
			InetAddressUtils.addDefaultBroadcastAddress(socketAddress, set, lb, db);
		} catch (SocketException e) {
			// If the default broadcast addresses cannot be determined, the stack trace is printed
			// and the listed addresses are still added.
			e.printStackTrace();
		}
		// Every listed address gets the port of socketAddress.
		InetAddressUtils.toInetSocketAddress(broadcast, socketAddress.getPort(), set);
		return (InetSocketAddress[])set.toArray(new InetSocketAddress[set.size()]);
	}

	public int getOrder() {
		// A configuration with no stored order sorts as 0.
		return PropertiesUtils.getInt(prop, ORDER, 0);
	}
	
	public void setOrder(int order) {
		PropertiesUtils.setInt(prop, ORDER, order);
	}


}
