/*
 * Holds one shared Valvobex behind the static Inst. init builds it with the current DEBUG value;
 * onStart and onStop need init first, while onBackPressed returns false until then.
 */
package com.valvobex;

import android.app.Activity;

public class ValvobexFacade {
	public static ValvobexFacade Inst = new ValvobexFacade();

	public static boolean DEBUG = false;
	private Valvobex valvobex;

	public static boolean ToInit;
	
	public boolean isInited() {
		return valvobex != null;
	}
	
	public void init(Activity act) {
		Valvobex.setDebugMode(DEBUG);
		valvobex = new Valvobex(act);
		valvobex.init();
	}

	public void onStart() {
		valvobex.onStart();
	}

	public void onStop() {
		valvobex.onStop();
	}

	public boolean onBackPressed() {
		return valvobex == null ? false : valvobex.onBackPressed();
	}
}
