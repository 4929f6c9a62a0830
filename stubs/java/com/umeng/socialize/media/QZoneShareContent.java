// Stand-in for the Umeng social SDK (com.umeng.socialize.media.QZoneShareContent), which no registry
// serves. What is shared to QZone.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
