// Stand-in for the Umeng update SDK (com.umeng.update.UpdateResponse), which no registry serves.
// The stand-in never finds an update, so a response carries nothing.
package com.umeng.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

	private static final long serialVersionUID = 1L;
}
