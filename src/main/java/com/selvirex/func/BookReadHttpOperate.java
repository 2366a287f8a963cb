package com.selvirex.func;

import java.util.Map;

/**
 * What a reader hands back to the app: sharing a note image and syncing reading progress.
 */
public interface BookReadHttpOperate {
	void ShareNote(String strSharebmp);

	void SynchronizeReadInfo(Map<String, Object> params);
}
