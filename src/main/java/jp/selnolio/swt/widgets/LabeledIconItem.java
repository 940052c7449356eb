/*
 * Hand-painted Canvas that acts either as a push button or as a selectable icon, each showing an
 * optional image to the left of one line of text. The item registers itself with its
 * LabeledIconTray on construction, and text or image changes ask the tray to lay out again. The
 * paint listener picks drawButton or drawIcon from isButton, and computeSize repeats the same
 * metrics so the painted content fits. MouseAction tracks press, pointer-inside and release state
 * and forwards presses, clicks, double clicks and drags to the tray. An optional progress bar set
 * by setProgress is drawn over the image's right edge.
 */
package jp.selnolio.swt.widgets;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;

/**
 * LabeledIconTrayと共に使うクラスです。
 * <p>
 * ボタンとアイコンの2つのスタイルをサポートします。
 */
public class LabeledIconItem extends Canvas {

	private static final Logger logger = Logger.getLogger(LabeledIconItem.class);
	
	public static final int BUTTON = 0;
	public static final int ICON = 1;
	/**
	 * Drawn, and measured by computeSize, whenever text is null.
	 */
	private static final String defaultText = "(n/a)";

	private LabeledIconTray tray;

	private int number;

	private boolean isButton;
	private boolean isSelected;
	private boolean isFocused;
	/**
	 * True while button 1 is held and the pointer is inside the item. Only then does the button
	 * look pressed and the release count as a click.
	 */
	private boolean withinRect;
	private boolean mouseDown;
	
	private String text;
	private Image image;

	public Image getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public void setImage(Image image) {
		// Compared by identity, so passing the same Image again skips the relayout.
		if(this.image==image) {
			return;
		}
		this.image = image;
		tray.doLayout();
	}

	public void setText(String string) {
		// Null-safe equality: if both are null or the strings are equal, no relayout is done.
		if(null==string && null==text
				|| string!=null && string.equals(text)) {
			return;
		}
		this.text = string;
		tray.doLayout();
	}
	
	void setSelection(boolean selection) {
		// Buttons never take a selection, and a disabled item keeps its current selection.
		if(isButton) {
			return;
		}
		if(getEnabled()) {
			this.isSelected = selection;
		}
	}
	
	boolean getSelection() {
		return isSelected;
	}
	
	void setFocus(boolean focus) {
		this.isFocused = focus;
	}
	
	/* (非 Javadoc)
	 * @see org.eclipse.swt.widgets.Control#setFocus()
	 */
	public boolean setFocus() {
		// Overrides Control.setFocus to refuse keyboard focus. The focus look comes only from
		// isFocused, set through setFocus(boolean).
		return false;
	}
	
	/**ボタン/アイコンを変更します。 */
	public void setStatus(int status) {
		// Switching to BUTTON drops any icon selection, and switching to ICON drops any pressed
		// state. Other values change no state but still repaint.
		if(status==BUTTON) {
			isButton = true;
			isSelected = false;
		} else if(status==ICON) {
			isButton = false;
			mouseDown = false;
		}
		redraw();
	}
	
	/**ボタン/アイコンを返します。 */
	public int getStatus() {
		return isButton ? BUTTON : ICON;
	}
	
	/**
	 * コンストラクタ。
	 * @param labeledTray LabeledIconTray
	 * @param style アイコンスタイル
	 */
	public LabeledIconItem(LabeledIconTray labeledTray, int style) {
		// Uses the tray's current item count as the index, which appends the item at the end.
		this(labeledTray, style, labeledTray.getItemCount());
	}

	/**
	 * コンストラクタ。
	 * @param labeledTray LabeledIconTray
	 * @param style アイコンスタイル
	 * @param index TrayItemとしてのインデックス
	 */
	public LabeledIconItem(LabeledIconTray labeledTray, int style, int index) {
		super(labeledTray.getComposite(), style);
		this.tray = labeledTray;

		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				LabeledIconItem.this.paintControl(event);
			}
		});

		MouseAction mouseListener = new MouseAction();
		addMouseListener(mouseListener);
		addMouseMoveListener(mouseListener);
		
		// The SWT.PUSH style starts the item as a button; otherwise it starts as an icon.
		if((style&SWT.PUSH)!=0) {
			isButton = true;
		}
		// Registration comes last, after the listeners are attached.
		tray.addItem(this, index);
	}

	void paintControl(PaintEvent e) {
		if(isDisposed()) {
			return;
		}
		if(isButton) {
			drawButton(e);
		} else {
			drawIcon(e);
		}
	}

	private void drawButton(PaintEvent e) {
		GC gc = e.gc;
		
		int imgWidth = 0;
		int imgHeight = 0;
		int textWidth = 0;
		int textHeight = 0;

		if(null!=image) {
			Rectangle imgRect = image.getBounds();
			imgHeight = imgRect.height;
			imgWidth = imgRect.width;
		}
		String tmpText = text;
		if(null==tmpText) {
			tmpText = defaultText;
		}
		Point textExtent = gc.stringExtent(tmpText);
		textWidth = textExtent.x;
		textHeight = textExtent.y;
		
		int imgX = 2;
		// Centres the image and the text box (text height + 4) against each other. With a 32-pixel
		// image and 13-pixel text: imgY = 2 and textY = 2 + (32-17)/2 + 2 = 11.
		int imgY = 2 + (textHeight + 4 > imgHeight
					? (textHeight + 4 - imgHeight)/2 : 0);
		int textX = 2 + imgWidth + 2;
		int textY = 2 + (imgHeight > textHeight + 4
					? (imgHeight - textHeight - 4)/2 : 0) + 2;

		// The same width and height formulas as computeSize: image plus text plus 4 for text
		// padding plus 6 for the border.
		int width = imgWidth + textWidth + 4 + 6;
		int height = Math.max(imgHeight, textHeight + 4) + 6;
		
		// There are three looks. Focused, held and inside draws sunken, with the content shifted
		// one pixel. Focused or held otherwise draws raised with a focus rectangle. Neither draws
		// raised without a focus rectangle.
		if(isFocused || mouseDown) {
			if(isFocused && mouseDown && withinRect) {
				++imgX;
				++imgY;
				++textX;
				++textY;
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				gc.fillRectangle(0, 0, width, height);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER));
				gc.drawRectangle(0, 0, width-1, height-1);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				gc.drawRectangle(1, 1, width-3, height-3);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				if(null!=image) {
					gc.drawImage(image, imgX, imgY);
				}
				gc.drawString(tmpText, textX, textY);
				gc.drawFocus(textX-2, textY-2, textWidth+4, textHeight+4);
			} else {
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				gc.fillRectangle(0, 0, width, height);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER));
				gc.drawRectangle(0, 0, width-1, height-1);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				gc.drawLine(2, height-2, width-2, height-2);
				gc.drawLine(width-2, 2, width-2, height-2);

				gc.setForeground(getDisplay().getSystemColor(20));
				gc.drawLine(1, 1, 1, height - 2);
				gc.drawLine(2, 1, width - 2, 1);

				gc.setForeground(getDisplay().getSystemColor(21));
				if(null!=image) {
					gc.drawImage(image, imgX, imgY);
				}

				if(getEnabled()) {
					gc.drawString(tmpText, textX, textY);
				} else {
					gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
					// Disabled text is drawn twice, one pixel apart in two shadow colours.
					gc.drawString(tmpText, textX+1, textY+1, true);
					gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
					gc.drawString(tmpText, textX, textY, true);
				}

				gc.drawFocus(textX-2, textY-2, textWidth+4, textHeight+4);
				// The progress bar appears in the raised looks but not in the sunken one.
				if(progress) {
					drawProgress(gc, imgX, 3, imgWidth, Math.max(imgHeight, textHeight + 4) - 2);
				}
			}
		} else {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle(0, 0, width, height);
			gc.setForeground(getDisplay().getSystemColor(17));
			gc.drawLine(0, height-1, width-1, height-1);
			gc.drawLine(width-1, 0, width-1, height-1);
			gc.setForeground(getDisplay().getSystemColor(18));
			gc.drawLine(1, height-2, width-2, height-2);
			gc.drawLine(width-2, 1, width-2, height-3);
			
			gc.setForeground(getDisplay().getSystemColor(20));
			gc.drawLine(0, 0, 0, height - 2);
			gc.drawLine(1, 0, width - 2, 0);

			gc.setForeground(getDisplay().getSystemColor(21));
			if(null!=image) {
				gc.drawImage(image, imgX, imgY);
			}

			if(getEnabled()) {
				gc.drawString(tmpText, textX, textY);
			} else {
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
				gc.drawString(tmpText, textX+1, textY+1, true);
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				gc.drawString(tmpText, textX, textY, true);
			}
			
			if(progress) {
				drawProgress(gc, imgX, 3, imgWidth, Math.max(imgHeight, textHeight + 4) - 2);
			}
		}
	}
	
	/** プログレス部分の描画を行います。 */
	private void drawProgress(GC gc, int imgX, int areaY, int imgWidth, int areaHeight) {
		// A 5-pixel-wide bar flush with the image's right edge, but never left of imgX when the
		// image is narrower or absent.
		int x = imgX + Math.max(imgWidth - 5 - 1, 0);
		int done;
		if(progressAll!=0l) {
			// The filled height scales done/all to areaHeight-1 and is clamped at full. With all
			// 10, done 4 and areaHeight 18, done = 4*17/10 = 6. A total of 0 shows an empty bar.
			done = (int) Math.min(progressDone * (areaHeight - 1) / progressAll, areaHeight - 1);
		} else {
			done = 0;
		}
		gc.setForeground(getDisplay().getSystemColor(21));
		gc.drawLine(x, areaY, x, areaY + areaHeight - 1);		// 左
		gc.drawLine(x + 4, areaY, x + 4, areaY + areaHeight - 1);	// 右
		gc.drawLine(x + 1, areaY + areaHeight - 1, x + 3, areaY + areaHeight - 1);
		
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// The empty part is filled from the top and the filled part from the bottom, so progress
		// grows upward.
		gc.fillRectangle(x + 1, areaY, 3, areaHeight - 1 - done);
		// A new Color is made for each paint and disposed right after use.
		Color color = new Color(getDisplay(), 191, 191, 255);
		gc.setBackground(color);
		gc.fillRectangle(x + 1, areaY + areaHeight - 1 - done, 3, done);
		color.dispose();
	}

	private void drawIcon(PaintEvent e) {
		GC gc = e.gc;
		
		int imgWidth = 0;
		int imgHeight = 0;
		int textWidth = 0;
		int textHeight = 0;
		
		if(null!=image) {
			Rectangle imgRect = image.getBounds();
			imgHeight = imgRect.height;
			imgWidth = imgRect.width;
		}
		String tmpText = text;
		if(null==tmpText) {
			tmpText = defaultText;
		}
		Point textExtent = gc.stringExtent(tmpText);
		textWidth = textExtent.x;
		textHeight = textExtent.y;
		
		// Same layout as drawButton, but with a 3-pixel margin and no border.
		int imgX = 3;
		int imgY = 3 + (textHeight + 4 > imgHeight
					? (textHeight + 4 - imgHeight)/2 : 0);
		int textX = 3 + imgWidth + 2;
		int textY = 3 + (imgHeight > textHeight + 4
					? (imgHeight - textHeight - 4)/2 : 0) + 2;
		
		if(isSelected) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			// The selection highlight covers only the text box, not the image.
			gc.fillRectangle(textX-2, textY-2 , textWidth+4, textHeight+4);
		} else {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		}
		if(null!=image) {
			gc.drawImage(image, imgX, imgY);
		}
		// The disabled colour overrides the foreground after the selection colours are set.
		if(!getEnabled()) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		}
		gc.drawString(tmpText, textX, textY);
		if(isFocused) {
			gc.drawFocus(textX-2, textY-2, textWidth+4, textHeight+4);
		}
		if(progress) {
			drawProgress(gc, imgX, 3, imgWidth, Math.max(imgHeight, textHeight + 4) - 2);
		}
	}
	
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int imgWidth = 0;
		int imgHeight = 0;
		int textWidth = 0;
		int textHeight = 0;

		if(null!=image) {
			Rectangle imgRect = image.getBounds();
			imgHeight = imgRect.height;
			imgWidth = imgRect.width;
		}
		String tmpText = text;
		if(null==tmpText) {
			tmpText = defaultText;
		}
		// A temporary GC is needed to measure text outside a paint event.
		GC gc = new GC(this);
		Point textExtent = gc.stringExtent(tmpText);
		gc.dispose();
		textWidth = textExtent.x;
		textHeight = textExtent.y;

		int width = imgWidth + textWidth + 4 + 6;
		int height = Math.max(imgHeight, textHeight + 4) + 6;

		// A hint of SWT.DEFAULT (-1) keeps the computed size; any other hint replaces it.
		if(wHint!=-1) {
			width = wHint;
		}
		if(hHint!=-1) {
			height = hHint;
		}
		return new Point(width, height);
	}

	private class MouseAction implements MouseListener, MouseMoveListener  {

		/**
		 * The item's bounds at press time, in parent coordinates. mouseMove adds rect.x and rect.y
		 * to the control-relative event position before testing.
		 */
		private Rectangle rect;
		
		public void mouseDown(MouseEvent event) {
			// Only button 1 presses a button item. Other mouse buttons on a button item, and every
			// press on an icon, go to onMouseDownAtItem.
			if(isButton && event.button==1) {
				rect = getBounds();
				withinRect = true;
				mouseDown = true;
				tray.onMouseDownAtButtonItem(event);
				redraw();
			} else {

				tray.onMouseDownAtItem(event);
				if(event.button==1) {
					rect = getBounds();
					withinRect = true;
					mouseDown = true;
				}
			}
		}
		
		public void mouseUp(MouseEvent event) {
			// Icon releases are always forwarded, while a button item reports a click only when
			// button 1 is released inside its bounds.
			if(!isButton) {
				if(event.button==1) {
					mouseDown = false;
				}
				tray.onMouseUpAtIconItem(event);
				return;
			}
			if(event.button==1) {
				mouseDown = false;
				if(withinRect) {
					tray.onClickAtButtonItem(event);
					redraw();
				}
			}
		}
		
		public void mouseMove(MouseEvent event) {
			if(!mouseDown) {
				return;
			}
			// Repaints only when the pointer crosses the item's edge, not on every move.
			if(!withinRect
					&& rect.contains(event.x+rect.x, event.y+rect.y)) {
				withinRect = true;
				redraw();
			} else if(withinRect
					&& !rect.contains(event.x+rect.x, event.y+rect.y)) {
				withinRect = false;
				redraw();
			}
			
			// マウスボタン1～3のいずれかが押されたままの移動
			if(!isButton && (event.stateMask&0x380000)!=0) {
				Event e = new Event();
				e.button = event.button;
				e.data = null;
				e.display = event.display;
				e.stateMask = event.stateMask;
				e.time = event.time;
				e.widget = event.widget;
				e.x = event.x;
				e.y = event.y;
				tray.notifyListeners(SWT.DragDetect, e);
			}
		}
		
		/**
		 * Double clicks on button items are ignored.
		 */
		public void mouseDoubleClick(MouseEvent event) {
			if(isButton) {
				return;
			}
			tray.onDoubleClickAtIconItem(event);
		}
		
		String eventToString(MouseEvent e) {
			StringBuffer sb = new StringBuffer();
			sb.append("time: ").append(e.time);
			sb.append(", button: ").append(e.button);
			sb.append(", stateMask: ").append(e.stateMask);
			sb.append(", x: ").append(e.x);
			sb.append(", y: ").append(e.y);
			return sb.toString();
		}
	}

	int getNumber() {
		return number;
	}

	void setNumber(int number) {
		this.number = number;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("number: ").append(number);
		sb.append(", isButton: ").append(isButton);
		sb.append(", isSelected: ").append(isSelected);
		sb.append(", isFocused: ").append(isFocused);
		sb.append(", withinRect: ").append(withinRect);
		sb.append(", mouseDown: ").append(mouseDown);
		sb.append(", text: ").append(text);
		sb.append(", image: ").append(image);
		return sb.toString();
	}

	/**
	 * setProgress turns the bar on and clearProgress turns it off. progressDone/progressAll gives
	 * the fraction drawn.
	 */
	private boolean progress;
	private long progressAll;
	private long progressDone;
	
	/** プログレスバーを消します。 */
	public void clearProgress() {
		if(!progress) {
			return;
		}
		progress = false;
		redraw();
	}

	/** プログレスバーを設定します。所要数 all 中の done をプログレスに表示します。 */
	public void setProgress(long all, long done) {
		// No range check is made here: drawProgress clamps done above all to a full bar.
		progress = true;
		progressAll = all;
		progressDone = done;
		redraw();
	}
}
