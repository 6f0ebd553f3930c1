// Stands in for the platform's native side of com.e1c.mobile.nfc.ndef.NdefTag: its six native
// callbacks are recorded in the order they arrive, with the thread each arrived on.
package pro.trushin.climbfest.stubs;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NdefTag.class)
public class ShadowNdefTag {

	/** One callback as it arrived: the method's name, callbackPtr, its other arguments, its thread. */
	public static class Call {
		public final String name;
		public final long callbackPtr;
		public final Object[] args;
		public final Thread thread = Thread.currentThread();

		Call(String name, long callbackPtr, Object... args) {
			this.name = name;
			this.callbackPtr = callbackPtr;
			this.args = args;
		}
	}

	/** Every callback so far, in arrival order. */
	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

	@Implementation
	protected void NativeOnNdefMessageReadComplete(long callbackPtr, int status, InternalRecordNdef[] ndefRecords) {
		calls.add(new Call("NativeOnNdefMessageReadComplete", callbackPtr, status, ndefRecords));
	}

	@Implementation
	protected void NativeOnNdefMessageReadFailed(long callbackPtr, String errorText) {
		calls.add(new Call("NativeOnNdefMessageReadFailed", callbackPtr, errorText));
	}

	@Implementation
	protected void NativeOnNdefMessageWriteComplete(long callbackPtr) {
		calls.add(new Call("NativeOnNdefMessageWriteComplete", callbackPtr));
	}

	@Implementation
	protected void NativeOnNdefMessageWriteFailed(long callbackPtr, String errorText) {
		calls.add(new Call("NativeOnNdefMessageWriteFailed", callbackPtr, errorText));
	}

	@Implementation
	protected void NativeOnNdefTagMakeReadonlyComplete(long callbackPtr) {
		calls.add(new Call("NativeOnNdefTagMakeReadonlyComplete", callbackPtr));
	}

	@Implementation
	protected void NativeOnNdefTagMakeReadonlyFailed(long callbackPtr, String errorText) {
		calls.add(new Call("NativeOnNdefTagMakeReadonlyFailed", callbackPtr, errorText));
	}
}
