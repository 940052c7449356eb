/*
 * Plays the frames of a GIF read from a stream on an SWT TrayItem, showing one frame per
 * display-timer tick. setImage cancels any pending tick and calls loadImages, which decodes the
 * GIF and composites each frame onto a full-size canvas, keeping one Image and one delay per
 * frame. setImage then resets the frame index and the remaining repeat count and schedules
 * DisplayImageAction, which shows a frame and reschedules itself. The loader and the timer task
 * share images, delayTime, currentFrame and currentRepeatCount. Disposing the tray item frees the
 * frames through disposeImages.
 */
package jp.selnolio.swt.widgets;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * アニメーションGIF対応のTrayItem拡張。
 * <p>
 * setImage(InputStream)でInputStreamからGIFを読み込み、各フレームを順に表示します。
 */
public class AnimatedTrayItem {

	/** TrayItem自体 */
	private TrayItem item;

	/** Imageのアレイ */
	private Image[] images;
	/** Imageごとの表示時間(1/100秒単位) */
	private int[] delayTime;
	/** 繰り返しカウント */
	private int repeatCount;

	/** 今表示しているフレーム番号 */
	private int currentFrame;
	/** 残りの繰り返しカウント */
	private int currentRepeatCount;
	/** Display */
	private Display display;
	/** 実行中のアニメーション */
	private DisplayImageAction currentAction;

	/**
	 * コンストラクタ。
	 * パラメータは、TrayItemと同じです。
	 * <p>
	 * TrayItemのdisposeイベントをフックして、保持している画像を解放します。
	 * @param parentTray タスクバー
	 * @param style スタイル
	 */
	public AnimatedTrayItem(Tray parentTray, int style) {
		item = new TrayItem(parentTray, style);
		// Ties the frame images to the tray item's lifetime, so they are freed when the item is
		// disposed.
		item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeImages();
			}
		});
		// Kept for the timerExec calls that drive the animation.
		display = parentTray.getDisplay();
	}

	/**
	 * SWTのTrayItemを返します。
	 * @return TrayItem
	 */
	public TrayItem getItem() {
		return item;
	}

	/**
	 * 画像を設定する。
	 * InputStreamで渡ってきた画像を読み込み、アニメーションを開始します。
	 * @param gifInputStream 画像
	 */
	public void setImage(InputStream gifInputStream) {
		// A negative delay cancels the pending run of that runnable. Without this, the old and new
		// chains would both advance the same currentFrame.
		if(currentAction!=null) {
			display.timerExec(-1, currentAction);
		}
		loadImages(gifInputStream);
		// loadImages leaves images null when the GIF has no frames or decoding threw an
		// SWTException, so nothing is scheduled.
		if(images==null) {
			return;
		}
		currentFrame = 0;
		currentRepeatCount = repeatCount;
		currentAction = new DisplayImageAction();
		// A delay of 0 shows frame 0 on the next timer dispatch.
		display.timerExec(0, currentAction);
	}

	/**
	 * 現在のフレームをTrayItemに表示し、次のフレームの表示を予約します。
	 * 繰り返し回数が0ではなく、繰り返し回数をオーバーした場合は停止します。
	 * 繰り返し回数が0の場合、画像は無限に表示されます。
	 */
	private class DisplayImageAction implements Runnable {
		/**
		 * Without the disposed check, setImage would be called on a dead item by a tick still
		 * queued after disposal.
		 */
		public void run() {
			if(item.isDisposed()) {
				return;
			}
			if(images==null) {
				return;
			}
			item.setImage(images[currentFrame]);
			// The remaining count drops once per pass, at the last frame. With 3 frames and
			// repeatCount 2, it becomes 1 after the first pass and 0 after the second, so the
			// animation stops with frame 2 left on the tray. When repeatCount is 0 the count goes
			// negative, but the check ignores it and the animation loops.
			if(currentFrame+1==images.length) {
				currentRepeatCount--;
				if(repeatCount!=0 && currentRepeatCount<=0) {
					// 繰り返しオーバー
					return;
				}
			}
			// The delay is read before advancing, so it is how long the frame just shown stays up.
			// GIF delays are in hundredths of a second: a delay of 5 gives timerExec(50).
			int delay = delayTime[currentFrame];
			// The modulo wraps back to frame 0 after the last frame.
			currentFrame = (currentFrame+1) % images.length;
			display.timerExec(delay*10, this);
		}
	}

	/**
	 * GIFアニメーションを読み込み、各フレームの画像と表示時間を保持します。
	 * @param gifInputStream 画像入力
	 */
	private void loadImages(InputStream gifInputStream) {
		// Frees the previous animation first, so a failed or empty load leaves images null rather
		// than stale.
		disposeImages();
		Image offScreenImage = null;
		Image prevImage = null;
		GC offScreenImageGC = null;
		try {
			ImageLoader animatedImageLoader = new ImageLoader();
			ImageData[] imageData = animatedImageLoader.load(gifInputStream);
			if(imageData.length<1) {
				return;
			}
			repeatCount = animatedImageLoader.repeatCount;
			images = new Image[imageData.length];
			delayTime = new int[imageData.length];
			// Without a logical screen size, only imageData[0] becomes an Image. The other slots
			// of images stay null and their delayTime stays 0.
			if(animatedImageLoader.logicalScreenWidth==0
					|| animatedImageLoader.logicalScreenHeight==0) {
				images[0] = new Image(display, imageData[0]);
			} else {
				// The composition canvas, the size of the GIF's logical screen, starts filled with
				// the widget background.
				offScreenImage = new Image(display
						, animatedImageLoader.logicalScreenWidth
						, animatedImageLoader.logicalScreenHeight);
				Color backGroundColor = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
				offScreenImageGC = new GC(offScreenImage);
				offScreenImageGC.setBackground(backGroundColor);
				offScreenImageGC.fillRectangle(0, 0
						, animatedImageLoader.logicalScreenWidth
						, animatedImageLoader.logicalScreenHeight);
				
				int imageDataIndex = 0;
				ImageData aImageData = imageData[imageDataIndex];
				// prevImage always holds the Image of the frame most recently drawn onto the
				// canvas, placed at that frame's x/y offset.
				prevImage = new Image(display, aImageData);
				offScreenImageGC.drawImage(prevImage
						, 0, 0
						, aImageData.width, aImageData.height
						, aImageData.x, aImageData.y
						, aImageData.width, aImageData.height);

				// The loop runs from 1 to length inclusive. Each pass snapshots the canvas as
				// frame imageLoop-1 and then, except on the last pass, applies that frame's
				// disposal and draws the next frame. With 3 frames, passes 1, 2 and 3 store frames
				// 0, 1 and 2, and pass 3 returns.
				for(int imageLoop=1; imageLoop<=imageData.length; imageLoop++) {
					// The canvas is copied so that later drawing on offScreenImage does not alter
					// frames already stored.
					Image cachedOffScreenImage = new Image(display
							, animatedImageLoader.logicalScreenWidth
							, animatedImageLoader.logicalScreenHeight);
					GC cachedOffScreenImageGC = new GC(cachedOffScreenImage);
					cachedOffScreenImageGC.drawImage(offScreenImage, 0, 0);
					cachedOffScreenImageGC.dispose();
					images[imageLoop-1] = cachedOffScreenImage;
					delayTime[imageLoop-1] = aImageData.delayTime;
					if(imageLoop==imageData.length) {
						// The finally block still runs and frees the temporary images and GC.
						return;
					}
					
					// The disposal method of the frame just stored decides how its rectangle is
					// prepared before the next frame is drawn. Unspecified and unknown methods
					// leave the canvas as it is.
					switch(aImageData.disposalMethod) {
					case SWT.DM_FILL_BACKGROUND:
						{
							offScreenImageGC.setBackground(backGroundColor);
							offScreenImageGC.fillRectangle(aImageData.x, aImageData.y
									, aImageData.width, aImageData.height);
						}
						break;
					case SWT.DM_FILL_PREVIOUS:
						{
							// Redraws prevImage, the Image of the frame just stored, over that
							// frame's own rectangle.
							offScreenImageGC.drawImage(prevImage
									, 0, 0
									, aImageData.width, aImageData.height
									, aImageData.x, aImageData.y
									, aImageData.width, aImageData.height);
						}
						break;
					case SWT.DM_UNSPECIFIED:
					default:
						break;
					}
					
					aImageData = imageData[imageLoop];
					// The old frame's Image is freed before prevImage is replaced, so only one
					// decoded frame is held at a time.
					prevImage.dispose();
					prevImage = new Image(display, aImageData);
					offScreenImageGC.drawImage(prevImage
							, 0, 0
							, aImageData.width, aImageData.height
							, aImageData.x, aImageData.y
							, aImageData.width, aImageData.height);
				}
				
			}
		} catch(SWTException ex) {
			ex.printStackTrace();
			// Frees any frames already built, so setImage finds images null and schedules nothing.
			disposeImages();
		} finally {
			// Runs on every exit, including the early returns. The stored frames are separate
			// copies, so freeing the canvas does not affect them.
			if(null!=prevImage && !prevImage.isDisposed()) {
				prevImage.dispose();
			}
			if(null!=offScreenImageGC && !offScreenImageGC.isDisposed()) {
				offScreenImageGC.dispose();
			}
			if(null!=offScreenImage && !offScreenImage.isDisposed()) {
				offScreenImage.dispose();
			}
		}
	}

	/**
	 * 保持しているImageを解放して参照を切ります。
	 */
	private void disposeImages() {
		// A null array means nothing is loaded. This lets the method be called both on reload and
		// on disposal without harm.
		if(images==null) {
			return;
		}
		for(int imageLoop=0; imageLoop<images.length; imageLoop++) {
			if(null!=images[imageLoop] && !images[imageLoop].isDisposed()) {
				images[imageLoop].dispose();
				images[imageLoop] = null;
			}
		}
		// run() and setImage test for null images, so clearing these arrays stops further frames
		// from being shown.
		images = null;
		delayTime = null;
	}

}
