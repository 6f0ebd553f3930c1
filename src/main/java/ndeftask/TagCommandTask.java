package ndeftask;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.IOException;

/**
 * One command on a tag, run on NdefTag's background thread: 0 reads the NDEF message, 1 makes the
 * tag read-only. The result goes to the tag's native callbacks with callbackPtr.
 */
public class TagCommandTask implements Runnable {

	private final NdefTag tag;
	private final long callbackPtr;
	private final int command;

	public TagCommandTask(NdefTag tag, long callbackPtr, int command) {
		this.tag = tag;
		this.callbackPtr = callbackPtr;
		this.command = command;
	}

	@Override
	public void run() {
		if (command == 0)
			readMessage();
		else
			makeReadonly();
	}

	private void readMessage() {
		NdefMessage message;
		try {
			tag.ndef.connect();
			try {
				message = tag.ndef.getNdefMessage();
			} finally {
				tag.ndef.close();
			}
		} catch (Exception e) {
			tag.NativeOnNdefMessageReadFailed(callbackPtr, e.toString());
			return;
		}
		// An empty tag holds no message: no records, status 1.
		NdefRecord[] records = message != null ? message.getRecords() : new NdefRecord[0];
		InternalRecordNdef[] ndefRecords = new InternalRecordNdef[records.length];
		for (int i = 0; i < records.length; i++) {
			NdefRecord record = records[i];
			ndefRecords[i] = new InternalRecordNdef(record.getTnf(), record.getType(), record.getId(), record.getPayload());
		}
		tag.cachedRecords = ndefRecords;
		tag.NativeOnNdefMessageReadComplete(callbackPtr, message != null ? 0 : 1, ndefRecords);
	}

	private void makeReadonly() {
		try {
			if (tag.ndef != null) {
				tag.ndef.connect();
				try {
					if (!tag.ndef.makeReadOnly())
						throw new IOException("The tag cannot be made read-only");
				} finally {
					tag.ndef.close();
				}
			} else {
				// A formatable tag is formatted read-only, with no message.
				tag.ndefFormatable.connect();
				try {
					tag.ndefFormatable.formatReadOnly(null);
				} finally {
					tag.ndefFormatable.close();
				}
			}
		} catch (Exception e) {
			tag.NativeOnNdefTagMakeReadonlyFailed(callbackPtr, e.toString());
			return;
		}
		tag.NativeOnNdefTagMakeReadonlyComplete(callbackPtr);
	}
}
