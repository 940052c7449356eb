package obbebex.swt;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.swt.widgets.LabeledIconTray;
import jp.selnolio.tools.FolderOpener;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.MessengerFacade;
import obbebex.SendingResultListener;

/**
 * Messageを表示するウィンドウ。
 */
public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {

  private static final Logger logger;

  private static final MessageMap mm;

  private MessengerFacade facade;
  private SWTMainWindow main;

  private Display display;
  private AppPreferences pref;
  private ImageProvider img;

  private Message message;
  private Actions actions = new Actions();

  private static final PreventEscClosing preventEscClosingAction;
  
  private static final PreventWindowMenuClosing preventWindowMenuClosingAction;
  
  private static SWTWindowDragMoveAction dragMoveAction;

  private static SWTArrowKeyWindowMoveAction arrowKeyWindowMoveAction;

  class BackStyle implements Style, MenuDetectListener {
    private Shell shell;
    private Composite back;
    private Text passwordBox;
    private ShellClosed shellClosedAction;
    
    BackStyle() {
      shellClosedAction = new ShellClosed();
    }
    
    public void create(Rectangle client) {
      // Records the active style on the message. The same number is passed to getViewPopupMenu.
      message.windowStyle = 1;

      shell = createModeAwaredShell(true);
      setAlpha(false);

      shell.addShellListener(shellClosedAction);

      setWindowIcon(shell);

      String title;
      if (message.isPasswordRequired) {
        // A password-protected message keeps its text out of the title bar.
        title = "";
      } else {
        title = Tool.head(message.message, 30);
      }
      setWindowTitle(shell, title);

      setWindowLocation(shell);
      setWindowSize(shell, client);

      // The password form is only built for messageClass 2. Other protected messages get the plain
      // view with an empty title.
      if (message.isPasswordRequired && message.messageClass == 2) {
        shell.setLayout(new FillLayout());

        back = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        back.setLayout(layout);

        Label label = new Label(back, 256);
        label.setText(mm.get("SWTMessageWindow.openPassword"));
        GridData labelData = new GridData();
        labelData.grabExcessHorizontalSpace = true;
        labelData.horizontalAlignment = SWT.FILL;
        labelData.horizontalSpan = 2;
        label.setLayoutData(labelData);

        passwordBox = new Text(back, SWT.BORDER | SWT.PASSWORD);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        passwordBox.setLayoutData(data);

        Button openButton = new Button(back, SWT.PUSH);
        openButton.setText(mm.get("SWTMessageWindow.ok"));
        actions.registerAndAddListener(openButton, "doPasswordOkButton");

        shell.setDefaultButton(openButton);

        // 右クリック(context menu)
        Menu popup = getViewPopupMenu(shell, 1, false);
        back.setMenu(popup);
        openButton.setMenu(popup);
        label.setMenu(popup);
        shell.addMenuDetectListener(this);
        
        // ドラッグ移動
        back.addMouseListener(dragMoveAction);
        back.addMouseMoveListener(dragMoveAction);
        label.addMouseListener(dragMoveAction);
        label.addMouseMoveListener(dragMoveAction);

        // 矢印キーによる移動
        String platform = SWT.getPlatform();
        // Arrow-key moving is bound to the button only, not to passwordBox. On Mac it is not bound
        // at all.
        if (platform.equals("win32")) {
          openButton.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        } else if (platform.equals("gtk")) {
          openButton.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        } else if (platform.equals("cocoa")) {
          // Macでは登録しない。
        } else if (platform.equals("carbon")) {
          // Macでは登録しない。
        }

        // Escによるウィンドウクローズ禁止。
        shell.addTraverseListener(preventEscClosingAction);
        back.addTraverseListener(preventEscClosingAction);
        label.addTraverseListener(preventEscClosingAction);
        openButton.addTraverseListener(preventEscClosingAction);
        
        // Key listeners go on each focusable control, since key events reach only the focused one.
        if (platform.equals("cocoa") || platform.equals("carbon")) {
          //Mac
          createMenuFileMessageWindowClose(shell, null, true);
        } else {
          // Microsoft Windows、または、Linux
          passwordBox.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          openButton.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          passwordBox.addListener(SWT.KeyDown, main.getWindowSwitcher());
          openButton.addListener(SWT.KeyDown, main.getWindowSwitcher());
        }
        

        // パスワード入力欄にフォーカスを移す。
        passwordBox.setFocus();

      } else {
        shell.setLayout(new FillLayout());

        back = new Composite(shell, SWT.NONE);
        back.addMouseListener(getChangeToFrontAction());

        // 右クリックメニュー
        back.setMenu(getViewPopupMenu(shell, 1, true));
        shell.addMenuDetectListener(this);
        
        // ドラッグ移動
        back.addMouseListener(dragMoveAction);
        back.addMouseMoveListener(dragMoveAction);

        // 矢印キーによる移動
        String platform = SWT.getPlatform();
        shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        back.addListener(SWT.Traverse, arrowKeyWindowMoveAction);

        // Escによるウィンドウクローズ禁止。
        shell.addTraverseListener(preventEscClosingAction);
        back.addTraverseListener(preventEscClosingAction);

        // WindowSwitcherを登録
        if (platform.equals("cocoa") || platform.equals("carbon")) {
          //Mac
          createMenuBarForMac(shell, 1, true);
        } else {
          // Microsoft Windows、Linuxなど
          shell.addListener(SWT.KeyDown, getWsListener());
          back.addListener(SWT.KeyDown, getWsListener());
          
          shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          back.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
        
          shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
          back.addListener(SWT.KeyDown, main.getWindowSwitcher());
        }
        
        back.setFocus();
      }
      
      // Layout runs before the shell is shown, so it first appears already laid out.
      shell.layout();
      shell.setVisible(true);
    }

    public void menuDetected(MenuDetectEvent e) {
      // The menu is shown explicitly when a context-menu request is detected on the shell.
      back.getMenu().setVisible(true);
    }

    /**
     * When switching styles the ShellClosed listener is removed first, so close() does not run its
     * handling for a window that lives on in another style.
     */
    public void dispose(boolean toChangeStyle) {
      if (toChangeStyle) {
        // Style切り替えの時は、ShellClosedリスナを解除する。
        shell.removeShellListener(shellClosedAction);
      }
      shell.close();
    }
    
    public boolean isDisposed() {
      // shell is null until create has run.
      if (shell == null || shell.isDisposed()) return true;
      return false;
    }

    public void setVisible(boolean visible) {
      shell.setVisible(visible);
    }

    public void synchMessage() {
      saveWindowLocationAndSize(shell, true);
    }

    public boolean hasShell(Shell sh) {
      if (sh == shell) return true;
      return false;
    }

    public void setEnabled(boolean enabled) {
      shell.setEnabled(enabled);
    }

    public Shell getShell() {
      return shell;
    }
    
    public void activate() {
      // forceActive is used here, while IconStyle uses setActive.
      shell.forceActive();
    }
  }
  
  class IconStyle implements Style, MenuDetectListener, DisposeListener {
    Shell shell;
    private Label icon;
    private Image iconImage;
    
    public void create(Rectangle client) {
      // Records the active style on the message. The same number is passed to getViewPopupMenu and
      // createMenuBarForMac.
      message.windowStyle = 2;

      shell = createModeAwaredShell(false);
      shell.addShellListener(preventWindowMenuClosingAction);
      setAlpha(false);

      FillLayout fixedShellLayout = new FillLayout();
      shell.setLayout(fixedShellLayout);
      // The icon window stays hidden after create. Showing it is left to setVisible.
      shell.setVisible(false);

      setWindowIcon(shell);

      setWindowTitle(shell, Tool.head(message.message, 30));

      setWindowLocation(shell);

      icon = new Label(shell, SWT.NONE);
      setIconImage();

      icon.addMouseListener(getChangeToFrontAction());
      
      Menu popup = getViewPopupMenu(shell, 2, true);
      icon.setMenu(popup);
      shell.setMenu(popup);
      shell.addMenuDetectListener(this);
      
      // ドラッグ移動
      icon.addMouseListener(dragMoveAction);
      icon.addMouseMoveListener(dragMoveAction);

      // 矢印キーによる移動
      shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
      icon.addListener(SWT.Traverse, arrowKeyWindowMoveAction);

      // Escによるウィンドウクローズ禁止。
      shell.addTraverseListener(preventEscClosingAction);
      icon.addTraverseListener(preventEscClosingAction);

      String platform = SWT.getPlatform();
      if (platform.equals("cocoa") || platform.equals("carbon")) {
        //Mac
        createMenuBarForMac(shell, 2, false);
      } else {
        // Microsoft Windows、または、Linux
        shell.addListener(SWT.KeyDown, getWsListener());

        shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());

        shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
      }
      
      shell.pack();
    }
    
    public void menuDetected(MenuDetectEvent e) {
      shell.getMenu().setVisible(true);
    }
    
    private void setIconImage() {
      String path = message.getLastImageAttachment();
      
      if (path != null) {
        shell.setText(path);
        
        try {
          ImageData imgData = new ImageData(path);
          
          // Icons are only shrunk when magnification is off, the file is not an .ico and either
          // side exceeds 128 pixels. The side that is fixed is chosen by comparing message.width
          // and message.height, not the image's own sides.
          if (!message.magnification && !path.endsWith(".ico") && (imgData.width > 128 || imgData.height > 128)) {
            if (message.width < message.height) {
              // Width stays at message.width and height keeps the image's ratio. For example, a
              // 400x200 image with message.width 64 becomes 64x32.
              double d = (double)imgData.height / (double)imgData.width;
              imgData = imgData.scaledTo(message.width, (int)(message.width * d));
            } else {
              // Height stays at message.height and width keeps the image's ratio. For example, a
              // 400x200 image with message.height 80 becomes 160x80.
              double d = (double)imgData.width / (double)imgData.height;
              imgData = imgData.scaledTo((int)(message.height * d), message.height);
            }
          }

          // This Image is owned by the window and freed by widgetDisposed when the label goes. The
          // default image from img is never stored in iconImage, so it is not disposed here.
          iconImage = new Image(display, imgData);
          icon.setImage(iconImage);
          icon.addDisposeListener(this);
          return;
        } catch (SWTException e) {
          logger.error(new StringBuffer("Cannot load image:").append(path).toString(), e);
        }
      }
      
      // 既定の画像
      icon.setImage(img.getImage("appl.png"));
    }
    
    /**
     * Clearing the field after dispose keeps a second dispose event from freeing the same handle
     * twice.
     */
    public void widgetDisposed(DisposeEvent e) {
      if (iconImage != null) {
        iconImage.dispose();
        iconImage = null;
      }
    }

    /**
     * dispose() sends no Close event, unlike close() in BackStyle, so toChangeStyle makes no
     * difference here.
     */
    public void dispose(boolean toChangeStyle) {
      shell.dispose();
    }

    public boolean isDisposed() {
      if (shell == null || shell.isDisposed()) return true;
      return false;
    }

    public void synchMessage() {
      saveWindowLocationAndSize(shell, false);
    }

    public void setVisible(boolean visible) {
      shell.setVisible(visible);
    }

    public boolean hasShell(Shell sh) {
      if (sh == shell) return true;
      return false;
    }

    public void setEnabled(boolean enabled) {
      shell.setEnabled(enabled);
    }

    public Shell getShell() {
      return shell;
    }
    
    public void activate() {
      shell.setActive();
    }
  }


  class OpenStyle implements Style, DownloadListener, Renamable, Listener {

    Shell shell;
    private StyledText textBox;
    
    private LabeledIconTray iconTray;

    private DownloadObserver observer;


    /**
     * These callbacks may arrive off the UI thread, so every widget update goes through asyncExec.
     */
    public void onAbort(Attachment attachment, String reason) {
      if (observer != null) observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onAdd(Messenger messenger, Attachment attachment) {
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onConnect(Attachment attachment) {
      if (observer == null) {
        observer = new DownloadObserver();
      }
      
      observer.addAttachment(attachment);
    }

    public void onFinished(Attachment attachment) {
      // Without a prior onConnect there is nothing tracked, so no repaint is queued. onAbort,
      // unlike this, always repaints.
      if (observer == null) {
        return;
      }
      
      observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onSuspend(Attachment attachment) {
      if (observer == null) {
        return;
      }
      
      observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }
    
    private final class ItemPainter implements Runnable {
      private Attachment attachment;
      
      ItemPainter(Attachment attachment) {
        this.attachment = attachment;
      }
      
      /**
       * The index is looked up when this runs, not when it was queued, because attachments may be
       * removed in between. Tray item positions are taken to match attachment positions.
       */
      public void run() {
        int num = message.attachments.indexOf(attachment);
        if (num == -1) return;

        if (iconTray == null || iconTray.isDisposed()) {
          return;
        }

        LabeledIconItem item = iconTray.getItem(num);
        applyAttachment(attachment, item);
      }
    }
    
    /**
     * ファイルをダウンロード中、一定の間隔で更新をする。
     * スレッドセーフ。
     */
    private final class DownloadObserver implements Runnable {
      private List list = new ArrayList();

      /**
       * Reschedules itself every 1000 ms while update reports pending entries. The loop stops once
       * the list is empty or the tray is gone.
       */
      public void run() {
        if (update()) {
          display.timerExec(1000, this);
        }
      }

      private boolean update() {
        synchronized (list) {
          Iterator itr = list.iterator();

          while (itr.hasNext()) {
            Attachment att = (Attachment)itr.next();

            List atts = message.attachments;
            // With no attachments left, nothing can be painted, so tracking is dropped and the
            // loop ends.
            if (atts == null || atts.isEmpty()) {
              removeAllAttachments();
              break;
            }

            int num = atts.indexOf(att);
            if (num == -1) continue;
            
            if (iconTray == null || iconTray.isDisposed()) {
              return false;
            }

            LabeledIconItem item = iconTray.getItem(num);

            applyAttachment(att, item);
            
            // An attachment leaves the list only after one last repaint once it is no longer in
            // progress.
            if (!att.isProgress()) {
              // 更新済みなら、リストから削除
              itr.remove();
            }
          }

          return list.size() > 0;
        }
      }

      void addAttachment(Attachment att) {
        synchronized (list) {
          list.add(att);

          // Only the change from empty to one entry starts the loop. Later additions join the loop
          // already running.
          if (list.size() == 1) {
            // 最初の通信が始まったら、1秒ごとに更新を開始する。
            display.asyncExec(this);
          }
        }
      }

      void addAttachments(List attachments) {
        synchronized (list) {
          boolean first = list.size() == 0;
          
          list.addAll(attachments);

          // Same rule as addAttachment, checked before the new entries are added.
          if (first) {
            // 最初の通信が始まったら、1秒ごとに更新を開始する。
            display.asyncExec(this);
          }
        }
      }

      void removeAttachment(Attachment att) {
        synchronized (list) {
          list.remove(att);
        }
      }
      
      void removeAllAttachments() {
        synchronized (list) {
          list.clear();
        }
      }
    }

    /**
     * アイコンをダブルクリックしたときに、アタッチメントが保存されているパスを開くなど。
     */
    private void openIconItem(Attachment att) {
      if (att.localPath == null) return;

      // Other types and attachments with no local path are ignored.
      if (att.type == 0/*ファイル*/ || att.type == 3/*インラインファイル*/) {
        org.eclipse.swt.program.Program.launch(att.localPath);
      } else if (att.type == 1/*ディレクトリ*/) {
        File f = new File(att.localPath);
        FolderOpener.openFolder(f, false);
      }
    }
    
    /**
     * アタッチメントの保存先のフォルダを開く。
     */
    private void openIconItemParent(Attachment att) {
      if (att.localPath == null) return;

      File f = new File(att.localPath);
      
      FolderOpener.openFolder(f, true);
    }
    
    private void deleteSelectedItem() {
      // With focus in the body, Delete removes only the selected text. An empty selection does
      // nothing.
      if (textBox.isFocusControl()) {
        if (message.messageClass == 2) {
          // この種類のメッセージでは本文を削除しない
          return;
        }
        
        Point selection = textBox.getSelectionRange();
        if (selection.y == 0) return;
        
        textBox.replaceTextRange(selection.x, selection.y, "");
        return;
      }
      
      if (iconTray == null || iconTray.getItemCount() == 0) return;
      
      int[] indices = iconTray.getSelectionIndices();
      if (indices.length == 0) return;
      
      // 保存済みのアタッチメントも削除するかを確認する。
      boolean deletable = false;
      // Only for messageClass 2 the user is asked whether saved files go too. Yes deletes them, No
      // just detaches, and Cancel removes nothing and returns focus to the tray.
      if (message.messageClass == 2) {
        int result = SWTUtils.showCancellableConfirm(shell, 
            mm.get("SWTMessageWindow.confirmToDeleteFile"), 
            mm.get("SWTMessageWindow.doYouReallyWantToDeleteSavedAttachment"));
        if (result == SWT.YES) {
          deletable = true;
        } else if (result == SWT.NO) {
          deletable = false;
        } else {
          iconTray.setFocus();
          return;
        }
      }
      
      // The tray items go first, then the attachments from the highest selected index down. This
      // keeps lower indices pointing at the same entries, provided indices is ascending.
      iconTray.remove(indices);
      
      for (int i = indices.length - 1; i >= 0; i--) {
        if (message.messageClass == 2 && deletable) {
          message.deleteAttachment(indices[i]);
        } else {
          Attachment att = message.removeAttachment(indices[i]);
          if (att == null) continue;
          
          // An inline attachment also occupies a range in the body text, which must be removed
          // with it.
          if (att.type == 3) {
            deleteInlineAttachment(att, true);
          }
        }
      }
    }
    
    private void deleteInlineAttachment(Attachment att, boolean preserveImage) {
      StyleRange[] styles = textBox.getStyleRanges();
      for (int i = 0; i < styles.length; i++) {
        StyleRange style = styles[i];
        
        // Inline attachments are found by the StyleRange data. Only the first matching range is
        // removed.
        if (!att.equals(style.data)) continue;
        
        // アタッチメントが適用されている範囲を本文から削除する
        textBox.replaceTextRange(style.start, style.length, "");
        
        if (att.data instanceof Image) {
          Image image = (Image)att.data;
          
          if (preserveImage) {
            // The pixels are copied into ImageData before the Image is disposed, so att.data never
            // holds a freed Image.
            att.data = image.getImageData();
          } else {
            att.data = null;
          }
          
          image.dispose();
        }
        
        return;
      }
    }
    
    private final class IconTrayShortcutAction extends KeyAdapter {
      public void keyPressed(KeyEvent event) {
        if (event.keyCode == SWT.BS || event.keyCode == SWT.DEL) deleteSelectedItem();
      }
    }
    
    private boolean saveAllAttachments() {
      if (!message.hasAttachment()) return false;
      
      DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL);

      dialog.setMessage(mm.get("SWTMessageWindow.selectFolderToSave"));
      setFolder(dialog);
      
      String path = dialog.open();
      // null means the dialog was cancelled.
      if (path == null) return false;

      File destDir = new File(path);
      if (!SWTUtils.isExistingDirectory(shell, destDir)) return false;

      // The folder is remembered only after it is confirmed to exist.
      pref.setLastDownloadFolder(path);
      
      for (int i = 0; i < message.attachments.size(); i++) {
        Attachment att = (Attachment)message.attachments.get(i);
        
        facade.saveAttachment(message, att, destDir);
          
        // Only attachments that got a local path are redrawn. Their cached tooltip is cleared so
        // it is rebuilt.
        if (att.localPath != null) {
          // 保存後、アイコンの表示を更新する。
          att.setToolTipCache(null);
          applyAttachment(att, iconTray.getItem(i));
        }
      }
  
      return true;
    }

    private void addFiles() {
      FileDialog dialog = new FileDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.MULTI | SWT.OPEN);
      dialog.setText(mm.get("SWTMessageWindow.attachFile"));

      dialog.open();
      String parent = dialog.getFilterPath();
      String[] files = dialog.getFileNames();
      // A cancelled dialog leaves an empty or null list, so nothing is added.
      if (files == null) return;

      for (int i = 0; i < files.length; i++) {
        File path = new File(parent, files[i]);
        String name = path.getAbsolutePath();
        addAttachment(name);
      }
    }
    
    private void addDirectory() {
      DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL);
      dialog.setText(mm.get("SWTMessageWindow.attachFolder"));
      dialog.setMessage(mm.get("SWTMessageWindow.selectFolderToAttach"));

      String path = dialog.open();
      if (path == null) return;

      File dir = new File(path);
      if (!SWTUtils.isExistingDirectory(shell, dir)) return;
      
      addAttachment(path);
    }
    
    public void setChangedFile(File oldFile, File newFile) {
      if (!message.hasAttachment()) return;
      
      int size = message.attachments.size();
      for (int i = 0; i < size; i++) {
        Attachment att = (Attachment)message.attachments.get(i);
        File file = att.getFile();
        // Attachments are matched by File equality with the old file. Every match gets the new
        // path and name.
        if (file != null && file.equals(oldFile)) {
          // 名前が変更されたファイルを反映する
          att.localPath = newFile.getAbsolutePath();
          att.name = newFile.getName();
          att.getToolTipText(false);
          display.asyncExec(new ItemPainter(att));
        }
      }
      
      // The undo buffer is cleared even when no attachment matched.
      clearUndoBuffer();
    }
  }

  
  
  /**
   * A window style that wraps exactly one Shell. dispose(true) means the window is being rebuilt
   * in another style, not closed.
   */
  interface Style {
    void create(Rectangle client);
    boolean hasShell(org.eclipse.swt.widgets.Shell shell);
    void dispose(boolean toChangeStyle);
    boolean isDisposed();
    void synchMessage();
    void setVisible(boolean visible);
    void setEnabled(boolean enabled);
    Shell getShell();
    void activate();
  }
  
}
