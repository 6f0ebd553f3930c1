/*
 * Handles a dialog button click on the capture screen by action code, always dismissing the dialog
 * and clearing activity.dialog. Action 0 starts a reshoot by setting reshooting and switching to
 * mode 1. Action 2 deletes the selected page, and any other action just closes.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class CaptureDialogListener implements DialogInterface.OnClickListener {

	public final int action;
	public final CaptureActivity activity;

	public CaptureDialogListener(CaptureActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.action) {
			case 0: {
				dialog.dismiss();
				activity.dialog = null;
				activity.reshooting = true;
				activity.setMode(1);
				break;
			}
			case 1: {
				dialog.dismiss();
				activity.dialog = null;
				break;
			}
			case 2: {
				dialog.dismiss();
				Gallery$Item item = null;
				activity.dialog = null;
				GalleryAdapter adapter = activity.pageAdapter;
				int selected = adapter.selectedPosition;
				// removeItem moves the selection itself. The current page becomes the newly
				// selected item, or null when selection is disabled or nothing is left to select,
				// and the list scrolls to that item.
				if (selected != -1) {
					adapter.removeItem(selected);
					if (adapter.selectionEnabled) {
						int newSelected = adapter.selectedPosition;
						if (newSelected != -1) {
							item = adapter.items.get(newSelected);
						}
					}
					activity.currentPage = item;
					if (item != null) {
						activity.pageList.scrollToPosition(activity.pageAdapter.items.indexOf(item));
					}
				}
				// no pages left besides the placeholder
				if (activity.pageAdapter.items.size() <= 1) {
					activity.setMode(1);
				}
				break;
			}
			default: {
				dialog.dismiss();
				activity.dialog = null;
				break;
			}
		}
	}
}
