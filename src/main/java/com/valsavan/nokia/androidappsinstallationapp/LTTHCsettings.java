package com.valsavan.nokia.androidappsinstallationapp;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

/**
 * Settings for the controllers in the list of controllers. The controller's id
 * in the list and attributes get values by calling native methods.
 */
public class LTTHCsettings 
{
	/**
	 * Fixed capacity of 512 slots, so loadControllerSettings must report no more than 512
	 * controllers. Slots 0 to controllerCount-1 are filled in order and the rest stay null, which
	 * findController relies on.
	 */
	private ControllerSettings[] controllers = new ControllerSettings[512];
	private int controllerCount = 0;
	
    /**
     * Constructor.
     * Loads the controller list through the native methods.
     */
	public LTTHCsettings()
	{
		// The native load must run before any per-index getter, since those read from the list it
		// builds. A count of 0 leaves every slot null, and then only "GiveURL" finds anything.
		controllerCount = loadControllerSettings();
		AppLog.debug("LTTH-I-SettingsApi","NumOfcontrollers: "+controllerCount);
		
		// Valid indices for the native getters are 0 to controllerCount-1.
		for(int i = 0; i < controllerCount; i++){
			controllers[i] = new ControllerSettings();
			
			controllers[i].setSettingsId(getSettingsIdForControllerI(i));
			controllers[i].setIncludeInSelectionList(getIncludeInSelectionListForControllerI(i));
			controllers[i].setIncludeInSelectionListForMCCMNC(getIncludeInSelectionListForMCCMNCForControllerI(i));
			controllers[i].setNonNokiaODU(getNonNokiaODUForMCCMNCForControllerI(i));
			controllers[i].setNonNokiaIDU(getNonNokiaIDUForMCCMNCForControllerI(i));
			controllers[i].setAuth(getAuthForControllerI(i));
			controllers[i].setUrl(getUrlForControllerI(i));
			controllers[i].setCustomerServiceTel(getCustomerServiceTelForControllerI(i));
			controllers[i].setAPN(getAPNForControllerI(i));
			controllers[i].setSIMPIN(getSIMPINForControllerI(i));
			
			AppLog.debug("LTTH-I-SettingsApi",
					"controllers["+i+"] = "+controllers[i].toString());
		}
	}
	
    /**
     * Native method for loading settings for all controllers.
     * @return Number of controllers in the list
     */
	private native int loadControllerSettings();
	
    /**
     * Native method for getting the settings id for controller number i.
     * @param controllerNumber Number of the controller to get attribute.
     * @return Settings id of controller number i. Unique id that is used to 
     * identify controller from the list.	 
     */
	private native String getSettingsIdForControllerI(int controllerNumber);   
	private native boolean getIncludeInSelectionListForControllerI(int controllerNumber);
	private native String getIncludeInSelectionListForMCCMNCForControllerI(int controllerNumber);
	private native boolean getNonNokiaODUForMCCMNCForControllerI(int controllerNumber);
	private native boolean getNonNokiaIDUForMCCMNCForControllerI(int controllerNumber);
	private native String getAuthForControllerI(int controllerNumber);
	private native String getUrlForControllerI(int controllerNumber);
	private native String getCustomerServiceTelForControllerI(int controllerNumber);
	private native String getAPNForControllerI(int controllerNumber);
	private native String getSIMPINForControllerI(int controllerNumber);
	
	
    /*
     * Returns the controller with the given settings id, an empty instance for "GiveURL",
     * or null if no such controller is found.
     * @param settingsId settings id of the controller
     */
	public ControllerSettings findController(String settingsId) {
		
		// settingsId must not be null. "GiveURL" gets a fresh, empty instance that is never stored
		// in the list.
		if(settingsId.equals("GiveURL")){

			ControllerSettings myController = new ControllerSettings();
			return myController;
			
		}else{
			
			for(int i=0; i < 512; i++) {
	
				// Filled slots are contiguous from index 0, so the first empty slot, or one
				// without an id, ends the search with null.
				if (controllers[i] == null || controllers[i].getSettingsId() == null) {
					return null;
				} else if (settingsId.equals(controllers[i].getSettingsId())) {
					return controllers[i];
				}
			}
		}
		

		return null;
	}
	
}
