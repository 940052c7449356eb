/*
 * Enables popup menu items only while their linked StyledText has a non-empty selection. The
 * Menu's data holds, under a fixed key, a map from each StyledText to its MenuItems, and one
 * shared listener is attached per menu. On show, each text's selection length sets its items'
 * enabled state; on hide, all items are re-enabled.
 */
package jp.selnolio.swt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * テキスト選択系のポップアップメニュー項目を選択があるときだけ有効にするクラスです。
 *
 */
public class TextSelectionMenuItemEnabler implements MenuListener {

    /**
     * Menuに関連するTextSelectionMenuItemsを保持するDataのキーです。
     */
    private static final String DATA_KEY_ITEM = "TextSelectionMenuItem.MenuItem";

    /**
     * インスタンスです。
     */
    private static final TextSelectionMenuItemEnabler instance
        = new TextSelectionMenuItemEnabler();

    /**
     * MenuItemを登録します。ソースStyledTextが選択状態の時だけ、MenuItemが有効化されます。
     *
     * @param text
     * ターゲットStyledText
     * @param menuItem
     * 連動MenuItem
     */
    public static void register(StyledText text, MenuItem menuItem) {

        Menu menu = menuItem.getParent();
        Map map = (Map) menu.getData(DATA_KEY_ITEM);
        // The map also marks the menu: the listener is added only when the map is first created,
        // so later registrations on the same menu never add it again.
        if (map == null) {

            map = new HashMap();
            menu.setData(DATA_KEY_ITEM, map);
            menu.addMenuListener(instance);
        }

        List menuItems = (List) map.get(text);
        if (menuItems == null) {

            menuItems = new ArrayList();
            map.put(text, menuItems);
        }

        // Duplicate registrations are not filtered, so an item can appear twice in a text's list.
        menuItems.add(menuItem);
    }

    public void menuShown(MenuEvent ev) {

        Menu menu = (Menu) ev.widget;
        Map map = (Map) menu.getData(DATA_KEY_ITEM);
        if (map == null) {
            // NOP
            return;
        }

        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            StyledText text = (StyledText) entry.getKey();
            Point range = text.getSelectionRange();
            boolean enabled;
            // getSelectionRange returns start and length, so y is the length; (5, 0) is a bare
            // caret and disables the items.
            if (range.y > 0) {

                enabled = true;
            } else {

                enabled = false;
            }

            List menuItems = (List) entry.getValue();
            SWTMenuUtils.setEnabled(menuItems, enabled);
        }
    }

    public void menuHidden(MenuEvent ev) {

        Menu menu = (Menu) ev.widget;
        Map map = (Map) menu.getData(DATA_KEY_ITEM);
        if (map == null) {
            // NOP
            return;
        }

        Iterator itr = map.values().iterator();
        while (itr.hasNext()) {

            List menuItems = (List) itr.next();
            // Every registered item is left enabled after the menu closes, whatever the selection
            // was.
            SWTMenuUtils.setEnabled(menuItems, true);
        }
    }
}
