package com.e1c.mobile.nfc.ndef.records;

/**
 * One NDEF record as the native side reads it: its TNF, type, id and payload.
 */
public class InternalRecordNdef {

	public final short tnf;
	public final byte[] type;
	public final byte[] id;
	public final byte[] payload;

	public InternalRecordNdef(short tnf, byte[] type, byte[] id, byte[] payload) {
		this.tnf = tnf;
		this.type = type;
		this.id = id;
		this.payload = payload;
	}
}
