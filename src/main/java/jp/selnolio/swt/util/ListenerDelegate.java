/*
 * Dispatches SWT selection events to a subclass method named per widget: register or
 * registerAndAddListener stores the method name in the widget's data under DATA_KEY, and
 * widgetSelected reads it back and reflectively invokes the public method of that name taking one
 * SelectionEvent. Every reflection failure, including an exception thrown inside the target
 * method, goes to the subclass's handleException. The name must be stored before the first event
 * fires, or the event is only logged.
 */
package jp.selnolio.swt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * SWTのイベントリスナをのためのデリゲートメカニズムを持つ
 * アダプターです。SWTのイベントリスナはWidgetに登録するが、
 * Widgetに登録されていない場合でも
 * 実行時に、widget.setData(String key, String methodName)で
 * メソッド名を設定できます。
 * このクラスのメソッドは以下のようなシグネチャのメソッドが
 * 呼ばれる予定です：
 * <code>public doXxxYyyZzz(SelectionEvent e) {}</code>
 * @see SelectionAdapter
 * @see SelectionEvent
 * @see Widget
 */
public abstract class ListenerDelegate extends SelectionAdapter {
	/** ロガー。*/
	private static final Logger logger = Logger.getLogger(ListenerDelegate.class);
	/** デリゲートメソッド名を見つけるためのキー。*/
	final public static String DATA_KEY = "Delegate";
	/** デリゲートメソッドをリフレクションを通じて呼び出す時のパラメータータイプ。*/
	private final static Class[] PARAMETER_TYPE = new Class[]{SelectionEvent.class};
	/** デリゲートメソッドをリフレクションを通じて呼び出す時のパラメーター。*/
	private final Object[] argument = new Object[1];
	
	/**
	 * SelectionAdapterをオーバライド。イベントを受け取り、デリゲートメソッドを
	 * リフレクションで呼び出します。デリゲートメソッドがない場合はログを出力
	 * し、何もしない。
	 * @see SelectionEvent
	 */
	public final void widgetSelected(SelectionEvent event) {
		Widget widget = event.widget;
		String methodName = (String)widget.getData(DATA_KEY);
		// A widget that reports to this listener without a stored name is logged and ignored
		// rather than failing.
		if (methodName == null) {
			logger.fatal("Widget doesn't have delegate method name." + widget);
			return;
		}
		try {
			// getMethod sees only public methods, inherited ones included, so a private or
			// misspelled handler raises NoSuchMethodException.
			Method method = this.getClass().getMethod(methodName, PARAMETER_TYPE);
			// The argument array is one field reused by every call and overwritten with the
			// current event.
			argument[0] = event;
			method.invoke(this, argument);
		} catch (SecurityException e) {
			handleException(e);
		} catch (NoSuchMethodException e) {
			handleException(e);
		} catch (IllegalArgumentException e) {
			handleException(e);
		} catch (IllegalAccessException e) {
			handleException(e);
		} catch (InvocationTargetException e) {
			// The wrapper, not the target method's own exception, reaches handleException.
			handleException(e);
		}
	}
	/**
	 * リフレクションなどで発生した例外を処理します。
	 * @param e 例外です。
	 */
	protected abstract void handleException(final Exception e);
	/**
	 * バインドするだけで、リスナを追加しない。
	 * @param widget Widget
	 * @param methodName メソッド名。
	 */
	public void register(final Widget widget, final String methodName) {
		// Only stores the name; selections reach this object only if it is also added as the
		// widget's listener.
		widget.setData(DATA_KEY, methodName);
	}
	/**
	 * バインドし、リスナを追加する。
	 * @param button ボタン
	 */
	public void registerAndAddListener(final Button button, final String methodName) {
		// A repeat call replaces the earlier name.
		button.setData(DATA_KEY, methodName);
		button.addSelectionListener(this);
	}
	/**
	 * バインドし、リスナを追加する。
	 * @param menuItem メニュー
	 */
	public void registerAndAddListener(final MenuItem menuItem, final String methodName) {
		menuItem.setData(DATA_KEY, methodName);
		menuItem.addSelectionListener(this);
	}
	/**
	 * バインドし、リスナを追加する。
	 * @param table テーブル
	 */
	public void registerAndAddListener(final Table table, final String methodName) {
		table.setData(DATA_KEY, methodName);
		table.addSelectionListener(this);
	}
}
