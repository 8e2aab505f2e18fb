/*
 * Stand-in for the old Facebook Android SDK's DataListener (com.facebook.android), which no package
 * registry serves. An upload writes its body in getWriteChunkSize() byte chunks and reports the bytes
 * written after each.
 */
package com.facebook.android;

public interface DataListener {

	void onDataUploaded(long completed, long total);

	int getWriteChunkSize();
}
