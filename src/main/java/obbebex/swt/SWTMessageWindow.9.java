package obbebex.swt;

import com.swetake.util.Qrcode;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.MessageColorScheme;
import obbebex.SendingResultListener;

public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {

	private static final Logger logger;
	private static final MessageMap mm;

	/**
	 * Each window presentation builds and owns its own shell. dispose, visibility and activation
	 * act on that shell.
	 */
	interface Style {
		void create(Rectangle client);
		void dispose(boolean toChangeStyle);
		boolean isDisposed();
		void synchMessage();
		void setVisible(boolean visible);
		boolean hasShell(Shell sh);
		void setEnabled(boolean enabled);
		Shell getShell();
		void activate();
	}

	private SWTMainWindow main;
	private Display display;
	private AppPreferences pref;
	private Message message;
	private static final PreventEscClosing preventEscClosingAction;
	private static final PreventWindowMenuClosing preventWindowMenuClosingAction;
	private static SWTWindowDragMoveAction dragMoveAction;
	private static SWTArrowKeyWindowMoveAction arrowKeyWindowMoveAction;

	class OneLineStyle implements Style, MenuDetectListener {

		Shell shell;
		private Label textOneLine;


		@Override
		public void create(Rectangle client) {
			// The style number written to the message matches the number passed to the popup menu
			// and the Mac menu bar below.
			message.windowStyle = 3;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			setAlpha(false);
			FillLayout fixedShellLayout = new FillLayout();
			shell.setLayout(fixedShellLayout);

			// The shell stays hidden while it is built and laid out.
			shell.setVisible(false);

			// The label background changes with activation, showing which one-line window has
			// focus.
			shell.addShellListener(new ShellAdapter() {
				@Override
				public void shellActivated(ShellEvent e) {
					textOneLine.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				}
				@Override
				public void shellDeactivated(ShellEvent e) {
					textOneLine.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			});

			setWindowLocation(shell);

			textOneLine = new Label(shell, SWT.NONE);
			String oneLine = message.getOneLineText(pref.getUseFirstLineOfSelection());
			// "&" is doubled so the Label shows it literally instead of treating it as a mnemonic.
			// The shell title keeps the unescaped text.
			String escapedOneLine = Tool.replaceAll(oneLine, "&", "&&");

			setWindowIcon(shell);
			if (escapedOneLine.length() == 0) {
				// Blank spaces give an empty message a clickable width. The title comes from the
				// message map instead.
				textOneLine.setText("                 ");
				shell.setText(mm.get("SWTMessageWindow.title.empty"));
			} else {
				textOneLine.setText(escapedOneLine);
				shell.setText(oneLine);
			}
		    textOneLine.addMouseListener(getChangeToFrontAction());
		    textOneLine.setMenu(getViewPopupMenu(shell, 3, true));
		    shell.addMenuDetectListener(this);
			if (pref.getUseTooltipAtOneline()) {
				textOneLine.setToolTipText(Tool.escapeSWTToolTipText(message.message));
			}
			textOneLine.addMouseListener(dragMoveAction);
			textOneLine.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			textOneLine.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			textOneLine.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			// On Mac platforms the shortcuts go through a menu bar. Elsewhere the same keys are
			// handled by KeyDown listeners on the shell.
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 3, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}
			shell.layout();
			shell.pack();
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			textOneLine.getMenu().setVisible(true);
		}

		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, false);
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}
	}

	class QRCodeStyle implements Style, MenuDetectListener, DisposeListener {
		Shell shell;
		private Label icon;
		private Image qrImage;
		@Override
		public void create(Rectangle client) {
			message.windowStyle = 4;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			FillLayout fixedShellLayout = new FillLayout();
			shell.setLayout(fixedShellLayout);
			shell.setVisible(false);

			setWindowIcon(shell);
			setWindowTitle(shell, Tool.head(message.message, 30));
			setWindowLocation(shell);

			icon = new Label(shell, SWT.NONE);
			setQRImage();
		    icon.addMouseListener(getChangeToFrontAction());
		    Menu popup = getViewPopupMenu(shell, 4, true); 
		    icon.setMenu(popup);
		    shell.setMenu(popup);
		    shell.addMenuDetectListener(this);
			icon.addMouseListener(dragMoveAction);
			icon.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			icon.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			icon.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 4, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}
			shell.pack();
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			shell.getMenu().setVisible(true);
		}

		private void setQRImage() {
			String text = message.getSelectedText();
			// With no selection, the whole message is encoded.
			if (text == null) {
				text = message.message;
			}

			Qrcode qr = new Qrcode();
			qr.setQrcodeErrorCorrect(pref.getQRCodeErrorCorrectionLevel());
			// Byte mode is used because the text is passed as bytes in the chosen charset.
			qr.setQrcodeEncodeMode('B');

			Charset encoding = null;
			try {
				String encodingStr = mm.get("ViewConfigContent.qrDefaultEncoding");
				String custom = pref.getQREncoding();
				// A non-empty encoding in the preferences takes precedence over the message-map
				// default. The value "default" means no charset was chosen here.
				if (custom != null && custom.length() > 0) {
					encoding = Charset.forName(custom);
				} else if (!encodingStr.equals("default")) {
					encoding = Charset.forName(encodingStr);
				}
			} catch (UnsupportedCharsetException e) {
				logger.warn("Specified character encoding for QR code is not supported on this environment.", e);
			}
			// Also covers an unsupported charset name, which was logged above.
			if (encoding == null) {
				encoding = Tool.defaultCharset();
			}

			boolean[][] qrbit;
			try {
				qrbit = qr.calQrcode(text.getBytes(encoding.name()));
			} catch (UnsupportedEncodingException e1) {
				// If the charset name cannot be used for getBytes, the window is left showing no
				// QR image.
				return;
			}
			RGB[] rgb = new RGB[2];
			rgb[0] = new RGB(0, 0, 0);
			rgb[1] = new RGB(255, 255, 255);
			PaletteData palette = new PaletteData(rgb);
			// The image is the module count plus 8 on each axis, leaving a 4-module white margin
			// on every side. For a 21x21 code this gives a 29x29 image before scaling.
			ImageData data = new ImageData(qrbit.length + 8, qrbit.length + 8, 1, palette);
			// At 1 bit per pixel, 0xff sets every pixel to palette index 1, which is white. Only
			// dark modules are then cleared to index 0, which is black.
			for (int i = 0; i < data.data.length; i++) {
				data.data[i] = (byte)0xff;
			}
			for (int y = 0; y < qrbit.length; y++) {
				for (int x = 0; x < qrbit.length; x++) {
					// qrbit is indexed [x][y], and each module is offset by the 4-module margin.
					if (qrbit[x][y]) {
						data.setPixel(x + 4, y + 4, 0);
					}
				}
			}
			Point location = shell.getLocation();
			Rectangle clientArea = SWTUtils.getMonitorClientByCoordinate(location.x, location.y, shell.getDisplay());
			int shortSide = Math.min(clientArea.width, clientArea.height);
			int moduleSize;
			// The module size shrinks until the whole image fits the shorter side of the monitor,
			// but never below 1. Example: 29 modules at size 8 is 232 px, so on a 200 px side it
			// drops to 6, giving 174 px.
			for (moduleSize = pref.getQRCodeModuleSize(); moduleSize > 1 && shortSide < (qrbit.length + 8) * moduleSize; moduleSize--) {
				// to make pixel size of a module smaller in case of the size of an QR code image exceeds short side width of the display.
			}
			// The image is scaled to an exact multiple of the module count so every module has the
			// same pixel size.
			data = data.scaledTo((qrbit.length + 8) * moduleSize, (qrbit.length + 8) * moduleSize);
			qrImage = new Image(shell.getDisplay(), data);
			icon.setImage(qrImage);
			// The listener is added only once an image exists. After the early return above, the
			// label has no image and there is nothing to dispose.
			shell.addDisposeListener(this);
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			if (qrImage != null) {
				qrImage.dispose();
			}
		}

		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, false);
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}
	}

	class StickyStyle implements Style, MenuDetectListener, DisposeListener, Listener {

		private Shell shell;
		private Label label;
		private Font font;
		private Color fontColor;
		private Image image;
		private Color color1;
		private Color color2;

		@Override
		public void create(Rectangle client) {
			message.windowStyle = 5;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			// INHERIT_FORCE lets the label show the shell's gradient background image.
			shell.setBackgroundMode(SWT.INHERIT_FORCE);
			FillLayout layout = new FillLayout();
			layout.marginHeight = 5;
			layout.marginWidth = 5;
			shell.setLayout(layout);

			setWindowIcon(shell);
			setWindowTitle(shell, Tool.head(message.message, 30));
			setWindowLocation(shell);
			setWindowSize(shell, client);
			setWindowLocation(shell);


			label = new Label(shell, SWT.WRAP);
			label.setText(Tool.escapeSWTLabelText(message.message));
			label.addMouseListener(getChangeToFrontAction());
			shell.addMouseListener(getChangeToFrontAction());
		    label.setMenu(getViewPopupMenu(shell, 5, true));
		    shell.addMenuDetectListener(this);
			label.addMouseListener(dragMoveAction);
			label.addMouseMoveListener(dragMoveAction);
			shell.addMouseListener(dragMoveAction);
			shell.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			label.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			label.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 5, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}

			// The listener is registered on the label, so all fonts, colors and the gradient image
			// are freed when it is disposed.
			label.addDisposeListener(this);
			applyColorScheme(true);
			shell.addListener(SWT.Resize, this);
		}

		public void applyColorSchemeString(String colorSchemeString) {
			// The string is split into at most 5 fields. Fewer than 5 leaves the message
			// unchanged. Field 3 is the alpha value.
			String[] colorSchemeStrArr = Tool.split(colorSchemeString, ',', 5);
			if (colorSchemeStrArr == null ||colorSchemeStrArr.length < 5) {
				return;
			}
			try {
				int alpha = Integer.parseInt(colorSchemeStrArr[3]);
				MessageColorScheme colorScheme = new MessageColorScheme(colorSchemeStrArr);

				// The font settings carry over from the current scheme, so only colors and alpha
				// change.
				MessageColorScheme cs = message.colorScheme;
				if (cs != null) {
					colorScheme.stickyFontFace = cs.stickyFontFace;
					colorScheme.stickyFontSize = cs.stickyFontSize;
					colorScheme.stickyFontStyle = cs.stickyFontStyle;
				}
				// The message is updated only after both parses succeed. A failure leaves alpha
				// and scheme untouched.
				message.alpha = alpha;
				message.colorScheme = colorScheme;
			} catch (NumberFormatException e) {
				return;
			} catch (IllegalArgumentException e) {
				// couldn't change colors
				return;
			}
			// The font is not reapplied here, because it was carried over unchanged.
			applyColorScheme(false);
		}

		public void applyColorScheme(boolean applyFont) {
			setAlpha(true);

			MessageColorScheme cs = message.colorScheme;
			Color old, col;
			if (cs != null) {
				if (applyFont) {
					if (cs.stickyFontFace != null) {
						// The new font is set on the label before the old one is disposed, so the
						// label never holds a disposed font.
						Font oldFont = font;
						FontData f = new FontData(cs.stickyFontFace, cs.stickyFontSize, cs.stickyFontStyle);

						font = new Font(display, f);
						label.setFont(font);
						if (oldFont != null) {
							oldFont.dispose();
						}
					}
				}
				// A missing or malformed color keeps the previous one. Each replaced Color is
				// disposed only after the new one takes its place.
				col = getColor(cs.stickyForeground, display);
				if (col != null) {
					old = fontColor;
					fontColor = col;
					label.setForeground(fontColor);
					if (old != null) {
						old.dispose();
					}
				}
				col = getColor(cs.stickyBackground1, display);
				if (col != null) {
					old = color1;
					color1 = col;
					if (old != null) {
						old.dispose();
					}
				}
				col = getColor(cs.stickyBackground2, display);
				if (col != null) {
					old = color2;
					color2 = col;
					if (old != null) {
						old.dispose();
					}
				}
			}
			drawGradient();
		}

		/**
		 * Returns null unless exactly three components are given.
		 */
		private Color getColor(int[] rgb, Display display) {
			if (rgb != null && rgb.length == 3) {
				return new Color(display, rgb[0], rgb[1], rgb[2]);
			} else {
				return null;
			}
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			label.getMenu().setVisible(true);
		}


		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, true);

			// If nothing was customised, message.colorScheme stays as it was, and it may stay
			// null.
			if (font == null && fontColor == null && color1 == null && color2 == null) {
				return;
			}
			if (message.colorScheme == null) {
				message.colorScheme = new MessageColorScheme();
			}
			MessageColorScheme cs = message.colorScheme;
			if (font != null) {
				// Only the first FontData entry is saved.
				FontData[] data = font.getFontData();
				cs.stickyFontFace = data[0].getName();
				cs.stickyFontSize = data[0].getHeight();
				cs.stickyFontStyle = data[0].getStyle();
			}
			if (fontColor != null) {
				cs.stickyForeground = getRGB(fontColor);
			}
			if (color1 != null) {
				cs.stickyBackground1 = getRGB(color1);
			}
			if (color2 != null) {
				cs.stickyBackground2 = getRGB(color2);
			}
		}

		private int[] getRGB(Color color) {
			return new int[]{color.getRed(), color.getGreen(), color.getBlue()};
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}

		@Override
		public void widgetDisposed(DisposeEvent event) {
			if (font != null) {
				font.dispose();
			}
			if (fontColor != null) {
				fontColor.dispose();
			}
			if (image != null) {
				image.dispose();
			}
			if (color1 != null) {
				color1.dispose();
			}
			if (color2 != null) {
				color2.dispose();
			}
		}

		@Override
		public void handleEvent(Event event) {
			if (event.type == SWT.Resize) {
				drawGradient();
			}
		}

		private void drawGradient() {
			Rectangle rect = shell.getClientArea();
			Display display = Display.getDefault();
			// The size is at least 1x1, because SWT rejects zero-sized images, for example while
			// the client area is still empty.
			Image newImage = new Image(display, Math.max(1, rect.width), Math.max(1, rect.height));
			GC gc = new GC(newImage);

			if (color1 != null) {
				gc.setForeground(color1);
			} else {
				// Without custom colors, the gradient runs from white at the top to yellow at the
				// bottom.
				gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			}
			if (color2 != null) {
				gc.setBackground(color2);
			} else {
				gc.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
			}
			gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
			gc.dispose();
			// The new image is installed before the old one is disposed, so the shell never refers
			// to a disposed image.
			shell.setBackgroundImage(newImage);
			if (image != null) {
				image.dispose();
			}
			image = newImage;
		}
	}

}
