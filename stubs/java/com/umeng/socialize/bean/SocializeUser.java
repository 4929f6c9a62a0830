// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeUser), which no registry
// serves. The accounts signed in through the SDK.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

public class SocializeUser {

	public List<SnsAccount> mAccounts = new ArrayList<SnsAccount>();
}
