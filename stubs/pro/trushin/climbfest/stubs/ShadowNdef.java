// Stands in for an NFC tag with NDEF technology as android.nfc.tech.Ndef reaches it (the NFC
// service and the tag itself): the tag's memory holds one NDEF message, up to a maximum size, and
// is writable or read-only; a lockable tag can be made read-only.
// Connecting is left to Robolectric's own ShadowBasicTagTechnology, which this extends.
package pro.trushin.climbfest.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

	private byte[] message;
	private int maxSize;
	private boolean writable;
	private boolean lockable;

	/** An empty tag as the platform finds it: Ndef.get on a tag that has NDEF technology. */
	public static Ndef newNdef(int maxSize, boolean writable, boolean lockable) {
		Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {new Bundle()}, 0);
		Ndef ndef = Ndef.get(tag);
		ShadowNdef shadow = Shadow.extract(ndef);
		shadow.maxSize = maxSize;
		shadow.writable = writable;
		shadow.lockable = lockable;
		return ndef;
	}

	@Implementation
	protected boolean isWritable() {
		return writable;
	}

	@Implementation
	protected boolean canMakeReadOnly() {
		return lockable;
	}

	@Implementation
	protected NdefMessage getNdefMessage() throws FormatException {
		checkConnected();
		return message != null ? new NdefMessage(message) : null;
	}

	@Implementation
	protected void writeNdefMessage(NdefMessage msg) throws IOException {
		checkConnected();
		if (!writable)
			throw new IOException("Tag is read-only");
		byte[] bytes = msg.toByteArray();
		if (bytes.length > maxSize)
			throw new IOException("Message of " + bytes.length + " bytes exceeds the tag's " + maxSize);
		message = bytes;
	}

	@Implementation
	protected boolean makeReadOnly() {
		checkConnected();
		if (!lockable)
			return false;
		writable = false;
		return true;
	}

	private void checkConnected() {
		if (!isConnected())
			throw new IllegalStateException("Call connect() first!");
	}
}
