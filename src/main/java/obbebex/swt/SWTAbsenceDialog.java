/*
 * Modal auto-reply dialog with an editable reply text, prefilled from preferences, and a start
 * button. Pressing start, or constructing with absence true, locks both controls and saves the
 * text to preferences and runtime properties. It then sets presence to 1 and sends absence mode on
 * through the facade. Closing the window sets presence to 0 and sends absence mode off, whether or
 * not start was pressed. The constructor builds and opens the dialog, so no separate open call is
 * needed.
 */
package obbebex.swt;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.MessengerFacade;
import obbebex.RuntimeProperties;

/**
 * 自動応答要求中のダイアログ
 * 応答メッセージの入力、ウィンドウクローズ時のアビセンスをクリアする
 */
public class SWTAbsenceDialog{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private MessengerFacade facade;
	private AppPreferences pref;
	private Shell shell;
	public SWTAbsenceDialog(Shell parent, MessengerFacade facade, AppPreferences pref, boolean absence){
		this.facade = facade;
		this.pref = pref;
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		init(absence);
	}

	private void init(boolean absence){
		shell.addShellListener(new ShellClosed());
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);

		Label label = new Label(shell, SWT.NONE);
		label.setText(mm.get("SWTAbsenceDialog.instruction.label"));

		Text textBox = new Text(shell, SWT.BORDER| SWT.V_SCROLL| SWT.MULTI);
		// Prefilled with the last saved message, so start can be pressed without typing.
		textBox.setText(pref.getAbsenceMessage());

		GridData data = new GridData();
		data.widthHint = 200;
		data.heightHint = 200;
		textBox.setLayoutData(data);

		Button button = new Button(shell, SWT.PUSH);
		button.setText(mm.get("SWTAbsenceDialog.start.label"));
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		button.setLayoutData(data);

		ButtonStartAbsence bsa = new ButtonStartAbsence(textBox, button);
		button.addSelectionListener(bsa);

		// widgetSelected never reads its event, so passing null starts absence immediately, as if
		// the button had been pressed.
		if(absence){
			bsa.widgetSelected(null);
		}

		// pack sizes the shell to the 200x200 text hint plus label and button before it is shown.
		shell.pack();
		shell.open();
	}
	
	private class ButtonStartAbsence extends SelectionAdapter{
		private Text textBox;
		private Button button;

		public ButtonStartAbsence(Text textBox, Button button){
			this.textBox = textBox;
			this.button = button;
		}
		/**
		 * Disabling both controls makes start one-shot: it cannot be sent twice, and the saved
		 * text cannot change afterwards.
		 */
		public void widgetSelected(SelectionEvent e){
			textBox.setEditable(false);
			button.setEnabled(false);
			String message = textBox.getText();

			pref.setAbsenceMessage(message);
			RuntimeProperties rp = pref.getRuntime();
			rp.setAbsenceMessage(message);
			// Presence is 1 here and set back to 0 when the dialog closes.
			rp.setPresence(1);

			facade.sendAbsenceMode(true);
		}
	}

	private class ShellClosed extends ShellAdapter{
		/**
		 * Runs on close even if start was never pressed, so absence mode off is always sent.
		 */
		public void shellClosed(ShellEvent event){
			RuntimeProperties rp = pref.getRuntime();
			rp.setPresence(0);

			facade.sendAbsenceMode(false);
		}

	}
}
