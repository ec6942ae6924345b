/*
 * Holds one static HardPromoInterface. show does nothing until one is registered, and null
 * registrations are ignored, so hasListener stays true once set.
 */
package com.ad.wrapper;

public class HardPromo {

	private static HardPromoInterface hardPromoInterface;

	public static void show(){
		if(hardPromoInterface!=null){
			hardPromoInterface.show();
		}
	}
	public static boolean hasListener(){
		return hardPromoInterface!=null;
	}
	public static void setHardPromoInterface(HardPromoInterface hardPromoInterface){
		if(hardPromoInterface!=null){
			HardPromo.hardPromoInterface = hardPromoInterface;
		}
	}
}
