/*
 * Turns one proximity sensor event into a hide decision, treating sensors whose maximum range is
 * exactly 1.0 as binary and all others as distance sensors.
 */
package solredor.MobileVoip;

import android.hardware.SensorEvent;

public class ProximityHandling {
	public static boolean HideMe(SensorEvent sEv)
	{
	    boolean bHide = false;
	    
	    double dbMaxRange = sEv.sensor.getMaximumRange();
	    
	    if (dbMaxRange != 1.0)
	    {
			// With maximum range 8, readings of 6 or 8 give false, and readings of 0 or 3 give
			// true.
			if (sEv.values[0] > 5.0) // standard handling
				bHide=false;
			else if (sEv.values[0] == sEv.sensor.getMaximumRange())
				bHide = false;
			else
				bHide = true;
	    } else {
	         // String.matches must match the whole name, so only a sensor named exactly GP2AP
	         // hides on 1; all others hide on any reading but 1.
	         if (sEv.sensor.getName().matches ("GP2AP"))
	         {
	             // hide when the sensor reports 1
	        	if (sEv.values[0] == 1)
					bHide=true;
				else
					bHide = false;
	         } else {
	             // 0 = proximity
	             // 1 = no proximity
	        	 
 				if (sEv.values[0] != 1)
				bHide=true;
 				else
 				bHide = false;
	         }	        	
	    }
		return bHide;
	}
}
