// Stand-in for the Umeng social SDK (com.umeng.socialize.media.QQShareContent), which no registry
// serves. What is shared to QQ.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
