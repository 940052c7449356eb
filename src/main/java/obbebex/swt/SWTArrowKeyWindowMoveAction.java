/*
 * Moves a window with the arrow keys on Traverse events, across one or more monitors. With no
 * modifier a step is 16 pixels and with MOD2 (Shift) it is 1 pixel. With MOD1 the window jumps as
 * far as it can: to the nearest edge ahead of a monitor client area or another visible shell, or
 * onto the adjacent monitor if it already touches its client border. Small steps that start on a
 * client border also hop to the next monitor. Every move clamps the window into a client area with
 * fenceDisplayClientRectangle before setLocation.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class SWTArrowKeyWindowMoveAction implements Listener{

	/**
	 * Cmd + 矢印キーでシェル全体を他の位置に移動する。
	 * スクリーン -> スクリーン -> スクリーン ... -> 接触シェル
	 * の優先順位で移動する
	 */
	public void handleEvent(Event event) {
		if(event.type != SWT.Traverse){
			return;
		}

		// Accepts only no modifier, MOD1 alone or MOD2 alone; combinations such as Cmd+Shift leave
		// the window where it is.
		if(event.stateMask != 0 && event.stateMask != SWT.MOD1 && event.stateMask != SWT.MOD2){
			return;
		}

		if(SWTUtils.isArrowKeyCode(event.keyCode)){

			Shell shell = SWTUtils.getShellFromWidget(event.widget);

			moveWindow(event.keyCode, event.stateMask, shell);
		}
		event.doit = true;
	}

	private void moveWindow(int keyCode, int statusMask, Shell shell) {
		if(statusMask == SWT.MOD1){
			moveWindowAsFarAsPossible(shell, keyCode);
		}else if(statusMask == SWT.MOD2){
			moveWindowSmall(shell, keyCode, 1);
		}else if(statusMask == 0){
			moveWindowSmall(shell, keyCode, 16);
		}
	}

	/**
	 * Cmd+arrow move. A window touching its client border in the key's direction goes to the
	 * adjacent monitor. Otherwise it slides until its leading edge meets the nearest edge ahead.
	 */
	private void moveWindowAsFarAsPossible(Shell current, int keyCode){
		Monitor[] monitors = current.getDisplay().getMonitors();

		Rectangle cRect = current.getBounds();

		// The current monitor is chosen from the window's top-left corner, not its centre.
		Monitor curMonitor = SWTUtils.getMonitorByCoordinate(monitors, cRect.x, cRect.y, current.getDisplay());
		Rectangle client = curMonitor.getClientArea();

		boolean touch;
		switch(keyCode){
		case SWT.ARROW_UP:
			touch = SWTUtils.isSharedBorderUp(client, cRect);
			break;
		case SWT.ARROW_DOWN:
			touch = SWTUtils.isSharedBorderBottom(client, cRect);
			break;
		case SWT.ARROW_LEFT:
			touch = SWTUtils.isSharedBorderLeft(client, cRect);
			break;
		case SWT.ARROW_RIGHT:
			touch = SWTUtils.isSharedBorderRight(client, cRect);
			break;
		default:
			return;
		}

		if(touch){
			// Puts the probe point one pixel past the full monitor bounds. For down and right the
			// far edge is already outside, e.g. bounds x=0 width 1920 gives x=1920.
			Rectangle curBounds = curMonitor.getBounds();
			switch(keyCode){
			case SWT.ARROW_UP:
				//隣のモニタへはみ出す位置へ移動
				cRect.y = curBounds.y - 1;
				break;
			case SWT.ARROW_DOWN:
				cRect.y = curBounds.y + curBounds.height;
				break;
			case SWT.ARROW_LEFT:
				cRect.x = curBounds.x - 1;
				break;
			case SWT.ARROW_RIGHT:
				cRect.x = curBounds.x + curBounds.width;
				break;
			}

			int index = SWTUtils.getMonitorIndexByCoordinate(monitors, cRect.x, cRect.y);
			// If no monitor lies at the probe point, the window is not moved.
			if(index != -1){
				Monitor dMonitor = monitors[index];
				//移動先モニタのクライアント領域に収める
				fenceDisplayClientRectangle(cRect, dMonitor.getClientArea());
				current.setLocation(cRect.x, cRect.y);
			}
		}else{
			//隣にある他のウィンドウにぶつかるまで移動するか、
			//他のディスプレイにぶつかるまで移動するか、
			//行き着くところまで移動する。

			Shell[] shells = SWTUtils.getVisibleShells(current, true, true);
			//#アルゴリズム

			//他のなにかにぶつかりそうな座標軸の配列を作る。そのとき、ぶつかったときの移動対象の座標軸両端が一致しているものも考慮する。
			//文字通り、なにかにぶつかるまで移動する仕様のため。
			//ここではxy軸の0点がMacOSXとSWTできちんと一致しているものとする。
			int[] coordinates = new int[monitors.length * 2 + shells.length * 2];

			// Each rectangle fills two slots, its near and far edge on the moving axis; monitors
			// take slots 0 to 2*monitors.length-1 and shells the rest.
			for(int i = 0; i < monitors.length; i++){
				Rectangle sRect = monitors[i].getClientArea();
				collectCoordinate(keyCode, coordinates, i, sRect);
			}

			for(int i = 0; i < shells.length; i++){
				Rectangle sRect = shells[i].getBounds();
				collectCoordinate(keyCode, coordinates, monitors.length + i, sRect);
			}

			// initial is the window's leading edge: top or left for up and left, bottom or right
			// for down and right.
			int initial;
			switch(keyCode){
			case SWT.ARROW_UP:
				initial = cRect.y;
				break;
			case SWT.ARROW_DOWN:
				initial = cRect.y + cRect.height;
				break;
			case SWT.ARROW_LEFT:
				initial = cRect.x;
				break;
			case SWT.ARROW_RIGHT:
				initial = cRect.x + cRect.width;
				break;
			default:
				return;
			}

			// found stays false until an edge is seen. Picks the nearest edge strictly past the
			// leading edge, e.g. right with x=100 width 200: initial 300, edges 250, 400, 1920 give
			// 400.
			int coordinate = -1;
			boolean found = false;
			for(int i = 0; i < coordinates.length; i++){
				switch(keyCode){
				case SWT.ARROW_UP:
				case SWT.ARROW_LEFT:
					// Up and left keep the largest edge strictly before the leading edge, e.g.
					// left with x=500 and edges 0, 300, 700 gives 300.
					if(initial > coordinates[i]){
						coordinate = found ? Math.max(coordinate, coordinates[i]) : coordinates[i];
						found = true;
					}
					break;
				case SWT.ARROW_DOWN:
				case SWT.ARROW_RIGHT:
					if(initial < coordinates[i]){
						if(!found){
							coordinate = coordinates[i];
						}else{
							coordinate = Math.min(coordinate, coordinates[i]);
						}
						found = true;
					}
					break;
				}
			}

			//ぶつかるものがなかったときに行き着くところまで移動する仕様のためその処理を行う
			Rectangle dRect = SWTUtils.getMonitorClientByCoordinate(monitors, cRect.x, cRect.y, current.getDisplay());
			// With nothing ahead, the leading edge goes to the client border of the monitor under
			// the top-left corner.
			if(!found){
				switch(keyCode){
				case SWT.ARROW_UP:
					coordinate = dRect.y;
					break;
				case SWT.ARROW_DOWN:
					coordinate = dRect.y + dRect.height;
					break;
				case SWT.ARROW_LEFT:
					coordinate = dRect.x;
					break;
				case SWT.ARROW_RIGHT:
					coordinate = dRect.x + dRect.width;
					break;
				default:
					return;
				}
			}

			// Converts the edge back into a top-left position: down and right subtract height or
			// width so the far edge lands on it, e.g. coordinate 400 minus width 200 gives x=200.
			switch(keyCode){
			case SWT.ARROW_UP:
				cRect.y = coordinate;
				break;
			case SWT.ARROW_DOWN:
				cRect.y = coordinate - cRect.height;
				break;
			case SWT.ARROW_LEFT:
				cRect.x = coordinate;
				break;
			case SWT.ARROW_RIGHT:
				cRect.x = coordinate - cRect.width;
				break;
			default:
				return;
			}

			//これを行わなかったとき、たとえば左下隅に移動しようとしたとき
			//- 最低でも幅分マイナスが発生し見えなくなったり、
			//- 左のモニタにはみ出して映ったりする
			//これを行うと、それなりの整列をもたらす
			fenceDisplayClientRectangle(cRect, dRect);

			current.setLocation(cRect.x, cRect.y);
		}
	}

	/**
	 * Writes slot pair i, x-edges for left and right and y-edges for up and down; the throw is
	 * unreachable from the caller, which returns first on other keys.
	 */
	private void collectCoordinate(int keyCode, int[] coordinates, int i, Rectangle sRect) {
		switch(keyCode){
			case SWT.ARROW_LEFT:
			case SWT.ARROW_RIGHT:
				coordinates[2*i] = sRect.x;
				coordinates[2*i+1] = sRect.x + sRect.width;
				break;
			case SWT.ARROW_UP:
			case SWT.ARROW_DOWN:
				coordinates[2*i] = sRect.y;
				coordinates[2*i+1] = sRect.y + sRect.height;
				break;
			default:
				throw new IllegalArgumentException("Invalid keyCode:" + keyCode);
		}
	}

	/**
	 * Plain or Shift arrow move by move pixels. A window whose leading edge is on the client
	 * border instead jumps wholly across it, including the gap between client area and full
	 * bounds.
	 */
	private void moveWindowSmall(Shell sh, int keyCode, int move){
		//Shellを指定された方向にマルチモニターをまたいで移動させる
		//ディスプレイをまたぐときに、ディスプレイすべてのサイズを引いて移動させる。
		//さもないと次に行くときに次の画面にまたがってしまう。

		//実装としては、
		//分散表現したRectangleに位置関係を持たせている

		Rectangle cRect = sh.getBounds();

		Monitor[] monitors = sh.getDisplay().getMonitors();

		Monitor curMonitor = SWTUtils.getMonitorByCoordinate(monitors, cRect.x, cRect.y, sh.getDisplay());
		Rectangle curDisplay = curMonitor.getBounds();
		Rectangle curClient = curMonitor.getClientArea();

		int x;
		int y;
		boolean touch = false;

		switch(keyCode){
		case SWT.ARROW_UP:
			x = 0;
			if(SWTUtils.isSharedBorderUp(curClient, cRect)){
				y = - cRect.height - (curDisplay.y - curClient.y);
				touch = true;
			}else{
				y = -move;
			}
			break;
		case SWT.ARROW_DOWN:
			x = 0;
			// Example: client bottom and bounds bottom both 1080, height 300 at y=780: shift 300+0
			// gives y=1080, just past the monitor's bottom.
			if(SWTUtils.isSharedBorderBottom(curClient, cRect)){
				y = cRect.height + (curDisplay.y + curDisplay.height - curClient.y - curClient.height);
				touch = true;
			}else{
				y = move;
			}
			break;
		case SWT.ARROW_LEFT:
			if(SWTUtils.isSharedBorderLeft(curClient, cRect)){
				x =  - cRect.width - (curDisplay.x - curClient.x);
				touch = true;
			}else{
				x = -move;
			}
			y = 0;
			break;
		case SWT.ARROW_RIGHT:
			if(SWTUtils.isSharedBorderRight(curClient, cRect)){
				x = cRect.width + (curDisplay.x + curDisplay.width - curClient.x - curClient.width);
				touch = true;
			}else{
				x = move;
			}
			y = 0;
			break;
		default:
			return;
		}

		cRect.x += x;
		cRect.y += y;

		Rectangle destClient;
		if(touch){
			int nextMonitorIndex = SWTUtils.getMonitorIndexByCoordinate(monitors, cRect.x, cRect.y);
			// After a hop the next monitor is found from the new top-left corner; with none there
			// the window is clamped back into its current client area.
			if(nextMonitorIndex == -1){
				destClient = curClient;
			}else{
				destClient = monitors[nextMonitorIndex].getClientArea();
			}
		}else{
			destClient = curClient;
		}
		fenceDisplayClientRectangle(cRect, destClient);

		sh.setLocation(cRect.x, cRect.y);
	}

	/**
	 * Clamps cRect in place, left and top first, then right and bottom, so a window larger than
	 * dRect keeps its right or bottom edge inside. Example: width 300 at x=1800 in x=0 width 1920
	 * becomes min(1800, 1620)=1620.
	 */
	private void fenceDisplayClientRectangle(Rectangle cRect, Rectangle dRect){
		cRect.x = Math.max(cRect.x, dRect.x);
		cRect.x = Math.min(cRect.x, dRect.width + dRect.x - cRect.width);
		cRect.y = Math.max(cRect.y, dRect.y);
		cRect.y = Math.min(cRect.y, dRect.height + dRect.y - cRect.height);
	}
}
