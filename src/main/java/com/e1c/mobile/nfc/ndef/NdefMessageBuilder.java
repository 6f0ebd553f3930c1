package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

/**
 * Holds the records of a message to write, as the native side hands them, and turns them into an
 * NdefMessage.
 */
public class NdefMessageBuilder {

	private final InternalRecordNdef[] records;

	public NdefMessageBuilder(InternalRecordNdef[] records) {
		this.records = records;
	}

	public NdefMessage toNdefMessage() {
		NdefRecord[] ndefRecords = new NdefRecord[records.length];
		for (int i = 0; i < records.length; i++) {
			InternalRecordNdef record = records[i];
			ndefRecords[i] = new NdefRecord(record.tnf, record.type, record.id, record.payload);
		}
		return new NdefMessage(ndefRecords);
	}
}
