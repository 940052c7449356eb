/*
 * Orders Message rows for a table column by calling Message.compareBy and multiplying the result
 * by the sort direction. Choosing the same column again flips that direction, and choosing another
 * column resets it to 1.
 */
package obbebex;

public class MessageComparator implements TableComparator {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * -1 means no column chosen yet, so the first setSortColumn call always sets direction 1.
     */
    private int column = -1;
    private int sortDirection  = -1;
    
    public void setSortColumn(int column) {
        if(this.column == column) {
            sortDirection *= -1;
        } else {
            sortDirection = 1;
        }
        this.column = column;
    }
    
    public int getSortDirection() {
        return sortDirection;
    }
    
    public int compare(final Object o1, final Object o2) {
        final Message msg1 = (Message)o1;
        final Message msg2 = (Message)o2;
        
        return msg1.compareBy(column, msg2) * sortDirection;
    }
}
