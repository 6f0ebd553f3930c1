package ndeftask;

import android.nfc.NdefMessage;

import com.e1c.mobile.nfc.ndef.NdefTag;

/**
 * Writes one message to a tag on NdefTag's background thread. The result goes to the tag's native
 * callbacks with callbackPtr.
 */
public class WriteMessageTask implements Runnable {

	private final NdefTag tag;
	private final NdefMessage message;
	private final long callbackPtr;

	public WriteMessageTask(NdefTag tag, NdefMessage message, long callbackPtr) {
		this.tag = tag;
		this.message = message;
		this.callbackPtr = callbackPtr;
	}

	@Override
	public void run() {
		try {
			if (tag.ndef != null) {
				tag.ndef.connect();
				try {
					tag.ndef.writeNdefMessage(message);
				} finally {
					tag.ndef.close();
				}
			} else {
				// Formatting writes the message as the tag's first one.
				tag.ndefFormatable.connect();
				try {
					tag.ndefFormatable.format(message);
				} finally {
					tag.ndefFormatable.close();
				}
			}
		} catch (Exception e) {
			tag.NativeOnNdefMessageWriteFailed(callbackPtr, e.toString());
			return;
		}
		tag.NativeOnNdefMessageWriteComplete(callbackPtr);
	}
}
