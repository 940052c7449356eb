/*
 * Supplies the cell strings that show one object as one table row.
 */
package obbebex;

public interface TableViewable {

    public String [] getRowStrings();

}
