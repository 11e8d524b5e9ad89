/*
 * Renders one task into the row view given by setView, using the context given by setContext.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.view.View;

public interface BackgroundTaskItemDrawer {

	void setContext(Context context);

	void setView(View contentView);

	View draw();

	View drawDetail();

}
