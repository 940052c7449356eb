/*
 * Keyboard-driven switching among the application's visible shells. With MOD1 held, Page Up/Down
 * cycles focus directly. F6 opens a popup list of shells on its first press and moves the list's
 * selection on later presses, framing the selected shell in red. Releasing MOD1 closes the popup
 * and activates the selected shell. The popup shell, its table and the frame shell are shared
 * fields: a non-null shell means the popup is open, and closeAndFocus tears them down
 * asynchronously.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SWTWindowSwitcher implements Listener {
	private static final MessageMap mm = MessageMap.getMessageMap();
	private Shell shell;
	private Table list;
	private SWTMessageWindowManager desktopMessages;
	private Shell borderShell;
	private Shell focusedShell;
	/**
	 * Set once the user clicks or selects in the list, so releasing MOD1 no longer closes the
	 * popup; reset each time the popup is created.
	 */
	private boolean ignoreKeyUp;

	public SWTWindowSwitcher(SWTMessageWindowManager desktopMessages) {
		this.desktopMessages = desktopMessages;
	}

	public void handleEvent(Event event) {
		switch(event.type) {
		case SWT.KeyDown:
			if((event.stateMask & SWT.MOD1) == 0)return;
			handleKeyDownKeyCode(event);
			break;
		case SWT.KeyUp:
			// Only the release of the MOD1 key itself closes the popup; releasing other keys is
			// ignored.
			if(event.keyCode != SWT.MOD1)return;
			if(!ignoreKeyUp) {
				// Close the window switcher shell.
				closeAndFocus(getSelectedShell());
			}
			break;
		case SWT.Selection:
			handleKeyDownKeyCode(event);
			break;
		}
	}

	private void handleKeyDownKeyCode(Event event) {
		boolean reverse = false;
		switch(event.keyCode) {
		case SWT.PAGE_UP:
			// Deliberate fall-through: Page Up runs the Page Down path with reverse set.
			reverse = true;
			// No break
		case SWT.PAGE_DOWN:
			// Page Up/Down and F6 do nothing while a dialog shell is open.
			if(SWTUtils.isDialogShellOpened())return;

			// Always rotate
			switchWindow(reverse);
			break;
		case SWT.F6:
			if(SWTUtils.isDialogShellOpened())return;

			reverse = (event.stateMask & SWT.MOD2) != 0;
			rotateWindow(reverse);
			break;
		default:
			return;
		}
	}

	private void switchWindow(boolean reverse) {
		// No direct cycling while the popup exists.
		if(shell != null)return; // closing

		Display display = Display.getDefault();
		focusedShell = display.getActiveShell();
		Shell[] shells = SWTUtils.getVisibleShells(shell, true, false);

		// If the active shell is not found, current stays 0, so the step lands on index 1 or on
		// the last shell.
		int current = 0;
		for(int i = 0; i < shells.length; i++) {
			if(focusedShell == shells[i]) {
				current = i;
			}
		}

		if(reverse) {
			// Adding length-1 instead of subtracting 1 keeps the value non-negative before the
			// modulo: current 0 of 4 gives 3, the last shell.
			current += -1 + shells.length;
		}else {
			current++;
		}
		current %= shells.length;

		focus(shells[current]);
	}

	private void rotateWindow(boolean reverse) {
		// The first F6 only opens the popup with the active shell preselected; later presses move
		// the selection.
		if(shell == null) {
			// Open window switcher.
			createWidget();
			showBorderShell(list.getSelectionIndex());
			return;
		}

		int index = list.getSelectionIndex();
		int count = list.getItemCount();
		if(reverse) {
			// Rotate reversed
			if(index <= 0) {
				index = count - 1;
			}else {
				index--;
			}
		}else {
			// Rotate
			index++;
			index %= count;
		}

		list.setSelection(index);
		list.showSelection();
		showBorderShell(index);
	}

	private void showBorderShell(int index) {
		// Out-of-range indexes, including -1 for no selection, draw no frame.
		if(index < 0 || list.getItemCount() <= index)return;

		borderShell.setVisible(false);

		TableItem item = list.getItem(index);
		Shell sh = (Shell)item.getData();

		Rectangle shRect = sh.getBounds();

		// The region is the outer rectangle minus the inner one, so only a 5-pixel ring is
		// painted: a 400x300 shell at (100,50) gets a 410x310 frame at (95,45).
		int w = 5;
		Rectangle outer = new Rectangle(0,0, shRect.width+w+w,shRect.height+w+w);
		Rectangle inner = new Rectangle(w,w,shRect.width,shRect.height);
		Region reg = new Region();
		reg.add(outer);
		reg.subtract(inner);
		// Each call makes a new region, so the replaced one is disposed here.
		Region oldReg = borderShell.getRegion();
		borderShell.setRegion(reg);
		if(oldReg != null)oldReg.dispose();
		borderShell.setSize(outer.width, outer.height);
		borderShell.setLocation(shRect.x-w, shRect.y-w);

		borderShell.setVisible(true);
	}

	private void createWidget() {
		ignoreKeyUp = false;

		Display display = Display.getDefault();
		shell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
		shell.setLayout(new FillLayout());

		list = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION);
		list.setLinesVisible(true);
		list.setHeaderVisible(true);

		TableColumn column = new TableColumn(list, SWT.LEFT);
		column.setText(mm.get("SWTWindowSwitcher.windows"));
		column.setResizable(false);

		// Remembered so Escape or focus loss can return focus to it.
		focusedShell = display.getActiveShell();

		addItems();

		// Losing focus closes the popup and returns focus to the shell that was active before it
		// opened.
		list.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Closing will cause this method to work.
				closeAndFocus(focusedShell);
			}
		});

		list.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Stop rotating as long as clicked.
				ignoreKeyUp = true;
			}
		});

		list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ignoreKeyUp = true;
				showBorderShell(list.getSelectionIndex());
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				closeAndFocus(getSelectedShell());
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Escape closes the popup without switching.
				if(e.keyCode == 0x1b) {
					closeAndFocus(focusedShell);
				}
			}
		});
		// With traversal off, Tab and similar keys cannot move focus out of the list.
		list.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Disable default traversal
				e.doit = false;
			}
		});

		// The list holds focus, so F6 presses and the MOD1 release reach handleEvent through these
		// listeners.
		list.addListener(SWT.KeyDown, this);
		list.addListener(SWT.KeyUp, this);

		column.pack();
		list.pack();
		// The single column is widened to the table's client width so it fills the table.
		int width = list.getClientArea().width;
		column.setWidth(width);
		shell.pack();

		// Move the shell to center of a monitor
		// where the mouse is pointing at.
		Monitor[] monitors = display.getMonitors();
		Monitor monitor = SWTUtils.getPointedMonitor(display, monitors);

		limitHeight(shell, monitor.getClientArea());

		SWTUtils.moveToCenter(shell, monitor);
		list.showSelection();
		shell.open();
		shell.setActive();

		// Must exist before rotateWindow calls showBorderShell right after this method.
		// A child of the list's shell, so a window manager leaves the focus in the list when it shows.
		borderShell = new Shell(shell, SWT.ON_TOP | SWT.NO_TRIM);
		borderShell.setBackground(display.getSystemColor(SWT.COLOR_RED));
		borderShell.setVisible(false);
	}


	private void addItems() {
		// The selection is set on the row of the shell that was active when the popup opened.
		Shell[] shells = SWTUtils.getVisibleShells(shell, true, false);
		for(int i = 0; i < shells.length; i++) {
			SWTMessageWindow mw = desktopMessages.get(shells[i]);
			String text;
			if(mw != null) {
				// ObbeBex window
				mw.synchMessage();
				text = mw.getWindowDescription();
			}else {
				// Unknown
				text = shells[i].getText();
				if(text == null || text.length() == 0) {
					text = mm.get("SWTWindowSwitcher.notitle");
				}
			}
			TableItem item = new TableItem(list, SWT.NONE);
			item.setText(0, text);
			item.setImage(0, getShellImage(shells[i]));
			item.setData(shells[i]);

			if(shells[i] == focusedShell) {
				list.setSelection(i);
			}
		}
	}
	private Image getShellImage(Shell sh) {
		Image img;
		Image[] imgs = sh.getImages();
		if(imgs != null && imgs.length > 0) {
			img = imgs[0]; // first
			for(int j = 0; j < imgs.length; j++) {
				Rectangle rect = imgs[j].getBounds();
				// Prefers the first 16-pixel-wide image, else the first one; shells with no image
				// list fall back to getImage.
				if(rect.width == 16) {
					img = imgs[j];
					break;
				}
			}
		}else {
			img = sh.getImage();
		}
		return img;
	}

	private void limitHeight(Shell sh, Rectangle dRect) {
		Rectangle sRect = sh.getBounds();

		if(sRect.height > dRect.height) {
			sRect.height = dRect.height;
		}

		int itemHeight = list.getItemHeight();
		int headerHeight = list.getHeaderHeight();
		// Rounds the height down to whole rows: height 500, header 20 and rows of 18 give 26 rows,
		// so 488.
		int visibleItemCount = (sRect.height - headerHeight) / itemHeight;
		sRect.height = headerHeight + visibleItemCount * itemHeight;

		sh.setBounds(sRect);
	}

	private Shell getSelectedShell() {
		if(list == null)return null;

		int selection = list.getSelectionIndex();
		if(selection < 0)return null;
		TableItem item = list.getItem(selection);
		Shell sh = (Shell)item.getData();
		// Shell could be disposed.
		if(sh.isDisposed())return null;
		return sh;
	}
	private void closeAndFocus(final Shell sh) {
		// Cleared first, so a focusLost fired while the popup closes calls this again with null
		// and activates nothing.
		focusedShell = null;

		if(shell == null)return;

		// Teardown is deferred until after the current event, while the target shell is activated
		// right away below.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The border shell goes first: closing the list's shell disposes it.
				if(borderShell != null) {
					Region reg = borderShell.getRegion();
					borderShell.close();
					borderShell = null;
					if(reg != null)reg.dispose();
				}
				if(shell != null) {
					shell.close();
					shell = null;
					list = null;
				}
			}
		});

		// focus to selected shell
		focus(sh);
	}
	private void focus(Shell sh) {
		if(sh == null || sh.isDisposed())return;

		sh.setActive();
	}

}
