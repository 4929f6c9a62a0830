// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.media.WeiXinShareContent), which
// no registry serves. What is shared to a WeChat chat.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
