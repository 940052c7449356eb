/*
 * Shows a modal sheet dialog that renames one file on disk. The constructor builds the widgets
 * through createShell and then fills both name fields from the file, and open lays out and shows
 * the shell. The dialog is its own listener for both buttons. Cancel just closes it. OK resolves
 * the typed name inside the file's parent directory and refuses when that path exists or renameTo
 * fails. Otherwise it reports the old and new file to the Renamable and closes. On failure an
 * error box appears and the dialog stays open for another try.
 */
package obbebex.swt;

import java.io.File;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Both buttons share this one listener, so widgetSelected tells them apart by comparing the event
 * source with each button.
 */
public class SWTRenameDialog extends SelectionAdapter
{

    private final static MessageMap mm = MessageMap.getMessageMap();

    private Shell shell = null;

    private Label oldNameLabel = null;

    private Text oldFilenameText = null;

    private Label newNameLabel = null;

    private Text newFilenameText = null;

    private Composite buttonComposite = null;

    private Button okButton = null;

    private Button cancelButton = null;

    private final Shell parent;
    private File file;
    private final Renamable renamable;

    public SWTRenameDialog(Shell parent, Renamable renamable, File file)
    {
        super();
        this.parent = parent;
        this.renamable = renamable;
        this.file = file;
        // createShell must run before setFile, because setFile writes into the two Text widgets
        // that createShell creates.
        createShell();
        setFile(file);
    }

    private void setFile(File f)
    {
        oldFilenameText.setText(f.getName());
        newFilenameText.setText(f.getName());

        // For a regular file only the part before the last dot is preselected, so typing keeps the
        // extension; for example "report.txt" gives a dot position of 6 and selects "report".
        if (f.isFile()) {
            // select the base name only, leaving the extension untouched
            int pos = f.getName().lastIndexOf('.');
            if (pos > 0) {
                newFilenameText.setSelection(0, pos);
            } else if (pos != 0) {
                newFilenameText.selectAll();
            }
        } else {
            newFilenameText.selectAll();
        }
    }

    private void createButtonComposite()
    {
        GridData gridData4 = new GridData();
        gridData4.horizontalAlignment = GridData.FILL;
        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = GridData.FILL;
        GridLayout gridLayout1 = new GridLayout();
        gridLayout1.numColumns = 2;
        gridLayout1.makeColumnsEqualWidth = true;
        GridData gridData2 = new GridData();
        gridData2.horizontalSpan = 2;
        gridData2.horizontalAlignment = GridData.CENTER;
        gridData2.grabExcessHorizontalSpace = true;
        buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(gridData2);
        buttonComposite.setLayout(gridLayout1);
        okButton = new Button(buttonComposite, SWT.NONE);
        okButton.setText(mm.get("SWTRenameDialog.ok"));
        okButton.setLayoutData(gridData3);
        cancelButton = new Button(buttonComposite, SWT.NONE);
        cancelButton.setText(mm.get("SWTRenameDialog.cancel"));
        cancelButton.setLayoutData(gridData4);

        okButton.addSelectionListener(this);
        cancelButton.addSelectionListener(this);
    }

    private void createShell()
    {
        GridData gridData1 = new GridData();
        gridData1.horizontalAlignment = GridData.FILL;
        gridData1.grabExcessHorizontalSpace = true;
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        shell =
            new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.SHEET);
        shell.setText(mm.get("SWTRenameDialog.renameFile"));
        shell.setLayout(gridLayout);
        shell.setSize(new Point(300, 200));
        // open calls pack later, which recomputes the size, but the shell still cannot become
        // narrower than this 500-pixel minimum.
        shell.setMinimumSize(500, -1);
        oldNameLabel = new Label(shell, SWT.NONE);
        oldNameLabel.setText(mm.get("SWTRenameDialog.currentFilename"));
        oldFilenameText = new Text(shell, SWT.BORDER);
        oldFilenameText.setEditable(false);
        oldFilenameText.setLayoutData(gridData);
        newNameLabel = new Label(shell, SWT.NONE);
        newNameLabel.setText(mm.get("SWTRenameDialog.newFilename"));
        newFilenameText = new Text(shell, SWT.BORDER);
        newFilenameText.setLayoutData(gridData1);
        createButtonComposite();
        // Pressing Enter in the new-name field triggers OK through the default button.
        shell.setDefaultButton(okButton);
    }

    public void open()
    {
        shell.pack();
        // Focus goes to the editable field before the shell is shown, so typing replaces the
        // selection that setFile made.
        newFilenameText.setFocus();
        shell.open();
    }

    public void widgetSelected(SelectionEvent event)
    {
        if (event.getSource() == cancelButton) {
            shell.close();
        } else if (event.getSource() == okButton) {
            String destStr = newFilenameText.getText();
            // The new name is resolved against the current file's directory, so a plain name stays
            // beside the original.
            File dest = new File(this.file.getParent(), destStr);
            // The exists check short-circuits first, so renameTo is never attempted onto an
            // existing path. A false return from renameTo covers every other failure.
            if (dest.exists() || !this.file.renameTo(dest)) {
                SWTUtils.showError(this.shell,
                    mm.get("SWTRenameDialog.couldNotRenameFile"));
                newFilenameText.setFocus();
            } else {
                // The file field still holds the old path; the Renamable is given both the old and
                // the new File.
                this.renamable.setChangedFile(this.file, dest);
                shell.close();
            }
        }
    }

}
