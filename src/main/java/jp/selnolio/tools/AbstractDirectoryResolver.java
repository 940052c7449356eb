/*
 * Finds the directory the program runs from by asking the class loader for the URL of this class's
 * own .class file. Inside a jar on the file system, the result is the jar's parent directory. For
 * loose class files, it is the classpath root holding the package tree. Any other URL form, or an
 * unparsable URI, gives null. Subclasses supply the data and documents directories of
 * DirectoryResolver.
 */
package jp.selnolio.tools;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 
 * アプリケーションの実行ファイルの親ディレクトリを
 * サポートするユーティリティクラス。
 * 
 *
 */
public abstract class AbstractDirectoryResolver implements DirectoryResolver {

    /**
     * Lazily filled cache of this class, shared by every resolver instance; the second lookup
     * below finds it already set.
     */
    static Class cachedClass;
    
    public File getProgramDirectory() {
        // AbstractDirectoryResolverクラスファイルの実際のパスを取得
        
        // 0. クラス名を取得
        Class cls = cachedClass;
        if (cls == null) {
            try {
                cls = Class.forName("jp.selnolio.tools.AbstractDirectoryResolver");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = cls;
        }
        String fqcn = cls.getName();

        // 1. リソース検索用のリソース名を取得
        //    当該クラスファイルが存在する場所を相対的に
        //    指すパスになる。
        String relativePath = fqcn.replace('.', '/') + ".class";

        // 2. クラスローダを取得
        Class loaderClass = cachedClass;
        if (loaderClass == null) {
            try {
                loaderClass = Class.forName("jp.selnolio.tools.AbstractDirectoryResolver");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = loaderClass;
        }
        ClassLoader loader = loaderClass.getClassLoader();
        URL classUrl = loader.getResource(relativePath);
        String absolutePath = classUrl.toExternalForm();
        
        // Cuts the class's own path off the resource URL. For
        // "jar:file:/opt/app/app.jar!/jp/selnolio/tools/AbstractDirectoryResolver.class" this
        // leaves "jar:file:/opt/app/app.jar!/".
        String startPath = 
            absolutePath.substring(0, absolutePath.length() - relativePath.length());
        
        // Only jar URLs ending in "!/" point at a whole archive; trimming "!/" leaves the jar's
        // own URL, which must use the file scheme.
        if (startPath.startsWith("jar:") && startPath.endsWith("!/")) {
            startPath = startPath.substring(0, startPath.length() - 2);
            if (startPath.startsWith("jar:file:")) {
                // 先頭の"jar:"を取り除きjarファイルを指すfile:URIにする
                startPath = startPath.substring(4);
                try {
                    URI uri = new URI(startPath);
                    File f = new File(uri);
                    // jarファイルの親ディレクトリ、つまりプログラムが
                    // 存在しているディレクトリのFileオブジェクトを返す
                    return f.getParentFile();
                    
                    
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return null;
                }                
            } else {
                // A jar reached through another scheme, such as http, has no local directory.
                return null;
            }
        } else {
            try {
                // For loose classes, a URL such as
                // file:/opt/app/classes/jp/selnolio/tools/AbstractDirectoryResolver.class trims to
                // file:/opt/app/classes/, naming /opt/app/classes.
                URI uri = new URI(startPath);
                // Classファイルが直接配置されている場合は
                // 単純にFileオブジェクトを返す
                return new File(uri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
