/*
 * Finds launch_*.properties files in one directory, loads each one as a LaunchConfiguration, and
 * keeps two lists sorted by stored order: every configuration whose protocol is installed, and the
 * valid subset used at startup. Callers edit the configurations list, call reloadStartups to
 * refresh the subset, and call saveLaunchConfigurations to renumber and write every file. The
 * getters return the live lists, so changes made through them affect this object.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PrefixExtensionFilter;

public class LaunchConfigurations {
	private static final Logger logger = Logger.getLogger(LaunchConfigurations.class);
	private static final MessageMap mm = MessageMap.getMessageMap();
	
    private static final String PREFIX = "launch_";

    private static final String EXTENSION = ".properties";

    private static final String DEFAULT = "default2";
    private static final String DEFAULT_OLD = "default";
	
	private List startups = new ArrayList();
	private List confs = new ArrayList();
	private File configDirectory;
	public static final String DEFAULT_MESSENGER_SIGNATURE = "ipmsg";
	private String defaultMessengerId;
		
	public LaunchConfigurations(File configDirectory){
		assert configDirectory != null;
		assert configDirectory.isDirectory();
		this.configDirectory = configDirectory;
		defaultMessengerId = DEFAULT_MESSENGER_SIGNATURE;
	}
	
	public List getStartups() {
		return startups;
	}
	
	public List getConfigurations() {
		return confs;
	}

	/**
	 * 設定ディレクトリから接続始動設定を読み込みます.
	 * installedに含まれるプロトコルの設定のみ対象とします.
	 * 
	 * @param createDefault
	 * @param installed
	 */
	public void loadLaunchConfigurations(boolean createDefault,Set installed) {
		assert confs != null;
		assert startups != null;
		File[] files = configDirectory.listFiles(new PrefixExtensionFilter(PREFIX,EXTENSION));
		for(int i=0;i<files.length;++i) {
			File path = files[i];
			String name = path.getName();
			// When other files are present, an old launch_default.properties is renamed with a
			// .back suffix, which no longer matches the filter, so it is not loaded now or later.
			// When it is the only file, it is renamed to launch_default2.properties and loaded
			// under id default2.
			if(files.length >= 2 && isOldDefault(name)) {
				File dest = new File(path.getParentFile(),new StringBuffer(path.getName()).append(".back").toString());
				path.renameTo(dest);
				logger.info("Renamed old default launch configuration file to ineffective name.");
			}else {
				if(files.length == 1 && isOldDefault(name)) {
					File dest = LaunchConfiguration.makePath(configDirectory,DEFAULT);
					path.renameTo(dest);
					path = dest;
					name = dest.getName();
					logger.info("Renamed old default launch configuration file to valid name.");
				}
				
				LaunchConfiguration conf = new LaunchConfiguration(path);
				// The id is the file name without prefix and extension; launch_abc.properties
				// gives abc.
				String id = getId(name);
				conf.setId(id);
				try {
					conf.load();
				} catch (IOException e) {
					logger.error(new StringBuffer("Failed to load launch configuration. path=").append(path).append(",ID=").append(id).toString(),e);
					// An unreadable file is logged and skipped, so one bad file does not stop the
					// rest from loading.
					continue;
				}
				// Configurations for protocols not in installed are left out of both lists.
				if(installed.contains(conf.getProtocol())) {
					confs.add(conf);
					if(conf.getIsValid()) {
						startups.add(conf);
					}
				}			
			}
		}
		
		Comparator comp = new LaunchConfigurationComparator();
		Collections.sort(confs,comp);
		// Both lists use the same comparator. The sort is stable, so configurations with equal
		// order keep the file listing order.
		Collections.sort(startups,comp);
	}

	/**
	 * 各設定の有効状態をstartupsに反映します.
	 */
	public void reloadStartups() {
		// The rebuild walks confs, so startups keeps the order of the configurations list.
		startups.clear();
		for(int i=0;i<confs.size() ;++i){
			LaunchConfiguration conf = (LaunchConfiguration)confs.get(i);
			if(conf.getIsValid()) {
				startups.add(conf);
			}
		}
	}

	/**
	 * Builds an in-memory configuration with id default2, a localized name and the default
	 * messenger protocol; nothing is written until save is called.
	 */
	private LaunchConfiguration createDefaultLaunchConfiguration() {
		Properties prop = new Properties();		
		prop.setProperty(LaunchConfiguration.NAME,mm.get("LaunchConfigurations.default"));
		prop.setProperty(LaunchConfiguration.PROTOCOL, defaultMessengerId);
		File path = LaunchConfiguration.makePath(configDirectory,DEFAULT);
		LaunchConfiguration defaultConf = new LaunchConfiguration(prop,path);
		defaultConf.setId(DEFAULT);
		return defaultConf;
	}
    
    private static class LaunchConfigurationComparator implements Comparator,Serializable {
		private static final long serialVersionUID = 1L;

		public int compare(Object o1,Object o2){
        	LaunchConfiguration launch1 = (LaunchConfiguration)o1;
        	LaunchConfiguration launch2 = (LaunchConfiguration)o2;
        	return launch1.getOrder() - launch2.getOrder();  
        }
    }
    
    private String getId(String name) {
		return name.substring(PREFIX.length(),name.length() - EXTENSION.length());		
	}
    private boolean isOldDefault(String name) {
		return name.equals("launch_default.properties");		
	}

	public void saveLaunchConfigurations() throws IOException{
        Iterator itr = confs.iterator();
        int order = 1; // 1始まり
        while(itr.hasNext()){
            LaunchConfiguration conf = (LaunchConfiguration)itr.next();
            // Orders are rewritten as 1, 2, 3 and so on from each configuration's current list
            // position, so reordering confs before saving persists the new order. A failing save
            // throws and leaves the later configurations unsaved.
            conf.setOrder(order++);
            conf.save();
        }
	}

	public static String generateId() {
		// Gives the current time in milliseconds as lowercase hexadecimal; 255 ms would give "ff".
		return Long.toString(System.currentTimeMillis(),16);
	}

}
