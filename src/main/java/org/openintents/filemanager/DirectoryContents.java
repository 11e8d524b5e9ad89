package org.openintents.filemanager;

import java.util.ArrayList;
import java.util.List;

/** Result of a DirectoryScanner run: storage roots, folders and files of one folder. */
public class DirectoryContents {

    public List<IconifiedText> listSdCard = new ArrayList<>();
    public List<IconifiedText> listDir = new ArrayList<>();
    public List<IconifiedText> listFile = new ArrayList<>();
    /** The folder holds a ".nomedia" marker. */
    public boolean noMedia = false;
}
