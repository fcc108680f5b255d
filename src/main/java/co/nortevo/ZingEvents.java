/*
 * Callbacks for contact picture changes and message updates.
 */
package co.nortevo;

interface ZingEvents {
	void contactPictureUpdated(String zingNumber);

	void messageUpdated(long messageStorageId);
}
