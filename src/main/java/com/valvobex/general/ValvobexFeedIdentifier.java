/*
 * Identifies a feed post by app id and numeric feed id, so it can serve as a hash key and as a
 * serialized Intent extra.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a feed post by its app and original id.
 */
public class ValvobexFeedIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public String appId;
	public int feedId;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValvobexFeedIdentifier))
			return false;
		ValvobexFeedIdentifier other = (ValvobexFeedIdentifier) o;
		return feedId == other.feedId && (appId == null ? other.appId == null : appId.equals(other.appId));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal identifiers hash alike; a null appId
		// contributes 0.
		return (appId == null ? 0 : appId.hashCode()) * 31 + feedId;
	}
}
