package com.apps.filemanager.network;

import java.io.Serializable;

/**
 * The account that the FTP server shares a folder with; a start intent carries it as one extra.
 */
public class NetworkConnection implements Serializable {

    public String username;
    public String password;
    public String path;
    public boolean isAnonymousLogin;
}
