package tv.velbedex.ums;

import tv.velbedex.ums.InboundUmsMessage.ModuleInfo;

/**
 * Receives the typed info for module type T, or notice of its disabling.
 */
public interface ModuleInfoListener<T extends ModuleInfo> {

	/**
	 * @param moduleInfo details about the module
	 */
	public void onModuleInfo(T moduleInfo);

	/**
	 * This method is called, whenever a Ums module has been disabled.
	 */
	public void onModuleDisabled();

}
