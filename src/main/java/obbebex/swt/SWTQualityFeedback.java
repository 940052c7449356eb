/*
 * Builds a resizable SWT dialog with an explanation link at the top, a scrollable two-column grid
 * of labelled text fields, and Send and Cancel buttons, and can POST the field values as a
 * URL-encoded form. initialize must run first, because it creates the shell, link, content
 * composite and buttons that addElement, setExplanation and the listener methods use. After that,
 * callers add fields, call open and then doEventLoop. Each field's Text is kept in an
 * insertion-ordered map keyed by its label, and both getURLEncoded and send read it. send stores a
 * status line that getSendResponse returns, and getMaskedProperty replaces the OS user name inside
 * property values with asterisks.
 */
package obbebex.swt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * 品質フィードバックダイアログ
 */
public class SWTQualityFeedback {
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(SWTQualityFeedback.class);
	
	/**
	 * Stays null until initialize runs, so close, open, doEventLoop and getShell need initialize
	 * to have been called first.
	 */
	private Shell shell = null;
	
	private Link link = null;
	
	private ScrolledComposite scrolledComposite = null;
	
	private Composite content = null;
	
	private Composite buttonArea = null;
	
	private Button sendButton = null;
	
	private Button cancelButton = null;
	
	/**
	 * A single listener instance is shared by every Text, so whichever field gains focus is
	 * scrolled into view.
	 */
	private FocusListener scroller = new Scroller();
	
	/**
	 * Created before the scrolled composite so that its current width can serve as that
	 * composite's width hint when fixWidth is true.
	 */
	private Composite explanationArea = null;
	
	/**
	 * メッセージ部分を実現するText
	 */
	private Map map = new LinkedHashMap();
	
	/**
	 * Send処理後のレスポンス。
	 */
	private String response;
	
	/**
	 * The 300-pixel height hint sets the preferred height of the field area, and anything taller
	 * scrolls.
	 */
	private void createScrolledComposite(boolean fixWidth) {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 300;
		if (fixWidth) {
			gridData.widthHint = explanationArea.getSize().x;
		}
		scrolledComposite = new ScrolledComposite(shell,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setAlwaysShowScrollBars(false);
		scrolledComposite.setLayoutData(gridData);
		scrolledComposite.setLayout(new FillLayout());
		// Expanding in both directions, together with the min size set on resize, stretches the
		// content to fill the client area and shows scroll bars only when the client area is
		// smaller than that min size.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		createComposite();

		scrolledComposite.setContent(content);

		// ScrolledComposite のサイズ変更時に呼び出される。
		// ScorolledComposite の minimum size(minSize)の設定(ControlListener を使う場合)、
		// スクロールバーの増加成分の設定(Vertical Scrool Bar)
		// を行う。
		scrolledComposite.addControlListener(new ControlAdapter() {
			// Recomputes the min size at the current client width so the grid wraps to that width
			// and its height becomes the scroll range; with a 200-pixel-high client area, one page
			// scrolls 200 pixels and one arrow step scrolls 8.
			public void controlResized(ControlEvent event) {
				Rectangle rect = scrolledComposite.getClientArea();
				scrolledComposite
						.setMinSize(content.computeSize(rect.width, SWT.DEFAULT));
				ScrollBar bar = scrolledComposite.getVerticalBar();
				bar.setIncrement(8);
				bar.setPageIncrement(rect.height);
			}
		});
	}
	
	/**
	 * Uses two columns so that each addElement call puts its label and its text on one row.
	 */
	private void createComposite() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		content = new Composite(scrolledComposite, SWT.NONE);
		content.setLayout(gridLayout);
	}

	/**
	 * A null value becomes "", so the field shows empty and encodes as "key=". Because the map is
	 * keyed by label, a repeated label replaces the earlier entry, and only the later Text is read
	 * when encoding. content must already exist, so initialize must run first.
	 */
	public void addElement(String labelText, String value, boolean readOnly) {
		if( value == null ) {
			value = "";
		}
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		Label label = new Label(content, SWT.NONE);
		label.setText(labelText);
		int ro = readOnly ? SWT.READ_ONLY : SWT.NONE;
		Text text = new Text(content, SWT.BORDER | ro | SWT.MULTI);
		// ReadOnlyでないテキストボックスはLabel部分の高さと合わせ離すことができないので、高さを決め打ちする。
		if (!readOnly) {
			// Editable fields get a fixed three-line height; for example, a 15-pixel line height
			// gives 45 pixels. Read-only fields size to their content.
			gridData.heightHint = text.getLineHeight() * 3;
		}
		text.setLayoutData(gridData);
		text.setText(value);
		Color color = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		text.setBackground(color);
		text.addFocusListener(scroller);
		// The label text becomes the form key in getURLEncoded.
		map.put(labelText, text);
	}

	public void addElement(String labelText, String value) {
		addElement(labelText, value, true);
	}
	
	/**
	 * A missing property yields null from getMaskedProperty, which addElement turns into an empty
	 * field.
	 */
	public void addSystemPropertyElement(String key) {
		addElement(key, getMaskedProperty(key));
	}
	
	/**
	 * 各テキストオブジェクトについてのURL文字列をエンコードして返す。
	 */
	public String getURLEncoded(String encoding) throws UnsupportedEncodingException {
		// Joins key=value pairs in insertion order with '&' only between entries, so an empty map
		// gives "". URLEncoder turns spaces into '+', so "Version" with "1.0 beta" encodes as
		// "Version=1.0+beta".
		StringBuffer sb = new StringBuffer();
		for(Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Text text = (Text) entry.getValue();
			String val = text.getText();
			
			String encoded = URLEncoder.encode(key, encoding);
			sb.append(encoded);
			sb.append('=');
			encoded = URLEncoder.encode(val, encoding);
			sb.append(encoded);
			if (iter.hasNext()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares the focused control's y position within the content against the visible band from
	 * the origin to the origin plus height. A field above the band is aligned to the top, a field
	 * below it is aligned to the bottom, and a field already fully visible is left alone. Example:
	 * with y 400, height 45, view height 300, origin 0 and border 1, 446 > 300, so the origin
	 * becomes 400+45-300+2 = 147.
	 */
	private class Scroller extends org.eclipse.swt.events.FocusAdapter {
		public void focusGained(FocusEvent e) {
			Control control = (Control) e.widget;
			int textY = control.getLocation().y;
			int textH = control.getSize().y;
			int height = scrolledComposite.getSize().y;
			int top = scrolledComposite.getOrigin().y;
			
			int parentBw = scrolledComposite.getBorderWidth();
			if (textY + parentBw < top) {
				scrolledComposite.setOrigin(0, textY - parentBw);
			}
			else if (textY + textH + parentBw > top + height) {
				scrolledComposite.setOrigin(0, textY + textH - height + parentBw * 2);
			}
		}
	}

	/**
	 * Send has no action of its own; callers attach one with addSendButtonListener, and as the
	 * default button it also fires on Enter. Cancel only closes the shell.
	 */
	private void createButtonArea() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		buttonArea = new Composite(shell, SWT.NONE);
		buttonArea.setLayout(new RowLayout());
		buttonArea.setLayoutData(gridData);
		
		sendButton = new Button(buttonArea, SWT.NONE);
		sendButton.setText("&Send");
		cancelButton = new Button(buttonArea, SWT.NONE);
		cancelButton.setText("&Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		shell.setDefaultButton(sendButton);
	}

	/**
	 * The Link widget shows the explanation text; anchor tags in text passed to setExplanation
	 * become clickable and notify listeners added with addLinkSelectionListener.
	 */
	private void createExplanationArea() {
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 10;
		fillLayout.marginHeight = 10;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		explanationArea = new Composite(shell, SWT.NONE);
		explanationArea.setLayoutData(gridData);
		explanationArea.setLayout(fillLayout);
		Color color = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		explanationArea.setBackground(color);
		link = new Link(explanationArea, SWT.NONE);
		link.setText("Sorry, Application error has detected.");
		link.setBackground(color);
	}
	
	public void setExplanation(String text) {
		checkLink();
		link.setText(text);
	}
	
	public void addLinkSelectionListener(SelectionListener listener) {
		checkLink();
		link.addSelectionListener(listener);
	}
	
	/**
	 * Guards against calls made before initialize has created the link.
	 */
	private void checkLink() {
		if (link == null) {
			throw new IllegalStateException("Link widget is not initialized.");
		}
	}
	
	public void addSendButtonListener(SelectionListener listener) {
		if (sendButton == null) {
			throw new IllegalStateException("Button widget is not initialized.");
		}
		sendButton.addSelectionListener(listener);
	}

	public Shell getShell() {
		return shell;
	}

	
	/**
	 * Closing the shell disposes it, which ends the loop in doEventLoop.
	 */
	public void close() {
		shell.close();
	}
	
	/**
	 * ボタンの表示文字列を設定する。
	 */
	public void setButtonText(String sendButtonText, String cancelButtonText) {
		sendButton.setText(sendButtonText);
		cancelButton.setText(cancelButtonText);
	}
	
	/**
	 * Packs to the preferred size and then uses the packed width as the minimum width, so the user
	 * cannot shrink the window narrower than its layout.
	 */
	public void open() {
		shell.pack();
		shell.setMinimumSize(shell.getSize().x, -1);
		shell.open();
	}

	/**
	 * Runs until the shell is disposed. Each Throwable is logged and the loop continues, so an
	 * exception from a listener does not end the dialog.
	 */
	public void doEventLoop() {
		Display display = Display.getDefault();
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Throwable th) {
				logger.error("Exception occurred in event loop at Quality Feedback.", th);
			}
		}
	}

	/**
	 * Children are created in display order (explanation, fields, buttons), because the
	 * single-column grid stacks them in creation order. The zero margins let the explanation
	 * background reach the window edges.
	 */
	public void initialize(boolean fixWidth) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		shell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		shell.setText("Quality feedback");
		shell.setLayout(layout);

		// Create shell components.
		createExplanationArea();
		createScrolledComposite(fixWidth);
		createButtonArea();
	}

	public void setSendButtonEnabled(boolean enabled) {
		sendButton.setEnabled(enabled);
	}
	
	/**
	 * Always encodes the form as UTF-8 and sends it as the POST body. The response code and
	 * message are stored as, for example, "Response:200 OK". An IOException propagates and leaves
	 * response unchanged, and the nested finally blocks make sure disconnect runs even when
	 * closing the stream throws.
	 */
	public void send(String feedbackUrl) throws IOException {
		String data = getURLEncoded("UTF-8");

		OutputStream os = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(feedbackUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setAllowUserInteraction(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");

			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();
			
			response = new StringBuffer("Response:")
								.append(conn.getResponseCode())
								.append(" ")
								.append(conn.getResponseMessage())
								.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Returns null until a send call has completed.
	 */
	public String getSendResponse() {
		return response;
	}

	/**
	 * システムプロパティのパスに含まれるユーザ名をマスクにする
	 * @param key システムプロパティのキー
	 * @return マスクされた文字列
	 */
	public static String getMaskedProperty(String key) {
		String value = System.getProperty(key);
		if(value == null) {
			return null;
		}
		String name = System.getProperty("user.name");
		if( name == null ) {
			return value;
		}
		String mask = "*";
		for( int i = 1; i < name.length(); i++ ) {
			mask = new StringBuffer(mask).append("*").toString();
		}
		return value.replace(name, mask);
	}
	
	/**
	 * テスト用のメインメソッド
	 */
	public static void main(String[] args) {
		// Test entry point that fills the dialog with sample fields; its Send listener only prints
		// the form encoded as euc-jp and closes the dialog instead of posting it.
		Display display = Display.getDefault();

		final SWTQualityFeedback thisClass = new SWTQualityFeedback();
		thisClass.initialize(true);
		thisClass.getShell().setText("品質フィードバック");
		thisClass.setButtonText("送信(&S)", "キャンセル(&C)");
		thisClass.setExplanation("アプリケーションの異常を検出しました。一部の機能が停止している可能性があります。\n" +
								 "ご不便をおかけして申し訳ありません。\n" +
								 "開発元では、異常の起こったプログラムのスタックトレースや環境情報を収集しております。\n" +
								 "下記の情報を送信していただくことにより、原因調査と品質改善を行うことができます。\n" +
								 "ご協力をよろしくお願いいたします。\n" +
								 "※情報はHTTPを使用して平文で送信されます");
		thisClass.addElement("コメント", "直前の操作等をご記入ください。", false);
		thisClass.addElement("Version", "1.0.0");
		thisClass.addElement("Stack trace", "java.net.BindException: Address already in use: JVM_Bind\n" +
				"\tat java.net.PlainSocketImpl.socketBind(Native Method)\n" +
				"\tat java.net.PlainSocketImpl.bind(Unknown Source)\n" +
				"\tat java.net.ServerSocket.bind(Unknown Source)\n" +
				"\tat java.net.ServerSocket.<init>(Unknown Source)\n" +
				"\tat obbebex.ipmsg.IPMTCPServer.bind(IPMTCPServer.java:107)\n" +
				"\tat obbebex.ipmsg.IPMessenger.begin(IPMessenger.java:260)\n" +
				"\tat obbebex.MessengerFacade.setup(MessengerFacade.java:155)\n" +
				"\tat obbebex.MessengerFacade.start(MessengerFacade.java:133)\n" +
				"\tat obbebex.BaseMain.startMessengers(BaseMain.java:173)\n" +
				"\tat obbebex.swt.SWTMainWindow.open(SWTMainWindow.java:201)\n" +
				"\tat obbebex.swt.SWTMainWindow.main(SWTMainWindow.java:918)\n");
		thisClass.addElement("java.version", System.getProperty("java.version"));
		thisClass.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		thisClass.addElement("SWT Platform", SWT.getPlatform());
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long committedMemory = totalMemory - freeMemory;
		thisClass.addElement("Total Memory", Long.toString(totalMemory));
		thisClass.addElement("Free Memory", Long.toString(freeMemory));
		thisClass.addElement("Committed Memory", Long.toString(committedMemory));
		thisClass.addElement("os.name", System.getProperty("os.name"));
		thisClass.addElement("os.version", System.getProperty("os.version"));
		thisClass.addElement("os.arch", System.getProperty("os.arch"));
		thisClass.addElement("sun.os.patch.level", System.getProperty("sun.os.patch.level"));
		thisClass.addElement("java.runtime.name", System.getProperty("java.runtime.name"));
		thisClass.addElement("java.runtime.version", System.getProperty("java.runtime.version"));
		thisClass.addElement("java.vm.vendor", System.getProperty("java.vm.vendor"));
		thisClass.addElement("java.vm.name", System.getProperty("java.vm.name"));
		thisClass.addElement("java.vm.info", System.getProperty("java.vm.info"));
		thisClass.addElement("java.home", getMaskedProperty("java.home"));
		thisClass.addElement("java.library.path", getMaskedProperty("java.library.path"));
		thisClass.addSendButtonListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					String encoded = thisClass.getURLEncoded("euc-jp");
					System.out.println(encoded);
					SWTUtils.showInformation(thisClass.getShell(),
							"品質フィードバック",
							"ご協力ありがとうございました。");
					thisClass.close();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		});	
		thisClass.addLinkSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				System.out.println("クリック=" + e.text);
			}
		});	
		thisClass.open();
		thisClass.doEventLoop();

		// The display is disposed only after the event loop ends, which happens when the shell is
		// disposed.
		display.dispose();
	}
}
