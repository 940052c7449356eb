/*
 * Shows a countdown dialog that runs an operating-system shutdown of the type given at
 * construction. setText and setMessage must be called before open, because initialize reads them
 * while building the shell. open creates the widgets, centres the shell and starts the countdown
 * toward the target time. The dialog listens to both buttons and to the countdown label. OK stops
 * the countdown and shuts down, expiry of the countdown shuts down, and cancel only closes.
 * doShutdown closes the shell in a finally block whether the command succeeded or not.
 */
package obbebex.swt;

import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.CountdownLabel;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SWTShutdownDialog extends SelectionAdapter
{
    private final static Logger logger =
        Logger.getLogger(SWTShutdownDialog.class);

    private final static MessageMap mm = MessageMap.getMessageMap();

    /**
     * Package-visible and null until open has run initialize.
     */
    Shell shell = null;

    private CountdownLabel countdownLabel = null;

    private Button okButton = null;

    private Button cancelButton = null;
    /**
     * Passed unchanged to Os.shutdown.
     */
    private final int shutdownType;
    private String text;
    private String message;

    public SWTShutdownDialog(int shutdownType)
    {
        super();
        this.shutdownType = shutdownType;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Each call builds a fresh shell through initialize.
     */
    public void open(final long targetTime)
    {
        initialize();
        shell.pack();
        SWTUtils.moveToCenter(shell);
        // The target time is set before start, so the countdown begins from the right value.
        countdownLabel.setTargetTime(targetTime);
        countdownLabel.start();
        shell.open();
    }

    private void initialize()
    {
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.horizontalSpacing = 10;
        gridLayout.verticalSpacing = 3;
        gridLayout.marginWidth = 50;
        gridLayout.marginHeight = 10;
        // Equal-width columns give each button half of the row, and the alignments chosen below
        // place the pair around the centre.
        gridLayout.makeColumnsEqualWidth = true;

        // The shell has no parent shell and stays on top of other windows.
        shell =
            new Shell(Display.getDefault(),
                SWT.DIALOG_TRIM | SWT.ON_TOP);
        shell.setText(this.text);
        shell.setLayout(gridLayout);
        shell.setSize(new Point(270, 196));

        Label label = new Label(shell, SWT.NONE);
        label.setText(this.message);
        label.setLayoutData(createColSpan2(GridData.BEGINNING));

        countdownLabel = new CountdownLabel(shell, SWT.NONE);
        // The countdown font reuses the system font's face name at 48 points.
        FontData[] fontData = Display.getDefault().getSystemFont().getFontData();
        Font font = new Font(Display.getDefault(), fontData[0].getName(), 48, SWT.NORMAL);
        countdownLabel.setLabelFont(font, true);
        countdownLabel.setLayoutData(createColSpan2(GridData.CENTER));
        // When the countdown expires, the event arrives in widgetSelected with the label as its
        // widget.
        countdownLabel.setCountdownListener(this);

        okButton = new Button(shell, SWT.NONE);
        okButton.setText(mm.get("SWTShutdownDialog.exec"));
        // OK sits at the right edge of the left column and cancel at the left edge of the right
        // column, so the two buttons meet in the middle.
        okButton.setLayoutData(createGrabSpace(GridData.END));
        okButton.addSelectionListener(this);

        cancelButton = new Button(shell, SWT.NONE);
        cancelButton.setText(mm.get("SWTShutdownDialog.cancel"));
        cancelButton.setLayoutData(createGrabSpace(GridData.BEGINNING));
        cancelButton.addSelectionListener(this);
    }

    private GridData createColSpan2(int align)
    {
        GridData data = new GridData();
        data.horizontalAlignment = align;
        data.horizontalSpan = 2;
        return data;
    }

    private GridData createGrabSpace(int align)
    {
        GridData data = new GridData();
        data.horizontalAlignment = align;
        data.grabExcessHorizontalSpace = true;
        return data;
    }

    public void widgetSelected(SelectionEvent ev)
    {
        if (ev.widget == okButton) {
            // The countdown is stopped first so that its expiry cannot call doShutdown a second
            // time.
            countdownLabel.stop();
            doShutdown();
        } else if (ev.widget == cancelButton) {
            shell.close();
        } else if (ev.widget == countdownLabel) {
            doShutdown();
        }
    }

    private void doShutdown()
    {
        try {
            // Both IOException and InterruptedException are only logged, and the dialog still
            // closes.
            Os.shutdown(this.shutdownType);
        } catch (IOException e) {
            logger.error("Exception occurred while shutdown command.", e);
        } catch (InterruptedException e) {
            logger.error("Exception occurred while shutdown command.", e);
        } finally {
            // The shell may be null or already disposed here, so it is checked before closing.
            if (shell != null && !shell.isDisposed()) {
                shell.close();
            }
        }
    }

}
