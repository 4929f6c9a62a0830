// Stand-in for the Umeng social SDK (com.umeng.socialize.media.SinaShareContent), which no registry
// serves. What is shared to Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
