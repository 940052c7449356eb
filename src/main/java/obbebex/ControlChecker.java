package obbebex;

/**
 * コントロールの入力値をチェックする。
 * */
public interface ControlChecker {

    /**
     * The values getFrequency may return.
     */
    public static final int CHECK_ONCE = 0;
    public static final int CHECK_EVERY = 1;

    /**
     * @param val チェック対象の値
     * @return 成功ならtrue、失敗ならfalse
     * */
    boolean checkValue(String val);

    /**
     * @param vals チェック対象の値群
     * @return 成功ならtrue、失敗ならfalse
     * */
    boolean checkValues(String[] vals);

    String getReason();

    boolean checkType(char c);

    /**
     * @return {@link ControlChecker#CHECK_ONCE}, {@link ControlChecker#CHECK_EVERY}
     * */
    int getFrequency();
}
