/*
 * Records one text edit for undo and redo: the offset, the text inserted and replaced there,
 * optional lists of related objects, and the time it was last changed. merge lets consecutive
 * typing collapse into a single command, absorbing a following command whose insertion starts
 * exactly where this one's insertion ends and which replaces nothing. A command that is no longer
 * mergeable, or untouched for over 20 seconds, refuses merges, and any failed merge clears
 * mergeable for good. The fields are public and UndoStack reads and changes them directly.
 */
package jp.selnolio.swt.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>テキストエディタがアンドゥ・リドゥに使用するコマンドです。</p>
 */
public class TextUndoCommand {
    
    /**
     * コマンドが実行された時間
     */
    public long time = System.currentTimeMillis();
    
    /**
     * 次のコマンドと結合可能ならtrue
     */
    public boolean mergeable = true;
    
    /**
     * テキストのoffset
     */
    public int offset;
    
    /**
     * 挿入されたテキスト
     */
    public String inserted = "";
    
    /**
     * 置換されたテキスト
     */
    public String replaced = "";
    
    /**
     * 挿入されたオブジェクト
     */
    public List insertedObjects;
    
    /**
     * 置換されたオブジェクト
     */
    public List replacedObjects;
    
    public String toString() {
        StringBuffer sb = new StringBuffer("TextUndoCommand{");
        sb.append("time=").append(time);
        sb.append(", mergeable=").append(mergeable);
        sb.append(", offset=").append(offset);
        sb.append(", inserted=").append(inserted);
        sb.append(", replaced=").append(replaced);
        listToString(sb, "insertedObjects", insertedObjects);
        listToString(sb, "replacedObjects", replacedObjects);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * A null list prints as {null}; otherwise each element is followed by a comma, e.g. {a,b,}.
     */
    private void listToString(StringBuffer sb, String name, List list) {
        sb.append(", ").append(name).append("={");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i)).append(",");
            }
        }else {
            sb.append("null");
        }
        sb.append('}');
    }
    
    /**
     * 挿入されたオブジェクトを追加します。
     * @param obj 追加オブジェクト
     */
    public void addInsertedObject(Object obj) {
        // The lists start null and are created on the first addition, so callers must expect null
        // when nothing was added.
        if (insertedObjects == null) {
            insertedObjects = new ArrayList();
        }
        insertedObjects.add(obj);
    }
    
    /**
     * 置換されたオブジェクトを追加します。
     * @param obj 追加オブジェクト
     */
    public void addReplacedObject(Object obj) {
        if (replacedObjects == null) {
            replacedObjects = new ArrayList();
        }
        replacedObjects.add(obj);
    }
    
    /**
     * 取り消し操作のマージを試みます。
     * @param undo マージするコマンド
     * @return 実行後に同オブジェクトも更新した場合はtrue
     */
    public boolean merge(TextUndoCommand undo) {
        if (!mergeable) {
            return false;
        }
        // The window is measured from the last change: with time 1000, a merge at 21001 fails and
        // the command stays closed permanently.
        if (time + 20000 < System.currentTimeMillis()) {
            mergeable = false;
            return false;
        }
        // Example: offset 10 with inserted "ab" absorbs a command at offset 12 inserting "c" with
        // empty replaced, giving "abc" at 10; the length check stops a pure deletion from
        // absorbing later typing.
        if ((offset + inserted.length() == undo.offset) && (undo.replaced.length() == 0) && inserted.length() > 0) {
            inserted += undo.inserted;
            // 挿入されたオブジェクトをマージ
            if (undo.insertedObjects != null && !undo.insertedObjects.isEmpty()) {
                if (insertedObjects == null) {
                    // The other command's list is taken over rather than copied, so both commands
                    // then refer to the same list.
                    insertedObjects = undo.insertedObjects;
                }else {
                    insertedObjects.addAll(undo.insertedObjects);
                }
            }
            // Refreshing time makes the 20-second window slide forward while typing continues.
            time = System.currentTimeMillis();
            return true;
        }else {
            // Any non-adjacent or replacing edit ends merging, so later commands start their own
            // entries.
            mergeable = false;
            return false;
        }
    }
    
    /**
     * 同オブジェクトのsuperクラスのhashCode()を{@link Integer}でラップして返すメソッドです。TransferData用です。
     * @see jp.selnolio.swt.dnd.PrivateDataTransfer
     * @return super.hashCode()
     */
    public Integer hashCodeAsInteger() {
        // super.hashCode() is Object's implementation, since this class does not override
        // hashCode.
        return new Integer(super.hashCode());
    }
}
