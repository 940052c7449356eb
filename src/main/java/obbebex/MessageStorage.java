package obbebex;

import java.util.List;

/**
 * 受信したメッセージの保存を扱います。
 */
public interface MessageStorage {

    /**
     * メッセージを追加します。
     */
    void add(Message msg);

    /**
     * デスクトップメッセージを追加します。
     */
    void addDesktop(Message msg);

    /**
     * メッセージを削除します。
     * @param msg 削除したいメッセージ
     */
    void delete(Message msg);

    /**
     * 送信待ちのメッセージを取得します。
     * @return 送信待ちのメッセージ列。
     */
    List getPending();

    /**
     * 送信待ちのメッセージの数
     * @return 送信待ちのメッセージの数
     */
    int getPendingCount();

    /**
     * リスナーを追加します。
     */
    void addListener(MessageStorageListener listener);

    /**
     * リスナーを削除します。
     */
    void removeListener(MessageStorageListener listener);
}
