package com.zendavel.deviceicon.imp;

/** Device icon data of NAS models. */
public interface IDeviceIcon {

    /** Told when the icon data changed (region or debug source switched), so lists showing icons can refresh. */
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
