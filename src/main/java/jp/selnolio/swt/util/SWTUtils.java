package jp.selnolio.swt.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;

/**
 * SWTに関するUtilityクラスです。
 *
 */
public class SWTUtils {

    /**
     * 改行文字の桁数です。
     */
    private static final int LEN_EOL =
        System.getProperty("line.separator").length();

    /**
     * メッセージです。
     */
    private static final MessageMap mm
        = MessageMap.getMessageMap();

    /**
     * 可視状態のShellをすべて返します。
     *
     * @param except
     * 除外するShell (無い場合はnull)
     * @param exceptMinimized
     * 最小化しているShellをリストに含めないか
     * @param exceptMaximized
     * 最大化しているShellをリストに含めないか
     * @return
     * 可視状態のShell
     */
    public static Shell[] getVisibleShells(Shell except,
            boolean exceptMinimized,
            boolean exceptMaximized) {

        Display display = Display.getDefault();
        Shell[] shells = display.getShells();

        ArrayList<Shell> list = new ArrayList<Shell>();

        for (int i = 0; i < shells.length; i++) {
            if (!shells[i].getVisible()) {
                continue;

            } else if (shells[i] == except) {
                continue;

            } else if (exceptMinimized && shells[i].getMinimized()
                    || exceptMaximized && shells[i].getMaximized()) {
                continue;

            } else {
                list.add(shells[i]);

            }
        }

        // Shells keep the order returned by Display.getShells.
        return list.toArray(new Shell[list.size()]);
    }

    /**
     * {@link #getVisibleShells(Shell, boolean, boolean) getVisibleShells(null, true, true)}で取得できるShellのBoundsを返します。
     *
     * @return
     * 可視状態のShellのBounds
     */
    public static Rectangle[] getVisibleShellRects() {
        Shell[] shells = getVisibleShells(null, true, true);
        Rectangle[] rects = new Rectangle[shells.length];
        for (int i = 0; i < shells.length; i++) {
            rects[i] = shells[i].getBounds();
        }
        return rects;
    }

    /**
     * 矩形を指定した座標が矩形のDisplayに対して適正な位置にあるか確認します。
     *
     * @param rect
     * 確認対象Displayの枠
     * @param width
     * 確認対象の幅
     * @param height
     * 確認対象の高さ
     * @param padding
     * 確認対象とDisplayの枠との間隔
     * @param x
     * 座標
     * @param y
     * 座標
     * @return
     * true: 問題ない / false: 範囲外
     */
    public static boolean withinDisplay(
            Rectangle rect,
            int width,
            int height,
            int padding,
            int x,
            int y) {

        x -= rect.x;
        y -= rect.y;

        // Coordinates are now relative to rect. The target fits when it starts at least padding in
        // from the left and its right edge is padding short of the border. For rect width 1920,
        // width 800 and padding 10, x must be in 10..1110; y is checked the same way.
        if (padding <= x && x <= rect.width - width - padding) {
            // OK
        } else {
            return false;
        }

        if (padding <= y && y <= rect.height - height - padding) {
            // OK
        } else {
            return false;
        }

        return true;
    }

    /**
     * 矩形の比較をします。
     *
     * @param big
     * 検査対象の矩形
     * @param small
     * 検査対象の矩形
     * @return {@code true} smallがbigに納まっています。
     */
    public static boolean containsRect(Rectangle big, Rectangle small) {

        if (big.contains(small.x, small.y)) {
            // OK
        } else {
            return false;
        }

        // The far corner (x+width, y+height) is tested with Rectangle.contains, which excludes the
        // right and bottom edges, so a rectangle identical to big does not count as contained.
        if (big.contains(small.x + small.width,
                small.y + small.height)) {
            // OK
        } else {
            return false;
        }

        return true;
    }

    /**
     * 引数で渡された矩形と交点のある矩形を取得します。
     * @param rect
     * 検査される矩形
     * @param rects
     * 検査する矩形のリスト
     * @return
     * 交点のある矩形
     */
    public static Rectangle getIntersectRect(
            Rectangle rect,
            Rectangle[] rects) {

        for (int i = 0; i < rects.length; i++) {
            if (rect.intersects(rects[i])) {
                return rects[i];
            }
        }

        return null;
    }

    /**
     * Displayに所属するShellをすべてEnableします。
     */
    public static void enableAllShells() {

        Display display = Display.getDefault();
        Shell[] shells = display.getShells();

        for (int i = 0; i < shells.length; i++) {
            shells[i].setEnabled(true);
        }

    }

    /**
     * ダイアログ系のShellが開かれているか否かを返します。
     *
     * @return
     * 判定結果
     */
    public static boolean isDialogShellOpened() {
        Display display = Display.getDefault();
        // Only the currently active shell is examined. Any one of the three modal style bits makes
        // it count as a dialog.
        Shell sh = display.getActiveShell();

        if (sh == null) {
            return false;
        } else {
            int style = sh.getStyle();

            if ((style & SWT.APPLICATION_MODAL) == 0
                    && (style & SWT.PRIMARY_MODAL) == 0
                    && (style & SWT.SYSTEM_MODAL) == 0) {

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 矢印キーのキーコードか否か。
     * @param keyCode
     * SWTのキーコード
     * @return
     * {@code true}: 矢印キーのキーコード
     */
    public static boolean isArrowKeyCode(int keyCode) {
        switch (keyCode) {
        case SWT.ARROW_LEFT:
            return true;

        case SWT.ARROW_RIGHT:
            return true;

        case SWT.ARROW_UP:
            return true;

        case SWT.ARROW_DOWN:
            return true;

        default:
            return false;
        }

    }

    /**
     * クリップボードにテキストをセットします。
     *
     * @param text
     * セットする文章
     * @return
     * セット出来た:true
     */
    public static boolean setTextToClipboard(String text) {
        // Null or empty text returns false without touching the clipboard.
        if (text == null || text.length() == 0) {
            return false;
        }

        TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] transfers = new Transfer[] { textTransfer };
        Object[] data = new Object[] { text };

        // The clipboard is disposed in every case, including the false return and the rethrow.
        Clipboard clip = new Clipboard(Display.getDefault());
        try {
            clip.setContents(data, transfers);
        } catch (SWTError e) {
            // Only a failure to set the clipboard becomes false; any other SWTError propagates.
            if (e.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
                return false;
            } else {
                throw e;
            }
        } finally {
            clip.dispose();
        }

        return true;
    }

    /**
     * 引数で渡された情報からクリップボードに内容をセットします。
     *
     * @param transferList
     * クリップボードに入れる場合の形式
     * @param dataList
     * セットするデータ内容
     * @return
     * {@code true}: 書き込み成功
     */
    public static boolean setClipboard(List transferList, List dataList) {
        // The two lists are parallel: element i of transferList is the format of element i of
        // dataList. An element that is not a Transfer makes toArray throw ArrayStoreException.
        Transfer[] trArray =
            (Transfer[]) transferList.toArray(
                    new Transfer[transferList.size()]);
        Object[] dataArray = dataList.toArray(new Object[dataList.size()]);

        Clipboard clip = new Clipboard(Display.getDefault());
        try {
            clip.setContents(dataArray, trArray);
        } catch (SWTError e) {
            // Only a failure to set the clipboard becomes false; other errors, including invalid
            // arguments, propagate.
            if (e.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
                return false;
            } else {
                throw e;
            }
        } finally {
            clip.dispose();
        }

        return true;
    }

    /**
     * クリップボードとしてイメージが有効か否かを返します。
     *
     * @param clipboard
     * クリップボード
     * @return
     * クリップボードに画像が入っており、それを取得可能か否か
     */
    public static boolean isImageAvailable(Clipboard clipboard) {
        return isAvailableType(clipboard,
                ImageTransfer.getInstance());
    }

    /**
     * クリップボードとしてテキストが有効か否かを返します。
     *
     * @param clipboard
     * クリップボード
     * @return
     * クリップボードにテキストが入っており、それを取得可能か否か
     */
    public static boolean isTextAvailable(Clipboard clipboard) {
        return isAvailableType(clipboard,
                TextTransfer.getInstance());
    }

    /**
     * クリップボードとして引数の形式が有効か否か。
     *
     * @param clipboard
     * クリップボード
     * @param tr
     * 型
     * @return
     * true: 有効
     */
    private static boolean isAvailableType(Clipboard clipboard,
            Transfer tr) {

        TransferData[] types
            = clipboard.getAvailableTypes();
        // True as soon as any type on offer is supported by tr.
        for (int i = 0; i < types.length; i++) {
            if (tr.isSupportedType(types[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * クリップボードに入っている画像を取得します。
     *
     * @param clipboard
     * クリップボード
     * @return
     * nullの場合はクリップボードに画像が入っていない
     */
    public static ImageData getClipboardImage(
            Clipboard clipboard) {
        ImageTransfer transfer = ImageTransfer.getInstance();
        return (ImageData) clipboard.getContents(transfer);
    }

    /**
     * クリップボードに入っている文字列を取得します。
     *
     * @param clipboard
     * クリップボード
     * @return
     * nullの場合はクリップボードに文字列が入っていない
     */
    public static String getClipboardText(
            Clipboard clipboard) {

        TextTransfer transfer = TextTransfer.getInstance();
        return (String) clipboard.getContents(transfer);
    }

    /**
     * 画像を保存します。
     * @param savePath
     * 保存先パス<BR>
     * nullまたはディレクトリの場合は{@link File#createTempFile(String, String, File) 一時ファイルを作成}し、それを返します。<BR>
     * (保存先の拡張子から保存形式を決めます。PNG,JPEG,BMPに対応します)<BR>
     * (保存先の拡張子が該当しない場合はPNG)
     * @param img
     * 画像
     * @return
     * 保存ファイル
     * @throws IOException
     * 保存失敗
     * @see ImageLoader#save(String, int)
     */
    public static File saveImageAs(File savePath, ImageData img)
    throws IOException {

        File tmp;
        if (savePath != null
                && !savePath.isDirectory()) {

            tmp = savePath;
        } else {

            // A null savePath puts the file in the default temp directory; a directory puts it
            // there. The name ends in ".png", so the format chosen below is PNG.
            // File.createTempFile rejects a prefix shorter than 3 characters.
            tmp = File.createTempFile(mm.get("SWTUtils.Clipboard"), ".png",
                    savePath);
        }

        try {
            // The extension match ignores case. ".bmp" is written RLE-compressed, and any
            // extension other than bmp, jpg or jpeg, including none, is written as PNG.
            String name = tmp.getName().toLowerCase();
            int format;
            if (name.endsWith(".bmp")) {
                format = SWT.IMAGE_BMP_RLE;
            } else if (name.endsWith(".jpg")
                    || name.endsWith(".jpeg")) {
                format = SWT.IMAGE_JPEG;
            } else {
                format = SWT.IMAGE_PNG;
            }

            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { img };
            loader.save(tmp.getAbsolutePath(), format);
        } catch (SWTException e) {
            // SWTException from the loader is converted so callers only have to handle
            // IOException.
            throw Tool.newIOException("Could not save the ImageData.", e);
        }

        return tmp;

    }

    /**
     * ファイル保存ダイアログを開きます。
     *
     * @param parent
     * 親
     * @param text
     * text
     * @param filename
     * ファイル名
     * @param filterExts
     * 拡張子
     * @param warnOverwrite
     * ファイルが存在する場合の警告表示
     * @return
     * ファイル / null: cancel
     */
    public static File openSaveFileDialog(
            Shell parent,
            String text,
            String filename,
            String[] filterExts,
            boolean warnOverwrite) {

        // The dialog reopens until the user cancels or picks a path whose parent directory exists.
        // Each rejected choice has already shown an error dialog from isExistingDirectory.
        while (true) {
            FileDialog dialog = new FileDialog(
                    parent, SWT.SHEET | SWT.SAVE);
            dialog.setFileName(filename);
            dialog.setText(text);
            if (filterExts != null) {
                dialog.setFilterExtensions(filterExts);
            }

            dialog.setOverwrite(warnOverwrite);

            String path = dialog.open();

            if (path != null) {
                File f = new File(path);
                // A bare file name without a directory has no parent, so it is rejected here too.
                File dir = f.getParentFile();

                if (isExistingDirectory(parent, dir)) {

                    return f;
                }
            } else {
                return null;
            }
        }

    }

    /**
     * 保存先ディレクトリが存在するか否か
     * @param parent
     * エラー発生時に{@link SWTUtils#showError(Shell, String) ダイアログを開く}場合のparent
     * @param dir
     * 存在確認するディレクトリ (null可)
     * @return
     * 存在したか否か
     */
    public static boolean isExistingDirectory(
            Shell parent,
            File dir) {

        // False also has the side effect of opening an error dialog on parent, which includes the
        // path when dir is not null.
        if (dir != null && dir.isDirectory()) {
            return true;
        } else {
            String msg = mm.get("SWTUtils.invalidFilepath");
            if (dir != null) {
                // String.valueOf keeps this from failing when the message lookup yields null.
                msg = new StringBuffer(String.valueOf(msg))
                .append('\n')
                .append(dir.getAbsolutePath())
                .toString();
            }
            showError(parent, msg);

            return false;
        }
    }

    /**
     * Tableのカラムからカラム番号を取得します。
     * @param col
     * Tableのカラム
     * @return
     * カラム番号
     */
    public static int getColumnIndex(TableColumn col) {

        if (col != null) {
            Table table = col.getParent();
            int size = table.getColumnCount();

            for (int index = 0; index < size; index++) {
                // Columns are compared by identity. Null or a column not found in its table gives
                // -1.
                if (col == table.getColumn(index)) {
                    return index;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * 上端が同じか否かを返します。
     *
     * @param rect1
     * 矩形
     * @param rect2
     * 矩形
     * @return
     * 上端が同じ
     */
    public static boolean isSharedBorderUp(
            Rectangle rect1,
            Rectangle rect2) {

        if (rect1.y == rect2.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 左端が同じか否かを返します。
     *
     * @param rect1
     * 矩形
     * @param rect2
     * 矩形
     * @return
     * 左端が同じ
     */
    public static boolean isSharedBorderLeft(
            Rectangle rect1,
            Rectangle rect2) {

        if (rect1.x == rect2.x) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 右端が同じか否かを返します。
     *
     * @param rect1
     * 矩形
     * @param rect2
     * 矩形
     * @return
     * 右端が同じ
     */
    public static boolean isSharedBorderRight(
            Rectangle rect1,
            Rectangle rect2) {

        if (rect1.x + rect1.width == rect2.x + rect2.width) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 下端が同じか否かを返します。
     *
     * @param rect1
     * 矩形
     * @param rect2
     * 矩形
     * @return
     * 下端が同じ
     */
    public static boolean isSharedBorderBottom(
            Rectangle rect1,
            Rectangle rect2) {

        if (rect1.y + rect1.height == rect2.y + rect2.height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 右端を合わせる
     *
     * @param rect1
     * 固定
     * @param rect2
     * 移動
     */
    public static void glueBorderRight(Rectangle rect1,
            Rectangle rect2) {

        // Only rect2.x changes. For rect1 x=100 w=300 and rect2 w=150, rect2.x becomes 250, so
        // both right edges are 400.
        rect2.x = rect1.x + rect1.width - rect2.width;
    }

    /**
     * 下端をあわせる
     *
     * @param rect1
     * 固定
     * @param rect2
     * 移動
     */
    public static void glueBorderBotom(Rectangle rect1,
            Rectangle rect2) {

        // Only rect2.y changes, so both bottom edges line up.
        rect2.y = rect1.y + rect1.height - rect2.height;
    }

    /**
     * マウスカーソルが位置しているモニタのインデックスを返します。
     * @param display
     * Display
     * @param monitors
     * Display.getMonitors()
     * @return
     * インデクス (見つからない場合は-1)
     */
    public static int getPointedMonitorIndex(Display display,
            Monitor[] monitors) {

        Point location
            = display.getCursorLocation();

        return getMonitorIndexByCoordinate(monitors,
                location.x, location.y);
    }

    /**
     * マウスカーソルが位置しているモニタを返します。見つからない場合はprimaryモニタを返します。
     * @param display
     * Display
     * @param monitors
     * Display.getMonitors()
     * @return
     * Monitor
     */
    public static Monitor getPointedMonitor(Display display,
            Monitor[] monitors) {

        int index
            = getPointedMonitorIndex(display, monitors);

        // Coordinates on no monitor fall back to the primary monitor instead of -1.
        if (index == -1) {
            return display.getPrimaryMonitor();
        } else {
            return monitors[index];
        }
    }

    /**
     * マウスカーソルが位置しているモニタの用途エリアを返します。
     * @param display
     * Display
     * @return
     * Rectangle
     */
    public static Rectangle getPointedMonitorClient(Display display) {
        Monitor[] monitors = display.getMonitors();
        Monitor monitor = getPointedMonitor(display, monitors);

        return monitor.getClientArea();
    }

    /**
     * 座標からモニタのインデックスを返します。<BR>
     * 同じCoordinateはないものとします。
     * @param monitors
     * モニタ群
     * @param x
     * 座標x
     * @param y
     * 座標y
     * @return
     * 引数の座標が納まっているモニタのインデックス (見つからない場合は-1)
     */
    public static int getMonitorIndexByCoordinate(
            Monitor[] monitors, int x, int y) {

        // The first monitor whose full bounds, not client area, contain the point wins. A point
        // outside every monitor gives -1.
        for (int i = 0; i < monitors.length; i++) {
            // 他のモニタに含まれていないものとする。
            Rectangle rect = monitors[i].getBounds();
            if (rect.contains(x, y)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 座標からモニタを返します。<BR>
     * 同じCoordinateはないものとします。
     * @param monitors
     * モニタ群
     * @param x
     * 座標x
     * @param y
     * 座標y
     * @param display
     * 見つからない場合、これのPrimary Monitorを返すために必要になります。
     * @return
     * 引数の座標が納まっているモニタ
     */
    public static Monitor getMonitorByCoordinate(
            Monitor[] monitors, int x, int y,
            Display display) {

        int index = getMonitorIndexByCoordinate(monitors, x, y);
        if (index == -1) {
            return display.getPrimaryMonitor();
        } else {
            return monitors[index];
        }
    }

    /**
     * 座標からモニタを返します。<BR>
     * 同じCoordinateはないものとします。
     * @param x
     * 座標x
     * @param y
     * 座標y
     * @param display
     * 見つからない場合、これのPrimary Monitorを返すために必要になります。
     * @return
     * 引数の座標が納まっているモニタ
     */
    public static Monitor getMonitorByCoordinate(
            int x, int y,
            Display display) {

        Monitor[] monitors = display.getMonitors();
        int index = getMonitorIndexByCoordinate(monitors, x, y);
        if (index == -1) {
            return display.getPrimaryMonitor();
        } else {
            return monitors[index];
        }
    }

    /**
     * 座標からモニタの用途エリアを返します。<BR>
     * 同じCoordinateはないものとします。
     * @param x
     * 座標x
     * @param y
     * 座標y
     * @param display
     * 見つからない場合、これのPrimary Monitorを返すために必要になります。
     * @return
     * モニタの用途エリア
     */
    public static Rectangle getMonitorClientByCoordinate(
            int x, int y,
            Display display) {

        Monitor[] monitors = display.getMonitors();
        int index = getMonitorIndexByCoordinate(monitors, x, y);
        if (index == -1) {
            return display.getPrimaryMonitor().getClientArea();
        } else {
            return monitors[index].getClientArea();
        }
    }

    /**
     * 座標からモニタの用途エリアを返します。<BR>
     * 同じCoordinateはないものとします。
     * @param monitors
     * モニタ群
     * @param x
     * 座標x
     * @param y
     * 座標y
     * @param display
     * 見つからない場合、これのPrimary Monitorを返すために必要になります。
     * @return
     * モニタの用途エリア
     */
    public static Rectangle getMonitorClientByCoordinate(
            Monitor[] monitors,
            int x, int y,
            Display display) {

        int index = getMonitorIndexByCoordinate(monitors, x, y);
        if (index == -1) {
            return display.getPrimaryMonitor().getClientArea();
        } else {
            return monitors[index].getClientArea();
        }
    }

    /**
     * baseの領域外にrectの領域がある場合、baseの内側に移動させます。<BR>
     *
     * @param base
     * 位置あわせをするエリアの矩形
     * @param rect
     * 移動させる矩形
     */
    public static void moveAndPack(Rectangle base, Rectangle rect) {

        if (base.contains(rect.x, rect.y)
                && base.contains(rect.x + rect.width,
                rect.y + rect.height)) {
        } else {
            // The size is first capped to base minus 10 so a 5-pixel margin can fit on each side.
            // Each axis is then pushed in from whichever side it overflows.
            rect.width = Math.min(rect.width, base.width - 10);
            rect.height = Math.min(rect.height, base.height - 10);

            if (base.y + base.height < rect.y + rect.height) {
                rect.y = base.y + base.height - rect.height - 5;
            } else if (base.y > rect.y) {
                rect.y = base.y + 5;
            }

            if (base.x + base.width < rect.x + rect.width) {
                // For base 0,0,1000x800 and rect x=900 w=300, the right edge 1200 overflows, so x
                // becomes 1000-300-5 = 695.
                rect.x = base.x + base.width - rect.width - 5;
            } else if (base.x > rect.x) {
                rect.x = base.x + 5;
            }
        }
    }

    /**
     * baseに対する中央にrectを移動させます。
     * @param base
     * 基準
     * @param rect
     * 移動対象
     */
    private static void moveToCenter(Rectangle base, Rectangle rect) {

        // Integer division: for a base x=0 w=1920 and a rect w=801, the centre is 960 and x
        // becomes 560. A rect larger than base gets a position before the base origin.
        int center = base.x + base.width / 2;
        rect.x = center - rect.width / 2;
        center = base.y + base.height / 2;
        rect.y = center - rect.height / 2;
    }

    /**
     * マウスカーソル位置で判定されたモニタの用途エリア中央にＳｈｅｌｌを移動させます。
     * @param shell
     * 移動対象
     */
    public static void moveToCenter(Shell shell) {

        Display display = Display.getDefault();
        Monitor[] monitors = display.getMonitors();

        moveToCenter(display, shell, monitors);
    }

    /**
     * マウスカーソル位置で判定されたモニタの用途エリア中央にＳｈｅｌｌを移動させます。
     * @param display
     * Display
     * @param shell
     * Shell
     * @param monitors
     * モニタ群
     */
    public static void moveToCenter(
            Display display,
            Shell shell,
            Monitor[] monitors) {

        Monitor monitor = getPointedMonitor(display, monitors);
        moveToCenter(shell, monitor);
    }

    /**
     * 用途エリア中央にＳｈｅｌｌを移動させます。
     * @param shell
     * Shell
     * @param monitor
     * モニタ
     */
    public static void moveToCenter(Shell shell, Monitor monitor) {

        // The client area excludes platform areas such as a taskbar. The shell keeps its size;
        // only its position changes.
        Rectangle client = monitor.getClientArea();
        Rectangle shellRect = shell.getBounds();

        moveToCenter(client, shellRect);
        shell.setBounds(shellRect);
    }

    /**
     * 風船表示時の表示位置を取得します。
     * @param base
     * 基準点 (実質的にはモニタの用途エリア)
     * @param rect
     * 表示領域
     * @return
     * 表示位置
     */
    public static Point getVertexForBalloon(Rectangle base, Rectangle rect) {
        // 右側に余裕があれば右端、なければ左端
        int x;
        // The right edge of rect is used only if more than 350 pixels remain to the right of it
        // inside base; otherwise the left edge is used. The vertical check below does the same
        // with 100 pixels.
        if (base.x + base.width - 350 > rect.x + rect.width) {
            x = rect.x + rect.width;
        } else {
            x = rect.x;
        }

        // 下側に余裕があれば下端、なければ上端
        int y;
        if ((base.y + base.height) - 100 > rect.y + rect.height) {
            y = rect.y + rect.height;
        } else {
            y = rect.y;
        }

        return new Point(x, y);
    }

    /**
     * エラーダイアログを開きます。
     * @param parent
     * 親
     * @param msg
     * メッセージ
     */
    public static void showError(Shell parent, String msg) {

        showMessageDialog(parent, mm.get("SWTUtils.error"),
                msg, SWT.ICON_ERROR
                | SWT.OK);
    }

    /**
     * 警告ダイアログを開きます。
     * @param parent
     * 親
     * @param msg
     * メッセージ
     */
    public static void showWarning(Shell parent, String msg) {

        showMessageDialog(parent, mm.get("SWTUtils.warning"),
                msg, SWT.ICON_WARNING
                | SWT.OK);
    }

    /**
     * 情報ダイアログを開きます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     */
    public static void showInformation(Shell parent,
            String title,
            String msg) {

        showMessageDialog(parent, title,
                msg, SWT.ICON_INFORMATION
                | SWT.OK);
    }

    /**
     * 確認ダイアログを開きます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     * @return
     * YES:true
     * NO:false
     */
    public static boolean showConfirm(Shell parent, String title, String msg) {

        return showConfirmDialog(parent, title, msg,
                SWT.ICON_QUESTION
                | SWT.YES | SWT.NO,
                SWT.YES);
    }

    /**
     * エラーを示すダイアログの確認ダイアログを開きます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     * @return
     * RETRY:true
     * CANCEL:false
     */
    public static boolean showErrorAndConfirm(Shell parent,
            String title,
            String msg) {

        return showConfirmDialog(parent, title, msg,
                SWT.ICON_ERROR
                | SWT.RETRY | SWT.CANCEL,
                SWT.RETRY);
    }

    /**
     * 取り消し可能の確認ダイアログを開きます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     * @return
     * YES / NO / CANCEL
     */
    public static int showCancellableConfirm(Shell parent,
            String title,
            String msg) {

        // The raw SWT.YES, SWT.NO or SWT.CANCEL value is returned for the caller to compare.
        return showMessageDialog(parent, title, msg,
                SWT.ICON_QUESTION
                | SWT.YES | SWT.NO | SWT.CANCEL);
    }

    /**
     * 確認ボタンを表示したメッセージダイアログを開きます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     * @param style
     * ダイアログのスタイル
     * @param trueStyle
     * trueとみなすボタン
     * @return
     * trueスタイルのボタンが選択されたか否か
     */
    private static boolean showConfirmDialog(
            Shell parent,
            String title,
            String msg,
            int style,
            int trueStyle) {

        MessageBox box = new MessageBox(parent, style);
        box.setText(title);
        box.setMessage(msg);
        // Any button other than trueStyle counts as false.
        if (box.open() == trueStyle) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * メッセージダイアログを開きます。<BR>
     * ダイアログを表示して、ボタンを選択させます。
     * @param parent
     * 親
     * @param title
     * タイトル
     * @param msg
     * メッセージ
     * @param style
     * ダイアログのスタイル
     * @return
     * 選択されたボタン
     */
    private static int showMessageDialog(
            Shell parent,
            String title,
            String msg,
            int style) {

        MessageBox box = new MessageBox(parent, style);
        box.setText(title);
        box.setMessage(msg);

        return box.open();
    }

    /**
     * Widgetを所有しているShellを取得します。
     * @param widget
     * Widgetオブジェクト
     * @return
     * Shellオブジェクト (widgetがShellでもControlでもない場合はnull)
     */
    public static Shell getShellFromWidget(Widget widget) {
        // Items, menus and other non-Control widgets give null.
        if (widget instanceof Shell) {

            return (Shell) widget;
        } else if (widget instanceof Control) {

            return ((Control) widget).getShell();
        } else {
            return null;
        }
    }

    /**
     * CarbonベースのOS(MacOS全般)であるか否か。<BR>
     * {@link SWT#getPlatform()}で判定します。
     * @return
     * 判定結果
     */
    public static boolean isCarbon() {
        // The test is an exact match on the platform name.
        return "carbon".equals(SWT.getPlatform());
    }

    /**
     * 左右カーソルで移動可能な分のオフセットを返します。<BR>
     * 文字種別と{@link Character.UnicodeBlock}が同じ文字が続く範囲を移動します。
     *
     * @param lineText
     * 現在の行
     * @param offset
     * 現在のオフセット
     * @param lineOffset
     * 該当行の始まりのオフセット
     * @param forward
     * true: 後ろのオフセットを返す/ false: 前のオフセットを返す
     * @return
     * カーソルが移動可能なオフセット
     */
    public static int getMovementOffset(
            String lineText,
            int offset,
            int lineOffset,
            boolean forward) {

        // エッジ処理
        if (!forward) {
            // Offset 0 is the document start, so there is nothing to move back over.
            if (offset == 0) {
                return 0;
            }

            // Backward from the first column steps over the line separator into the previous line;
            // at 100 with "\r\n" this returns 98.
            if (offset == lineOffset) {
                return offset - LEN_EOL;
            }
        } else {
            // Forward from the very end of the line returns the start of the next line, skipping
            // the separator, as an absolute document offset. With a 10-character line at
            // lineOffset 100 and "\r\n", offset 110 gives 112.
            if (lineOffset + lineText.length() == offset) {
                return lineText.length() + lineOffset + LEN_EOL;
            }
        }

        // 判定用の文字列を取得
        String range;
        if (forward) {
            // The edge checks above keep offset strictly inside the line here, so the range is
            // never empty and ca[0] below exists.
            range = lineText.substring(offset - lineOffset);
        } else {
            range = lineText.substring(0, offset - lineOffset);
        }

        // 隣接する文字の種別を判定
        char[] ca = range.toCharArray();
        if (!forward) {
            // 左への移動の場合、後方から判定
            for (int i = 0; i < ca.length / 2; i++) {
                char c = ca[i];
                ca[i] = ca[ca.length - i - 1];
                ca[ca.length - i - 1] = c;
            }
        }

        // オフセットを求めるロジック
        int lastType = Character.getType(Character.toLowerCase(ca[0]));
        Character.UnicodeBlock lastBlock
            = Character.UnicodeBlock.of(ca[0]);

        int i;
        // On exit i is the length of the run next to the cursor. From the start of "abc def"
        // forward, the space stops the scan at i = 3.
        for (i = 1; i < ca.length; i++) {
            int type = Character.getType(Character.toLowerCase(ca[i]));
            if (lastType == type) {
                // 種別が同じなので続行
            } else {
                break;
            }

            Character.UnicodeBlock block = Character.UnicodeBlock.of(ca[i]);
            if (lastBlock == block) {
                // 言語Blockが同じなので続行
            } else {
                break;
            }
        }

        if (forward) {
            return offset + i;
        } else {
            return offset - i;
        }
    }

    /**
     * TableColumnを追加します。
     * @param table
     * Table
     * @param sortListener
     * ソートリスナ (Tableに与えるカラムの場合の指定。不要な場合はnull)
     * @param width
     * 幅 (マイナスの値を指定する場合、幅を初期化しません。)
     * @param key
     * I18Nのためkey。
     * @return
     * 生成したTableColumn
     */
    public static TableColumn createTableColumn(
            Table table,
            SelectionListener sortListener,
            int width,
            String key) {

        TableColumn column
            = new TableColumn(table, SWT.LEFT);
        column.setText(mm.get(key));

        // A negative width leaves the platform default width. The column is appended after
        // existing columns.
        if (width >= 0) {
            column.setWidth(width);
        }

        if (sortListener != null) {
            column.addSelectionListener(sortListener);
        }

        return column;
    }

    /**
     * Widgetに対して、入力中変換中かどうかを判定します。<BR>
     * 判定にIMEアクセサを使用している為、IMEを取得できない場合は判定されません。
     * @param widget
     * Widget
     * @return
     * 入力中変換中の場合、true。変換中でない場合、判定不可能の場合、false。
     * @see IME
     */
    public static boolean isIMEEditing(Widget widget) {
        if (widget instanceof Canvas) {
            Canvas w = (Canvas) widget;
            IME ime = w.getIME();
            if (ime != null) {
                // A composition offset of -1 means no composition is in progress. Widgets other
                // than Canvas always give false.
                if (ime.getCompositionOffset() >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

}
