package com.lanmetro.base.ui.widget.recycleview;

/**
 * How an item or header of the library's lists is shown: whether it offers a check box for
 * selection and whether it shows an info (detail) button.
 */
public class QBU_DisplayConfig {
    private final boolean mShowCheckBox;
    private final boolean mShowInfoButton;

    public QBU_DisplayConfig(boolean showCheckBox, boolean showInfoButton) {
        mShowCheckBox = showCheckBox;
        mShowInfoButton = showInfoButton;
    }
}
