/*
 * Lets a finished background request hand back its id and result.
 */
package com.obnetix.bpm.net;

public interface NetworkCallBack {

	void networkFinished(String funcid, Object object);

}
