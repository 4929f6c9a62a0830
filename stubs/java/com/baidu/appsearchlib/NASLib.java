// Stand-in for Baidu app search (com.baidu.appsearchlib.NASLib), which no registry serves. It
// reports app starts to Baidu; the stand-in reports nothing.
package com.baidu.appsearchlib;

import android.content.Context;

public class NASLib {

	public static void onclient(Context context) {
	}
}
