/*
 * Describes one transferred item (a file, directory, parent entry or inline element) along with
 * its disk attributes, transfer status, display position and a cached tooltip. getFileInfo copies
 * attributes from the file at localPath into the fields, and applyAttribute writes the timestamp
 * and read-only flag back. create, move and delete act on the file itself and update name and
 * localPath when they succeed. Identity is downloadId alone: the public constructor draws it from
 * a class-wide counter under a lock, equals and hashCode compare only it, and duplicate(true)
 * yields an equal copy. position can also carry an encoded platform index through setPlatformIndex
 * and getPlatformIndex.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

public class Attachment {
    private static final MessageMap msg = MessageMap.getMessageMap();

    /**
     * downloadIdの採番用カウンター。
     * 初期値はクラス初期化時の<code>System.currentTimeMillis()</code>で、
     * インスタンスを作成する毎にインクリメントする。
     */
    private static int count = (int) System.currentTimeMillis();

    /**
     * インスタンスを識別する一意のID。
     * メモリ内だけで使用される。
     */
    public final int downloadId;

    /**ファイルのid*/
    public int id;

    /**ファイル名: ディレクトリの場合はディレクトリ名。*/
    public String name;

    /**ファイルサイズ*/
    public long size;

    /**ファイルの更新日付*/
    public long lastModified;

    /**ファイルの属性: 読み取り専用*/
    public boolean isReadOnly;

    /**ファイルの属性: 隠しファイル*/
    public boolean isHidden;

    /**
     * 種類: TYPE_FILE, TYPE_DIR, TYPE_PARENT, TYPE_INLINE, TYPE_OTHER のいずれか。
     * */
    public int type;

    /**
     * Opaque payload that duplicate passes on by reference; toString reports only whether it is
     * null.
     */
    public Object data;

    /**
     * Values stored in type. getFileInfo only ever assigns TYPE_FILE or TYPE_DIR, and create
     * accepts only TYPE_FILE, TYPE_INLINE and TYPE_DIR.
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIR = 1;
    public static final int TYPE_PARENT = 2;
    /**
     * インライン要素
     * */
    public static final int TYPE_INLINE = 3;
    public static final int TYPE_OTHER = -1;

    /**
     * ローカル上のファイルパス。未設定の場合はnull。
     * */
    public String localPath;

    /**
     * 表示位置。通常は0以上、-1は未確定。
     * -2以下の値は{@link #setPlatformIndex(int)}でプラットフォーム上のインデックスを符号化したもの。
     * */
    public int position = -1;

    /**通信の状態。以下のstatic定数と整数が一致している。*/
    public long status = STATUS_NONE;
    /**
     * Every named status is zero or below, and isProgress and move treat any status of zero or
     * more as an active transfer, so positive values also mean transferring.
     */
    public static final long STATUS_ABORTED = -5L;
    public static final long STATUS_FINISHED = -4L;
    public static final long STATUS_NONE = -3L;
    public static final long STATUS_SUSPENDED = -2L;
    public static final long STATUS_WAIT = -1L;
    public static final long STATUS_CONNECTED = 0L;//>=0L は転送中

    /**作成したtool-tip-textをcacheする*/
    private String toolTipCache;

    /**
     * Shared by reference with copies made by duplicate.
     */
    public DownloadListener listener;

    /**転送速度(B/s)*/
    public long bytePerSec;

    /**Note: localPathが無い場合はnullを返す。*/
    public File getFile() {
        // A new File is built from the path on each call, so callers see nothing cached.
        if (this.localPath == null) {
            return null;
        }

        return new File(this.localPath);
    }

    /**
     * Reloads name, size, timestamp and attribute flags and returns true. It returns false and
     * leaves every field unchanged when there is no path, the file is missing or unreadable, or
     * the entry is neither a regular file nor a directory.
     */
    public boolean getFileInfo() {
        File f = getFile();
        if (f == null) {
            return false;
        }

        if (f.exists() == false) {
            return false;
        }

        if (f.canRead() == false) {
            return false;
        }

        if (f.isFile()) {
            // An inline item stays TYPE_INLINE even though it is backed by a plain file.
            if (this.type != TYPE_INLINE) {
                this.type = TYPE_FILE;
            }
        } else if (f.isDirectory()) {
            this.type = TYPE_DIR;
        } else {
            return false;
        }

        this.name = f.getName();
        this.size = f.length();
        this.lastModified = f.lastModified();
        // Read-only here means the process cannot write the file, whatever flag the file system
        // stores.
        this.isReadOnly = f.canWrite() == false;
        this.isHidden = f.isHidden();

        return true;
    }

    /**
     * 保持している属性をlocalPathのファイルに反映させる。
     * */
    public boolean applyAttribute() {
        File f = getFile();
        if (f == null || f.exists() == false) {
            return false;
        }

        // Only the timestamp and, when isReadOnly is true, the read-only flag are pushed; a false
        // isReadOnly leaves the file's current permissions as they are.
        f.setLastModified(this.lastModified);

        if (this.isReadOnly) {
            f.setReadOnly();
        }

        return true;
    }

    /**
     * ファイル消去を試行する。
     * @return localPathが無い、もしくはファイルが既に消去されている => true
     * */
    public boolean delete() {
        if (localPath == null) {
            return true;
        }

        File f = getFile();
        if (f.exists() == false) {
            return true;
        }

        // Returns File.delete's result, so a non-empty directory gives false.
        return f.delete();
    }

    /**
     * 一意な名前でファイル/ディレクトリを作成する。
     * @param parentDir 親ディレクトリ
     * */
    public boolean create(File parentDir) {
        File file = null;
        switch(this.type) {
        case TYPE_FILE:
        case TYPE_INLINE:
            file = Tool.createUniqueFile(parentDir, this.name, 10000);
            break;

        case TYPE_DIR:
            file = Tool.createUniqueDierectory(parentDir, this.name, 10000);
            break;

        default:
            // TYPE_PARENT, TYPE_OTHER and any other value have nothing to create and are rejected
            // here.
            throw new IllegalStateException("type == "+type);
        }

        if (file == null) {
            return false;
        }

        // name and localPath are taken from the file actually created, which may differ from the
        // requested name.
        this.name = file.getName();
        this.localPath = file.getAbsolutePath();

        return true;
    }

    /**
     *
     * @param dest 移動先ディレクトリ
     * @return 移動できた、もしくは既に移動先にある => true
     */
    public boolean move(File dest) {
        // Refuses when nothing is on disk, while a transfer runs (status 0 or above) or while it
        // is queued as STATUS_WAIT.
        if (this.localPath == null || this.status >= 0L || this.status == Attachment.STATUS_WAIT) {
            return false;
        }

        File src = getFile();

        File parent = src.getParentFile();
        // Already being in the target folder counts as success without touching the file;
        // File.equals compares path names, not resolved locations.
        if (dest.equals(parent)) {
            return true;
        }

        File res = Tool.move(src, dest, 10000);
        // On a null result, name and localPath keep their old values.
        if (res == null) {
            return false;
        }

        this.localPath = res.getAbsolutePath();
        this.name = res.getName();

        return true;
    }

    /**useCacheがtrueでキャッシュがあればtoolTipCacheを返す。*/
    public synchronized String getToolTipText(boolean useCache) {
        // The cache is not cleared when fields change. Pass false, or reset it with
        // setToolTipCache, to rebuild.
        if (useCache && this.toolTipCache != null) {
            return this.toolTipCache;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(this.name).append('\n');

        // One argument array is reused for each formatted line.
        Object[] arg = new Object[1];

        if (this.type == TYPE_FILE) {
            arg[0] = new Long(this.size);
            String size = msg.get("Attachment.tooltip.size", arg);
            buf.append(size);

        } else if (this.type == TYPE_INLINE) {
            arg[0] = new Long(this.size);
            String size = msg.get("Attachment.tooltip.inline", arg);
            buf.append(size);

        } else {
            // Every type other than file and inline, including TYPE_PARENT and TYPE_OTHER, gets
            // the directory label.
            String directory = msg.get("Attachment.tooltip.directory");
            buf.append(directory);
        }

        if (this.localPath != null) {
            arg[0] = this.localPath;
            String path = msg.get("Attachment.tooltip.path", arg);
            buf.append('\n').append(path);
        }

        // The speed line appears only once a nonzero rate has been stored.
        if (this.bytePerSec != 0) {
            arg[0] = new Long(this.bytePerSec);
            String bps = msg.get("Attachment.tooltip.bps", arg);
            buf.append('\n').append(bps);
        }

        this.toolTipCache = buf.toString();

        return this.toolTipCache;
    }

    public synchronized void setToolTipCache(String tip) {
        this.toolTipCache = tip;
    }

    /**転送中ならtrue*/
    public boolean isProgress() {
        if (this.status >= 0L) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Attachment{");
        sb.append("downloadId: ").append(this.downloadId);
        sb.append(", id: ").append(this.id);
        sb.append(", name: ").append(this.name);
        sb.append(", size: ").append(this.size);
        sb.append(", lastModified: ").append(this.lastModified);
        sb.append(", isReadOnly: ").append(this.isReadOnly);
        sb.append(", isHidden: ").append(this.isHidden);
        sb.append(", position: ").append(this.position);
        sb.append(", type: ").append(this.type);

        switch(this.type) {
        case TYPE_FILE: sb.append("(TYPE_FILE)"); break;
        case TYPE_DIR: sb.append("(TYPE_DIR)"); break;
        case TYPE_PARENT: sb.append("(TYPE_PARENT)"); break;
        case TYPE_INLINE: sb.append("(TYPE_INLINE)"); break;
        case TYPE_OTHER: sb.append("(TYPE_OTHER)"); break;
        default: sb.append("(?)");
        }

        sb.append(", localPath: ").append(this.localPath);
        sb.append(", status: ").append(this.status);
        // Only values of zero or below get a status label; positive values print without one.
        if (this.status <= 0L) {
            switch((int)this.status) {
            case (int)STATUS_NONE: sb.append("(STATUS_NONE)"); break;
            case (int)STATUS_SUSPENDED: sb.append("(STATUS_SUSPENDED)"); break;
            case (int)STATUS_FINISHED: sb.append("(STATUS_FINISHED)"); break;
            case (int)STATUS_WAIT: sb.append("(STATUS_WAIT)"); break;
            case (int)STATUS_ABORTED: sb.append("(STATUS_ABORTED)"); break;
            case (int)STATUS_CONNECTED: sb.append("(STATUS_CONNECTED)"); break;
            default: sb.append("(?)");
            }
        }
        sb.append(", data(null?)=").append(this.data == null);
        sb.append(", toolTipCache: ").append(this.toolTipCache);
        sb.append("}");

        return sb.toString();
    }

    public void writeXml(Writer w) throws IOException {
        Tool.writeStartElement(w, "attacheditem");

        Tool.writeElement(w, "attachmentname", this.name);
        Tool.writeElement(w, "attachmenttype", Integer.toString(this.type));
        Tool.writeElement(w, "attachmentpath", this.localPath);
        // Position is written only for TYPE_INLINE items.
        if (this.type == TYPE_INLINE) {
            Tool.writeElement(w, "attachmentposition", Integer.toString(this.position));
        }

        Tool.writeEndElement(w, "attacheditem");
    }

    /**
     * プラットフォーム上のインデックスをpositionに符号化してセットする。
     * @param platformIndex -2以下ならそのまま、それ以外は (-platformIndex - 2) としてセットする。
     * */
    public void setPlatformIndex(int platformIndex) {
        if (platformIndex <= -2) {
            this.position = platformIndex;
        } else {
            // For an index of 0 or more, 0 becomes -2 and 3 becomes -5, so encoded values stay
            // below the unset marker -1 and ordinary positions. An input of -1 yields -1, which
            // reads back as no index.
            this.position = -2 + (platformIndex * -1);
        }
    }

    /**
     * @return プラットフォーム上のインデックス。positionが-2以下でなければ-1
     * */
    public int getPlatformIndex() {
        if (this.position <= -2) {
            // Inverse of the encoding: position -5 gives 5 - 2 = 3.
            return this.position * -1 - 2;
        } else {
            return -1;
        }
    }

    /**
     * このクラスのインスタンスで、downloadIdが等しければtrue。
     * */
    public boolean equals(Object o) {
        // Only downloadId is compared, so two items with different names or paths but the same ID
        // are equal.
        if (o instanceof Attachment) {
            Attachment att = (Attachment)o;
            if (att.downloadId == this.downloadId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * downloadIdをハッシュ値として返す。
     * */
    public int hashCode() {
        return this.downloadId;
    }

    public Attachment() {
        // The class lock stops two concurrent constructors from reading the same counter value.
        // The int cast keeps only the low 32 bits of the clock, so the start may be negative, and
        // the counter wraps on overflow.
        synchronized(Attachment.class) {
            this.downloadId = this.count++;
        }
    }

    /**
     * Bypasses the counter so that duplicate can keep the source's ID.
     */
    private Attachment(int downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * @param inheritDownloadId true: newObj.downloadId == this.downloadId
     *                          false: 新しくdownloadIdを割り振る。
     * */
    public Attachment duplicate(boolean inheritDownloadId) {
        Attachment att;
        if (inheritDownloadId) {
            att = new Attachment(this.downloadId);
        } else {
            att = new Attachment();
        }

        att.id = this.id;
        att.name = this.name;
        att.size = this.size;
        att.lastModified = this.lastModified;
        att.isReadOnly = this.isReadOnly;
        att.isHidden = this.isHidden;
        att.type = this.type;
        // data and listener are shared, not copied, so both items point to the same objects.
        att.data = this.data;
        att.localPath = this.localPath;
        att.position = this.position;
        att.status = this.status;
        att.toolTipCache = this.toolTipCache;
        att.listener = this.listener;
        att.bytePerSec = this.bytePerSec;

        return att;
    }

    public void validateName() {
        // Replaces name with whatever Tool.validateFileName returns; localPath is not changed.
        this.name = Tool.validateFileName(this.name);
    }

}
