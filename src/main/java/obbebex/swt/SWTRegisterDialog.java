/*
 * Shows a modal dialog for adding or editing a member, and its constructor runs its own event
 * loop, so it returns only after OK or Cancel closes the shell. When the member is null, a new
 * UniqueMember is created and all four fields are editable. Otherwise the fields are prefilled and
 * the login and computer names are locked. OK validates the input, copies the fields into the
 * member, registers it with Members, saves, and closes.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.Members;
import obbebex.UniqueMember;

/**
 * 
 * 会員登録ダイアログ
 * 
 * モーダルダイアログとして会員登録を行う。
 * @see UniqueMember
 */
public class SWTRegisterDialog {

	private static final MessageMap mm = MessageMap.getMessageMap();

	private Members members;
	
	private Shell shell;
	
	private UniqueMember member;
	
	/**
	 * True only when the constructor received a null member; it decides whether the fields are
	 * prefilled and locked.
	 */
	private boolean isNewMember;
	
	private Text userNameText;
	
	private Text osUserNameText;
	
	private Text computerNameText;
	
	private Text groupText;

	public SWTRegisterDialog(SWTMainWindow main, Shell parent,
			Members members, UniqueMember member) {
		this.members = members;
		if (member == null) {
			this.isNewMember = true;
			this.member = new UniqueMember(null);
		} 
		else {
			this.member = member;
		}
		// Blocks the caller until the dialog is closed, because the loop below only exits after
		// the shell is disposed.
		init(parent);
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}

	/**
	 * Each call adds two children, filling one row of the two-column grid: a right-aligned label
	 * and a Text that fills its cell. The label and tooltip strings are looked up in the message
	 * map by key.
	 */
	private Text createRow(String labelKey, String tooltipKey) {
		Label label = new Label(shell, SWT.NONE);
		label.setText(mm.get(labelKey));
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Text text = new Text(shell, SWT.SINGLE | SWT.BORDER);
		text.setToolTipText(mm.get(tooltipKey));
		text.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		return text;
	}

	private void init(Shell parent) {
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.makeColumnsEqualWidth = true;
		shell.setLayout(gl);
		shell.setText(mm.get("SWTRegisterDialog.title"));

		userNameText = createRow("SWTRegisterDialog.userName",
				"SWTRegisterDialog.userName.tooltip");
		
		osUserNameText = createRow("SWTRegisterDialog.loginName",
				"SWTRegisterDialog.loginName.tooltip");
		
		computerNameText = createRow("SWTRegisterDialog.computerName",
				"SWTRegisterDialog.computerName.tooltip");
		
		groupText = createRow("SWTRegisterDialog.groupName",
				"SWTRegisterDialog.groupName.tooltip");

		// When editing an existing member, the login and computer names cannot be changed, while
		// the user name and group remain editable.
		if (!isNewMember) {
			userNameText.setText(member.getUserName());
			osUserNameText.setText(member.getOsUserName());
			osUserNameText.setEditable(false);
			computerNameText.setText(member.getComputerName());
			computerNameText.setEditable(false);
			
			// 編集時のメンバーの所属グループ名
			if(member.getGroup() != null) {
				groupText.setText(member.getGroup());
			}
		}

		GridData data = new GridData();
		data.horizontalAlignment = SWT.CENTER;
		data.horizontalSpan = 2;
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(data);
		RowLayout buttonLayout = new RowLayout();
		// Setting pack to false gives OK and Cancel the same size.
		buttonLayout.pack = false;
		composite.setLayout(buttonLayout);
		
		Button okButton = new Button(composite, SWT.PUSH);
		okButton.setText(mm.get("SWTRegisterDialog.ok"));
		okButton.addSelectionListener(new OkButtonSelected());
		
		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setText(mm.get("SWTRegisterDialog.cancel"));
		cancelButton.addSelectionListener(new CancelButtonSelected());

		shell.setDefaultButton(okButton);
		
		shell.pack();
	}

	/**
	 * Checks the user name first, then the computer name; the first empty one shows a warning,
	 * receives focus and stops the save. The login name and group may be empty.
	 */
	boolean checkInput() {
		String value = userNameText.getText();
		if (value.length() == 0) {
			SWTUtils.showWarning(shell, mm.get("SWTRegisterDialog.inputUserName"));
			userNameText.setFocus();
			return false;
		}
		value = computerNameText.getText();
		if (value.length() == 0) {
			SWTUtils.showWarning(shell, mm.get("SWTRegisterDialog.inputComputerName"));
			computerNameText.setFocus();
			return false;
		}
		return true;
	}
	
	class OkButtonSelected extends SelectionAdapter {
	
		public void widgetSelected(SelectionEvent event) {
			if(!checkInput()) {
				return;
			}
			member.setUserName(userNameText.getText());
			member.setOsUserName(osUserNameText.getText());
			// The computer name is stored upper-cased, so "pc01" is saved as "PC01".
			member.setComputerName(computerNameText.getText().toUpperCase());
			member.setGroup(groupText.getText());
			// The member is registered before the saved list is written, so the save includes it.
			members.register(member);
			members.saveRegisteredMembers();
			shell.close();
		}
	}
	class CancelButtonSelected extends SelectionAdapter {
	
		public void widgetSelected(SelectionEvent event) {
			shell.close();
		}
	}
}
