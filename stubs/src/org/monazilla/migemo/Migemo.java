/*
 * Stand-in for org.monazilla.migemo.Migemo, which no package registry serves. It has only the
 * static members that the program calls. lookup turns typed romaji into a regular expression that
 * matches its hiragana, its katakana and every dictionary word whose reading starts with it.
 * Dictionaries are text files in UTF-8, one reading a line followed by its words, tab-separated;
 * lines that start with ';' are comments.
 */
package org.monazilla.migemo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Migemo {

	/** Romaji and its hiragana, in pairs. */
	private static final String[] ROMAJI = {
		"a", "あ", "i", "い", "u", "う", "e", "え", "o", "お",
		"ka", "か", "ki", "き", "ku", "く", "ke", "け", "ko", "こ",
		"sa", "さ", "si", "し", "shi", "し", "su", "す", "se", "せ", "so", "そ",
		"ta", "た", "ti", "ち", "chi", "ち", "tu", "つ", "tsu", "つ", "te", "て", "to", "と",
		"na", "な", "ni", "に", "nu", "ぬ", "ne", "ね", "no", "の",
		"ha", "は", "hi", "ひ", "hu", "ふ", "fu", "ふ", "he", "へ", "ho", "ほ",
		"ma", "ま", "mi", "み", "mu", "む", "me", "め", "mo", "も",
		"ya", "や", "yu", "ゆ", "yo", "よ",
		"ra", "ら", "ri", "り", "ru", "る", "re", "れ", "ro", "ろ",
		"wa", "わ", "wo", "を", "nn", "ん", "n'", "ん",
		"ga", "が", "gi", "ぎ", "gu", "ぐ", "ge", "げ", "go", "ご",
		"za", "ざ", "zi", "じ", "ji", "じ", "zu", "ず", "ze", "ぜ", "zo", "ぞ",
		"da", "だ", "di", "ぢ", "du", "づ", "de", "で", "do", "ど",
		"ba", "ば", "bi", "び", "bu", "ぶ", "be", "べ", "bo", "ぼ",
		"pa", "ぱ", "pi", "ぴ", "pu", "ぷ", "pe", "ぺ", "po", "ぽ",
		"kya", "きゃ", "kyu", "きゅ", "kyo", "きょ", "sya", "しゃ", "syu", "しゅ", "syo", "しょ",
		"sha", "しゃ", "shu", "しゅ", "sho", "しょ", "she", "しぇ",
		"tya", "ちゃ", "tyu", "ちゅ", "tyo", "ちょ", "cha", "ちゃ", "chu", "ちゅ", "cho", "ちょ", "che", "ちぇ",
		"nya", "にゃ", "nyu", "にゅ", "nyo", "にょ", "hya", "ひゃ", "hyu", "ひゅ", "hyo", "ひょ",
		"mya", "みゃ", "myu", "みゅ", "myo", "みょ", "rya", "りゃ", "ryu", "りゅ", "ryo", "りょ",
		"gya", "ぎゃ", "gyu", "ぎゅ", "gyo", "ぎょ", "ja", "じゃ", "ju", "じゅ", "jo", "じょ", "je", "じぇ",
		"zya", "じゃ", "zyu", "じゅ", "zyo", "じょ", "bya", "びゃ", "byu", "びゅ", "byo", "びょ",
		"pya", "ぴゃ", "pyu", "ぴゅ", "pyo", "ぴょ", "fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
		"xa", "ぁ", "xi", "ぃ", "xu", "ぅ", "xe", "ぇ", "xo", "ぉ", "xtu", "っ", "xya", "ゃ", "xyu", "ゅ", "xyo", "ょ",
		"-", "ー",
	};

	private static final Map TABLE = new TreeMap();
	static {
		for (int i = 0; i < ROMAJI.length; i += 2) {
			TABLE.put(ROMAJI[i], ROMAJI[i + 1]);
		}
	}

	/** reading -> words, sorted so that the readings with a prefix lie together. */
	private static final TreeMap dictionary = new TreeMap();

	public static synchronized void clearDictionary() {
		dictionary.clear();
	}

	public static synchronized void loadDictionary(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0 || line.startsWith(";")) {
					continue;
				}
				String[] fields = line.split("\t");
				List words = (List) dictionary.get(fields[0]);
				if (words == null) {
					words = new ArrayList();
					dictionary.put(fields[0], words);
				}
				for (int i = 1; i < fields.length; i++) {
					if (fields[i].length() > 0) {
						words.add(fields[i]);
					}
				}
			}
		} catch (IOException e) {
			// An unreadable dictionary adds nothing.
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static synchronized String lookup(String text) {
		String roma = text.toLowerCase();
		Set readings = new LinkedHashSet();
		StringBuffer hira = new StringBuffer();
		int i = 0;
		while (i < roma.length()) {
			String kana = null;
			int len;
			for (len = 3; len > 0; len--) {
				if (i + len <= roma.length()) {
					kana = (String) TABLE.get(roma.substring(i, i + len));
					if (kana != null) {
						break;
					}
				}
			}
			if (kana != null) {
				hira.append(kana);
				i += len;
				continue;
			}
			char c = roma.charAt(i);
			if (i + 1 < roma.length() && c == roma.charAt(i + 1) && "aiueon".indexOf(c) < 0) {
				// a doubled consonant is a small tsu
				hira.append('っ');
			} else if (c == 'n' && i + 1 < roma.length() && "aiueoy".indexOf(roma.charAt(i + 1)) < 0) {
				hira.append('ん');
			} else {
				// the unfinished last syllable: every kana it can still become
				Iterator itr = TABLE.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry e = (Map.Entry) itr.next();
					if (((String) e.getKey()).startsWith(roma.substring(i))) {
						readings.add(hira.toString() + e.getValue());
					}
				}
				if (!readings.isEmpty()) {
					break;
				}
				hira.append(c);
			}
			i++;
		}
		if (readings.isEmpty()) {
			readings.add(hira.toString());
		}

		Set words = new LinkedHashSet();
		Iterator itr = readings.iterator();
		while (itr.hasNext()) {
			String reading = (String) itr.next();
			words.add(reading);
			words.add(toKatakana(reading));
			SortedMap sub = dictionary.subMap(reading, reading + '\uffff');
			Iterator values = sub.values().iterator();
			while (values.hasNext()) {
				words.addAll((Collection) values.next());
			}
		}
		StringBuffer regex = new StringBuffer();
		itr = words.iterator();
		while (itr.hasNext()) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			regex.append(Pattern.quote((String) itr.next()));
		}
		return regex.toString();
	}

	private static String toKatakana(String hiragana) {
		StringBuffer sb = new StringBuffer(hiragana.length());
		for (int i = 0; i < hiragana.length(); i++) {
			char c = hiragana.charAt(i);
			sb.append(c >= '\u3041' && c <= '\u3096' ? (char) (c + 0x60) : c);
		}
		return sb.toString();
	}
}
