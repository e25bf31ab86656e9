/*
 * Checked exception for a failed licence request, carrying a message plus a LICENCE_REQUEST_STATUS
 * that callers read back through getStatus.
 */
package za.co.lannelor.util;

import za.co.lannelor.util.LicenceUtil.LICENCE_REQUEST_STATUS;

public class LicenceKeyException extends Exception {

	private final LICENCE_REQUEST_STATUS status;

	public LicenceKeyException(String reason , LICENCE_REQUEST_STATUS status) {
		super(reason);
		this.status = status;
	}

	public LICENCE_REQUEST_STATUS getStatus() {
		return status;
	}
}
