/*
 * Identifies a liked item by app id and item id. Value equality and a matching hash let it serve
 * as a map key, and it can be serialized.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a liked object by its app and item id.
 */
public class ValvobexLikeItemIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public String appId;
	public String itemId;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValvobexLikeItemIdentifier))
			return false;
		ValvobexLikeItemIdentifier other = (ValvobexLikeItemIdentifier) o;
		// Two nulls in the same field match, so any two identifiers with both fields null are
		// equal.
		return (appId == null ? other.appId == null : appId.equals(other.appId))
				&& (itemId == null ? other.itemId == null : itemId.equals(other.itemId));
	}

	@Override
	public int hashCode() {
		return (appId == null ? 0 : appId.hashCode()) * 31 + (itemId == null ? 0 : itemId.hashCode());
	}
}
