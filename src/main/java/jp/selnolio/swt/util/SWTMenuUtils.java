package jp.selnolio.swt.util;

import java.util.List;

import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * SWTのメニューのユーティリティを提供するクラス。
 */
public class SWTMenuUtils {
	
	/**
	 * MenuItemにセパレータを追加する。
	 * @param parent MenuItemを保つメニューバー
	 */
	public static void addSeparator(Menu parent) {
		// The item is created only for its effect; SWT appends it to the parent's end.
		new MenuItem(parent, SWT.SEPARATOR);
	}
	
	/**
	 * MenuBarを追加する。
	 * @param shell シェル
	 * @return MenuBar
	 */
	public static Menu addMenuBar(Shell shell) {
		Menu menuBar = new Menu(shell, SWT.BAR);
		// A menu created with SWT.BAR is required here; it becomes the shell's menu bar.
		shell.setMenuBar(menuBar);
		return menuBar;
	}
	
	/**
	 * MenuItemを追加し、Menuを返す。
	 * @param parent 親
	 * @param text テキスト
	 * @return Menu MenuItemのサブメニュー
	 */
	public static Menu addCascade(Menu parent, String text) {
		MenuItem menuBarFile = new MenuItem(parent, SWT.CASCADE);
		menuBarFile.setText(text);
		// A menu whose parent is a MenuItem gets the DROP_DOWN style, which setMenu requires of a
		// cascade item's submenu.
		Menu menuFile = new Menu(menuBarFile);
		menuBarFile.setMenu(menuFile);
		return menuFile;
	}
	
	/**
	 * MenuItemを追加します。
	 * @param parent MenuItemの親メニュー
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @return MenuItem
	 */
	public static MenuItem addMenuItem(Menu parent, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener) {
		// A null methodName means no delegate name is bound to the item.
		return addMenuItem(parent, text, keyLabel, shortcut, icon, listener, null);
	}
	
	/**
	 * MenuItemを追加します。
	 * @param parent MenuItemの親メニュー
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @param methodName メソッド名
	 * @return MenuItem
	 */
	public static MenuItem addMenuItem(Menu parent, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener, String methodName) {
		return create(parent, SWT.PUSH, text, keyLabel, shortcut, icon, listener, methodName, true);
	}
	
	/**
	 * MenuItemを追加します。
	 * @param parent MenuItemの親メニュー
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @param methodName メソッド名
	 * @param showKeyLabel キーラベルを表示にするかどうか
	 * @return MenuItem
	 */
	public static MenuItem addMenuItem(Menu parent, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener, String methodName, boolean showKeyLabel) {
		return create(parent, SWT.PUSH, text, keyLabel, shortcut, icon, listener, methodName, showKeyLabel);
	}
	
	/**
	 * チェックボックス付きのメニューアイテムを追加します。
	 * @param parent MenuItemの親メニュー
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @param methodName メソッド名
	 * @param isChecked 選択状態
	 * @return MenuItem
	 */
	public static MenuItem addMenuItemCheckbox(Menu parent, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener, String methodName, boolean isChecked) {
		MenuItem menuItem = create(parent, SWT.CHECK, text, keyLabel, shortcut, icon, listener, methodName, true);
		menuItem.setSelection(isChecked);
		return menuItem;
	}
	
	/**
	 * ラジオボタン付きのメニューアイテムを追加します。
	 * @param parent MenuItemの親メニュー
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @param methodName メソッド名
	 * @param isChecked 選択状態
	 * @return MenuItem
	 */
	public static MenuItem addMenuItemRadio(Menu parent, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener, String methodName, boolean isChecked) {
		MenuItem menuItem = create(parent, SWT.RADIO, text, keyLabel, shortcut, icon, listener, methodName, true);
		menuItem.setSelection(isChecked);
		// A checked radio item is also disabled; an unchecked one keeps its enabled state.
		if (isChecked)
			menuItem.setEnabled(false);
		return menuItem;
	}

	/**
	 * メニューアイテムを生成する。
	 * @param parent MenuItemの親メニュー
	 * @param style スタイル
	 * @param text テキスト
	 * @param keyLabel キーラベル
	 * @param shortcut ショートカットキー
	 * @param icon アイコン
	 * @param listener SelectionListener
	 * @param methodName メソッド名
	 * @param showKeyLabel キーラベルを表示にするかどうか
	 * @return MenuItem
	 */
	private static MenuItem create(Menu parent, int style, String text, String keyLabel, int shortcut, Image icon, SelectionListener listener, String methodName, boolean showKeyLabel) {
		MenuItem menuItem = new MenuItem(parent, style);
		// The key label follows a tab: text "Open" with keyLabel "Ctrl+O" gives "Open\tCtrl+O".
		// String.valueOf turns a null text into "null".
		if (keyLabel != null && showKeyLabel) {
			StringBuffer sb = new StringBuffer(String.valueOf(text));
			sb.append("\t").append(keyLabel);
			menuItem.setText(sb.toString());
		} else {
			menuItem.setText(text);
		}
		// A shortcut of 0 means none. Pop-up menus get accelerators only on Mac OS X; other menus
		// always get them.
		if (shortcut != 0 && ((parent.getStyle() & SWT.POP_UP) == 0 || Os.isMacOSX())) 
			menuItem.setAccelerator(shortcut);
		if (icon != null)
			menuItem.setImage(icon);
		// Without a listener, methodName is ignored.
		if (listener != null) {
			menuItem.addSelectionListener(listener);
			// The listener is already added above, so only the name is bound here. A listener that
			// is not a ListenerDelegate gets events regardless of methodName.
			if (methodName != null && listener instanceof ListenerDelegate) {
				ListenerDelegate l = (ListenerDelegate)listener;
				l.register(menuItem, methodName);
			}
		}
		return menuItem;
	}
	
	/**
	 * List内のメニューアイテムのイネーブル設定を行う。
	 * @param menuItems MenuItemのlist
	 * @param enabled イネーブル設定値
	 */
	public static void setEnabled(List menuItems, boolean enabled) {
		// A null list does nothing; every element must be a MenuItem, or the cast throws
		// ClassCastException.
		if (menuItems == null)
			return;
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem menuItem = (MenuItem)menuItems.get(i);
			menuItem.setEnabled(enabled);
		}
	}
}
