/*
 * Replaces every "[rndID]" in s with one random number.
 */
package ua.renvato;

import java.util.Random;

public class UrlReplace {
	public String replaceRnd(String s){
		Random r = new Random();
        // nextInt(9000) gives 0 to 8999, so i1 lies in 1000 to 9999.
        int i1 = r.nextInt(9000) + 1000;		
		return s.replace("[rndID]", ""+ i1);	
	}
}
