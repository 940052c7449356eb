/*
 * Modal dialog with a slider that adjusts a window's opacity live. The slider measures
 * transparency, the inverse of alpha: slider value v means alpha 255 - v. Each slider move updates
 * the percentage text and passes the new alpha to the TransparencySetter at once. The dialog is
 * built and opened by the constructor.
 */
package obbebex.swt;

import java.text.DecimalFormat;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * TransparencySetting scaling dialog
 */
public class SWTTransparencySettingDialog implements SelectionListener {
	private static final MessageMap mm = MessageMap.getMessageMap();
	private final Shell parent;
	private Shell shell;
	private Scale scale;
	private Text text;
	private final int initialAlpha;
	/**
	 * Multiplies by 100 and shows one decimal, e.g. 0.2157 becomes "21.6%".
	 */
	private DecimalFormat format = new DecimalFormat("#0.0%");

	private final TransparencySetter setter;

	public SWTTransparencySettingDialog(Shell parent, TransparencySetter setter, int initialAlpha) {
		this.parent = parent;
		this.setter = setter;
		this.initialAlpha = initialAlpha;
		createWidgets();
	}
	private void createWidgets() {
		shell = new Shell(parent,
				SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE);
		shell.setText(mm.get("SWTTransparencySettingDialog.title"));
		shell.setImage(parent.getImage());

		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		scale = new Scale(shell, SWT.HORIZONTAL);
		scale.setMinimum(0);
		// 255 * 4/5 is 204 in integer arithmetic, so alpha never drops below 51 and the window
		// never becomes fully invisible.
		scale.setMaximum(255 * 4/5);
		// Example: initialAlpha 200 puts the slider at 55.
		scale.setSelection(255 - initialAlpha);
		scale.setSize(300, 50);
		scale.setPageIncrement(16);
		scale.addSelectionListener(this);

		GridData scaleData = new GridData();
		scaleData.widthHint = 300;
		scaleData.horizontalAlignment = SWT.CENTER;
		scale.setLayoutData(scaleData);

		text = new Text(shell, SWT.RIGHT);
		text.setEditable(false);
		updateAlpha(255 - initialAlpha);

		GridData textData = new GridData();
		textData.widthHint = 50;
		textData.horizontalAlignment = SWT.CENTER;
		text.setLayoutData(textData);

		shell.pack();

		shell.open();
		scale.setFocus();
	}

	private void updateAlpha(int alpha) {
		// The text shows transparency, not alpha: slider 55 gives 55/255, about 21.6%.
		float f = alpha / (float)0xff;
		String str = format.format(f);
		text.setText(str);
	}

	/**
	 * Default selection is ignored; only widgetSelected applies changes.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		int val = scale.getSelection();
		updateAlpha(val);
		setter.setAlpha(255 - val);
	}
}
