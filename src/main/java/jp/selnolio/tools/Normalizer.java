/*
 * Rewrites Japanese kana followed by a separate combining voiced mark (U+3099) or semi-voiced mark
 * (U+309A) into the single precomposed character, and copies every other character unchanged. Each
 * mark is looked up against the character before it in the input. A match replaces the last output
 * character; otherwise the mark is kept as is.
 */
package jp.selnolio.tools;

import java.util.Arrays;

public class Normalizer {
	/*
	 * 先頭の'\0'は番兵．検索結果0は「該当なし」として扱う
	 */
	private static final char[] separated3099 =
		{
		  '\0',
		  'う',
		  'か',
		  'き',
		  'く',
		  'け',
		  'こ',
		  'さ',
		  'し',
		  'す',
		  'せ',
		  'そ',
		  'た',
		  'ち',
		  'つ',
		  'て',
		  'と',
		  'は',
		  'ひ',
		  'ふ',
		  'へ',
		  'ほ',
		  'ゝ',
		  'ウ',
		  'カ',
		  'キ',
		  'ク',
		  'ケ',
		  'コ',
		  'サ',
		  'シ',
		  'ス',
		  'セ',
		  'ソ',
		  'タ',
		  'チ',
		  'ツ',
		  'テ',
		  'ト',
		  'ハ',
		  'ヒ',
		  'フ',
		  'ヘ',
		  'ホ',
		  'ワ',
		  'ヰ',
		  'ヱ',
		  'ヲ',
		  'ヽ',
		};
	/**
	 * Must stay in ascending order for Arrays.binarySearch; entry i pairs with normalized[i + 48],
	 * so 'は' at index 1 maps to normalized[49], 'ぱ'.
	 */
	private static final char[] separated309A =
		{
		  '\0',
		  'は',
		  'ひ',
		  'ふ',
		  'へ',
		  'ほ',
		  'ハ',
		  'ヒ',
		  'フ',
		  'ヘ',
		  'ホ',
		};
	/**
	 * Indices 1 to 48 hold the voiced forms in the same order as separated3099, and 49 to 58 hold
	 * the semi-voiced forms in the order of separated309A.
	 */
	private static final char[] normalized =
		{
		  '\0',
		  'ゔ',
		  'が',
		  'ぎ',
		  'ぐ',
		  'げ',
		  'ご',
		  'ざ',
		  'じ',
		  'ず',
		  'ぜ',
		  'ぞ',
		  'だ',
		  'ぢ',
		  'づ',
		  'で',
		  'ど',
		  'ば',
		  'び',
		  'ぶ',
		  'べ',
		  'ぼ',
		  'ゞ',
		  'ヴ',
		  'ガ',
		  'ギ',
		  'グ',
		  'ゲ',
		  'ゴ',
		  'ザ',
		  'ジ',
		  'ズ',
		  'ゼ',
		  'ゾ',
		  'ダ',
		  'ヂ',
		  'ヅ',
		  'デ',
		  'ド',
		  'バ',
		  'ビ',
		  'ブ',
		  'ベ',
		  'ボ',
		  'ヷ',
		  'ヸ',
		  'ヹ',
		  'ヺ',
		  'ヾ',
		  'ぱ',
		  'ぴ',
		  'ぷ',
		  'ぺ',
		  'ぽ',
		  'パ',
		  'ピ',
		  'プ',
		  'ペ',
		  'ポ',
		};

	public static String normalize(final CharSequence text) {
		if (text == null) {
			return null;
		}
		final int len = text.length();
		if (len == 0) {
			return "";
		}
		char c;

		final StringBuffer result = new StringBuffer(len);
		// The first character is copied as is, since a mark at position 0 has nothing to join
		// with.
		c = text.charAt(0);
		result.append(c);
		for (int i = 1; i < len; ++i) {
			c = text.charAt(i);
			switch (c) {
			case 0x3099: /* 合成用濁点 */
				// Reads the previous character from the input, not the output, so a second mark in
				// a row sees the first mark, finds no match and is kept.
				final char prev1 = text.charAt(i - 1);
				// A negative result (not found) and 0 (the sentinel) both fail the test below; for
				// 'か' the search returns 2, and normalized[2] is 'が'.
				final int index1 = Arrays.binarySearch(separated3099, prev1);
				if (index1 > 0) {
					result.deleteCharAt(result.length() - 1);
					result.append(normalized[index1]);
				} else {
					result.append(c);
				}
				break;
			case 0x309a: /* 合成用半濁点 */
				final char prev2 = text.charAt(i - 1);
				final int index2 = Arrays.binarySearch(separated309A, prev2);
				if (index2 > 0) {
					result.deleteCharAt(result.length() - 1);
					result.append(normalized[index2 + 48]);
				} else {
					result.append(c);
				}
				break;
			default:
				result.append(c);
				break;
			}
		}
		return result.toString();
	}
}
