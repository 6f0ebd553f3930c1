/*
 * Wraps an NDEF or NDEF-formatable tag and runs its read, write and make-read-only commands as
 * tasks on one static single-thread executor. Commands from all tags therefore run one at a time,
 * in submission order, off the caller's thread. Each command carries a native callbackPtr, the
 * same kind of value the native methods declared here take.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ndeftask.WriteMessageTask;
import ndeftask.TagCommandTask;

public class NdefTag {

	/**
	 * Shared by every NdefTag, so a slow operation on one tag delays queued commands for the
	 * others.
	 */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();
	public static final String NDEF_CLASS_NAME = android.nfc.tech.Ndef.class.getCanonicalName();
	public static final String NDEF_FORMATABLE_CLASS_NAME = android.nfc.tech.NdefFormatable.class.getCanonicalName();

	public Ndef ndef;
	public NdefFormatable ndefFormatable;
	public InternalRecordNdef[] cachedRecords;
	public int maxSize;

	public native void NativeOnNdefMessageReadComplete(final long callbackPtr, int status, InternalRecordNdef[] ndefRecords);
	public native void NativeOnNdefMessageReadFailed(final long callbackPtr, String errorText);

	public native void NativeOnNdefMessageWriteComplete(final long callbackPtr);
	public native void NativeOnNdefMessageWriteFailed(final long callbackPtr, String errorText);

	public native void NativeOnNdefTagMakeReadonlyComplete(final long callbackPtr);
	public native void NativeOnNdefTagMakeReadonlyFailed(final long callbackPtr, String errorText);

	public int getMaxSize() {
		return maxSize;
	}

	public void getMessageNdef(final long callbackPtr) {
		// command 0: read the NDEF message
		TagCommandTask command = new TagCommandTask(this, callbackPtr, 0);
		executor.execute(command);
	}

	/**
	 * True for an NDEF tag that allows locking, or whenever ndefFormatable is set, whatever ndef
	 * holds.
	 */
	public boolean tagWriteLockSupported() {
		return (ndef != null && ndef.canMakeReadOnly()) || ndefFormatable != null;
	}

	public void makeTagReadonly(final long callbackPtr) {
		// command 1: make the tag read-only
		TagCommandTask command = new TagCommandTask(this, callbackPtr, 1);
		executor.execute(command);
	}

	/**
	 * Converts the builder on the calling thread, then queues the message like the other overload
	 * does.
	 */
	public void writeMessage(final long callbackPtr, final NdefMessageBuilder builder) {
		writeMessage(callbackPtr, builder.toNdefMessage());
	}

	public boolean writeOnTagSupported() {
		return (ndef != null && ndef.isWritable()) || ndefFormatable != null;
	}

	public void writeMessage(final long callbackPtr, final NdefMessage message) {
		WriteMessageTask command = new WriteMessageTask(this, message, callbackPtr);
		executor.execute(command);
	}
}
