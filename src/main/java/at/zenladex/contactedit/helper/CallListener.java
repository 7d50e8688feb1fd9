/*
 * Listens for phone call state changes and, each time the state becomes idle, sends the JSON text
 * {"event":"call","type":"idle"} over a WebSocket. Other call states send nothing.
 */
package at.zenladex.contactedit.helper;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

public class CallListener extends PhoneStateListener {
	
    private static final String TAG ="PhoneStateReceiver";
    private static boolean incomingFlag = false;
    private static String incoming_number = null;
    private WebSocket wsConnection;
    
    
    
    /**
     * Must be called with a connection before the first idle state arrives; otherwise send is
     * invoked on a null reference.
     */
    public void setWsConnection(WebSocket wsConnection) {
		this.wsConnection = wsConnection;
	}
	@Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("event", "call");
				jsonObject.put("type", "idle");
				wsConnection.send(jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
	
	 
}
