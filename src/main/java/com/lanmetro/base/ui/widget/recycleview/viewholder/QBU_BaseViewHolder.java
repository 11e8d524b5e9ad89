package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of the library's lists. The constructor calls bindView(itemView), where subclasses
 * look up their views (before their own field initialisers run, so such fields carry no
 * initialiser); extraDataBind(data) fills them for each bound item.
 */
public class QBU_BaseViewHolder extends RecyclerView.ViewHolder {

    public QBU_BaseViewHolder(@NonNull View itemView) {
        super(itemView);
        bindView(itemView);
    }

    /** Looks up the views of the item; the base has none to find. */
    protected void bindView(View itemView) {
    }

    /** Shows the data of one item; the base shows nothing of its own. */
    public void extraDataBind(Object dataObj) {
    }
}
