package com.lanmetro.base.ui.widget.dialogFrag;

/**
 * Kinds of dialogs QBU_DialogMgr creates.
 */
public class QBU_DialogDef {
    /** A dialog around the caller's own view, without buttons of its own. */
    public static final int MessageDialog = 1;
}
