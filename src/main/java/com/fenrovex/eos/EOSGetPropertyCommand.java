package com.fenrovex.eos;

/**
 * This command is used to get settings data of the connected camera.
 */
class EOSGetPropertyCommand extends EOSCameraCommand {
	/**
	 * Stores the ID of the camera property whose value is to be retrieved.<br>
	 * You can pass 65535 to retrieve values of all the supported property IDs
	 */
	protected final int mPropertyID;

	/**
	 * Stores additional information for the property. Depending on the property,
	 * a setting value may be required for this member variable.
	 */
	protected final int mParam;

	/**
	 * Class constructor.
	 * @param inCamera EOSCamera object representing the camera
	 * @param inPropertyID ID of the property to be retrieved
	 */
	public EOSGetPropertyCommand(EOSCamera inCamera, int inPropertyID) {
		super(inCamera);

		mPropertyID = inPropertyID;
		// With this constructor the extra information is 0, the same value the one-argument helper
		// passes for every ID.
		mParam = 0;
	}

	/**
	 * Class constructor.
	 * @param inCamera EOSCamera object representing the camera
	 * @param inPropertyID ID of the property to be retrieved
	 * @param inParam Additional information required for some property IDs
	 */
	public EOSGetPropertyCommand(EOSCamera inCamera, int inPropertyID, int inParam) {
		super(inCamera);

		mPropertyID = inPropertyID;
		mParam = inParam;
	}

	/**
	 * Returns the property ID of the property whose value is being retrieved.
	 * @return ID of the property being retrieved
	 */
	public int getPropertyID() {
		return mPropertyID;
	}

	/**
	 * Returns the additional information specified for the property.
	 * @return Information specified for the property
	 */
	public int getParam() {
		return mParam;
	}

	@Override
	public void executeCommand() {
		mError = getProperty(mPropertyID, mParam);
	}

	//
	// Private helper methods
	//

	private EOSError getProperty(int inPropertyID) {
		return getProperty(inPropertyID, 0);
	}

	/**
	 * Obtains the property set in the camera and stores it in the camera object.<br>
	 * When inPropertyID is 65535, all supported properties will be retrieved.
	 * Unsupported property IDs are ignored.
	 * @param inPropertyID ID of the property to be retrieved
	 * @param inParam Additional information required for some property IDs
	 * @return EOSError.NOERR if the property data was successfully retrieved, the camera error
	 *         if one occurred, or EOSError.UNKNOWNERROR on any other failure
	 */
	private EOSError getProperty(int inPropertyID, int inParam) {
		EOSError err = EOSError.NOERR;

		try {
			// 65535 is not a property itself. Each supported ID is read in turn through a
			// recursive call. The first failing read stops the rest and its error is returned,
			// while values already read stay stored in the camera object.
			if (inPropertyID == 65535) {
				// Get all the properties that can be retrieved.
				EOSException.throwIfEOSError_(getProperty(1024));
				EOSException.throwIfEOSError_(getProperty(1030));
				EOSException.throwIfEOSError_(getProperty(1029));
				EOSException.throwIfEOSError_(getProperty(1026));
				EOSException.throwIfEOSError_(getProperty(1027));
				EOSException.throwIfEOSError_(getProperty(256));
				EOSException.throwIfEOSError_(getProperty(1028));
				EOSException.throwIfEOSError_(getProperty(1025));
				EOSException.throwIfEOSError_(getProperty(262));
				EOSException.throwIfEOSError_(getProperty(1031));
				EOSException.throwIfEOSError_(getProperty(1296));
				EOSException.throwIfEOSError_(getProperty(1281));
				EOSException.throwIfEOSError_(getProperty(1294));
				EOSException.throwIfEOSError_(getProperty(1034));
				EOSException.throwIfEOSError_(getProperty(8));
				EOSException.throwIfEOSError_(getProperty(1280));
				EOSException.throwIfEOSError_(getProperty(16777282));
				// Only this ID receives the caller's extra information when all properties are
				// read. Every other ID is read with 0.
				EOSException.throwIfEOSError_(getProperty(9, inParam));
				EOSException.throwIfEOSError_(getProperty(16777238));
				EOSException.throwIfEOSError_(getProperty(16777240));
				EOSException.throwIfEOSError_(getProperty(16777239));
				EOSException.throwIfEOSError_(getProperty(16778289));
				EOSException.throwIfEOSError_(getProperty(16778261));
				EOSException.throwIfEOSError_(getProperty(16778511));
				EOSException.throwIfEOSError_(getProperty(1046));
				EOSException.throwIfEOSError_(getProperty(16778275));
				EOSException.throwIfEOSError_(getProperty(16778291));
				// Each ID in this sequence must also appear in the switch below, or it is skipped
				// and still counts as success.
				err = getProperty(16778302);
				EOSException.throwIfEOSError_(err);
			} else {
				SDK.ObjectContainer propData = new SDK.ObjectContainer();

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
					case 1034:
					case 8:
					case 1280:
					case 16777238:
					case 16777240:
					case 16777239:
					case 1296:
					case 1281:
					case 1294:
					case 16777282:
					case 9:
					case 16778289:
					case 16778261:
					case 16778511:
					case 1046:
					case 16778275:
					case 16778291:
					case 16778302:
						EOSException.throwIfSDKError_(SDK.EdsGetPropertyData(mCamera.getCameraRef(),
								inPropertyID, inParam, propData));

						// Reached only when the SDK read succeeded, so a failed read never
						// replaces a stored value.
						mCamera.setProperty(inPropertyID, propData.getObject());
						break;

					// Other property IDs are ignored.
					default:
						break;
				}
			}
		} catch (EOSException eosEx) {
			err = eosEx.getError();
		} catch (Exception ex) {
			// Any other exception, including one thrown while storing the value, is reported as
			// UNKNOWNERROR instead of propagating.
			err = EOSError.UNKNOWNERROR;
		}

		return err;
	}
}
