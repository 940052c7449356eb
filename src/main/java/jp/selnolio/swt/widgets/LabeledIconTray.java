package jp.selnolio.swt.widgets;

import java.util.Iterator;
import java.util.Vector;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.CocoaMenuDetectSuppressor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Scrolled composite to lay out icons with titles.
 */
public class LabeledIconTray extends Composite {
	/**
	 * A compile-time constant, so the debug logging blocks are dropped when it is false.
	 */
	static final boolean DEBUG = false;
	
	private static final Logger logger = Logger.getLogger(LabeledIconTray.class);

	ScrolledComposite sc;

	Composite content;

	private Vector items = new Vector();
	private LabeledIconItem focus = null;
	private LabeledIconItem startingPoint = null;

	private Vector buttonSelectionListeners = new Vector();
	private Vector iconSelectionListeners = new Vector();
	private Vector iconMouseListeners = new Vector();
	private Vector iconOpenListeners = new Vector();

	private boolean delayedSelectionMode;
	
	private boolean suppressLayout;
	
	private Menu itemMenu;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 */
	public LabeledIconTray(Composite parent, int style) {
		// The style goes to the ScrolledComposite, not to the tray itself. FillLayout makes the
		// scrolled composite fill the tray.
		super(parent, SWT.NONE);
		this.setLayout(new FillLayout());

		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				// Layout is suppressed while the tray is being disposed, so that doLayout does no
				// work on controls that are going away.
				setSuppressLayout(true);
				if (itemMenu != null) {
					itemMenu.dispose();
					itemMenu = null;
				}
			}
		});
		
		sc = new ScrolledComposite(this, style);
		
		ScrollBar bar = sc.getVerticalBar();
		bar.setIncrement(8);
		bar.setPageIncrement(32);

		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		content = new Composite(sc, SWT.NONE);
		sc.setContent(content);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.wrap = true;
		layout.pack = true;
		content.setLayout(layout);

		sc.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Using the visible width as the width hint makes the RowLayout wrap to that
				// width, so the minimum size grows only in height.
				sc.setMinSize(content.computeSize(sc.getClientArea().width, -1));
			}
		});

		sc.pack();

		content.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		content.addMouseListener(new MouseAdapter() {

			// Only a left or right press on empty space clears the selection. Content then takes
			// focus so that its key and traverse listeners get keyboard input.
			public void mouseDown(MouseEvent event) {
				if ((event.button != 1) && (event.button != 3))
					return;
				deselectAll();
				content.forceFocus();
			}
		});

		content.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if ( event.character == ' ' ) {
					onSpaceKey(event);
					return;
				}
				// Character 1 is the control code produced by ctrl-A. The modifier check is exact:
				// MOD1 alone selects all, MOD1 with MOD2 deselects all, and any other combination
				// is ignored.
				if ( event.character == 1) { // ctrl-a or 'A'
					if ( event.stateMask == SWT.MOD1 ) {
						selectAll();
						return;
					}
					if ( event.stateMask == (SWT.MOD1 | SWT.MOD2) ) {
						deselectAll();
						return;
					}
				}
			}
		});

		content.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent event) {
				switch (event.detail) {
				case SWT.TRAVERSE_RETURN:
					onReturnKey(event);
					break;
				case SWT.TRAVERSE_TAB_PREVIOUS:
				case SWT.TRAVERSE_TAB_NEXT:
					// Tab traversal is allowed, so focus can leave the tray.
					event.doit = true;
					break;
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					onArrowPrevious(event);
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					onArrowNext(event);
					break;
				}
			}
		});

	}

	public void setAlwaysShowScrollBars(boolean show){
		sc.setAlwaysShowScrollBars(show);
	}
	
	/**
	 * An index is valid from 0 to the item count minus 1; it is always invalid when the tray is
	 * empty.
	 */
	private boolean checkIndexBounds(int index) {
		if ((index < 0) || !(index < items.size()))
			return false;
		return true;
	}

	/**
	 * Deselects the item at the given zero-relative index in the receiver. If the item at the index was already deselected, it remains
	 * deselected. Indices that are out of range are ignored.
	 * 
	 * @param index
	 *            the index of the item to deselect
	 * 
	 * @see #setSelection(int, int)
	 * @see #deselect(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 * @see #getSelection()
	 */
	public void deselect(int index) {
		if (!checkIndexBounds(index))
			return;

		LabeledIconItem item = ((LabeledIconItem) items.get(index));
		if (item.getSelection() == false)
			return;

		item.setSelection(false);
		item.redraw();
	}

	/**
	 * Deselects an item at the given zero-relative indices in the receiver. If the item at the given zero-relative index in the
	 * receiver is selected, it is deselected. If the item at the index was not selected, it remains deselected. Indices that are out
	 * of range are ignored.
	 * 
	 * @param indices
	 *            the array of indices for the items to deselect
	 * 
	 * @see #setSelection(int, int)
	 * @see #select(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 * @see #getSelection()
	 */
	public void deselect(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			this.deselect(indices[i]);
	}

	/**
	 * Deselects a range of items in the receiver. If an item in the range of items is selected, it is deselected. If an item wasn't
	 * selected, it remains deselected.
	 * 
	 * The range of the indices is inclusive. Indices that are out of range are ignored.
	 * 
	 * @param start
	 *            the start index of the items to deselect
	 * @param end
	 *            the end index of the items to deselect
	 * 
	 * @see #setSelection(int, int)
	 * @see #select(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 * @see #getSelection()
	 */
	public void deselect(int start, int end) {
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		for (int i = min; i <= max; i++)
			deselect(i);
	}

	/**
	 * Deselects all selected items in the receiver.
	 * 
	 * @see #setSelection(int, int)
	 * @see #deselect(int, int)
	 * @see #select(int, int)
	 * @see #selectAll()
	 * @see #getSelection()
	 */
	public void deselectAll() {
		Iterator itr = items.iterator();
		while (itr.hasNext()) {
			LabeledIconItem item = (LabeledIconItem) itr.next();
			if (item.getSelection() == false)
				continue;

			item.setSelection(false);
			item.redraw();
		}
	}

	/**
	 * Returns the item at the given, zero-relative index in the receiver. Throws an exception if the index is out of range.
	 * 
	 * @param index
	 *            the index of the item to return
	 * @return the item at the given index
	 * 
	 * @exception IllegalArgumentException
	 *                <ul>
	 *                <li>ERROR_INVALID_RANGE - if the index is not between 0 and the number of elements in the list minus 1 (inclusive)</li>
	 *                </ul>
	 */
	public LabeledIconItem getItem(int index) {
		// An invalid index raises ERROR_INVALID_RANGE as an IllegalArgumentException instead of
		// returning null.
		if (!checkIndexBounds(index))
			SWT.error(SWT.ERROR_INVALID_RANGE);

		return (LabeledIconItem) items.get(index);
	}

	/**
	 * Returns the item at the given point in the receiver or null if no such item exists. The point is in the coordinate system of the
	 * receiver.
	 * 
	 * @param point
	 *            the point used to locate the item
	 * @return the item at the given point
	 */
	public LabeledIconItem getItem(Point point) {
		Iterator itr = items.iterator();
		while (itr.hasNext()) {
			LabeledIconItem item = (LabeledIconItem) itr.next();
			if (item.getBounds().contains(point))
				return item;
		}

		return null;
	}

	/**
	 * Returns an array of <code>LabeledIconItem</code>s in the receiver.
	 * 
	 * @return the items in the receiver
	 */
	public LabeledIconItem[] getItems() {
		return (LabeledIconItem[]) items.toArray(new LabeledIconItem[items.size()]);
	}

	/**
	 * Returns the number of items contained in the receiver.
	 * 
	 * @return the number of items
	 */
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns an array of <code>LabeledIconItem</code>s that are currently selected in the receiver. The order of the items is
	 * unspecified.
	 * 
	 * @return the selected items
	 */
	public LabeledIconItem[] getSelection() {
		Vector result = new Vector();
		Iterator itr = items.iterator();
		while (itr.hasNext()) {
			LabeledIconItem item = (LabeledIconItem) itr.next();
			if (item.getSelection() == true)
				result.add(item);
		}

		return (LabeledIconItem[]) result.toArray(new LabeledIconItem[result.size()]);
	}

	/**
	 * Returns the zero-relative index of the selected item or -1 if there's no item selected. If there's more than one item selected,
	 * it returns the focused item if it is selected, otherwise the first selected item.
	 * 
	 * @return the index of the selected item
	 * 
	 * @see #getSelectionIndices
	 */
	public int getSelectionIndex() {
		// When several items are selected, a selected focus item takes precedence over the lowest
		// selected index.
		if ((focus != null) && (focus.getSelection()))
			return focus.getNumber();

		for (int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if (item.getSelection() == true)
				return i;
		}

		return -1;
	}

	/**
	 * Returns the zero-relative indices of the items which are currently selected in the receiver. The order of the indices is
	 * unspecified. The array is empty if no items are selected.
	 * 
	 * @return the array of indices of the selected items
	 * 
	 * @see #getSelectionIndex
	 */
	public int[] getSelectionIndices() {
		// Sized for the case where every item is selected, then trimmed to count.
		int[] buf = new int[items.size()];
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if (item.getSelection() == true) {
				buf[count] = i;
				count++;
			}
		}
		int[] result = new int[count];
		System.arraycopy(buf, 0, result, 0, count);

		return result;
	}

	/**
	 * Returns true if the item is selected, and false otherwise. Indices out of range are ignored.
	 * 
	 * @param index
	 *            the index of the item
	 * @return the selection state of the item at the index
	 */
	public boolean isSelected(int index) {
		if (!checkIndexBounds(index))
			return false;
		LabeledIconItem item = (LabeledIconItem) items.get(index);

		return item.getSelection();
	}

	/**
	 * Adjust the numbers of items from the given start index. Typically used when an item was removed from the list.
	 * 
	 * @param start
	 */
	private void renumber(int start) {
		for (int i = start; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			item.setNumber(i);
		}
	}

	/**
	 * Remove the given index number from the list and dispose corresponding item.
	 * 
	 * @param index
	 */
	private void removeItem(int index) {
		// 'focus' and 'starting point' must be removed too.
		if ((focus != null) && (focus.getNumber() == index)) {
			focus = null;
		}
		if ((startingPoint != null) && (startingPoint.getNumber() == index)) {
			startingPoint = null;
		}

		LabeledIconItem item = getItem(index);
		item.setMenu(null);
		item.dispose();
		
		items.remove(index);
	}

	/**
	 * Removes the item from the receiver at the given zero-relative index.
	 * 
	 * @param index
	 *            the index for the item
	 * 
	 * @exception IllegalArgumentException
	 *                <ul>
	 *                <li>ERROR_INVALID_RANGE - if the index is not between 0 and the number of elements in the list minus 1 (inclusive)</li>
	 *                </ul>
	 */
	public void remove(int index) {
		removeItem(index);
		renumber(index);
		doLayout();
	}

	/**
	 * Removes the items from the receiver's list at the given zero-relative indices.
	 * 
	 * @param indices
	 *            the array of indices of the items
	 * 
	 * @exception IllegalArgumentException
	 *                <ul>
	 *                <li>ERROR_INVALID_RANGE - if the index is not between 0 and the number of elements in the list minus 1 (inclusive)</li>
	 *                </ul>
	 */
	public void remove(int[] indices) {
		// Works from the end of the array backwards, so with ascending indices each removal leaves
		// the lower pending indices pointing at the same items. Every index is then renumbered.
		for (int i = indices.length - 1; i >= 0; i--) {
			removeItem(indices[i]);
		}
		renumber(0);
		doLayout();
	}

	/**
	 * Remove the items from the receiver's list which are between the given start and end indices (inclusive).
	 * 
	 * @param start
	 *            the start of the range
	 * @param end
	 *            the end of the range
	 * 
	 * @exception IllegalArgumentException
	 *                <ul>
	 *                <li>ERROR_INVALID_RANGE - if either the start or end are not between 0 and the number of elements in the list minus 1 (inclusive)</li>
	 *                </ul>
	 */
	public void remove(int start, int end) {
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		// Removes from the high end down so that the lower indices still pending stay valid.
		for (int i = max; i >= min; i--) {
			removeItem(i);
		}

		renumber(min);
		doLayout();
	}

	/**
	 * Removes all of the items from the receiver.
	 */
	public void removeAll() {
		focus = null;
		startingPoint = null;

		for (int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			// The shared item menu is detached from each item before disposal; the tray keeps the
			// menu for later items.
			item.setMenu(null);
			item.dispose();
		}
		items.clear();
		doLayout();
	}

	/**
	 * Selects the item at the given zero-relative index in the receiver's list. If the item at the index was already selected, it
	 * remains selected. Button items are not selected. Indices that are out of range are ignored.
	 * 
	 * @param index
	 *            the index of the item to select
	 * 
	 * @see #deselect(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 */
	public void select(int index) {
		if (!checkIndexBounds(index))
			return;

		LabeledIconItem item = (LabeledIconItem) items.get(index);
		// Buttons (status 0) are never selected through this method.
		if ((item.getSelection() == false) && (item.getStatus() != 0)) { // status 0: button
			item.setSelection(true);
			item.redraw();
		}
	}

	/**
	 * Selects the items at the given zero-relative indices in the receiver. The current selection is not cleared before the new items are selected.
	 * <p>
	 * If the items at a given zero-relative indices are already selected, they remain selected. Indices that are out of range and duplicate indices are ignored.
	 * <p>
	 * 
	 * @param indices
	 *            the array of indices for the items to select
	 * 
	 * @see #deselect(int[])
	 * @see #deselect(int, int)
	 * @see #deselectAll()
	 */
	public void select(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			select(indices[i]);
		}
	}

	/**
	 * Selects a range of items in the receiver. If an item in the range is not selected, it is selected. If an item in the range was already selected, it remains selected. Indices that are out of range are
	 * ignored.
	 * 
	 * @param start
	 *            the start index of the items to select
	 * @param end
	 *            the end index of the items to select
	 * 
	 * @see #deselect(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 */
	public void select(int start, int end) {
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		for (int i = min; i <= max; i++) {
			select(i);
		}
	}

	/**
	 * Selects all of the items in the receiver.
	 * 
	 * @see #deselect(int, int)
	 * @see #deselectAll()
	 * @see #select(int, int)
	 * @see #selectAll()
	 */
	public void selectAll() {
		for (int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			item.setSelection(true);
			item.redraw();
		}
	}

	/**
	 * Deselect all of the items in the receiver except given number.
	 * @param index 
	 */
	private void deselectAllExcept(int index) {
		Iterator itr = items.iterator();
		while (itr.hasNext()) {
			LabeledIconItem item = (LabeledIconItem) itr.next();
			// Items are compared by number, so this depends on the numbering kept by renumber.
			if (item.getNumber() == index)
				continue;

			if (item.getSelection() == true) {
				item.setSelection(false);
				item.redraw();
			}
		}
	}

	/**
	 * Sets the zero-relative index of the selected item. The current selected is first cleared, then the new item is selected.
	 * Indices out of range are ignored.
	 * 
	 * @param index
	 *            the index of the item to select
	 */
	public void setSelection(int index) {
		deselectAllExcept(index);
		select(index);
	}

	/**
	 * Sets the receiver's selection to be the given array of indices. The current selected is first cleared, then the new items are
	 * selected. Indices that are out of range and duplicate indices are ignored.
	 * 
	 * @param indices the array of indices for the items to select
	 */
	public void setSelection(int[] indices) {
		// Each item is selected if its index occurs in indices and deselected otherwise.
		// Duplicates and out-of-range values have no effect.
		for (int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			boolean found = false;
			for (int c = 0; c < indices.length; c++) {
				if (i == indices[c]) {
					found = true;
					if (item.getSelection() == false) {
						item.setSelection(true);
						item.redraw();
					}
					break;
				}
			}

			if (found == false) {
				// check item should be selected or not
				if (item.getSelection() == true) {
					item.setSelection(false);
					item.redraw();
				}
			}
		}
	}

	/**
	 * Selects the items in the range specified by the given zero-relative indices in the receiver. The range of indices is inclusive. The current selected is first cleared, then the new items are selected.
	 * 
	 * @param start
	 *            the start of the range
	 * @param end
	 *            the end of the range
	 */
	public void setSelection(int start, int end) {
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		// Deselects items below the range, selects non-button items inside it, then deselects
		// items above it.
		for (int i = 0; i < min; i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if ( item.getSelection() ){
				item.setSelection(false);
				item.redraw();
			}
		}

		for (int i = min; i <= max; i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if ((item.getSelection() == false) && (item.getStatus() != 0)) { // status 0: button
				item.setSelection(true);
				item.redraw();
			}
		}

		for (int i = max+1; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if ( item.getSelection() ){
				item.setSelection(false);
				item.redraw();
			}
		}
	}

	/**
	 * Sets the receiver's selection to be the given array of items.
	 * The current selected is first cleared, then the new items are selected.
	 * 
	 * @param items
	 *              the array of items
	 * */
	public void setSelection(LabeledIconItem[] items) {
		int[] indices = new int[items.length];
		for (int i=0; i < items.length; i++){
			// Maps each item to its current number, so the items must belong to this tray.
			indices[i] = items[i].getNumber();
		}
		setSelection(indices);
	}
	
	/**
	 * Returns the zero-relative index of the given item in the receiver. This index can change over time.
	 * 
	 * @param item
	 *            the searched item
	 * @return the index of the item
	 */
	public int indexOf(LabeledIconItem item) {
		return item.getNumber();
	}

	/**
	 * Add new LabeledItem to this LabeledIconTray.
	 * 
	 * @param item
	 */
	void addItem(LabeledIconItem item) {
		addItem(item, items.size());
	}

	/**
	 * Add new LabeledItem at the given index number to this LabeledIconTray.
	 * 
	 * @param item
	 * @param index
	 */
	void addItem(LabeledIconItem item, int index) {
		// The index must be between 0 and the item count. Inserting shifts later items, so they
		// are renumbered from the index before layout.
		items.add(index, item);
		renumber(index);
		doLayout();
		
		// Items added after setItemMenu get the same shared menu as the existing ones.
		if ( itemMenu != null ){
			item.setMenu(itemMenu);
			CocoaMenuDetectSuppressor.install(item);
		}
	}

	/**
	 * Get the composite which contains LabeledIconItems
	 * 
	 * @return Composite
	 */
	public Composite getComposite() {
		return content;
	}

	/**
	 * do layout this tray.
	 */
	void doLayout() {
		// Does nothing while layout is suppressed; clearing the suppression in setSuppressLayout
		// lays out once.
		if  ( suppressLayout )
			return;

		// Computed at the current visible width so rows wrap inside the view. The resulting size
		// also sets the scroll range.
		Point pt = content.computeSize(sc.getClientArea().width, -1);
		content.setSize(pt.x, -1);
		content.layout();
		
		sc.setMinSize(pt);
	}

	/**
	 * Move the focus to the specified item if it's enabled.
	 * 
	 * @param item
	 */
	private void moveFocus(LabeledIconItem item) {
		// Disabled items never take focus, and moving to the current focus does nothing.
		if ((focus == item) || (item.getEnabled() == false))
			return;

		if (focus != null) {
			focus.setFocus(false);
			focus.redraw();
		}

		focus = item;
		focus.setFocus(true);

		// Content takes keyboard focus so the tray's key and traverse listeners keep receiving
		// input after a click on an item.
		content.forceFocus();
		
		// The new focus is redrawn here only when it is selected or is a button (status 0).
		if (focus.getSelection() || (focus.getStatus() == 0)) { // status 0: button
			focus.redraw();
		}
	}

	/**
	 * Handles mouse down event at the button item.
	 * 
	 * @param e
	 */
	void onMouseDownAtButtonItem(MouseEvent e) {
		if (DEBUG) {
			logger.debug("onMouseDownAtButtonItem()");
		}
		
		LabeledIconItem item = (LabeledIconItem) e.widget;
		moveFocus(item);

		// A button press clears all icon selection.
		deselectAll();

		item.redraw();
	}

	/**
	 * Handles double click event at the icon item.
	 * 
	 * @param event 
	 */
	void onDoubleClickAtIconItem(MouseEvent event) {
		if (DEBUG) {
			logger.debug("onDoubleClickAtIconItem()");
		}
		
		// The open event names the focused item, so nothing fires when no item has focus.
		if (focus == null)
			return;

		Event e = new Event();
		e.button = event.button;
		e.data = event.data;
		e.display = event.display;
		e.stateMask = event.stateMask;
		e.time = event.time;
		e.x = event.x;
		e.y = event.y;
		e.widget = this;
		e.item = focus;
	
		SelectionEvent sEvent = new SelectionEvent(e);
		notifyItemOpenListeners(sEvent);
	}

	/**
	 * Adds the mouse listener to listen the event occur on any LabeledIconItems in this tray.
	 * 
	 * @param listener
	 */
	public void addItemMouseListener(MouseListener listener) {
		iconMouseListeners.add(listener);
	}

	/**
	 * Removes the mouse listener.
	 * 
	 * @param listener
	 */
	public void removeItemMouseListener(MouseListener listener) {
		iconMouseListeners.remove(listener);
	}

	/**
	 * Handles mouse down event at the icon item.
	 * 
	 * @param e
	 */
	void onMouseDownAtItem(MouseEvent e) {
		if (DEBUG) {
			logger.debug("onMouseDownAtItem()");
		}
		
		LabeledIconItem item = (LabeledIconItem) e.widget;
	
		if (e.button == 1) { // left click
			moveFocus(item);

			if ((e.stateMask == (SWT.MOD1 | SWT.MOD2)) || (e.stateMask == SWT.MOD1)) { // with control key or command key
				// A press on an item that is already selected leaves the selection as it is until
				// the mouse-up, which then finishes the change in onMouseUpAtIconItem.
				if (item.getSelection() == true) {
					// item is already selected. postpone unselect item until mouse up event happen
					delayedSelectionMode = true;
				} else { // item isn't selected
					delayedSelectionMode = false;
					startingPoint = item;
					if (item.getSelection()) {
						deselect(item.getNumber());
					} else {
						select(item.getNumber());
					}
					notifyIconSelectionListeners(e);
				}
		
			} else if (e.stateMask == (SWT.MOD2)) { // with shift key
				// if startingPoint is null, treat single select
				if ( getSelectionIndex() != -1 && startingPoint != null ){
					setSelection(item.getNumber(), startingPoint.getNumber());
				}
				else {
					// to enable shift select. must set the 'starting point'
					if (startingPoint == null)
						startingPoint = item;

					select(item.getNumber());
				}
				notifyIconSelectionListeners(e);
			} else { // single click
				if (item.getSelection() == true) {
					// item is already selected. postpone the selection change to the mouse up event handling
					delayedSelectionMode = true;
				} else { // selection change
					startingPoint = item;
					setSelection(item.getNumber());
					delayedSelectionMode = false;
					notifyIconSelectionListeners(e);
				}
			}

		} else if ((e.button == 3) && (item.getStatus() == 1)) { // right
			// click on an icon
			moveFocus(item);
			if (!item.getSelection()) {
				startingPoint = item;
				setSelection(item.getNumber());
			}
		}
	}

	/**
	 * Handles mouse up event at the icon item.
	 * 
	 * @param e
	 */
	void onMouseUpAtIconItem(MouseEvent e) {
		if (DEBUG) {
			logger.debug("onMouseUpAtIconItem()");
		}
		
		// Finishes the press that onMouseDownAtItem deferred. With MOD1 only this item is
		// deselected; otherwise the selection shrinks to this item. In this case the item mouse
		// listeners do not receive this mouse-up.
		if ((delayedSelectionMode == true) && (e.button == 1)) { 
			// left click postponed item deselection
			delayedSelectionMode = false;
			LabeledIconItem item = (LabeledIconItem) e.widget;
		
			if ((e.stateMask & SWT.MOD1) != 0) {
				// command key pressed
				startingPoint = item;
				deselect(item.getNumber());
			} else { 
				// command key didn't be pressed
				startingPoint = item;
				setSelection(item.getNumber());
			}
		
			notifyIconSelectionListeners(e);
			return;
		}
		
		Iterator itr = iconMouseListeners.iterator();
		while (itr.hasNext()) {
			MouseListener listener = (MouseListener) itr.next();
			listener.mouseUp(e);
		}
	}

	private void onArrowNext(TraverseEvent event) {
		if (items.isEmpty())
			return;

		int cur;
		if (focus == null)
			cur = 0;
		else
			cur = focus.getNumber();

		int next = (cur + 1) % items.size();
		// The scan wraps from the last index to 0 and stops at the first enabled item or on coming
		// back to cur. For example, with 5 items and focus on index 4, next wraps from 5 to 0.
		while (cur != next) { 
			// cur == next means all other items are disabled.
			LabeledIconItem item = (LabeledIconItem) items.get(next);
			if (item.getEnabled() == true)
				break;
			next = (next + 1) % items.size();
		}

		if (getItem(next).getEnabled() == false)
			return;

		arrowKeyAction(event, next);
	}

	private void onArrowPrevious(TraverseEvent event) {
		if (items.isEmpty())
			return;

		int cur;
		if (focus == null)
			cur = 0;
		else
			cur = focus.getNumber();

		int next = cur - 1;
		// Mirror of onArrowNext: the scan wraps from index 0 to the last index and stops at the
		// first enabled item or on coming back to cur.
		while (cur != next) { 
			// cur == next means all other items are disabled.
			if (next == -1)
				next = items.size()-1;
			LabeledIconItem item = (LabeledIconItem) items.get(next);
			if (item.getEnabled() == true)
				break;
			next--;
		}

		if (getItem(next).getEnabled() == false)
			return;

		arrowKeyAction(event, next);
	}

	private void arrowKeyAction(TraverseEvent event, int next) {
		moveFocus(getItem(next));

		// With MOD1 only the focus moves and the selection stays the same. With MOD2 the selection
		// spans from the anchor, or from index 0 when there is no anchor, to the new focus.
		if ((event.stateMask & SWT.MOD1) != 0) { 
			// with control key
			// override default action
			focus.redraw();
		} else if ((event.stateMask & SWT.MOD2) != 0) { 
			// with shift key
			int start = 0 ;
			if ( startingPoint != null )
				start = startingPoint.getNumber();
			setSelection(start, next);
			notifyIconSelectionListeners(event);
		} else {
			// A plain arrow key makes the new focus both the anchor and the only selected item.
			startingPoint = focus;
			setSelection(next);
			notifyIconSelectionListeners(event);
		}

		// scroll content area if the selected item is out of client area.
		Rectangle target = focus.getBounds();
		Rectangle current = sc.getClientArea();
		Point origin = sc.getOrigin();
		// The client area is reported at y 0; moving it to the scroll origin puts it in content
		// coordinates, so it can be compared with the item bounds.
		current.y = origin.y;
		if (!((current.contains(0, target.y)) && (current.contains(0, target.y + target.height - 1)))) {
			if (target.y + target.height > current.y + current.height) {
				// Scrolls so the item's bottom edge shows 2 pixels above the bottom of the view.
				// For example, an item at y 100 with height 40 in a 120 pixel view gives origin
				// 100 + 40 - 120 + 2 = 22.
				sc.setOrigin(0, target.y + target.height - current.height + 2);
			} else {
				// The item is above the visible area, so its top is aligned with the top of the
				// view.
				sc.setOrigin(0, target.y);
			}
		}
	}

	/**
	 * Handles space key pressed at focused icon item.
	 * 
	 * @param event
	 */
	private void onSpaceKey(KeyEvent event) {
		if (DEBUG) {
			logger.debug("onSpaceKey()");
		}
		
		if (focus == null)
			return;

		// Space on a button (status 0) fires the button selection listeners and does not change
		// any selection.
		if (focus.getStatus() == 0) { // status 0: button
			Event e = new Event();
			e.character = event.character;
			e.data = event.data;
			e.display = event.display;
			e.keyCode = event.keyCode;
			e.stateMask = event.stateMask;
			e.time = event.time;
			e.widget = this;
			e.item = focus;

			SelectionEvent sEvent = new SelectionEvent(e);
			notifyButtonSelectionListeners(sEvent);
			return;
		}

		// MOD1 toggles the focused item. MOD2 selects from the anchor to the focus. Plain space on
		// an item that is already selected fires no event.
		if ((event.stateMask & SWT.MOD1) != 0) { // if event has command key
			if (focus.getSelection() == true)
				deselect(focus.getNumber());
			else
				select(focus.getNumber());
		} else if ((event.stateMask & SWT.MOD2) != 0) { 
			// if event has shift key
			if (startingPoint != null)
				setSelection(startingPoint.getNumber(), focus.getNumber());
			else
				setSelection(focus.getNumber());
		} else if (focus.getSelection()) {
			/* nothing to do */
			return;
		} else {
			select(focus.getNumber());
		}

		Event e = new Event();
		e.character = event.character;
		e.data = event.data;
		e.display = event.display;
		e.widget = this;
		e.item = focus;
		e.keyCode = event.keyCode;
		e.stateMask = event.stateMask;
		e.time = event.time;

		SelectionEvent sEvent = new SelectionEvent(e);
		notifyIconSelectionListeners(sEvent);
	}

	/**
	 * Handles mouse click event on the button item.
	 * 
	 * @param e
	 */
	void onClickAtButtonItem(MouseEvent e) {
		Event event = new Event();
		event.button = e.button;
		event.data = e.data;
		event.display = e.display;
		event.stateMask = e.stateMask;
		event.time = e.time;
		event.widget = this;
		// The event names the focused item, which onMouseDownAtButtonItem sets on press.
		event.item = focus;
		event.x = e.x;
		event.y = e.y;

		SelectionEvent sEvent = new SelectionEvent(event);
		notifyButtonSelectionListeners(sEvent);
		
	}

	private void notifyButtonSelectionListeners(SelectionEvent event) {
		fireWidgetSelected(buttonSelectionListeners, event);
	}

	private void fireWidgetSelected(Vector listeners, SelectionEvent event) {
		// The iterator is fail-fast, so a listener must not add or remove listeners of the same
		// kind while they are being notified.
		Iterator itr = listeners.iterator();
		while (itr.hasNext()) {
			SelectionListener listener = (SelectionListener) itr.next();
			listener.widgetSelected(event);
		}
	}

	public void addButtonSelectionListener(SelectionListener listener) {
		buttonSelectionListeners.add(listener);
	}

	public void removeButtonSelectionListener(SelectionListener listener) {
		buttonSelectionListeners.remove(listener);
	}

	private void onReturnKey(TraverseEvent event) {
		if (focus == null)
			return;

		// Return on a button fires the button listeners and return on a selected icon fires the
		// open listeners; on an unselected icon it does nothing.
		if (focus.getStatus() == 0) { // status 0: button
			Event e = new Event();
			e.character = event.character;
			e.data = event.data;
			e.detail = event.detail;
			e.display = event.display;
			e.keyCode = event.keyCode;
			e.stateMask = event.stateMask;
			e.time = event.time;
			e.widget = this;
			e.item = focus;
			SelectionEvent sEvent = new SelectionEvent(e);
			notifyButtonSelectionListeners(sEvent);
		} else if (focus.getSelection() == true) {
			Event e = new Event();
			e.character = event.character;
			e.data = event.data;
			e.detail = event.detail;
			e.display = event.display;
			e.keyCode = event.keyCode;
			e.stateMask = event.stateMask;
			e.time = event.time;
			e.widget = this;
			e.item = focus;
			SelectionEvent sEvent = new SelectionEvent(e);
			notifyItemOpenListeners(sEvent);
		}
	}

	private void notifyItemOpenListeners(SelectionEvent event) {
		fireWidgetSelected(iconOpenListeners, event);
	}

	public void addIconOpenListener(SelectionListener listener) {
		iconOpenListeners.add(listener);
	}

	public void removeIconOpenListener(SelectionListener listener) {
		iconOpenListeners.remove(listener);
	}

	/**
	 * Add selection listener to connect LabeledIconItems.
	 * 
	 * @param listener
	 */
	public void addIconSelectionListener(SelectionListener listener) {
		iconSelectionListeners.add(listener);
	}

	public void removeIconSelectionListener(SelectionListener listener) {
		iconSelectionListeners.remove(listener);
	}

	private void notifyIconSelectionListeners(SelectionEvent event) {
		Iterator itr = iconSelectionListeners.iterator();
		while (itr.hasNext()) {
			SelectionListener listener = (SelectionListener) itr.next();
			listener.widgetSelected(event);
		}
	}

	private void notifyIconSelectionListeners(MouseEvent event) {
		Event e = new Event();
		e.button = event.button;
		e.data = event.data;
		e.display = event.display;
		e.widget = this;
		e.item = focus;
		e.stateMask = event.stateMask;
		e.time = event.time;
		e.x = event.x;
		e.y = event.y;

		SelectionEvent sEvent = new SelectionEvent(e);
		notifyIconSelectionListeners(sEvent);
	}

	private void notifyIconSelectionListeners(TraverseEvent event) {
		Event e = new Event();
		e.character = event.character;
		e.data = event.data;
		e.detail = event.detail;
		e.display = event.display;
		// The doit flag of the traverse event is copied into the selection event.
		e.doit = event.doit;
		e.widget = this;
		e.item = focus;
		e.keyCode = event.keyCode;
		e.stateMask = event.stateMask;
		e.time = event.time;
		SelectionEvent sEvent = new SelectionEvent(e);
		notifyIconSelectionListeners(sEvent);
	}

	/**
	 * Sets layout suppression mode.
	 * 
	 * @param suppress
	 */
	public void setSuppressLayout(boolean suppress) {
		suppressLayout = suppress;
		// Turning suppression off applies one pending layout, unless the tray is already disposed.
		if ( !suppress && !isDisposed() )
			doLayout();
	}

	/*
	 * The receiver also counts as focused when its content composite or any of its items has the focus.
	 */
	public boolean isFocusControl() {
		// The tray also counts as focused when its content composite or one of its items has
		// focus.
		if (super.isFocusControl() || getComposite().isFocusControl())
			return true;
		
		for ( int i = items.size()-1; i >= 0; i-- ){
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			if ( item.isFocusControl() )
				return true;
		}
		
		return false;
	}

	/**
	 * Sets the item popup menu to this icon tray.
	 * 
	 * @param itemMenu
	 */
	public void setItemMenu(Menu itemMenu) {
		// The tray owns its item menu: the previous menu is disposed here, and the current one is
		// disposed when the tray is disposed.
		if ( this.itemMenu != null ){
			this.itemMenu.dispose();
		}
		
		this.itemMenu = itemMenu;

		for ( int i = 0; i < items.size(); i++) {
			LabeledIconItem item = (LabeledIconItem) items.get(i);
			item.setMenu(itemMenu);
			CocoaMenuDetectSuppressor.install(item);
		}
		
	}

}
