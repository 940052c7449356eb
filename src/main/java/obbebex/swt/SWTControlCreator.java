/*
 * Builds SWT settings widgets on a parent Composite, each bound to keys in a java.util.Properties
 * object. Every inner control class implements CollectableControl: its constructor creates the
 * widgets and loads the initial value from the properties. The creator keeps a list of them in
 * creation order, so checkProperties validates them one by one and saveProperties writes each
 * widget's state back. setParent and setProperties must come before any create method, because
 * every constructor reads the parent and prop fields. Labels and separators are drawn but never
 * registered, since they hold no value.
 */
package obbebex.swt;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import obbebex.CollectableControl;
import obbebex.ControlChecker;
import obbebex.ControlCreator;

public class SWTControlCreator implements ControlCreator {

	/**
	 * Shared lookup for visible texts such as button captions, group titles and error messages,
	 * resolved by key.
	 */
	private static final MessageMap mm = MessageMap.getMessageMap();
	private Composite parent;
	private Properties prop;
	/**
	 * -1 equals SWT.DEFAULT, which means no width hint; only LabelText reads this, and only when
	 * it is constructed.
	 */
	private int widthHint = -1;
	/**
	 * Raw list of CollectableControl in creation order; that order decides which failing control
	 * checkProperties reports first.
	 */
	private ArrayList controls;

	/**
	 * Leaves parent unset, so setParent must be called before any widget is created.
	 */
	SWTControlCreator(Properties properties) {
		this.controls = new ArrayList();
		this.prop = properties;
	}

	/**
	 * Writes every registered control's current widget state into prop without validating first;
	 * callers run checkProperties beforehand if invalid input must not be stored.
	 */
	void saveProperties() { 
		Iterator itr = this.controls.iterator();
		while (itr.hasNext()) {
			CollectableControl control = (CollectableControl) itr.next();
			control.saveProperty();
		}
	}

	/**
	 * Stops at the first control whose checkValue fails and returns it, so the caller can show its
	 * getReason and call its setFocus; returns null when every control passes or none are
	 * registered.
	 */
	CollectableControl checkProperties() {
		Iterator itr = this.controls.iterator();
		while (itr.hasNext()) {
			CollectableControl control = (CollectableControl) itr.next();
			if (!control.checkValue()) {
				return control;
			}
		}
		return null;
	}

	/**
	 * Controls look up SWTControlCreator.this.prop when they save, so replacing it here also
	 * redirects later saves of controls that already exist.
	 */
	void setProperties(Properties p) {
		this.prop = p;
	}

	/**
	 * Affects only widgets created after this call; existing widgets stay where they were built.
	 */
	void setParent(Composite parent) {
		this.parent = parent;
	}

	/**
	 * Only drops the references so later checks and saves skip the old controls; no widget is
	 * disposed here.
	 */
	void releaseControls() {
		this.controls = new ArrayList();
	}

	/**
	 * Must be set before createLabel to take effect, because LabelText copies it into its layout
	 * data at construction.
	 */
	void setWidthHint(int x) {
		this.widthHint = x;
	}

	/**
	 * colspan makes the cell span two grid columns; fill stretches it across the width available.
	 * For example, (true, false) gives a full-row cell at natural width, and (false, true) gives a
	 * one-column cell that grows.
	 */
	private GridData createLayoutData(boolean colspan, boolean fill) {
		GridData data = new GridData();
		if (colspan) {
			data.horizontalSpan = 2;
		}
		if (fill) {
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
		}
		return data;
	}

	/**
	 * With snapToGrid the label and control go straight into the parent, one grid cell each.
	 * Otherwise they share a new row Composite spanning two columns, with all margins zero and
	 * children centred vertically, so they sit side by side at natural width.
	 */
	private Composite determineParent(boolean snapToGrid) {
		if (snapToGrid) {
			return this.parent;
		}
		else {
			Composite myParent = new Composite(this.parent, SWT.NONE);
			myParent.setLayoutData(createLayoutData(true, false));
			RowLayout layout = new RowLayout(SWT.HORIZONTAL);
			layout.marginBottom = 0;
			layout.marginTop = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.center = true;
			myParent.setLayout(layout);
			return myParent;
		}
	}

	/**
	 * Boolean setting shown as one check button across both columns; it accepts any state and
	 * ignores checkers.
	 */
	private class CheckBox implements CollectableControl {

		String property;
		Button checkBox;

		CheckBox(String property, String label, boolean defaultValue) {
			this.property = property;
			this.checkBox = new Button(SWTControlCreator.this.parent, SWT.CHECK);
			this.checkBox.setText(label);
			// Falls back to defaultValue when the property is absent.
			boolean value = PropertiesUtils.getBoolean(SWTControlCreator.this.prop, property, defaultValue);
			this.checkBox.setSelection(value);
			this.checkBox.setLayoutData(createLayoutData(true, false));
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
			PropertiesUtils.setBoolean(SWTControlCreator.this.prop, this.property, this.checkBox.getSelection());
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			this.checkBox.forceFocus();
		}

		public void setToolTipText(String text) {
			this.checkBox.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Single-choice setting: values[i] is the caption shown and propertyValues[i] is what gets
	 * stored, so both arrays are read at the same index and propertyValues must be at least as
	 * long as values.
	 */
	private class Radio implements CollectableControl {

		private String property;
		private String[] propertyValues;
		private Button[] radio;
		private Group group;

		Radio(String property, String label, String[] values, String[] propertyValues, String defaultValue) {
			this.property = property;
			this.propertyValues = propertyValues;

			this.group = new Group(SWTControlCreator.this.parent, SWT.SHADOW_ETCHED_IN);
			this.group.setText(label);
			this.group.setLayoutData(createLayoutData(true, false));
			this.group.setLayout(new FillLayout(SWT.VERTICAL));

			// Uses the stored value, else defaultValue; when neither matches any entry in
			// propertyValues, no button starts selected.
			String selectedValue = SWTControlCreator.this.prop.getProperty(property, defaultValue);
			this.radio = new Button[values.length];
			for (int i = 0; i < values.length; i++) {
				this.radio[i] = new Button(this.group, SWT.RADIO);
				this.radio[i].setText(values[i]);
				if (selectedValue != null) {
					// Example: with propertyValues {"a", "b"} and stored "b", only radio[1] is
					// selected.
					if (propertyValues[i].equals(selectedValue)) {
						this.radio[i].setSelection(true);
					}
				}
			}
		}

		public boolean checkValue() { 
			return true;
		}

		/**
		 * When no button is selected the property keeps its previous value instead of being
		 * cleared.
		 */
		public void saveProperty() { 
			int selected = getSelection();
			if (selected == -1) { 
				return;
			}
			SWTControlCreator.this.prop.setProperty(this.property, this.propertyValues[selected]);
		}

		public void setChecker(ControlChecker checker) {
		}

		/**
		 * Focuses the selected button, or the first button when none is selected.
		 */
		public void setFocus() {
			int selected = getSelection();
			if (selected == -1) {
				this.radio[0].forceFocus();
			} else {
				this.radio[selected].forceFocus();
			}
		}

		public void setToolTipText(String text) {
			this.group.setToolTipText(text);
		}

		/**
		 * Linear scan that returns the index of the first selected button, or -1.
		 */
		private int getSelection() {
			for (int i = 0; i < this.radio.length; i++) {
				if (this.radio[i].getSelection()) {
					return i;
				}
			}
			return -1;
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Read-only drop-down with the same caption-to-value mapping as Radio.
	 */
	private class ComboBox implements CollectableControl {

		private String property;
		private String[] propertyValues;
		private Combo combo;
		private Label label;

		ComboBox(String property, String label, String[] values, String[] propertyValues, String defaultValue, boolean snapToGrid) {
			this.property = property;
			this.propertyValues = propertyValues;

			// The create method passes its compact flag here as snapToGrid, which decides between
			// separate grid cells and a shared row.
			Composite myParent = determineParent(snapToGrid);

			this.label = new Label(myParent, SWT.NONE);
			this.label.setText(label);
			this.combo = new Combo(myParent, SWT.READ_ONLY);
			String selectedValue = SWTControlCreator.this.prop.getProperty(property, defaultValue);
			for (int i = 0; i < values.length; i++) {
				this.combo.add(values[i]);
				if (selectedValue != null) {
					// Items are added in array order, so the combo index equals the array index
					// used by saveProperty.
					if (selectedValue.equals(propertyValues[i])) {
						this.combo.select(i);
					}
				}
			}
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
			// -1 means nothing is selected; the property is then left untouched.
			int index = this.combo.getSelectionIndex();
			if (index == -1) {
				return;
			}
			SWTControlCreator.this.prop.setProperty(this.property, this.propertyValues[index]);
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			this.combo.forceFocus();
		}

		/**
		 * The tooltip goes on the label, not on the combo.
		 */
		public void setToolTipText(String text) {
			this.label.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Single-line text setting; an optional ControlChecker validates the whole text in checkValue
	 * and, at frequency 1, every keystroke too.
	 */
	private class TextBox implements CollectableControl {

		String property;
		Text text;
		Label label;
		ControlChecker checker;

		TextBox(String property, String label, String defaultText, boolean compact) {
			this.property = property;
			this.label = new Label(SWTControlCreator.this.parent, SWT.NONE);
			this.label.setText(label);
			// Not compact: the label takes a full row and the text a full-width row below it.
			// Compact: label and text share one row, with the text filling the second column.
			if (!compact) {
				this.label.setLayoutData(createLayoutData(true, false));
			}

			this.text = new Text(SWTControlCreator.this.parent, SWT.BORDER | SWT.SINGLE);
			this.text.setText(SWTControlCreator.this.prop.getProperty(property, defaultText));
			this.text.setLayoutData(createLayoutData(!compact, true));
		}

		/**
		 * Without a checker any text is valid; otherwise the checker judges the complete current
		 * text.
		 */
		public boolean checkValue() { 
			if (this.checker == null) {
				return true;
			}
			return this.checker.checkValue(this.text.getText());
		}

		public void saveProperty() { 
			SWTControlCreator.this.prop.setProperty(this.property, this.text.getText());
		}

		public void setChecker(ControlChecker checker) {
			// A null checker is ignored and leaves any earlier checker in place.
			if (checker == null) {
				return;
			}
			this.checker = checker;
			// only checkers with frequency 1 verify every keystroke
			if (checker.getFrequency() != 1) {
				return;
			}

			// Rebuilds the text as it would look after the edit and vetoes the edit when the
			// checker rejects the result.
			this.text.addVerifyListener(new VerifyListener() {

				public void verifyText(VerifyEvent event) {
					// Codes 8 and 127 are backspace and delete; deletions always pass, so a text
					// the checker would refuse can still arise and is caught only by checkValue.
					if ((event.keyCode == 8) || (event.keyCode == 127)) { 
						return;
					}
					// The typed character is screened by checkType before the full text is built.
					event.doit = TextBox.this.checker.checkType(event.character);
					if (!event.doit) {
						return;
					}
					Text text = TextBox.this.text;
					StringBuffer cur = new StringBuffer(text.getText());
					// The selected range is replaced by the typed character. Example: text "1234",
					// selection (1, 3), typing '9' gives "14", then "194", which goes to
					// checker.checkValue.
					Point selection = text.getSelection(); 
					cur.delete(selection.x, selection.y);   
					cur.insert(selection.x, event.character);
					event.doit = TextBox.this.checker.checkValue(cur.toString());
				}
			});
		}

		public void setFocus() {
			this.text.forceFocus();
		}

		public void setToolTipText(String text) {
			this.label.setToolTipText(text);
		}

		/**
		 * Gives the reason reported by the checker, so it is meaningful only after checkValue has
		 * returned false.
		 */
		public String getReason() {
			return this.checker.getReason();
		}

	}

	/**
	 * Integer setting with bounds and a step, laid out by determineParent like ComboBox.
	 */
	private class SpinnerBox implements CollectableControl {

		private Spinner spinner;
		private String property;
		private Label label;

		public SpinnerBox(String property, String label, int defaultValue, boolean snapToGrid, int min, int max, int increment) {
			this.property = property;
			Composite myParent = determineParent(snapToGrid);
			this.label = new Label(myParent, SWT.NONE);
			this.label.setText(label);
			this.spinner = new Spinner(myParent, SWT.BORDER);
			this.spinner.setMinimum(min);
			this.spinner.setMaximum(max);
			this.spinner.setIncrement(increment);
			// Reads the stored int, falling back to defaultValue.
			int value = PropertiesUtils.getInt(SWTControlCreator.this.prop, property, defaultValue);
			this.spinner.setSelection(value);
		}

		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			// Returns "" rather than null; checkValue never fails, so no caller needs the reason.
			return "";
		}

		public void saveProperty() {
			// Stored as a decimal string.
			String val = Integer.toString(this.spinner.getSelection());
			SWTControlCreator.this.prop.setProperty(this.property, val);
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			// Uses setFocus, unlike the forceFocus used by most other controls here.
			this.spinner.setFocus();
		}

		public void setToolTipText(String text) {
			this.label.setToolTipText(text);
		}

	}

	/**
	 * Password setting edited through a push button that opens an SWTPasswordChangeDialog; the
	 * dialog, not a widget, holds the current value.
	 */
	private class PasswordBox extends SelectionAdapter implements CollectableControl {

		private String property;
		private Button button;
		private SWTPasswordChangeDialog dialog;

		public PasswordBox(String property, String buttonLabel, String dialogTitle) {
			this.property = property;
			this.button = new Button(SWTControlCreator.this.parent, SWT.PUSH);
			this.button.setText(buttonLabel);
			this.button.setLayoutData(createLayoutData(true, false));
			// The dialog is built once, on the parent's shell, and prefilled with the stored
			// password, or "" when none is stored.
			this.dialog = new SWTPasswordChangeDialog(SWTControlCreator.this.parent.getShell(), dialogTitle);
			String storedPassword = SWTControlCreator.this.prop.getProperty(this.property, "");
			this.dialog.setPassword(storedPassword);
			this.button.addSelectionListener(this);
		}

		public void widgetSelected(SelectionEvent e) {
			// Only opens the dialog; the value it ends up holding is read later by saveProperty.
			this.dialog.open();
		}

		public void saveProperty() {
			// Whatever the dialog holds is written back, even when the button was never pressed.
			String storedPassword = this.dialog.getPassword();
			SWTControlCreator.this.prop.setProperty(this.property, storedPassword);
		}

		public void setChecker(ControlChecker checker) {
		}

		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			return null;
		}

		public void setFocus() {
			this.button.forceFocus();
		}

		public void setToolTipText(String text) {
			this.button.setToolTipText(text);
		}

	}

	/**
	 * Path setting: a label on one row, then a row with a text field and a select button that
	 * opens a file or a directory dialog, depending on the file flag.
	 */
	private class FileDirectorySelector extends SelectionAdapter implements CollectableControl {

		private String property;
		private Text fileText;
		private Label labelText;
		private Button button;
		private final boolean file;
		private final String path;
		private final String[] filterNames;
		private final String[] filterExtentions;

		FileDirectorySelector(String property, String label, String defaultValue, String initialPath, boolean editable, boolean file, String[] filterNames, String[] filterExtentions) {
			this.property = property;
			this.path = initialPath;
			this.file = file;
			this.filterNames = filterNames;
			this.filterExtentions = filterExtentions;

			this.labelText = new Label(SWTControlCreator.this.parent, SWT.NONE);
			this.labelText.setText(label);
			this.labelText.setLayoutData(createLayoutData(true, false));
			Composite composite = new Composite(SWTControlCreator.this.parent, SWT.NONE);
			GridData compositeData = createLayoutData(true, true);
			// A 100-pixel hint keeps a long path from widening the grid column, while the fill
			// setting still lets the row stretch to the width available.
			compositeData.widthHint = 100;
			composite.setLayoutData(compositeData);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.numColumns = 2;
			composite.setLayout(layout);
			this.fileText = new Text(composite, SWT.BORDER | SWT.SINGLE);
			this.fileText.setText(SWTControlCreator.this.prop.getProperty(property, defaultValue));
			this.fileText.setLayoutData(createLayoutData(false, true));
			// When not editable, the text can only change through the dialog.
			this.fileText.setEditable(editable);
			this.button = new Button(composite, SWT.PUSH);
			this.button.setText(mm.get("SWTControlCreator.select")); 
			this.button.addSelectionListener(this);
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
			SWTControlCreator.this.prop.setProperty(this.property, this.fileText.getText());
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			this.button.forceFocus();
		}

		public void setToolTipText(String text) {
			this.labelText.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

		/**
		 * File mode opens in initialPath and applies any filters; directory mode opens in the
		 * current text, else in initialPath. A cancelled dialog returns null and leaves the text
		 * unchanged.
		 */
		public void widgetSelected(SelectionEvent e) {
			String result;
			if (this.file) {
				FileDialog dialog = new FileDialog(SWTControlCreator.this.parent.getShell(), SWT.SHEET | SWT.OPEN);
				if (this.path != null) {
					dialog.setFilterPath(this.path);
				}
				if (this.filterNames != null) {
					dialog.setFilterNames(this.filterNames);
				}
				if (this.filterExtentions != null) {
					dialog.setFilterExtensions(this.filterExtentions);
				}
				result = dialog.open();
			} else {
				DirectoryDialog dialog = new DirectoryDialog(SWTControlCreator.this.parent.getShell());
				String text = this.fileText.getText();
				// The path already typed or picked takes precedence over initialPath.
				if (text != null && text.length() > 0) {
					dialog.setFilterPath(text);
				} else if (this.path != null) {
					dialog.setFilterPath(this.path);
				}
				// The label text is reused as the dialog's message.
				dialog.setMessage(this.labelText.getText());
				result = dialog.open();
			}
			if (result != null) {
				this.fileText.setText(result);
			}
		}
	}

	/**
	 * Static wrapping text across both columns; it has no value, so its interface methods do
	 * nothing.
	 */
	private class LabelText implements CollectableControl {

		LabelText(String text) {
			Label label = new Label(SWTControlCreator.this.parent, SWT.WRAP);
			label.setText(text);
			GridData data = createLayoutData(true, true);
			// A set hint gives the wrapping label a width to wrap at; without one it keeps its
			// natural width.
			if (widthHint != SWT.DEFAULT) {
				data.widthHint = widthHint;
			}
			label.setLayoutData(data);
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Horizontal line spanning both columns; it has no value and is never registered.
	 */
	private class Separator implements CollectableControl {

		Separator() {
			Label label = new Label(SWTControlCreator.this.parent, SWT.HORIZONTAL | SWT.SEPARATOR);
			label.setLayoutData(createLayoutData(true, true));
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Editor for broadcast addresses in a three-column group. It has an optional pair of radio
	 * buttons (application setting or specify below), checkboxes for limited and directed
	 * broadcast, a text field, a ">" button that moves the text into a list, and a "<" button that
	 * moves it back. The list is stored as one comma-separated string.
	 */
	private class BroadcastGroup implements CollectableControl {

		private String radioProperty;
		private String listProperty;
		private Text textBroadcast;
		private List list;
		private Button[] buttons;
		private Button limitedBrCheckBox;
		private Button directedBrCheckBox;
		private Button toList;
		private Button toText;

		/**
		 * True lets an entry carry a port and validates it with InetAddressUtils; false validates
		 * with InetAddress.getByName.
		 */
		private boolean allowPort;

		private final String limitedBrProperty;
		private final String directedBrProperty;

		/**
		 * Variant without radio buttons; allowPort stays false.
		 */
		BroadcastGroup(String listProperty, String limitedBrProperty, String directedBrProperty) {
			this.listProperty = listProperty;
			this.limitedBrProperty = limitedBrProperty;
			this.directedBrProperty = directedBrProperty;
			initWidgets();
		}

		BroadcastGroup(String radioProperty, String listProperty, boolean allowPort, String limitedBrProperty, String directedBrProperty) {
			this.listProperty = listProperty;
			this.radioProperty = radioProperty;
			this.allowPort = allowPort;
			this.limitedBrProperty = limitedBrProperty;
			this.directedBrProperty = directedBrProperty;
			initWidgets();
		}

		private void initWidgets() {
			// The group itself spans two columns of the outer grid.
			Group addrGroup  = new Group(parent, SWT.SHADOW_ETCHED_IN);
			addrGroup.setText(mm.get("SWTControlCreator.ba.broadcastAddress"));
			GridData addrGroupData = new GridData(GridData.FILL_HORIZONTAL);
			addrGroupData.horizontalSpan = 2;
			addrGroup.setLayoutData(addrGroupData);
			GridLayout addrLayout = new GridLayout();
			addrLayout.numColumns = 3;
			addrGroup.setLayout(addrLayout);
			// The radio pair exists only when a radio property was given; each button takes a
			// whole row.
			if (this.radioProperty != null) {
				this.buttons = new Button[2];
				this.buttons[0] = new Button(addrGroup, SWT.RADIO);
				this.buttons[0].setText(mm.get("SWTControlCreator.ba.useApplicationSetting"));
				this.buttons[1] = new Button(addrGroup, SWT.RADIO);
				this.buttons[1].setText(mm.get("SWTControlCreator.ba.specifyBelow"));
				for (int i = 0; i < this.buttons.length; i++) {
					horizontalSpan3(this.buttons[i]);
				}
			}
			this.limitedBrCheckBox = new Button(addrGroup, SWT.CHECK);
			this.limitedBrCheckBox.setText(mm.get("SWTControlCreator.ba.limitedBroadcast"));
			// Limited broadcast defaults to checked and directed broadcast to unchecked when their
			// keys are absent.
			this.limitedBrCheckBox.setSelection(PropertiesUtils.getBoolean(prop, this.limitedBrProperty, true));
			horizontalSpan3(this.limitedBrCheckBox);

			this.directedBrCheckBox = new Button(addrGroup, SWT.CHECK);
			this.directedBrCheckBox.setText(mm.get("SWTControlCreator.ba.directedBroadcast"));
			this.directedBrCheckBox.setSelection(PropertiesUtils.getBoolean(prop, this.directedBrProperty, false));
			horizontalSpan3(this.directedBrCheckBox);

			this.textBroadcast = new Text(addrGroup, SWT.BORDER | SWT.SINGLE);
			// Row one: text field in column one, ">" in column two, and the list in column three
			// spanning three rows.
			GridData textData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);

			this.textBroadcast.setLayoutData(textData);
			this.toList = new Button(addrGroup, SWT.PUSH);
			this.toList.setText(">");
			this.toList.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent arg0) {
					String input = textBroadcast.getText();
					// An empty field is ignored without any error.
					if (input.length() == 0) {
						return;
					}
					if (allowPort) {
						// Port 0 is the default when the input has no port; a null result means
						// the input could not be parsed.
						if (InetAddressUtils.toInetSocketAddress(input, 0) == null) {
							showError();
							return;
						}
					} else {
						try {
							// Accepts literal addresses as well as host names that resolve, and
							// waits for any name lookup to finish.
							InetAddress.getByName(input);
						} catch (UnknownHostException e) {
							showError();
							return;
						}

					}
					// No duplicate check: the same address can be added more than once.
					list.add(input);
					textBroadcast.setText("");
					textBroadcast.setFocus();
				}

				// Shows the error on the parent's shell and puts focus back on the field so the
				// input can be corrected.
				private void showError() {
					String msg = mm.get("SWTControlCreator.ba.couldNotConvertToIPAddress");
					SWTUtils.showError(SWTControlCreator.this.parent.getShell(), msg);
					textBroadcast.setFocus();
				}
			});

			this.list = new List(addrGroup, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE) ;
			GridData listData = new GridData() ;
			listData.verticalSpan = 3;
			// Sized to show six items.
			listData.heightHint = list.getItemHeight() * 6 ;
			listData.grabExcessHorizontalSpace = true;
			listData.horizontalAlignment = GridData.FILL;
			listData.verticalAlignment = GridData.FILL;
			list.setLayoutData(listData);
			// Loads the stored comma-separated entries, skipping empty ones.
			String broadcast = prop.getProperty(listProperty, "");
			String[] addrs = Tool.split(broadcast, ',', 0);
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i].length() == 0) {
					continue;
				}
				if (addrs[i].equals("255.255.255.255")) {
					continue;
				}
				list.add(addrs[i]);
			}
			// Row two: example label, then "<"; row three: the explanation label. Both rows sit
			// beside the list, which spans three rows.
			Label example = new Label(addrGroup, SWT.NONE);
			example.setText(mm.get("SWTControlCreator.ba.example"));
			this.toText = new Button(addrGroup, SWT.PUSH);
			this.toText.setText("<");
			this.toText.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent arg0) {
					int index = list.getSelectionIndex();
					// Nothing selected gives -1 and does nothing; otherwise the item is removed
					// and replaces whatever the field held, so it can be edited and added again.
					if (index < 0) { 
						return;
					}
					String item = list.getItem(index);
					list.remove(index);
					textBroadcast.setText(item);
					textBroadcast.setFocus();
				}
			});
			Label explanation = new Label(addrGroup, SWT.WRAP);
			explanation.setText(mm.get("SWTControlCreator.ba.explanation"));
			GridData explanationData = new GridData();
			// The 90-pixel hint makes the explanation wrap into the narrow first column.
			explanationData.widthHint = 90;
			explanation.setLayoutData(explanationData);
			if (this.radioProperty != null) { 
				// A stored true, which is also the default, selects the application setting and
				// disables the editor widgets; false selects "specify below" and leaves them
				// enabled.
				if (!PropertiesUtils.getBoolean(prop, this.radioProperty, true)) {
					this.buttons[1].setSelection(true);
				}
				else {
					this.buttons[0].setSelection(true);
					setEnable(false);
				}
				// One listener on both buttons re-derives the enabled state from the second button
				// whenever either one changes.
				ButtonSelected listener = new ButtonSelected();
				this.buttons[0].addListener(SWT.Selection, listener);
				this.buttons[1].addListener(SWT.Selection, listener);
			}
		}

		private void horizontalSpan3(Control ctrl) {
			GridData data = new GridData();
			data.horizontalSpan = 3;
			ctrl.setLayoutData(data);
		}

		private class ButtonSelected implements Listener {

			public void handleEvent(Event event) {
				setEnable(buttons[1].getSelection());
			}
		}

		/**
		 * Only the editor widgets toggle; the radio buttons always stay enabled.
		 */
		private void setEnable(boolean enable) {
			this.textBroadcast.setEnabled(enable);
			this.list.setEnabled(enable);
			this.toList.setEnabled(enable);
			this.toText.setEnabled(enable);
			this.limitedBrCheckBox.setEnabled(enable);
			this.directedBrCheckBox.setEnabled(enable);
		}

		public boolean checkValue() {
			return true;
		}

		/**
		 * The radio choice is stored as "1" for the application setting and "0" otherwise; the
		 * list is joined with commas and no trailing comma. Example: ["a", "b"] gives "a,b", and
		 * an empty list gives "".
		 */
		public void saveProperty() { 
			if (this.radioProperty != null) {
				if (buttons[0].getSelection()) {
					prop.setProperty(this.radioProperty, "1");
				} else {
					prop.setProperty(this.radioProperty, "0");
				}
			}
			PropertiesUtils.setBoolean(prop, this.limitedBrProperty, this.limitedBrCheckBox.getSelection());
			PropertiesUtils.setBoolean(prop, this.directedBrProperty, this.directedBrCheckBox.getSelection());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < list.getItemCount(); i++) {
				sb.append(list.getItem(i));
				if (i + 1 < list.getItemCount()) {
					sb.append(",");
				}
			}
			prop.setProperty(this.listProperty, sb.toString());
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			// Focuses the text field unless the application-setting button is selected, because
			// the field is disabled in that state.
			if (radioProperty == null || !buttons[0].getSelection()) { 
				textBroadcast.forceFocus();
			}
			else {
				buttons[0].forceFocus();
			}
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}

	}

	/**
	 * Width and height setting as two spinners in a four-column group, so both fit on one row;
	 * each maximum is the display's client-area size.
	 */
	private class Square implements CollectableControl {

		private String widthProperty, heightProperty;
		private Spinner widthSpinner;
		private Spinner heightSpinner;

		Square(String widthProperty, int widthDefault, String heightProperty, int heightDefault, String label) {
			this.widthProperty = widthProperty;
			this.heightProperty = heightProperty;
			Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
			group.setLayoutData(createLayoutData(true, false));
			group.setText(label);
			GridLayout layout = new GridLayout();
			layout.numColumns = 4;
			group.setLayout(layout);
			// The client area is read once, when the control is built, to bound both spinners.
			Rectangle rect =  Display.getDefault().getClientArea();

			this.widthSpinner = createSpinner(group, mm.get("SWTControlCreator.square.width"));  
			this.widthSpinner.setMinimum(0);
			this.widthSpinner.setMaximum(rect.width);
			// Arrow steps move by 50.
			this.widthSpinner.setIncrement(50);
			this.widthSpinner.setSelection(PropertiesUtils.getInt(SWTControlCreator.this.prop, widthProperty, widthDefault));

			this.heightSpinner = createSpinner(group, mm.get("SWTControlCreator.square.height")); 
			this.heightSpinner.setMinimum(0);
			this.heightSpinner.setMaximum(rect.height);
			this.heightSpinner.setIncrement(50);
			this.heightSpinner.setSelection(PropertiesUtils.getInt(SWTControlCreator.this.prop, heightProperty, heightDefault));
		}

		/**
		 * Adds a label and a spinner, taking two of the group's four columns.
		 */
		private Spinner createSpinner(Composite parent, String label) {
			Label aLabel = new Label(parent, SWT.NONE);
			aLabel.setText(label);
			Spinner spin = new Spinner(parent, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 50;
			spin.setLayoutData(data);
			return spin;
		}

		public boolean checkValue() {
			return true;  //no check
		}

		public String getReason() {
			return "";
		}

		public void saveProperty() {
			// Both values are stored as decimal strings under their own keys.
			SWTControlCreator.this.prop.setProperty(this.widthProperty, Integer.toString(this.widthSpinner.getSelection()));
			SWTControlCreator.this.prop.setProperty(this.heightProperty, Integer.toString(this.heightSpinner.getSelection()));
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			this.widthSpinner.forceFocus();
		}

		public void setToolTipText(String text) {
		}

	}

	/**
	 * Font setting stored under four keys derived from a prefix; for example, prefix "f" gives
	 * "f.name", "f.size", "f.style" and "f.locale". A null fontData means no font is set.
	 */
	private class FontSelector extends SelectionAdapter implements CollectableControl {

		private String fontNameProperty;
		private String fontSizeProperty;
		private String fontStyleProperty;
		private String fontLocaleProerty;
		private FontData fontData;
		private Label fontInfo;

		public FontSelector(String propertyPrefix, String label) {
			this.fontNameProperty = propertyPrefix + ".name";
			this.fontSizeProperty = propertyPrefix + ".size";
			this.fontStyleProperty = propertyPrefix + ".style";
			this.fontLocaleProerty = propertyPrefix + ".locale";

			// Must run before createWidgets, because updateFontInfo reads fontData to fill in the
			// label.
			restoreFontData();
			createWidgets(label);
		}

		private void createWidgets(String labelText) { 
			Label label = new Label(parent, SWT.NONE);
			label.setText(labelText);

			Composite composite = new Composite(parent, SWT.NONE);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.FILL;
			composite.setLayoutData(gridData);
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			composite.setLayout(layout);
			Button b = new Button(composite, SWT.PUSH);
			b.setText(mm.get("SWTControlCreator.font.select")); 
			b.addSelectionListener(this);

			this.fontInfo = new Label(composite, SWT.NONE);
			updateFontInfo();
		}

		public void widgetSelected(SelectionEvent e) {
			FontDialog dialog = new FontDialog(parent.getShell());
			if (fontData != null) {
				// Preselects the current font in the dialog when there is one.
				dialog.setFontList(new FontData[] { fontData });
			}
			FontData data = dialog.open();
			// Cancel returns null and keeps the previous font.
			if (data == null) { 
				return;
			}
			fontData = data;
			updateFontInfo();
		}

		private void updateFontInfo() {
			if (this.fontData == null) {
				this.fontInfo.setText(mm.get("SWTControlCreator.font.default"));
				return;
			}
			// Example: a font named "Serif" with height 10 shows "Serif, 10pt"; pack then resizes
			// the composite so the longer text fits.
			String info = fontData.getName() + ", " + fontData.getHeight() + "pt";
			this.fontInfo.setText(info);
			fontInfo.getParent().pack();
		}

		private void restoreFontData() {
			String name = SWTControlCreator.this.prop.getProperty(this.fontNameProperty);
			// Size defaults to 9 and style to 0 when the keys are absent.
			int size = PropertiesUtils.getInt(SWTControlCreator.this.prop, this.fontSizeProperty, 9);
			int style = PropertiesUtils.getInt(SWTControlCreator.this.prop, this.fontStyleProperty, 0);
			String locale  = SWTControlCreator.this.prop.getProperty(this.fontLocaleProerty);
			// A missing or empty name leaves fontData null, and then the size, style and locale
			// keys are ignored.
			if (name != null && name.length() > 0) {
				this.fontData = new FontData(name, size, style);
				this.fontData.setLocale(locale);
			}
		}

		public boolean checkValue() {
			return true;  
		}

		public String getReason() {
			return ""; //DUMMY
		}

		public void saveProperty() {
			// Removing all four keys makes the next load fall back to the default font text.
			if (this.fontData == null) {
				SWTControlCreator.this.prop.remove(this.fontNameProperty);
				SWTControlCreator.this.prop.remove(this.fontSizeProperty);
				SWTControlCreator.this.prop.remove(this.fontStyleProperty);
				SWTControlCreator.this.prop.remove(this.fontLocaleProerty);
			}
			else {
				SWTControlCreator.this.prop.setProperty(this.fontNameProperty, fontData.getName());
				SWTControlCreator.this.prop.setProperty(this.fontSizeProperty, Integer.toString(fontData.getHeight()));
				SWTControlCreator.this.prop.setProperty(this.fontStyleProperty, Integer.toString(fontData.getStyle()));
				SWTControlCreator.this.prop.setProperty(this.fontLocaleProerty, fontData.getLocale());
			}
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

	}

	/**
	 * Hotkey setting split into a modifier combo and a key text field. For example, "Ctrl+Shift+A"
	 * splits at the last '+' into the modifier "Ctrl + Shift", which matches a combo item, and the
	 * key "A".
	 */
	private class KeyCombinationSelector implements CollectableControl {

		private final String property;
		private Combo combo;
		private Text text;  
		private String reason;
		private Control control;

		public KeyCombinationSelector(String property, String defaultValue, String labelText) { 
			this.property = property;
			String value = prop.getProperty(property, defaultValue);

			// A value without '+' leaves both parts empty, so no combo item matches and the field
			// starts blank.
			int index = value.lastIndexOf('+');
			String modifier = "";
			String key = "";
			if (index != -1) { 
				modifier = value.substring(0, index);
				// The regex "\\+" matches a literal plus, turning "Ctrl+Shift" into "Ctrl + Shift"
				// to match the combo's spaced captions.
				modifier = modifier.replaceAll("\\+", " + "); 
				key = value.substring(index + 1);
			}

			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(createLayoutData(true, true));
			GridLayout layout = new GridLayout();
			layout.numColumns = 4;
			composite.setLayout(layout);
			Label label = new Label(composite, SWT.NONE);
			label.setText(labelText);
			label.setLayoutData(createLayoutData(false, true));
			this.combo = new Combo(composite, SWT.READ_ONLY);
			// The empty first item stands for no modifier; an item must match the converted
			// modifier exactly to be preselected.
			combo.add("");
			combo.add("Ctrl"); 
			combo.add("Shift"); 
			combo.add("Alt"); 
			combo.add("Win");
			combo.add("Ctrl + Shift"); 
			combo.add("Ctrl + Alt"); 
			combo.add("Ctrl + Win"); 
			combo.add("Shift + Alt"); 
			combo.add("Shift + Win");
			combo.add("Alt + Win"); 
			combo.add("Ctrl + Shift + Alt"); 
			combo.add("Ctrl + Shift + Win"); 
			combo.add("Ctrl + Alt + Win");
			combo.add("Shift + Alt + Win");
			combo.add("Ctrl + Shift + Alt + Win"); 

			int size = combo.getItemCount();
			for (int i = 0; i < size; i++) { 
				String v = combo.getItem(i);
				if (v.equals(modifier)) {
					combo.select(i);
					break;
				}
			}

			Label plus = new Label(composite, SWT.NONE);
			plus.setText(" + ");
			this.text = new Text(composite, SWT.BORDER);
			text.setText(key);
			// Four characters fit the longest accepted form, "0x" followed by two hex digits.
			text.setTextLimit(4);  
			GridData data = new GridData(50, -1);
			text.setLayoutData(data);

			// Widget that setFocus targets; it starts as the combo and checkValue points it at the
			// field that failed.
			this.control = this.combo;
		}

		/**
		 * Both parts must be set, or both empty. A key must be "0x" plus two hex digits, or one
		 * character from 0 to 9 or A to Z. Examples: "Ctrl" with "" fails, "" with "A" fails,
		 * "0x1G" fails to parse, "AB" fails, "a" fails, and "Ctrl" with "0x41" passes.
		 */
		public boolean checkValue() {
			String modifier = this.combo.getText();
			String key = this.text.getText();

			if (modifier.length() != 0 && key.length() == 0) {
				this.reason = mm.get("SWTControlCreator.hotkey.needKey"); 
				this.control = this.text;
				return false;
			}
			else if (modifier.length() == 0 && key.length() != 0) {
				this.reason = mm.get("SWTControlCreator.hotkey.needModifierKey"); 
				this.control = this.combo;
				return false;
			}
			else if (key.startsWith("0x") && key.length() == 4) { 
				try {
					// The parsed number is discarded; only the parse failure matters.
					@SuppressWarnings("unused")
                    int i = Integer.parseInt(key.substring(2), 16);
				} catch (NumberFormatException e) {
					this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.1"); 
					this.control = this.text;
					return false;
				}
			}
			else if (key.length() > 1) {
				this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.2"); 
				this.control = this.text;
				return false;
			}
			else if (key.length() == 1) {
				char c = key.charAt(0);
				if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z')) { //ok
				}
				else {
					this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.3"); 
					this.control = this.text;
					return false;
				}
			}
			return true;
		}

		public String getReason() {
			return this.reason;
		}

		public void saveProperty() { 
			String modifier = this.combo.getText();
			// Removing spaces turns "Ctrl + Shift" back into "Ctrl+Shift", so the stored value
			// becomes "Ctrl+Shift+A", the same form the constructor parses.
			modifier = modifier.replaceAll(" ", ""); 
			String key = this.text.getText();
			// An empty key removes the property instead of storing a bare modifier.
			if (key == null || key.length() == 0) {
				prop.remove(this.property);
			}
			else {
				prop.setProperty(this.property, modifier + '+' + key);
			}
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			// Focuses the field that failed the last checkValue, or the combo if no check has
			// failed yet.
			this.control.forceFocus();
		}

		public void setToolTipText(String text) {
		}

	}

	/**
	 * Every create method except createLabel and createSeparator registers its control, so
	 * checkProperties and saveProperties include it.
	 */
	public void createCheckBox(String property, String label, boolean defaultValue) {
		CheckBox cb = new CheckBox(property, label, defaultValue);
		this.controls.add(cb);
	}

	/**
	 * compact reaches ComboBox as snapToGrid: true puts label and combo in separate grid cells,
	 * false puts them in one shared row.
	 */
	public void createComboBox(String property, String label, String[] values, String[] propertyValues, String defaultValue, boolean compact) {
		ComboBox cb = new ComboBox(property, label, values, propertyValues, defaultValue, compact);
		this.controls.add(cb);
	}

	public void createDirectorySelector(String property, String label, String defaultValue, String initialPath, boolean editable, boolean useTextBoxPath) {
		// Directory mode: file is false and no filters are passed.
		FileDirectorySelector ds = new FileDirectorySelector(property, label, defaultValue, initialPath, editable, false, null, null);
		this.controls.add(ds);
	}

	public void createFileSelector(String property, String label, String defaultValue, String initialPath, String[] filterNames, String[] filterExtentions, boolean editable) {
		FileDirectorySelector fs = new FileDirectorySelector(property, label, defaultValue, initialPath, editable, true, filterNames, filterExtentions);
		this.controls.add(fs);
	}

	public void createLabel(String text) {
		// Built only for its widget; it is not registered because it stores nothing.
		new LabelText(text);
	}

	public void createRadioButton(String property, String label, String[] values, String[] propertyValues, String defaultValue) {
		Radio radio = new Radio(property, label, values, propertyValues, defaultValue);
		this.controls.add(radio);
	}

	public void createSeparator() {
		new Separator();
	}

	public void createText(String property, String label, String defaultText, boolean compact, ControlChecker checker) {
		TextBox tb = new TextBox(property, label, defaultText, compact);
		// The checker is attached after construction, because its verify listener needs the text
		// widget to exist.
		tb.setChecker(checker);
		this.controls.add(tb);
	}

	public void createPasswordBox(String property, String buttonLabel, String dialogTitle) {
		PasswordBox pb = new PasswordBox(property, buttonLabel, dialogTitle);
		this.controls.add(pb);
	}

	public void createSpinner(String property, String label, int defaultValue, boolean compact, int min, int max, int increment) {
		SpinnerBox spinner = new SpinnerBox(property, label, defaultValue, compact, min, max, increment);
		this.controls.add(spinner);
	}

	public void createBroadcastGroup(String listProperty, String limitedBrProperty, String directedBrProperty) {
		// No radio pair, and allowPort stays false, so entries must be plain addresses or host
		// names.
		BroadcastGroup bg = new BroadcastGroup(listProperty, limitedBrProperty, directedBrProperty);
		this.controls.add(bg);

	}

	public void createBroadcastGroup(String radioProperty, String listProperty, String limitedBrProperty, String directedBrProperty) {
		// Entries may include a port here, validated by InetAddressUtils.
		BroadcastGroup bg = new BroadcastGroup(radioProperty, listProperty, true, limitedBrProperty, directedBrProperty);
		this.controls.add(bg);
	}

	public void createSquare(String widthProperty, int widthDefault, String heightProperty, int heightDefault, String label) {
		Square s = new Square(widthProperty, widthDefault, heightProperty, heightDefault, label); 
		this.controls.add(s);
	}

	public void createFontDialogButton(String propertyPrefix, String label) {
		// The prefix produces the four font keys used by FontSelector.
		FontSelector selector = new FontSelector(propertyPrefix, label); 
		this.controls.add(selector);
	}

	public void createKeyCombinationSelector(String property, String defaultValue, String label) {
		KeyCombinationSelector selector = new KeyCombinationSelector(property, defaultValue, label);
		this.controls.add(selector);
	}

}
