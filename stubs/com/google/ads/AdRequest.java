// Stand-in for the old ad SDK's AdRequest, which no registry serves: it only carries the keywords.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	Set<String> keywords;

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
