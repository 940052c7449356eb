package obbebex;

/**
 * In the radio and combo methods, vals and names are parallel arrays: names[i] is what is shown
 * for vals[i], and selectedVal is one of the vals.
 */
public interface ControlCreator {

    /**
     * @param checked 初期value
     * */
    void createCheckBox(String name, String label, boolean checked);

    /**
     * @param vals 値
     * @param names 表示される値
     * @param selectedVal 初期的に選択されるvals値
     * */
    void createRadioButton(
        String name,
        String label,
        String[] vals,
        String[] names,
        String selectedVal
    );

    /**
     * @param selectedVal 初期的に選択されるvals値
     * @param canEdit are you allowed to edit field
     **/
    void createComboBox(
        String name,
        String label,
        String[] vals,
        String[] names,
        String selectedVal,
        boolean canEdit
    );

    /**
     * @param str initial string
     * */
    void createText(
        String name,
        String label,
        String str,
        boolean multiline,
        ControlChecker checker
    );

    void createPasswordBox(String name, String label, String pass);

    /**
     * 整数選択
     */
    void createSpinner(
        String name,
        String label,
        int numInit,
        boolean canEdit,
        int numLow,
        int numHigh,
        int numStep
    );

    /**
     * ディレクトリを選択する。
     * */
    void createDirectorySelector(
        String name,
        String label,
        String defaultLocation,
        String title,
        boolean canEdit,
        boolean canWrite
    );

    /**
     * ファイルを選択する。
     * @param filters 拡張子フィルター
     * @param names 拡張子フィルターのタイトル
     */
    void createFileSelector(
        String name,
        String label,
        String defaultLocation,
        String title,
        String[] filters,
        String[] names,
        boolean canEdit
    );

    void createLabel(String text);

    void createSeparator();

    void createFontDialogButton(String name, String label);
}
