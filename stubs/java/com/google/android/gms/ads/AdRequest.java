// Stand-in for Google Play services' AdRequest (com.google.android.gms.ads); not the real library.
package com.google.android.gms.ads;

/** The settings of one ad request; only the child-directed flag is used. */
public final class AdRequest {
	private final boolean childDirected;

	private AdRequest(boolean childDirected) {
		this.childDirected = childDirected;
	}

	@Override
	public String toString() {
		return "AdRequest{childDirected=" + childDirected + "}";
	}

	public static final class Builder {
		private boolean childDirected;

		public Builder tagForChildDirectedTreatment(boolean tag) {
			childDirected = tag;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(childDirected);
		}
	}
}
