/*
 * Shows the time left until targetTime as "MM:SS" in a label that fills this composite, refreshed
 * by a Display timer. start clears the stop flag and, on the UI thread, cancels any pending tick
 * and runs one at once. Each run reschedules itself for the rest of the current second until the
 * target passes, then notifies the countdown listener once. stop only sets a flag that the next
 * tick checks. setLabelFont can hand the font over so that it is disposed along with the label.
 */
package jp.selnolio.swt.widgets;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class CountdownLabel extends Composite implements Runnable, Listener {

	private final Label label;
	
	private long targetTime;
	private Display display;
	/**
	 * Starts true, so ticks do nothing until start() is called. start() also uses it to ignore
	 * calls while running.
	 */
	private boolean stop = true;
	/**
	 * Pads to two digits: 5 becomes "05", while 123 stays "123".
	 */
	private DecimalFormat format = new DecimalFormat("00");
	private Font font;
	private boolean ownsFont;
	private SelectionListener listener;
	
	public CountdownLabel(Composite parent, int style) {
		super(parent, SWT.NONE);
		display = parent.getDisplay();
		setLayout(new FillLayout());
		label = new Label(this, style);
		label.setText("00:00");
	}
	
	/**
	 * With dispose true this widget takes ownership of the font. A previously owned font is
	 * disposed when a different one replaces it.
	 */
	public void setLabelFont(Font font, final boolean dispose) {
		Font old = this.font;
		boolean ownedOld = ownsFont;
		this.font = font;
		ownsFont = dispose;
		label.setFont(font);
		if(ownedOld && old!=null && old!=font) {
			old.dispose();
		}
		if(dispose) {
			label.addListener(SWT.Dispose, this);
		}
	}
	
	/* (非 Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {
		switch(event.type) {
		case SWT.Dispose:
			// Only a font handed over with dispose true is freed.
			if(font!=null && ownsFont) {
				font.dispose();
			}
			break;
		}
		
	}

	public void setTargetTime(long targetTime) {
		this.targetTime = targetTime;
	}
	
	public void start() {
		if(!stop) {
			return;
		}
		stop = false;
		// syncExec runs the block on the UI thread and blocks the caller until it finishes.
		// Cancelling first keeps a single tick chain.
		display.syncExec(new Runnable() {
			public void run() {
				display.timerExec(-1, CountdownLabel.this);
				CountdownLabel.this.run();
			}
		});
	}
	
	public void stop() {
		stop = true;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if(stop) {
			return;
		}
		if(display.isDisposed() || label.isDisposed()) {
			return;
		}
		// Becomes zero or negative once the target time has passed.
		long remain = targetTime - System.currentTimeMillis();
		label.setText(format(remain));
		layout();
		// The time until the displayed second changes: remain 61,250 shows "01:01", and the next
		// tick runs 250 ms later, near 61,000.
		int next = (int) (remain%1000l);
		// At or past the target, the listener gets one selection event and no further tick is
		// scheduled. stop stays false, so start() returns early until stop() is called.
		if(remain<=0) {
			if(listener!=null) {
				Event event = new Event();
				event.widget = this;
				SelectionEvent ev = new SelectionEvent(event);
				ev.display = getDisplay();
				listener.widgetSelected(ev);
			}
		} else {
			display.timerExec(next, this);
		}
	}

	private String format(long time) {
		// For 125,400 ms this gives min 2 and sec 5, so "02:05". Minutes do not wrap: 3,600,000 ms
		// gives "60:00".
		long min = time / (60*1000);
		long sec = (time % (60*1000))/1000;
		return new StringBuffer(format.format(min)).append(':')
				.append(format.format(sec)).toString();
	}

	/**
	 * カウントダウン終了時に通知するリスナーを設定します。
	 * @param l リスナー
	 */
	public void setCountdownListener(SelectionListener l) {
		this.listener = l;
		
	}

}
