/*
 * Builds a modal SWT dialog that either creates a new launch configuration in two steps or edits
 * an existing one on a single page. Without a configuration, the constructor shows a
 * protocol-picker page. Next then saves the chosen protocol into a fresh configuration's
 * properties, disposes that page and rebuilds the shell with the common settings plus the chosen
 * messenger's own controls. One SWTControlCreator serves both pages and writes widget values into
 * the configuration's Properties when saveProperties is called. OK saves and passes the
 * configuration to the callback as an add or an update.
 */
package obbebex.swt;

import java.io.File;
import java.util.Properties;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.ControlCreator;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.Messenger;
import obbebex.MessengerFacade;

public class SWTLaunchConfigEditDialog{
	private static final MessageMap mm=MessageMap.getMessageMap();
	
	private MessengerFacade facade;
	private AppPreferences pref;
	private LaunchConfiguration conf;
	private SWTControlCreator creator;
	private Shell shell;
	/**
	 * True only when the constructor received a null configuration; it decides which callback
	 * method OK calls.
	 */
	private boolean addMode;
	/**
	 * Holds the protocol-picker page so that Next can dispose it before building the settings
	 * page.
	 */
	private Composite composite;
	
	public Shell getShell(){
		return shell;
	}
	/**
	 * Creates the new configuration with a generated id and a path under the policy's launch
	 * configuration directory. The combo shows messenger names but stores the matching signature
	 * under the "protocol" key, defaulting to "ipmsg". Next is disabled when no messenger is
	 * installed.
	 */
	private void initProtocolSelecter(Composite parent){
		parent.setLayout(new GridLayout(1,false));
		String id=LaunchConfigurations.generateId();
		File path=LaunchConfiguration.makePath(pref.getPolicy().getLaunchConfigurationPath(), id);
		conf=new LaunchConfiguration(new Properties(),
				path
				);
		conf.setId(id);
		composite=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout(1,false);
		composite.setLayout(layout);
		Composite creatorArea=new Composite(composite,SWT.NONE);
		GridLayout creatorAreaLayout=new GridLayout(2,false);
		creatorArea.setLayout(creatorAreaLayout);
		creator=new SWTControlCreator(conf.getProperties());
		creator.setParent(creatorArea);
		creator.createLabel(mm.get("SWTLaunchConfigEditDialog.selectComponent"));
		String[] values=facade.getInstalledMessengerNames();
		String[]propertyValues=facade.getInstalledMessengerSignatures();
		creator.createComboBox("protocol",mm.get("SWTLaunchConfigEditDialog.component"),values,propertyValues,
				"ipmsg", true);
		creator.createSeparator();
		createButtonsArea(composite,"SWTLaunchConfigEditDialog.next",new NextButton(),
				"SWTLaunchConfigEditDialog.cancel",new CancelButton(),values.length>0);
	}
	
	private void initWidgets(Composite parent){
		parent.setLayout(new GridLayout(2,true));

		// Null on the edit path; on the add path the picker's creator is reused, so its properties
		// already hold the chosen protocol.
		if(creator==null){
			creator=new SWTControlCreator(conf.getProperties());
		}
		Composite commonArea=new Composite(parent, SWT.NONE);
		commonArea.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		commonArea.setLayout(new GridLayout(2,false));
		creator.setParent(commonArea);
		createCommonConfiguration(creator);
		// Packing measures the common area so its width can be passed to the creator before the
		// protocol controls are created.
		commonArea.pack();
		int width=commonArea.getSize().x;
		creator.setWidthHint(width);
		
		Group protocolGroup=new Group(parent, SWT.SHADOW_ETCHED_IN);
		protocolGroup.setText(mm.get("SWTLaunchConfigEditDialog.componentConfiguration"));
		protocolGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		protocolGroup.setLayout(new GridLayout(2,false));
		creator.setParent(protocolGroup);
		createProtocolConfiguration(creator);

		createButtonsArea(parent,"SWTLaunchConfigEditDialog.ok",new OkButton(),
				"SWTLaunchConfigEditDialog.cancel",new CancelButton(),true);
	}
	
	/**
	 * The row spans both grid columns and sits at the right. Only the first button can be
	 * disabled, and it becomes the shell's default button, so Enter triggers Next or OK.
	 */
	private void createButtonsArea(Composite parent,String label1,SelectionListener listener1,
			String label2, SelectionListener listener2, boolean enableOK){
		Composite buttonsArea=new Composite(parent, SWT.NONE);
		GridData parentAreaData= new GridData(GridData.HORIZONTAL_ALIGN_END);
		parentAreaData.horizontalSpan=2;
		buttonsArea.setLayoutData(parentAreaData);
		RowLayout parentLayout=new RowLayout(SWT.HORIZONTAL);
		parentLayout.spacing=5;
		parentLayout.pack=false;
		buttonsArea.setLayout(parentLayout);
		Button okButton=new Button(buttonsArea,SWT.PUSH);
		okButton.setText(mm.get(label1));
		okButton.addSelectionListener(listener1);
		okButton.setEnabled(enableOK);
		Button cancelButton=new Button(buttonsArea,SWT.PUSH);
		cancelButton.setText(mm.get(label2));
		cancelButton.addSelectionListener(listener2);
		shell.setDefaultButton(okButton);
	}
	private void createProtocolConfiguration(ControlCreator creator){
		// The protocol stored in the configuration selects the installed messenger, which adds its
		// own controls through the creator.
		Messenger msgr=facade.getInstalledMessenger(conf.getProtocol());
		msgr.createConfigControl(creator);
	}
	
	private void createCommonConfiguration(SWTControlCreator creator){
		creator.createText("name", mm.get("SWTLaunchConfigEditDialog.configurationName"), 
				mm.get("SWTLaunchConfigEditDialog.defaultConfigurationName"), false, null);
		creator.createCheckBox("isValid", mm.get("SWTLaunchConfigEditDialog.enable"), true);
		// Entry 0 means all local addresses and stores an empty string. Entry i+1 stores the index
		// i as text, not the address itself. For example, two local addresses give the stored
		// values "", "0" and "1".
		String[] local=InetAddressUtils.getLocalAddressesString();
		String[] values=new String[local.length+1];
		values[0]=mm.get("SWTLaunchConfigEditDialog.allLocalAddresses");
		for(int i=0;i<local.length;i++){
			values[i+1]=mm.get("SWTLaunchConfigEditDialog.localAddresses",new Object[]{local[i],Integer.toString(i)});
		}
		String[]propertyValues=new String[local.length+1];
		propertyValues[0]="";
		for(int i=0;i<local.length;i++){
			propertyValues[i+1]=Integer.toString(i);
		}
		creator.createComboBox("bindAddress", mm.get("SWTLaunchConfigEditDialog.bindAddress"), 
				values, propertyValues, "",false);
		creator.createCheckBox("acceptSelfBroadcast", mm.get("SWTLaunchConfigEditDialog.showMeInSendDialog"), true);
		creator.createBroadcastGroup("useDefaultBroadcast","broadcast","limitedBroadcast",
				"directedBroadcast");
	}
	private class NextButton extends SelectionAdapter{
		public void widgetSelected(SelectionEvent e){
			// Values are saved before the controls are released and the page disposed. The shell
			// stays hidden while it is rebuilt, then it is resized and centred.
			creator.saveProperties();
			shell.setVisible(false);
			creator.releaseControls();
			composite.dispose();
			initWidgets(shell);
			shell.pack();
			SWTUtils.moveToCenter(shell);
			shell.setVisible(true);
			shell.setActive();
		}
	}

	private class OkButton extends SelectionAdapter{
		public void widgetSelected(SelectionEvent e){
			// Values must be written to the configuration's properties before the callback
			// receives it.
			creator.saveProperties();
			if(addMode){
				configDialog.addLaunchConfiguration(conf);
			}else{
				configDialog.updateLaunchConfiguration(conf);
			}
			shell.close();
		}
	}
	private class CancelButton extends SelectionAdapter{
		public void widgetSelected(SelectionEvent e){
			shell.close();
		}
	}
	
	private LaunchConfigCallback configDialog;
	SWTLaunchConfigEditDialog(AppPreferences pref,MessengerFacade facade,
			LaunchConfigCallback configDialog, Shell parent,LaunchConfiguration conf){
		this.facade=facade;
		this.pref=pref;
		// Checked before any widget is built, because the add path reads the policy's
		// configuration path.
		if(pref.getPolicy()==null){
			throw new IllegalArgumentException("policy in pref must not be null.");
		}
		this.conf=conf;
		this.configDialog=configDialog;
		// Keeps a parentless dialog on top, on Windows only.
		int onTop=0;
		if(parent==null && Os.isWindows()){
			onTop=SWT.ON_TOP;
		}
		shell=new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | onTop);
		if(conf==null){
			initProtocolSelecter(shell);
			addMode=true; 
		}else{
			// An existing configuration with a parent borrows the parent's icon.
			if(parent!=null){
				shell.setImage(parent.getImage());
			}
			initWidgets(shell);
		}
		// A parentless dialog is titled as a wizard; otherwise it gets the launch configuration
		// title.
		if(parent==null){
			shell.setText(mm.get("SWTLaunchConfigEditDialog.wizard"));
		}else{
			shell.setText(mm.get("SWTLaunchConfigEditDialog.launchConfig"));
		}
		shell.pack(true);
		SWTUtils.moveToCenter(shell);
		shell.open();
	}
	/**
	 * Receives the finished configuration when OK is pressed: addLaunchConfiguration for a new
	 * one, updateLaunchConfiguration for an edited one.
	 */
	public interface LaunchConfigCallback{
		public void addLaunchConfiguration(LaunchConfiguration conf);
		public void updateLaunchConfiguration(LaunchConfiguration conf);
	}
}
