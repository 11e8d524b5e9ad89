package com.lanmetro.base.ui.widget.listener;

/**
 * Answer of QBU_DialogManagerV2.showSortingDialog: the chosen sorting type (its label and index)
 * and the direction button pressed (0 ascending, 1 descending).
 */
public interface QBU_SortingDialogOnClickListener {
    void onDirectionButtonClick(String selectedString, int type, int direction);
}
