/*
 * Settings input control: checks its value through a ControlChecker, reports why, saves.
 */
package obbebex;

/**
 * 設定画面の入力コントロール
 * */
public interface CollectableControl {
    void saveProperty();
    void setChecker(ControlChecker checker);
    boolean checkValue();
    String getReason();
    void setFocus();
    void setToolTipText(String text);
}
