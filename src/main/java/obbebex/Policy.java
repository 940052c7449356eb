/*
 * Reads policy properties and turns location settings into directories chosen per operating
 * system. The constructor picks a directory resolver from Os.getId(). Each location getter passes
 * a setting name, a subfolder and a custom-path property to getDirectory, which accepts one of
 * four setting values or throws IllegalPolicyException. The boolean getters return true when their
 * property is absent.
 */
package obbebex;

import java.io.File;
import java.util.Properties;

import jp.selnolio.tools.DirectoryResolver;
import jp.selnolio.tools.MacOSXDirectoryResolver;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.UnixDirectoryResolver;
import jp.selnolio.tools.WindowsDirectoryResolver;

/**
 * <p>ポリシーのプロパティを読みこんで、そのポリシーを反映します。</p>
 */
public class Policy{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private Properties prop;
	private DirectoryResolver dir;


	public Policy(Properties prop){
		if( prop==null ){
			throw new IllegalArgumentException("prop must not be null.");
		}
		this.prop = prop;
		// Os id 1 selects the Windows resolver and 2 the Mac OS X resolver; every other id falls
		// back to the Unix resolver.
		switch(Os.getId()){
		case 1:
			this.dir = new WindowsDirectoryResolver();
			break;
		case 2:
			this.dir = new MacOSXDirectoryResolver();
			break;
		default:
			this.dir = new UnixDirectoryResolver();
			break;
		}
	}


	public File getPreferenceLocation(){
		return getDirectory("pref.location",getPreferenceFolderName(),"pref.location.custom");
	}


	public boolean canUseInternet(){
		return PropertiesUtils.getBoolean(prop,"internet.enable",true);
	}


	public boolean canEditLaunchConfiguration(){
		return PropertiesUtils.getBoolean(prop,"launchConfiguration.enable",true);
	}


	/**
	 * Nested under the preference folder, for example <base>/obbebex/launch on id 1.
	 */
	public File getLaunchConfigurationPath(){
		String path = getPreferenceFolderName()
			+System.getProperty("file.separator")
			+"launch";
		return getDirectory("launchConfiguration.location",path,"launchConfiguration.location.custom");
	}


	// 日本語辞書
	public File getMigemoDictionariesPath(){
		String path = getPreferenceFolderName()
			+System.getProperty("file.separator")
			+"migemo";
		return getDirectory("migemoDictionaries.location",path,"migemoDictionaries.location.custom");
	}


	/**
	 * Only the default branch adds a leading dot, so ids other than 1 and 2 get ".obbebex".
	 */
	private String getPreferenceFolderName(){
		switch( Os.getId() ){
		case 1:
			return "obbebex";
		case 2:
			return "obbebex";
		default:
			return ".obbebex";
		}
	}


	private File getDirectory(String location,String child,String custom){
		// A missing or empty setting counts as "Application Data". For example, "My Documents"
		// with child "obbebex" gives the resolver's documents folder plus "obbebex". "Custom
		// Directory" returns the custom property as it stands and ignores child, and any other
		// text throws.
		String l = prop.getProperty(location,"Application Data");
		if( l==null || l.length()==0 ){
			l = "Application Data";
		}
		if( l.equals("Program Directory") ){
			return this.dir.getProgramDirectory();
		}else if( l.equals("Custom Directory") ){
			String path = prop.getProperty(custom);
			if( path==null || path.length()==0 ){
				throw new IllegalPolicyException( mm.get("Policy.dir.custom",new Object[]{location,custom}) );
			}
			return new File(path);
		}else if( l.equals("Application Data") || l.equals("My Documents") ){
			File base;
			if( l.equals("My Documents") ){
				base = this.dir.getMyDocuments();
			}else{
				base = this.dir.getApplicationData();
			}
			if( child==null || child.length()==0 ){
				return base;
			}else{
				return new File(base,child);
			}
		}else{
			throw new IllegalPolicyException( mm.get("Policy.dir.constant",new Object[]{location}) );
		}
	}


}
