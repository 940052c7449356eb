/*
 * Declares lookups for the program, application-data and documents directories.
 */
package jp.selnolio.tools;

import java.io.File;

/**
 * プログラムの様々なパスを解決するユーティリティクラス。
 * 
 *
 */
public interface DirectoryResolver {

    File getProgramDirectory();
    
    File getApplicationData();
    
    File getMyDocuments();
}
