package com.alnerio.slaterlib.utils;

import java.util.Arrays;

public class Base64Amazon {

/** Mapping table from 6-bit nibbles to Base64 characters. */
private static final char[]    alphabet    = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

/** Mapping table from Base64 characters to 6-bit nibbles. */
private static final int[]    decodeTable    = new int[256];

static {
	// Chars outside the alphabet map to -1; '=' maps to 0 so padding decodes as zero bits.
	Arrays.fill(decodeTable,-1);
	for (int i=0; i<alphabet.length; i++) {
		decodeTable[alphabet[i]] = i;
	}
	decodeTable['=']=0;
}

/**
 * Encodes a byte array into a char array by doing a
 * Base64 encoding on it. 0 length or null will return a 0 length char array.
 * @param in An arbitrary byte array.
 * @return A printable representation of data encoded using
 * MIME-like Base64 encoding.
 */

public static final char[] encode(byte[] in, boolean breakLines) {
	int iLen = in == null ? 0 : in.length;
	if ( iLen == 0 ) return new char [0];
	int oDataLen = (iLen/3)*3; // input length that encodes without padding
	// output length including padding
	int oLen = ((iLen-1)/3+1)<<2;
	// compute the number of line breaks required
	int ctrCnt = breakLines ? ((oLen-1)/76)<<1 : 0;
	// With breaks on, a CRLF pair follows each 76 chars; for 100 input bytes, oLen is 136 and
	// ctrCnt 2.
	int ccLen = oLen + ctrCnt; // character count
	int ccPos = 0;        // character write position
	char[] out = new char[ ccLen ];

	// first encode the main, padding-free run of characters
	for ( int ip=0, charsOnLine = 0; ip<oDataLen; ) {
		// read 24 bits
		int i0 = in[ip++]&0xff;    // first  8 bits
		int i1 = in[ip++]&0xff;    // second 8 bits
		int i2 = in[ip++]&0xff;    // third  8 bits
		// upper 6 bits of first byte maps
		int o0 = i0 >>> 2;
		// lower 2 bits of first byte + upper 4 bits of second byte
		int o1 = ((i0 & 3)<<4) | (i1>>>4);
		// lower 4 bits of second byte + upper 2 bits of third byte
		int o2 = ((i1 & 0xf)<<2) | (i2>>>6);
		// lower 6 bits of third byte
		int o3 = i2 & 0x3f;
		out[ccPos++] = alphabet[o0];
		out[ccPos++] = alphabet[o1];
		out[ccPos++] = alphabet[o2];
		out[ccPos++] = alphabet[o3];

		// check if we need a line break
		if ( breakLines && (++charsOnLine)==19 && ccPos < ccLen-2 ) {
			// 19 groups make a 76-char line; the ccPos check keeps a break from following the
			// final group, matching ctrCnt.
			out[ccPos++] = '\r';
			out[ccPos++] = '\n';
			charsOnLine = 0;
		}
	}

	// Since there can only be 0 to 2 bytes remaining
	// we can save some time by not looping.
	int rem = iLen - oDataLen;
	// The tail always fills the last four slots of out, after any line breaks.
	if ( rem > 0 ) {
		// remaining bytes packed into 18 bits
		int d = ((in[oDataLen]&0xff)<<10) | (rem==2 ? ((in[iLen-1]&0xff)<<2) : 0);
		// d holds 18 bits, read as three 6-bit digits; one byte 0xFF gives d 0x3FC00 and output
		// "/w==".
		out[ccLen-4] = alphabet[d>>12];
		out[ccLen-3] = alphabet[(d>>>6)&0x3f];
		out[ccLen-2] = rem==2 ? alphabet[d&0x3f] : '=';
		out[ccLen-1] = '=';
	}
	return out;
}

}
