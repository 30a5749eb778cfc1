package com.apps.filemanager.service;

import android.app.Service;
import android.os.Parcelable;

/**
 * A service that shares a folder over the network; the handler that serves it reads its root.
 */
public abstract class NetworkServerService extends Service {

    /**
     * The shared folder, attached to the service's broadcasts under "root".
     */
    public Parcelable root;
}
