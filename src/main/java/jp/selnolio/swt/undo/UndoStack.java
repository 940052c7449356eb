/*
 * Keeps a bounded history of TextUndoCommand objects, newest first, with position counting how
 * many of the newest commands are currently undone. Undo returns the command at position and moves
 * it up; redo moves it down and returns the command there, so both walk the same list in opposite
 * directions. Pushing first discards undone commands, then tries to merge into the newest command,
 * otherwise adds at the front and drops the oldest once max is reached. While underOperation is
 * true pushes are ignored, so replaying an undo or redo is not recorded as a new edit.
 */
package jp.selnolio.swt.undo;

import java.util.Iterator;
import java.util.LinkedList;

public class UndoStack {
    
    /**
     * このUndoStackをセットする際に使用するキーです。
     */
    public static final String KEY_UNDO_STACK = "undo_stack";
	
    /**
     * 取り消し可能なコマンド(フォワード)
     */
    private int position;
    
    /**
     * コマンドスタック
     */
    private LinkedList stack = new LinkedList();
    
    /**
     * 取り消し、やり直し操作中の場合はtrueにします。
     */
    public boolean underOperation;
    
    /**
     * スタックの最大数
     */
    public int max = 20;
	
    /**
     * 取り消し可能か調べます。
     * @return 取り消し可能な場合はtrue
     */
	public boolean canUndo() {
		// Commands from index position to the end are still applied and can be undone.
		if (position < stack.size()) {
			return true;
		}
		
		return false;
	}
	
    /**
     * 取り消されたコマンドを取り出します。
     * @return 取り消されたコマンド（取り消し不可能ならnull)
     */
	public TextUndoCommand getUndo() {
		if (!canUndo()) {
			return null;
		}
		
	    // Example: with three commands and position 0, the newest (index 0) is returned and
	    // position becomes 1, so the next call returns index 1.
	    final TextUndoCommand undo = (TextUndoCommand)stack.get(position);
	    // An undone command must not absorb edits that are pushed afterwards.
	    undo.mergeable = false;
		position++;
		
		return undo;
	}
	
    /**
     * やり直し可能か調べます。
     * @return やり直し可能な場合はtrue
     */
	public boolean canRedo() {
		if (position > 0) {
			return true;
		}
		
		return false;
	}
	
    /**
     * やり直すコマンドを取得します。
     * @return やり直しコマンド（存在しないときはnull）
     */
	public TextUndoCommand getRedo() {
		if (!canRedo()) {
			return null;
		}
	    
		// Mirrors getUndo: position 1 becomes 0 and index 0 is returned, the command undone most
		// recently.
		position--;
		
		return (TextUndoCommand)stack.get(position);
	}
	
    /**
     * スタックを初期化します。
     */
	public void clear() {
		// A fresh list replaces the old one, and position and underOperation are reset with it.
		stack = new LinkedList();
		position = 0;
		underOperation = false;
	}
	
    /**
     * スタックに新規コマンドを追加します。
     * @param undo 追加するコマンド
     * @param mergeOff マージをオフにする場合はtrue
     */
	public void push(TextUndoCommand undo, boolean mergeOff) {
        // 操作中は追加しない
        if (underOperation) {
            // Ignoring the push here keeps edits applied during undo or redo out of the history.
            return;
        }
		
        // Example: with position 2 the two newest, undone commands are removed, so a new edit
        // discards the redo history.
        if (position > 0) {
            for (int i = 0; i < position; i++) {
                stack.removeFirst();
            }
            position = 0;
        }
        
		if (!mergeOff) {
			final TextUndoCommand lastCommand = peek();
			// true means the new command was absorbed into the newest one, so nothing is added.
			if (lastCommand != null && lastCommand.merge(undo)) {
				return;
			}
		}
	    // With max 20 and 20 stored commands, the oldest is removed before the new one goes in
	    // front.
	    if (stack.size() >= max) {
	        stack.removeLast();
	    }
		stack.addFirst(undo);
	}
	
    /**
     * スタック先頭のコマンドを取得します。
     * @return 先頭のコマンド（存在しないときはnull)
     */
	public TextUndoCommand peek() {
	    if (stack.isEmpty()) {
	        return null;
	    }else {
	        return (TextUndoCommand)stack.getFirst();
	    }
	}
	
    /**
     * 直前のコマンドをマージ不可能にマークします。
     */
	public void setUnmergeable() {
	    // Does nothing when the stack is empty.
	    final TextUndoCommand undo = peek();
	    if (undo != null) {
	        undo.mergeable = false;
	    }
	}
	
    /**
     * 直前のコマンドに挿入されたオブジェクトを追加します。
     * @param obj 追加オブジェクト
     * @param setUnmergeable マージ不可能とする場合はtrue
     */
	public void addInsertedObjectToLast(Object obj, boolean setUnmergeable) {
        // When the stack is empty the object is silently dropped.
        final TextUndoCommand undo = peek();
        if (undo != null) {
            undo.addInsertedObject(obj);
            if (setUnmergeable) {
                undo.mergeable = false;
            }
        }
	}
	
    /**
     * 直前のコマンドに置換されたオブジェクトを追加します。
     * @param obj 追加オブジェクト
     * @param setUnmergeable マージ不可能とする場合はtrue
     */
    public void addReplacedObjectToLast(Object obj, boolean setUnmergeable) {
        final TextUndoCommand undo = peek();
        if (undo != null) {
            undo.addReplacedObject(obj);
            if (setUnmergeable) {
                undo.mergeable = false;
            }
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer("UndoStack{");
        sb.append("position=").append(position);
        sb.append(", underOperation=").append(underOperation);
        sb.append(", max=").append(max);
        sb.append(", stack={");
        Iterator itr = stack.iterator();
        while (itr.hasNext()) {
            TextUndoCommand undo = (TextUndoCommand)itr.next();
            sb.append(undo).append(',');
        }
        sb.append('}');
        sb.append('}');
        return sb.toString();
    }
}
