package co.nortevo.core;

/**
 * Stand-in for the engine's friend, friend list and presence (last seen, lastms, coordinates, note
 * as the remote side sends them; see RemoteSide.presence).
 */
class LinphoneFriendImpl implements LinphoneFriend {
	final LinphoneAddressImpl address;
	Presence presence;

	LinphoneFriendImpl(LinphoneAddressImpl address) {
		this.address = address;
	}

	@Override
	public LinphoneAddress getAddress() {
		return address;
	}

	@Override
	public PresenceModel getPresenceModel() {
		return presence;
	}

	static class FriendList implements LinphoneFriendList {
		String rlsUri;
		boolean subscriptions;

		@Override
		public void setRLSUri(String uri) {
			rlsUri = uri;
		}

		@Override
		public void enableSubscriptions(boolean enabled) {
			subscriptions = enabled;
		}
	}

	static class Presence implements PresenceModel {
		PresenceActivityType activity;
		String description, lastSeen, lastms, latitude, longitude, note;

		@Override
		public int setActivity(PresenceActivityType activity, String description) {
			this.activity = activity;
			this.description = description;
			return 0;
		}

		@Override
		public PresenceNote getNote(String lang) {
			final String content = note;
			return content == null ? null : new PresenceNote() {
				@Override
				public String getContent() {
					return content;
				}
			};
		}

		@Override
		public String getLastSeen() {
			return lastSeen;
		}

		@Override
		public String getLastms() {
			return lastms;
		}

		@Override
		public String getLatitude() {
			return latitude;
		}

		@Override
		public String getLongitude() {
			return longitude;
		}
	}
}
