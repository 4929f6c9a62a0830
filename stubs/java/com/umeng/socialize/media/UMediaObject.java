// Stand-in for the Umeng social SDK (com.umeng.socialize.media.UMediaObject), which no registry
// serves. Anything a service can share.
package com.umeng.socialize.media;

public interface UMediaObject {
}
