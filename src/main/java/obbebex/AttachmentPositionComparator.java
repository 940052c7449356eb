/*
 * Sorts Attachments by position, with every negative position (unset or platform-encoded) ordered
 * as if it were largest.
 */
package obbebex;

import java.util.Comparator;

/**{@link Attachment}をpositionで並べる。負のpositionはMAX_VALUEとして扱う。*/
public class AttachmentPositionComparator implements Comparator {
    /**昇順なら1、降順なら-1*/
    private final int direction;

    /**
     * @param ascent 並べる方向*/
    public AttachmentPositionComparator(boolean ascent) {
        this.direction = ascent ? 1 : -1;
    }

    public int compare(Object object1, Object object2) {
        int pos1 = ((Attachment)object1).position;
        int pos2 = ((Attachment)object2).position;

        //負数(-2以下も)は無い扱い
        if (pos1 < 0) {
            pos1 = Integer.MAX_VALUE;
        }
        if (pos2 < 0) {
            pos2 = Integer.MAX_VALUE;
        }

        // Both values are non-negative here, so the subtraction cannot overflow. Ascending, 3
        // against -1 gives 3 - MAX_VALUE < 0, so 3 comes first.
        return this.direction * (pos1 - pos2);
    }

}
