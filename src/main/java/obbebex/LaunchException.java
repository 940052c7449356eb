/*
 * Checked exception that carries a message, an optional cause and the LaunchConfiguration it
 * concerns, which getLaunchConfiguration returns to the handler.
 */
package obbebex;

public class LaunchException  extends Exception {
	private static final long serialVersionUID = 1L;
	LaunchConfiguration conf;

	public LaunchException(String message,LaunchConfiguration conf) {
		super(message);
		this.conf = conf;
	}
	public LaunchException(String message,Throwable cause,LaunchConfiguration conf) {
		super(message,cause);
		this.conf = conf;
	}
	/**
	 * 対象の接続始動設定を返します.
	 * 
	 * @return 接続始動設定
	 */
	public LaunchConfiguration getLaunchConfiguration() {
		return conf;
	}
}
