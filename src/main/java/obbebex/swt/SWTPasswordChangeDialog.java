package obbebex.swt;

import java.security.NoSuchAlgorithmException;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Password;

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

/**
 * SWTPasswordChangeDialog represents password change dialog.
 * This dialog provides functions for changing the password.
 *
 */
public class SWTPasswordChangeDialog {
    /** mm is a message map */
    private static final MessageMap mm = MessageMap.getMessageMap();
    
    /** shell is a shell of this dialog */
    private Shell shell;
    
    /** parent is a parent frame */
    private Shell parent;
    
    /** current is a text field of current password */
    private Text current;
    
    /** newPassword is a text field of new password */
    private Text newPassword;
    
    /** verification is a text field of verification entry */
    private Text verification;
    
    /** dialogTitle is a title of this dialog */
    private String dialogTitle;
    
    /** password is the current password */
    private Password password;
    
    /**
     * Construct password change dialog.
     * @param parent is a parent frame
     * @param dialogTitle is a title of this dialog
     */
    public SWTPasswordChangeDialog( Shell parent , String dialogTitle ) {
        this.parent = parent;
        this.dialogTitle = dialogTitle;
    }

    /**
     * Initialize and open this dialog.
     */
    public void open() {
        shell = new Shell( parent , SWT.DIALOG_TRIM |
                           SWT.APPLICATION_MODAL );
        shell.setText( dialogTitle );
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        // Labels in the first column, password fields in the second.
        layout.makeColumnsEqualWidth = true;
        shell.setLayout( layout );
        
        current = createRow( "SWTPasswordChangeDialog.currentPassword" );
        // With no stored password, or an empty one, there is nothing to confirm, so the
        // current-password field stays disabled and blank.
        if ( null == password || password.isEmptyPassword() ) {
            current.setEnabled( false );
        }
        newPassword = createRow( "SWTPasswordChangeDialog.newPassword" );
        verification = createRow( "SWTPasswordChangeDialog.newPasswordConfirm" );

        GridData data = new GridData();
        data.horizontalAlignment = SWT.CENTER;
        data.horizontalSpan = 2;
        Composite composite = new Composite( shell , SWT.NONE );
        composite.setLayoutData( data );
        RowLayout buttonLayout = new RowLayout();
        // Unpacked buttons in a RowLayout share one size, so OK and Cancel match.
        buttonLayout.pack = false;
        composite.setLayout( buttonLayout );
        Button okButton = new Button( composite, SWT.PUSH );
        okButton.setText( mm.get( "SWTPasswordChangeDialog.ok" ) );
        okButton.addSelectionListener( new OkButtonSelected() );
        Button cancelButton = new Button( composite, SWT.PUSH );
        cancelButton.setText( mm.get( "SWTPasswordChangeDialog.cancel" ) );
        cancelButton.addSelectionListener( new CancelButtonSelected() );
        // Enter in any field acts as OK.
        shell.setDefaultButton( okButton );
        
        shell.pack();
        // Returns once the shell is shown; the caller reads getPassword after the dialog closes.
        shell.open();
    }

    /**
     * Construct each row of this dialog.
     * @param labelKey is a key to message map for generating label
     * @return created text field
     */
    private Text createRow( String labelKey ) {
        Label label = new Label( shell , SWT.NONE );
        label.setText( mm.get( labelKey ) );
        
        Text text = new Text( shell , SWT.PASSWORD | SWT.BORDER );
        GridData gdata = new GridData();
        gdata.horizontalAlignment = GridData.FILL;
        text.setLayoutData( gdata );
        
        return text;
    }
    
    /**
     * Set password stored in preference.
     */
    public void setPassword( String storedPassword ) {
        // Call this before open, because open uses it to decide whether the current-password field
        // is enabled.
        password = new Password();
        password.setStoredPassword( storedPassword );
    }
    
    /**
     * Get password created in this dialog.
     */
    public String getPassword() {
        // Returns the stored form of the password from setPassword, or of the new one once OK has
        // succeeded.
        return password.getStoredPassword();
    }
    
    /**
     * Check user inputs
     */
    private boolean checkInput() {
        String old = current.getText();
        String newText = newPassword.getText();
        String verificationText = verification.getText();
        
        // The match check runs first, so a typing mismatch is reported before the current password
        // is checked.
        if ( ! newText.equals( verificationText ) ) {
            SWTUtils.showWarning( shell , mm.get( "SWTPasswordChangeDialog.newPasswordsDoNotMatch" ) );
            newPassword.setFocus();
            newPassword.selectAll();
            return false;
        }
        try {
            // The entered current password is compared against the stored one;
            // NoSuchAlgorithmException means the digest algorithm needed for that comparison is
            // not available.
            if ( null != password && ! password.equals( old ) ) {
                SWTUtils.showWarning( shell , mm.get( "SWTPasswordChangeDialog.passwordIncorrect" ) );
                current.setFocus();
                current.selectAll();
                return false;
            }
        }
        catch ( NoSuchAlgorithmException ex ) {
            SWTUtils.showError( shell , mm.get( "SWTPasswordChangeDialog.passwordEncryptionIsIncompatible" ) );
            return false;
        }
        return true;
    }
    
    /**
     * On invalid input the dialog stays open with the faulty field focused and selected.
     */
    class OkButtonSelected extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
            if ( ! checkInput() ) {
                return;
            }

            // Replaces the held password, so getPassword now returns the new one.
            password = new Password( newPassword.getText() );
            shell.close();
        }
    }
    
    /**
     * Closing without OK leaves the held password as it was.
     */
    class CancelButtonSelected extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
            shell.close();
        }
    }
}
