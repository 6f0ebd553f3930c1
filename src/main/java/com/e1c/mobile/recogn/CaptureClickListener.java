/*
 * Routes clicks from capture-screen views to a handler chosen by dispatchId, so one listener class
 * serves every button. Ids 0 to 18 call a CaptureActivity method on target. Any other id treats
 * target as a GalleryItemViewHolder and selects that holder's item in its adapter.
 */
package com.e1c.mobile.recogn;

import android.view.View;

public final class CaptureClickListener implements View.OnClickListener {

	public final Object target;
	public final int dispatchId;

	public CaptureClickListener(int dispatchId, Object target) {
		this.dispatchId = dispatchId;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
		// target must match the branch for the id. A holder given an id from 0 to 18, or an
		// activity given any other id, fails with ClassCastException.
		switch (dispatchId) {
			case 0: ((CaptureActivity)target).onShutterClick(view); break;
			case 1: ((CaptureActivity)target).onRescanClick(view); break;
			case 2: ((CaptureActivity)target).onMenuClosed(view); break;
			case 3: ((CaptureActivity)target).onEditConfirm(view); break;
			case 4: ((CaptureActivity)target).showRescanDialog(view); break;
			case 5: ((CaptureActivity)target).showDiscardDialog(view); break;
			case 6: ((CaptureActivity)target).onReorderClick(view); break;
			case 7: ((CaptureActivity)target).onCancelButtonClick(view); break;
			case 8: ((CaptureActivity)target).onAutoShotToggle(view); break;
			case 9: ((CaptureActivity)target).onConfirmClick(view); break;
			case 10: ((CaptureActivity)target).onFilterToggleClick(view); break;
			case 11: ((CaptureActivity)target).showMenu(view); break;
			case 12: ((CaptureActivity)target).onRotateClick(view); break;
			case 13: ((CaptureActivity)target).onLightToggle(view); break;
			case 14: ((CaptureActivity)target).onCompleteClick(view); break;
			case 15: ((CaptureActivity)target).onDiscardClick(view); break;
			case 16: ((CaptureActivity)target).onFinishSeriesClick(view); break;
			case 17: ((CaptureActivity)target).onCloseClick(view); break;
			case 18: ((CaptureActivity)target).onBackClick(view); break;
			default:
				final GalleryItemViewHolder holder = (GalleryItemViewHolder)target;
				// This is RecyclerView's NO_POSITION (-1) while the adapter is updating, and
				// selectItem treats -1 as clearing the selection.
				int itemPosition = holder.getBindingAdapterPosition();
				holder.owner.selectItem(itemPosition);
		}
	}
}
