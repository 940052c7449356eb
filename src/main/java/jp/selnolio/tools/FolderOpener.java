/*
 * Opens a file or directory in the platform's file manager by building a command line for the
 * running SWT platform and starting it with Runtime.exec. Windows uses explorer with an optional
 * /select switch, carbon and cocoa use open, gtk uses nautilus, and other platforms do nothing.
 * Launch failures are printed, not thrown.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;

/**
 * 
 * ディレクトリをオペレーティングシステムのファイルマネージャで
 * 開くためのユーティリティクラス。
 * 
 *
 */
public class FolderOpener {
    
    public static void openFolder(final File path, boolean select) {
        if (path == null) return;
        
        String[] commandSegment;
        String os = SWT.getPlatform();
        
        if (os.equals("win32")) {
            commandSegment = openFolderCommandWin32(path, select);
        } else if (os.equals("carbon") || os.equals("cocoa")) {
            commandSegment = openFolderCommandMacOSX(path, select);
        } else if (os.equals("gtk")) {
            commandSegment = openFolderCommandNautilus(path, select);
        } else {
            return;
        }
        
        try {
            // The array form passes each element as one argument, so spaces in the path need no
            // quoting.
            final Process p = Runtime.getRuntime().exec(commandSegment);
            // The file manager may run until its window is closed, so it is waited for on a daemon
            // thread of its own: the calling thread, often the UI thread, goes on at once, and an
            // open file manager never keeps the application alive.
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        p.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            th.setDaemon(true);
            th.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * explorer.exeでフォルダを開くコマンドを組み立てる。
     * ディレクトリでない場合はファイルを選択した状態で開く。
     * @param path
     * @param select
     */
    private static String[] openFolderCommandWin32(
            final File path,
            boolean select) {
        
        // A non-directory, including a path that does not exist, is always opened selected:
        // C:\docs\a.txt gives explorer.exe /select, C:\docs\a.txt.
        if (!path.isDirectory())
            select = true;
        
        ArrayList<String> args = new ArrayList<String>(3);
        args.add("explorer.exe");
        if (select)
            args.add("/select,");
        String pathToOpen = path.getAbsolutePath();
        
        args.add(pathToOpen);
        return (String[])args.toArray(new String[args.size()]);
    }
    
    
    /**
     * Both public builders share openFolderCommand and differ only in the program name.
     */
    public static String[] openFolderCommandNautilus(final File path, boolean upper) {
        return openFolderCommand(path, upper, "nautilus");
    }
    
    public static String[] openFolderCommandMacOSX(final File path, boolean upper) {
        return openFolderCommand(path, upper, "open");
    }
    
    private static String[] openFolderCommand(
            final File path,
            boolean upper,
            final String command) {
        if (!path.isDirectory())
            upper = true;
            
        File targetFile;
        if (upper)
            targetFile = path.getParentFile();
        else
            targetFile = path;
        
        return new String[] {command, targetFile.getAbsolutePath()};
    }
}
