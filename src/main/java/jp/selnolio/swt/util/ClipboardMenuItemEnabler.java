/*
 * Enables or disables menu items according to whether the clipboard holds data in a format each
 * item accepts. register stores each item and its transfer array in two parallel lists kept as
 * data on the item's parent menu, and attaches the single shared listener once per menu. When the
 * menu is shown, the listener opens a clipboard, checks each registered item against the available
 * formats and disposes the clipboard again; when it is hidden, the registered items are passed to
 * SWTMenuUtils.setEnabled with true.
 */
package jp.selnolio.swt.util;

import java.util.ArrayList;
import java.util.List;

import jp.selnolio.swt.dnd.DibTransfer;
import jp.selnolio.swt.dnd.PNGTransfer;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ClipboardMenuItemEnabler implements MenuListener {
    private static final String DATA_KEY_ITEM = "ClipboardMenuItem.MenuItem";
    private static final String DATA_KEY_TYPE = "ClipboardMenuItem.Transfer";
    private static final ClipboardMenuItemEnabler instance = new ClipboardMenuItemEnabler();
    
    /**
     * Preset transfer arrays for register; an item is enabled if any one of the listed transfers
     * finds data.
     */
    public static Transfer[] PURE_TEXT = {TextTransfer.getInstance()};
    public static Transfer[] TEXT = {TextTransfer.getInstance(), FileTransfer.getInstance()};
    public static Transfer[] IMAGE = {PNGTransfer.getInstance(), ImageTransfer.getInstance(), DibTransfer.getInstance()};
    public static final Transfer[] FILE = {FileTransfer.getInstance()};
    public static final Transfer[] ATTACHMENT = {
        FileTransfer.getInstance(),
        TextTransfer.getInstance(),
        PNGTransfer.getInstance(),
        ImageTransfer.getInstance(),
        DibTransfer.getInstance()};
    
    public static void register(MenuItem menuItem, Transfer[] supportedTypes) {
        Menu menu = menuItem.getParent();
        List items = (List)menu.getData(DATA_KEY_ITEM);
        List types = (List)menu.getData(DATA_KEY_TYPE);
        // Both lists are created together, so a null item list means the menu was never
        // registered; the listener is added only then, once per menu.
        if (items == null) {
            items = new ArrayList();
            types = new ArrayList();
            menu.setData(DATA_KEY_ITEM, items);
            menu.setData(DATA_KEY_TYPE, types);
            menu.addMenuListener(instance);
        }
        
        // Adding item and types together keeps index i of both lists pointing at the same
        // registration.
        items.add(menuItem);
        types.add(supportedTypes);
    }

    public void menuShown(MenuEvent ev) {
        Menu menu = (Menu)ev.widget;
        List items = (List)menu.getData(DATA_KEY_ITEM);
        List types = (List)menu.getData(DATA_KEY_TYPE);
        // Menus without registrations are left untouched.
        if (items == null) {
            return;
        }
        
        // The clipboard is opened per showing and disposed in the finally block, even if a check
        // throws.
        Clipboard clip = new Clipboard(menu.getDisplay());
        try {
            TransferData[] trs = clip.getAvailableTypes();
            for (int i = 0; i < items.size(); i++) {
                MenuItem menuItem = (MenuItem)items.get(i);
                Transfer[] transfer = (Transfer[])types.get(i);
                boolean enabled = false;
                // The labelled break stops both loops at the first match for this item.
                TRANS:
                for (int j = 0; j < transfer.length; j++) {
                    for (int c = 0; c < trs.length; c++) {
                        if (transfer[j].isSupportedType(trs[c])) {
                            enabled = true;
                            break TRANS;
                        }else if (transfer[j] instanceof ImageTransfer && clip.getContents(transfer[j]) != null) {
                            enabled = true;
                            break TRANS;
                        }
                    }
                }
                // Items with no matching transfer, or an empty transfer array, end up disabled.
                menuItem.setEnabled(enabled);
            }

        }finally {
            clip.dispose();
        }
    }

    public void menuHidden(MenuEvent ev) {
        Menu menu = (Menu)ev.widget;
        List items = (List)menu.getData(DATA_KEY_ITEM);
        // Runs on every hide of a registered menu, since the listener is attached only to such
        // menus.
        SWTMenuUtils.setEnabled(items, true);
    }
}
