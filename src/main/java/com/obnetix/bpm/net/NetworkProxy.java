/*
 * Runs HTTP calls on a background task and turns each outcome into a message for the supplied
 * Handler. postRequest and getRequest build a NetworkTask whose callService calls Network. The
 * task reports back through networkFinished, which packs the request id and result into a Bundle.
 * networkTask keeps the latest task so that a new request can cancel it.
 */
package com.obnetix.bpm.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.HashMap;

public class NetworkProxy implements NetworkCallBack {
	
	private Handler handler;

	private NetworkTask networkTask;
	
	private boolean isRequesting;
			
	public NetworkProxy(Handler h) {
		handler = h;
	}
	
	public void cancelRequest() {
		if (networkTask != null && !networkTask.isCancelled()) {
			networkTask.cancel(true);
		}
		networkTask = null;
	}
	
	public void postRequest(final String url, String id, final HashMap params,
			final Class<?> cls) {
		// Once any request has started, each new one cancels the previous task first; a cancelled
		// AsyncTask skips onPostExecute, so it sends no message.
		if (isRequesting) {
			cancelRequest();
		}
		isRequesting = true;
		networkTask = new NetworkTask(id, this) {

			@Override
			protected Object callService() throws Exception {
				return Network
						.postRequest(id, url, params, cls);
			}
		};
		networkTask.execute();
	}

	public void getRequest(final String url, String id) {
		if (isRequesting) {
			cancelRequest();
		}
		isRequesting = true;
		networkTask = new NetworkTask(id, this) {

			@Override
			protected String callService() throws Exception {
				return Network.getRequest(id, url);
			}
		};
		networkTask.execute();
	}
		

	// Message codes: 0 = finished, 1 = no result (network dropped), 4 = exception
	@Override
	public void networkFinished(String funcid, Object object) {
		if (handler != null) {
			Message msg = null;

			if (object == null) {// 网络不通
				msg = handler.obtainMessage(1, null);
				Bundle bundle = new Bundle();
				bundle.putString("funcid", funcid);
				msg.setData(bundle);
			} else {
				try {
					msg = handler.obtainMessage(0, null);
					Bundle bundle = new Bundle();
					bundle.putSerializable("json_result", (Serializable) object);
					bundle.putString("funcid", funcid);
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
					msg = handler.obtainMessage(4, null);
				}

			}
			handler.sendMessage(msg);
		}
	}

}
