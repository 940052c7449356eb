/*
 * Builds the search UI: a labelled search box, an optional select-all-matches button wired to the
 * doSelectAllMatchedItems action, and Find Next/Previous menu items bound to F3 and Shift+F3. The
 * box searches only once typing pauses. Every edit stamps the time and schedules a task 350 ms
 * later. A task searches only if its stamp is still the latest, so a burst of typing triggers one
 * search through Findable.findItem.
 */
package obbebex.swt;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class FindUtils {
	private static final MessageMap msg = MessageMap.getMessageMap();

	/**
	 * lastModified is the state shared between modifyText, which writes it, and each LazyTask,
	 * which reads it; both run on the SWT UI thread.
	 */
	private static final class ModificationDetector implements ModifyListener{
		private final Findable findable;
		private final Text text;
		private long lastModified;
		ModificationDetector(Findable findable, Text text){
			this.findable = findable;
			this.text = text;
		}

		public void modifyText(ModifyEvent e) {
			lastModified = System.currentTimeMillis();
			Display display = Display.getDefault();
			// 最後の入力から350ms経過した時点でのみ検索する
			display.timerExec(350, new LazyTask(lastModified));
		}

		private final class LazyTask implements Runnable{
			private final long createdTime;

			public LazyTask(long createdTime) {
				this.createdTime = createdTime;
			}

			public void run() {
				// Example: edits at t=1000 and t=1200 schedule tasks stamped 1000 and 1200. The
				// first fires at 1350, sees 1200 and quits, so only the second searches.
				if(lastModified != createdTime){
					return;
				}
				// The box can be disposed before the timer fires, for instance when its window
				// closes within 350 ms.
				if(!text.isDisposed()){
					String search = text.getText();
					findable.findItem(search, 0, false); //初回検索
				}
			}

		}

	}

	/**
	 * Adds the label, the box and, if requested, the button to parent in that order; only the box
	 * gets GridData, filling and grabbing spare width.
	 */
	public static Text createSearchBox(Composite parent, ListenerDelegate actions, boolean createButton, Findable findable){
		Label label = new Label(parent, SWT.HORIZONTAL);
		label.setText(msg.get("FindUtils.find.label")); //$NON-NLS-1$

		Text text = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = GridData.CENTER;
		text.setLayoutData(gd);

		text.addModifyListener(new ModificationDetector(findable, text));

		if(createButton){
			Button button = new Button(parent, SWT.PUSH);
			button.setText(msg.get("FindUtils.select.label")); //$NON-NLS-1$
			actions.registerAndAddListener(button, "doSelectAllMatchedItems"); //$NON-NLS-1$
		}

		return text;
	}

	/**
	 * MOD2 is Shift in SWT, which matches the accelerator text shown for Find Previous.
	 */
	public static void createMenu(Menu menuEdit, ListenerDelegate actions){
		//検索系
		SWTMenuUtils.addMenuItem(menuEdit, msg.get("FindUtils.findNext.label"), "F3", SWT.F3, null, actions, "doFindNext"); //$NON-NLS-1$
		SWTMenuUtils.addMenuItem(menuEdit, msg.get("FindUtils.findPrevious.label"), "Shift+F3", SWT.MOD2|SWT.F3, null, actions, "doFindPrevious"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
