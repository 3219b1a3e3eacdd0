/*
 * Runs a subclass's callService off the main thread, then passes the request id and the result to
 * a callback.
 */
package com.obnetix.bpm.net;

import android.os.AsyncTask;
import android.util.Log;

public abstract class NetworkTask extends AsyncTask<Void, Void, Object> {

	private String funcid;

	private NetworkCallBack requestCallBack;

	public NetworkTask(String funcid, NetworkCallBack proxy) {
		this.funcid = funcid;
		this.requestCallBack = proxy;
	}

	protected abstract Object callService() throws Exception;

	@Override
	protected Object doInBackground(Void... params) {
		Object result = null;
		try {
			result =  callService();
		} catch (Exception ex) {
			Log.e("NetworkTask", "Service Exception " + ex.getMessage());
			ex.printStackTrace();
		}

		if (result == null) {
			Log.i("NetworkTask", "Service Result null.");
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		requestCallBack.networkFinished(funcid, result);
	}

}
