package com.fenrovex.eos;

class EOSGetPropertyDescCommand extends EOSCameraCommand {
	/**
	 * Stores the ID of the camera property whose available values are to be retrieved.<br>
	 * You can pass 65535 to retrieve the available values of all the supported
	 * property IDs
	 */
	protected int mPropertyID;

	/**
	 * Class constructor.
	 * @param inCamera EOSCamera object representing the camera
	 * @param inPropertyID ID of the property available values are to be retrieved for
	 */
	public EOSGetPropertyDescCommand(EOSCamera inCamera, int inPropertyID) {
		super(inCamera);

		mPropertyID = inPropertyID;
	}

	/**
	 * Returns the property ID of the property whose available values are being retrieved.
	 * @return ID of the property being retrieved
	 */
	public int getPropertyID() {
		return mPropertyID;
	}

	@Override
	public void executeCommand() {
		mError = getPropertyDesc(mPropertyID);
	}

	//
	// Private helper method
	//

	/**
	 * Obtains a list of property values settable in the camera and stores it, together
	 * with the access information, in the camera object.<br>
	 * If inPropertyID is 65535, the values of all supported properties will be retrieved.
	 * Unsupported property IDs are ignored.
	 * @param inPropertyID ID of the property available values are to be retrieved for
	 * @return EOSError.NOERR if the value descriptor was successfully retrieved, the camera
	 *         error if one occurred, or EOSError.UNKNOWNERROR on any other failure
	 */
	private EOSError getPropertyDesc(int inPropertyID) {
		EOSError err = EOSError.NOERR;

		try {
			// 65535 reads the descriptor of each listed ID through a recursive call. The first
			// failure stops the rest, and descriptors already read stay stored.
			if (inPropertyID == 65535) {
				// Get all the property descriptions that can be retrieved.
				EOSException.throwIfEOSError_(getPropertyDesc(1024));
				EOSException.throwIfEOSError_(getPropertyDesc(1030));
				EOSException.throwIfEOSError_(getPropertyDesc(1029));
				EOSException.throwIfEOSError_(getPropertyDesc(1026));
				EOSException.throwIfEOSError_(getPropertyDesc(1027));
				EOSException.throwIfEOSError_(getPropertyDesc(256));
				EOSException.throwIfEOSError_(getPropertyDesc(1028));
				EOSException.throwIfEOSError_(getPropertyDesc(1025));
				EOSException.throwIfEOSError_(getPropertyDesc(262));
				EOSException.throwIfEOSError_(getPropertyDesc(1031));
				EOSException.throwIfEOSError_(getPropertyDesc(1296));
				EOSException.throwIfEOSError_(getPropertyDesc(1281));
				EOSException.throwIfEOSError_(getPropertyDesc(1294));
				EOSException.throwIfEOSError_(getPropertyDesc(16777238));
				EOSException.throwIfEOSError_(getPropertyDesc(16777240));
				EOSException.throwIfEOSError_(getPropertyDesc(16777239));
				EOSException.throwIfEOSError_(getPropertyDesc(16778289));
				EOSException.throwIfEOSError_(getPropertyDesc(1046));
				EOSException.throwIfEOSError_(getPropertyDesc(16778275));
				EOSException.throwIfEOSError_(getPropertyDesc(16778291));
				// This list is shorter than the one used for reading values, so IDs such as 8 and
				// 9 get no descriptor here. Keep it in step with the switch below, since an
				// unlisted ID is skipped with NOERR.
				err = getPropertyDesc(16778302);
				EOSException.throwIfEOSError_(err);
			} else {
				SDK.ObjectContainer propDesc = new SDK.ObjectContainer();
				SDK.ObjectContainer propAccess = new SDK.ObjectContainer();

				// IDs outside this list leave the camera object unchanged and return NOERR.
				switch(inPropertyID) {
					case 1024:
					case 1030:
					case 1029:
					case 1026:
					case 1027:
					case 256:
					case 1028:
					case 1025:
					case 262:
					case 1031:
					case 16777238:
					case 16777240:
					case 16777239:
					case 1296:
					case 1281:
					case 1294:
					case 16778289:
					case 1046:
					case 16778275:
					case 16778291:
					case 16778302:
						EOSException.throwIfSDKError_(SDK.EdsGetPropertyDesc(mCamera.getCameraRef(), inPropertyID,
								propDesc, propAccess));

						// The value list and the access information are stored together, and only
						// after the SDK call succeeded.
						mCamera.setPropertyDesc(inPropertyID, propDesc.getObject(), propAccess.getObject());
						break;

					// Other property IDs are ignored.
					default:
						break;
				}
			}
		} catch (EOSException eosEx) {
			err = eosEx.getError();
		} catch (Exception ex) {
			// Any other exception, including one from storing the descriptor, becomes
			// UNKNOWNERROR.
			err = EOSError.UNKNOWNERROR;
		}

		return err;
	}
}
