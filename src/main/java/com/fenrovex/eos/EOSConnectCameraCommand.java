/*
 * Finds a camera in the SDK's UPnP camera list by matching mCameraIdentifier against each camera's
 * MAC address, then checks that the camera is supported, pairs with it and connects an EOSCamera
 * built from its detected info. Each UPnP reference is released once it is no longer needed.
 * Failures are stored in mError instead of being thrown, and getEosCamera returns the camera after
 * a successful run. The two setters must be called before the command executes to affect the
 * support check.
 */
package com.fenrovex.eos;

import java.util.HashMap;
import java.util.Map;

    public class EOSConnectCameraCommand extends EOSCommand {
        private String mCameraIdentifier;
        private String mMobileDevName;
        private String mInitiatorGUID;
        public EOSCamera mConnectedCamera;
		/**
		 * 1 marks a wireless connection; together with a USB ID of 0 it skips the support check.
		 */
		private int mWirelessConnect;
		/**
		 * Any non-zero value makes the support check pass whatever the SDK reports.
		 */
		private int mIgnoreSupportCamera;

        public EOSConnectCameraCommand(String inCameraIdentifier, String inMobileDevName, String inInitiatorGUID) {
            super(EOS_ComID_Command);

            mCameraIdentifier = inCameraIdentifier;
            mMobileDevName = inMobileDevName;
            mInitiatorGUID = inInitiatorGUID;
            mConnectedCamera = null;
            mWirelessConnect = 0;
            mIgnoreSupportCamera = 0;
        }

        /**
         * Returns an empty map if the SDK cannot read the device info; a null MAC address then
         * never matches mCameraIdentifier.
         */
        private Map<String, Object> getUPnPConnectionInfoFromCamera(int inUPnPCameraRef) {
            Map<String, Object> map = new HashMap<String, Object>();

            SDK.ObjectContainer devInfo = new SDK.ObjectContainer();
            int err = SDK.EdsGetUPnPDeviceInfo(inUPnPCameraRef, devInfo);
            if (err == 0) {
                SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo) devInfo.getObject();

                map.put("EOS_DETECT_CAMERA_NAME", info.mFriendlyName);
                map.put("EOS_DETECT_CAMERA_MAC_ADDRESS", info.mMacAddress);
                map.put("EOS_DETECT_CAMERA_IP_ADDRESS", info.mIPAddress);
                map.put("EOS_DETECT_CAMERA_NICK_NAME", info.mNickName);
                // Compares the first 16 bytes only. If mInitiatorGUID encodes to fewer than 16
                // bytes, an ArrayIndexOutOfBoundsException reaches executeCommand, which records
                // UNKNOWNERROR.
                byte[] uuid = mInitiatorGUID.getBytes();
                boolean isEqual = true;
                for (int i = 0; (isEqual == true) && (i < 16); ++i) {
                    if (uuid[i] == info.mInitiatorUUID[i]) {
                        isEqual = true;
                    } else {
                        isEqual = false;
                    }
                }
                // true when the camera's stored initiator UUID differs from this device's GUID.
                map.put("EOS_DETECT_CAMERA_PAREING", !isEqual);
            }

            return map;
        }

        public EOSCamera getEosCamera() {
            return mConnectedCamera;
        }

        @Override
        public void executeCommand() {
            int upnpCameraRef = 0;
            try {
                Map<String, Object> upnpInfo = null;
                SDK.ObjectContainer container = new SDK.ObjectContainer();
                EOSException.throwIfSDKError_(SDK.EdsGetUPnPCameraList(container));
                int upnpCameraListRef = container.getObjectRef();

                EOSException.throwIfSDKError_(SDK.EdsGetChildCount(upnpCameraListRef, container));
                final int count = container.getInteger();
                for (int i = 0; i < count; ++i) {
                    EOSException.throwIfSDKError_(SDK.EdsGetChildAtIndex(upnpCameraListRef, i, container));
                    upnpCameraRef = container.getObjectRef();

                    upnpInfo = getUPnPConnectionInfoFromCamera(upnpCameraRef);

                    // On a match the loop stops with upnpCameraRef still held, and upnpInfo keeps
                    // that camera's info for the EOSCamera built below.
                    if (mCameraIdentifier.equals(upnpInfo.get("EOS_DETECT_CAMERA_MAC_ADDRESS"))) {
                        break;
                    }
                    SDK.EdsRelease(upnpCameraRef);
                    upnpCameraRef = 0;
                }
                SDK.EdsRelease(upnpCameraListRef);
                // Zero here means an empty list or no MAC address match.
                EOSException.throwIf_(upnpCameraRef == 0, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000103));

                SDK.ObjectContainer devInfo = new SDK.ObjectContainer();
                EOSException.throwIfSDKError_(SDK.EdsGetUPnPDeviceInfo(upnpCameraRef, devInfo));
                SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo) devInfo.getObject();
                SDK.ObjectContainer result = new SDK.ObjectContainer();
                // Skipped only for a wireless connection with USB ID 0. A null result object also
                // skips the support test.
                if (!((info.mUsbId == 0) && (mWirelessConnect == 1))) {
                    EOSException.throwIfSDKError_(SDK.EdsIsSupportCamera(info.mUsbId, result));
                    if (result.getObject() != null) {
                        int support = result.getInteger();
                        if (!(mIgnoreSupportCamera == 0)) {
                            support = 1;
                        }
                        EOSException.throwIf_((support != 1), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000104));
                    }
                }
                // A failed pairing is reported with the same error as a camera that was not found.
                EOSException.throwIf_(SDK.EdsPairingUPnPCamera(upnpCameraRef, mMobileDevName, mInitiatorGUID) != 0, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000103));

                SDK.EdsRelease(upnpCameraRef);
                upnpCameraRef = 0;

                mConnectedCamera = new EOSCamera(upnpInfo);
                // A failed connect leaves mConnectedCamera set to the unconnected camera while
                // mError records the failure.
                EOSException.throwIf_(mConnectedCamera.connect().getErrorID() != 0, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000102));

            } catch (EOSException e) {
                mError = e.getError();
            } catch (Exception e) {
                // Any other exception, including one from a command misconfigured by its caller,
                // is recorded as UNKNOWNERROR.
                mError = EOSError.UNKNOWNERROR;
            } finally {
                // A matched camera that was refused before pairing is released here.
                if (upnpCameraRef != 0) {
                    SDK.EdsRelease(upnpCameraRef);
                }
            }
        }

		public void setWirelessConnects(int inWirelessConnect) {

            mWirelessConnect = inWirelessConnect;

        }

		public void setIgnoreSupportCamera(int inIgnoreSupportCamera) {

            mIgnoreSupportCamera = inIgnoreSupportCamera;

        }

    }
