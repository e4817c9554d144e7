package nl.pelmerex.account;

import android.os.Bundle;

/**
 * Deze klasse wordt gebruikt als basis voor de subinterfaces van de Account tab.
 */

public abstract class AccountInterface {
	/**
	 * Without a bundle the interface fills itself from stored data instead of restoring fields.
	 */
	public void show() { show(null); }
	abstract public void show(Bundle savedInstanceState);
	abstract protected void onSaveInstanceState(Bundle savedInstanceState);
}
