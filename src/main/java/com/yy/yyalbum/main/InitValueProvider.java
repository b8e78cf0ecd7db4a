/*
 * Callback keyed by page number: one method fetches a name-to-value map, the other clears it.
 */
package com.yy.yyalbum.main;

import java.util.HashMap;

/**
 * 设置MainActivity Fragment的初始值, 提供一个回调
 */

public interface InitValueProvider {
	HashMap<String, Object> getInitValues(int page);

	void clearPageValues(int page);
}
