/*
 * HashMap that also lists its keys in first-insertion order, so entries can be read by position.
 */
package wfc.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 按放入顺序保存 key 的 HashMap. */
public class OrderedHashMap extends HashMap {
	private List keyList = new ArrayList();

	public Object put(Object key, Object value) {
		// Only new keys are appended: putting a, b, then a again keeps a at index 0 with its new
		// value.
		if (!containsKey(key)) {
			keyList.add(key);
		}
		return super.put(key, value);
	}

	public Object getKey(int index) {
		return keyList.get(index);
	}

	public Object getValue(int index) {
		return get(keyList.get(index));
	}
}
