/*
 * Copies up to 320 PCM bytes into a fixed frame buffer.
 */
package com.cydedex.audio;

public class AudioFrame {
	public byte[] data = new byte[320];
	public int length = 0;

	public AudioFrame(byte[] buffer, int size) {
		System.arraycopy(buffer, 0, data, 0, size);
		length = size;
	}
}
