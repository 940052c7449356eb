/*
 * Scans a directory for EPM files and maps each file name to the character name stored inside it.
 * readFiles lists files matched by a filter with an empty prefix and the extension .EPM, then
 * calls getCharacterName on each one. That method checks a fixed leading signature, skips 0x0e
 * bytes, and reads a one-byte length followed by that many Windows-31J bytes as the name. Files
 * with a wrong signature, too few bytes, an empty name or an IOException are left out of the map.
 */
package obbebex.petarou;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.selnolio.tools.PrefixExtensionFilter;
import jp.selnolio.tools.Tool;

/**
 * PETA形式のEPMファイルにアクセスするためのクラスです。
 */
public class PetaEpmReader {
	private static final String CHARSET = "Windows-31J";
	/**
	 * 指定されたディレクトリのEPMファイルの名前とキャラクタ名の対応を読み込みます。
	 * @param dir ディレクトリ。
	 * @return ファイル名 → キャラクタ名の順で格納したマップを返します。
	 * ディレクトリでない場合や一覧を取得できなかった場合はnullを返します。
	 */
	public Map readFiles(File dir){
		if (dir == null || (!dir.isDirectory())) return null;
		PrefixExtensionFilter filter = new PrefixExtensionFilter("", ".EPM");
		File[] epms = dir.listFiles(filter);
		// listFiles gives null on an I/O error, which is reported the same way as a non-directory.
		if (epms == null) return null;
		Map charactors = new HashMap();
		for (int i = 0; i < epms.length; i++){
			File f = epms[i];
			String cName = null;
			try{
				cName = getCharacterName(f);
			} catch (IOException e){
				e.printStackTrace();
			}
			if (cName == null || cName.length() == 0) continue;
			charactors.put(f.getName(), cName);
		}
		return charactors;
	}

	private static final byte[] SIGNATURE = {18,35,42,42,69,80,69,84,65,95,77,79,68,49,46,49,42,42,35};
	private String getCharacterName(File f) throws IOException {
		FileInputStream r = null;
		try{
			r = new FileInputStream(f);
			byte[] buf = new byte[SIGNATURE.length];
			if (Tool.readComplete(r, buf) != SIGNATURE.length) return null;
			// 特定のシグネチャがあるかチェックする
			for (int i = 0; i < buf.length; i++){
				if (buf[i] != SIGNATURE[i]) return null;
			}
			// スキップする
			long skip = 0x0e;
			long skipSize = 0;
			// skip may pass fewer bytes than asked, so the loop asks again for the remainder until
			// all 0x0e (14) bytes are passed.
			do{
				long added = r.skip(skip - skipSize);
				if ( added == -1 ) return null;
				skipSize += added;
			}while(skipSize < skip);
			// キャラクタ名の長さを取得する
			buf = new byte[1];
			if (Tool.readComplete(r, buf) != 1) return null;
			// The length byte is read as unsigned, so a name can be 0 to 255 bytes long.
			int length = Tool.unsignedByteToInt(buf[0]);
			buf = new byte[length];
			if (Tool.readComplete(r, buf) != length) return null;
			return new String(buf, CHARSET);
		}finally{
			if (r != null) r.close();
		}
	}
}
