/*
 * Callbacks fired by Members, under its lock, when a live member entry is added, removed or
 * changed.
 */
package obbebex;

/** メンバ変更通知を受け取るためのリスナー. */ 
public interface MembersListener {
    public void newMember(final UniqueMember member);
    public void deleteMember(final UniqueMember member);
    public void updateMember(final UniqueMember member);
}
