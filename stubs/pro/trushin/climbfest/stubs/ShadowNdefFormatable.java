// Stands in for an unformatted NFC tag as android.nfc.tech.NdefFormatable reaches it (the NFC
// service and the tag itself): formatting writes the tag's first NDEF message, which the tag then
// holds, and may leave the tag read-only; a formatted tag can't be formatted again.
// Connecting is left to Robolectric's own ShadowBasicTagTechnology, which this extends.
package pro.trushin.climbfest.stubs;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NdefFormatable.class)
public class ShadowNdefFormatable extends ShadowBasicTagTechnology {

	private NdefMessage message;
	private boolean formatted;
	private boolean readOnly;

	/** An unformatted tag as the platform finds it: NdefFormatable.get on a tag that has that technology. */
	public static NdefFormatable newNdefFormatable() {
		Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF_FORMATABLE}, new Bundle[] {new Bundle()}, 0);
		return NdefFormatable.get(tag);
	}

	/** The message the tag holds, null while it holds none. */
	public NdefMessage getMessage() {
		return message;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Implementation
	protected void format(NdefMessage firstMessage) throws IOException {
		write(firstMessage, false);
	}

	@Implementation
	protected void formatReadOnly(NdefMessage firstMessage) throws IOException {
		write(firstMessage, true);
	}

	private void write(NdefMessage firstMessage, boolean makeReadOnly) throws IOException {
		if (!isConnected())
			throw new IllegalStateException("Call connect() first!");
		if (formatted)
			throw new IOException("Tag is already formatted");
		formatted = true;
		message = firstMessage;
		readOnly = makeReadOnly;
	}
}
