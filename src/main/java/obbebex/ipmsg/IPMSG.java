package obbebex.ipmsg;

/**
 * 
 * <h3>IPMSG</h3>

 *<pre><i>定数格納クラス
 *</i>
 *<i>IP Messengerのプロトコルで使用する値を定数として定義しています
 *</i>
 */
public class IPMSG {

    //パケット  
    static final long
    //基本コマンドとオプション用のマスク
    MASK_COMMAND	= 0x000000ffL,
    MASK_OPTION 	= 0xffffff00L,
    //基本コマンド
    NOOPERATION    	= 0x00000000L,	//無処理
  	BR_ENTRY	= 0x00000001L,	//エントリ通知
  	BR_EXIT		= 0x00000002L,	//退出通知
  	ANSENTRY	= 0x00000003L,	//エントリ通知への応答
  	BR_ABSENCE	= 0x00000004L,	//離席モード変更通知
    OKGETLIST	= 0x00000011L,	//リスト取得要求を受け付けたことを通知
    GETLIST	= 0x00000012L,	//リスト取得要求
    ANSLIST	= 0x00000013L,	//リストを送信
    BR_ISGETLIST2= 0x00000018L,	//リスト取得要求2
    SENDMSG	= 0x00000020L,	//送信
    RECVMSG	= 0x00000021L,	//受信通知
    READMSG	= 0x00000030L,	//開封通知
    DELMSG	= 0x00000031L,	//削除通知
    ANSREADMSG	= 0x00000032L,	//開封通知応答
    MASK_MESSAGE= (READMSG|DELMSG),
    GETINFO	= 0x00000040L,	//IPMsgバージョン情報要求
    SENDINFO	= 0x00000041L,	//IPMsgバージョン情報送信
    GETABSENCEINFO= 0x00000050L,//離席中メッセージ要求
    SENDABSENCEINFO=0x00000051L,//離席中メッセージ送信
    GETFILEDATA	= 0x00000060L,	//file/dir送信要求
    RELEASEFILES= 0x00000061L,	//ダウンロード終了通知
    GETDIRFILES	= 0x00000062L,	//ディレクトリファイル送信要求
    //オプション（拡張コマンドより優先）
    ABSENCEOPT	= 0x00000100L,	//離席モード
    SERVEROPT	= 0x00000200L,	//ただのサーバ
    DIALUPOPT	= 0x00010000L,	//ダイアルアップユーザへの送信
    //							注意：このオプションが有効な場合，
    //							IPMSG_BROADCASTオプションは無視される
    FILEATTACHOPT= 0x00200000L,	//ファイル添付有り
    ENCRYPTOPT	= 0x00400000L,	//暗号化機能に対応
    UTF8OPT	= 0x00800000L,	//UTF-8モードに対応
    				//注意：UTF-8モードのサポート可否で，群れメンバとして
    				//追加し得るか否かが判断されることがある
    CAPUTF8OPT	= 0x01000000L,	//能力通知に対するUTF-8モードの対応要求
    ENCEXTMSGOPT= 0x04000000L,	//暗号化された拡張部
    CLIPBOARDOPT= 0x08000000L,	//共有クリップボードのサポート
    //拡張コマンド
    SENDCHECKOPT= 0x00000100L,	//送信チェック
    SECRETOPT	= 0x00000200L,	//封書の印
    BROADCASTOPT= 0x00000400L,	//ブロードキャスト送信
    MULTICASTOPT= 0x00000800L,	//マルチキャスト送信
    NOPOPUPOPT	= 0x00001000L,	//ポップアップ抑制
    AUTORETOPT	= 0x00002000L,	//自動再送
    RETRYOPT	= 0x00004000L,	//再送
    PASSWORDOPT	= 0x00008000L,	//パスワード
    NOLOGOPT	= 0x00020000L,	//ログにとらない
    NEWMUTIOPT	= 0x00040000L,	//MUTIオプション
    NOADDLISTOPT= 0x00080000L,	//リスト追加禁止
    READCHECKOPT= 0x00100000L,	//既読チェック
    
    //暗号解除フラグ
    RSA_512	= 0x00000001L,
    RSA_1024	= 0x00000002L,
    RSA_2048	= 0x00000004L,
    RC2_40	= 0x00001000L,
    RC2_128	= 0x00004000L,
    RC2_256	= 0x00008000L,
    BLOWFISH_128= 0x00020000L,
    BLOWFISH_256= 0x00040000L,
    AES_128	= 0x00080000L,
    AES_256	= 0x00100000L,
    PACKETNO_IV	= 0x00800000L,
    ENCODE_BASE64=0x01000000L,
    //署名フラグ
    SIGN_MD5	= 0x10000000L,
    SIGN_SHA1	= 0x20000000L,

    //ファイル属性
    FILE_REGULAR	= 0x00000001L,
    FILE_DIR		= 0x00000002L,
    FILE_RETPARENT	= 0x00000003L,
    FILE_SYMLINK	= 0x00000004L,
    FILE_CDEV		= 0x00000005L,
    FILE_BDEV		= 0x00000006L,
    FILE_FIFO		= 0x00000007L,
    FILE_RESFORK	= 0x00000010L,
    FILE_CLIPBOARD	= 0x00000020L,
    //ファイル属性オプション
    FILE_RONLYOPT	= 0x00000100L,
    FILE_HIDDENOPT	= 0x00001000L,
    FILE_EXHIDDENOPT= 0x00002000L,
    FILE_ARCHIVEOPT	= 0x00004000L,
    FILE_SYSTEMOPT	= 0x00008000L,
    //拡張ファイル属性
    FILE_UID		= 0x00000001L,
    FILE_USERNAME	= 0x00000002L,
    FILE_GID		= 0x00000003L,
    FILE_GROUPNAME	= 0x00000004L,
    FILE_CLIPBOARDPOS=0x00000008L,
    FILE_PERM		= 0x00000010L,
    FILE_MAJORNO	= 0x00000011L,
    FILE_MINORNO	= 0x00000012L,
    FILE_CTIME		= 0x00000013L,
    FILE_MTIME		= 0x00000014L,
    FILE_ATIME		= 0x00000015L,
    FILE_CREATETIME	= 0x00000016L,
    FILE_CREATOR	= 0x00000020L,
    FILE_FILETYPE	= 0x00000021L,
    FILE_FINDERINFO	= 0x00000022L,
    FILE_ACL		= 0x00000030L,
    FILE_ALIASFNAME	= 0x00000040L,		/* alias file name */
    FILE_UNICODEFNAME=0x00000041L;		/* Unicode file name */

    /**
     * "\07" is an octal escape for the single character U+0007; Java has no "\x07" form, so this
     * is how the separator named in the note below is written. Both separators hold that same
     * character, so it alone cannot tell a file list from a host list.
     */
    static final String
    /*
     *	Separator of file lists
     *	注意: ファイル名に使用可能性のあるどの文字でもなく, 
     *			全ての言語に対応できるものでなければなりません.
     *			よって, 全ての言語に対応した選択が難しい場合, 
     *			FILE_FIELD_SEPARATOR の 2 byte 表記である "\x07" を使用してください.
     */
    FILELIST_SEPARATOR="\07",

    HOSTLIST_SEPARATOR="\07"
    ;


	/* 暗号関係 */
	/* 非対称鍵暗号アルゴリズム */
	static final String CIPHER_RSA = "RSA/ECB/PKCS1Padding";
	/* 共通鍵暗号アルゴリズム */
	static final String CIPHER_BLOWFISH = "Blowfish/CBC/PKCS5Padding";
	/**
	 * Transformation strings here follow the JCE "algorithm/mode/padding" form. RC2 and Blowfish
	 * both use 8-byte blocks, so CBC needs an 8-byte IV on both ends. PKCS5Padding always adds 1
	 * to 8 bytes; for example, a 13-byte message becomes 16 bytes, and a 16-byte message becomes
	 * 24.
	 */
	static final String CIPHER_RC2 = "RC2/CBC/PKCS5Padding";
	/**
	 * "plain" is not a transformation name in the standard JCE providers. It serves as a marker
	 * for no encryption and is meant to be compared, not passed to Cipher.getInstance.
	 */
	static final String CIPHER_PLAIN = "plain";	/* 暗号無し */
	
}
