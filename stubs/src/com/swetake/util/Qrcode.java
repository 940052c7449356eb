/*
 * Stand-in for com.swetake.util.Qrcode, which no package registry serves.
 * It has only the members that the program calls, and hands the encoding to ZXing's QR encoder.
 */
package com.swetake.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public class Qrcode {

	private char errorCorrect = 'M';
	private char encodeMode = 'B';

	public Qrcode() {
	}

	/** 'L', 'M', 'Q' or 'H'. */
	public void setQrcodeErrorCorrect(char c) {
		errorCorrect = c;
	}

	/** 'B' encodes the data as bytes. */
	public void setQrcodeEncodeMode(char c) {
		encodeMode = c;
	}

	/**
	 * Encodes the bytes and returns the module matrix, indexed [x][y]; true is a dark module.
	 * Data too long for any QR version gives an empty matrix.
	 */
	public boolean[][] calQrcode(byte[] data) {
		ErrorCorrectionLevel level;
		switch (errorCorrect) {
		case 'L': level = ErrorCorrectionLevel.L; break;
		case 'Q': level = ErrorCorrectionLevel.Q; break;
		case 'H': level = ErrorCorrectionLevel.H; break;
		default: level = ErrorCorrectionLevel.M;
		}
		Map hints = new HashMap();
		// ISO-8859-1 maps each byte to one character and back, so the bytes go into byte mode as
		// they are.
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		try {
			QRCode code = Encoder.encode(new String(data, "ISO-8859-1"), level, hints);
			ByteMatrix matrix = code.getMatrix();
			boolean[][] result = new boolean[matrix.getWidth()][matrix.getHeight()];
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					result[x][y] = matrix.get(x, y) == 1;
				}
			}
			return result;
		} catch (WriterException e) {
			return new boolean[0][0];
		} catch (UnsupportedEncodingException e) {
			return new boolean[0][0];
		}
	}
}
