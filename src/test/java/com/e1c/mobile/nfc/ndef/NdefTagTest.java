package com.e1c.mobile.nfc.ndef;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import pro.trushin.climbfest.stubs.ShadowNdef;
import pro.trushin.climbfest.stubs.ShadowNdefFormatable;
import pro.trushin.climbfest.stubs.ShadowNdefTag;

@RunWith(RobolectricTestRunner.class)
public class NdefTagTest {

	private final InternalRecordNdef[] records = {
		new InternalRecordNdef(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[] {7}, "\u0002enRoute 7".getBytes()),
		new InternalRecordNdef(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], "6a+".getBytes())
	};

	@Before
	public void clearCalls() {
		ShadowNdefTag.calls.clear();
	}

	/** Waits for the queued work and gives the callbacks as "name callbackPtr". */
	private static List<String> drain() throws Exception {
		NdefTag.executor.submit(() -> {}).get();
		List<String> names = new ArrayList<>();
		for (ShadowNdefTag.Call call : ShadowNdefTag.calls)
			names.add(call.name + " " + call.callbackPtr);
		return names;
	}

	@Test
	public void writtenMessageReadsBack() throws Exception {
		NdefTag tag = new NdefTag();
		tag.ndef = ShadowNdef.newNdef(256, true, true);
		tag.writeMessage(1, new NdefMessageBuilder(records));
		tag.getMessageNdef(2);
		assertEquals(asList("NativeOnNdefMessageWriteComplete 1", "NativeOnNdefMessageReadComplete 2"), drain());
		Object[] args = ShadowNdefTag.calls.get(1).args;
		assertEquals(0, args[0]);
		InternalRecordNdef[] read = (InternalRecordNdef[]) args[1];
		assertSame(read, tag.cachedRecords);
		assertEquals(records.length, read.length);
		for (int i = 0; i < read.length; i++) {
			assertEquals(records[i].tnf, read[i].tnf);
			assertArrayEquals(records[i].type, read[i].type);
			assertArrayEquals(records[i].id, read[i].id);
			assertArrayEquals(records[i].payload, read[i].payload);
		}
	}

	@Test
	public void readOnlyTagRefusesWriteAndLock() throws Exception {
		NdefTag tag = new NdefTag();
		tag.ndef = ShadowNdef.newNdef(256, false, false);
		assertFalse(tag.writeOnTagSupported());
		assertFalse(tag.tagWriteLockSupported());
		tag.writeMessage(1, new NdefMessageBuilder(records));
		tag.makeTagReadonly(2);
		assertEquals(asList("NativeOnNdefMessageWriteFailed 1", "NativeOnNdefTagMakeReadonlyFailed 2"), drain());
	}

	@Test
	public void formatableTagIsFormattedWithMessageOrReadOnly() throws Exception {
		NdefTag tag = new NdefTag();
		tag.ndefFormatable = ShadowNdefFormatable.newNdefFormatable();
		assertTrue(tag.writeOnTagSupported());
		assertTrue(tag.tagWriteLockSupported());
		NdefTag other = new NdefTag();
		other.ndefFormatable = ShadowNdefFormatable.newNdefFormatable();
		tag.writeMessage(1, new NdefMessageBuilder(records));
		other.makeTagReadonly(2);
		assertEquals(asList("NativeOnNdefMessageWriteComplete 1", "NativeOnNdefTagMakeReadonlyComplete 2"), drain());
		ShadowNdefFormatable written = Shadow.extract(tag.ndefFormatable);
		assertEquals(new NdefMessageBuilder(records).toNdefMessage(), written.getMessage());
		assertFalse(written.isReadOnly());
		assertTrue(((ShadowNdefFormatable) Shadow.extract(other.ndefFormatable)).isReadOnly());
	}

	@Test
	public void callbacksArriveInCallOrderOffCallerThread() throws Exception {
		NdefTag tag = new NdefTag();
		tag.ndef = ShadowNdef.newNdef(256, true, true);
		tag.getMessageNdef(1);
		tag.writeMessage(2, new NdefMessageBuilder(records));
		tag.makeTagReadonly(3);
		tag.writeMessage(4, new NdefMessageBuilder(records));
		tag.getMessageNdef(5);
		assertEquals(asList("NativeOnNdefMessageReadComplete 1", "NativeOnNdefMessageWriteComplete 2",
				"NativeOnNdefTagMakeReadonlyComplete 3", "NativeOnNdefMessageWriteFailed 4",
				"NativeOnNdefMessageReadComplete 5"), drain());
		// The empty tag read first gives status 1 and no records.
		assertEquals(1, ShadowNdefTag.calls.get(0).args[0]);
		assertEquals(0, ((InternalRecordNdef[]) ShadowNdefTag.calls.get(0).args[1]).length);
		assertEquals(records.length, ((InternalRecordNdef[]) ShadowNdefTag.calls.get(4).args[1]).length);
		for (ShadowNdefTag.Call call : ShadowNdefTag.calls)
			assertNotSame(Thread.currentThread(), call.thread);
	}
}
