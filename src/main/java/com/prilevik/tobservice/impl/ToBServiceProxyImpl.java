/*
 * Adapts the IToBService binder interface to IToBServiceProxy. The earlier methods forward each
 * call straight to the wrapped service, so their arguments, results and RemoteExceptions pass
 * through unchanged. The later methods build an android.os.Bundle of keyed values and send it
 * through pbsCommonMessageLocked, which returns a reply bundle, or through pbsCommonMessageAsync,
 * whose reply arrives on an IBundleCallback stub that then feeds the caller's Consumer or
 * IIntCallback. Most of those bundle-based methods catch RemoteException, print it and return a
 * fallback, usually the result code 1 or null. getLargeSpaceBoundsInfo also unpacks a
 * gzip-compressed Java-serialized array, and a class filter limits what that stream may contain.
 * The only state is the wrapped service, fixed at construction.
 */
package com.prilevik.tobservice.impl;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.CpuUsageInfo;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputEvent;
import android.view.Surface;

import com.google.gson.JsonObject;
import com.prilevik.tobservice.enums.PBS_ControllerKeyEnum;
import com.prilevik.tobservice.enums.PBS_ControllerPairTimeEnum;
import com.prilevik.tobservice.enums.PBS_CustomizeSettingsTabEnum;
import com.prilevik.tobservice.enums.PBS_DeviceControlEnum;
import com.prilevik.tobservice.enums.PBS_HomeEventEnum;
import com.prilevik.tobservice.enums.PBS_HomeFunctionEnum;
import com.prilevik.tobservice.enums.PBS_PICOCastOptionOrStatusEnum;
import com.prilevik.tobservice.enums.PBS_PICOCastOptionValueEnum;
import com.prilevik.tobservice.enums.PBS_PICOCastUrlTypeEnum;
import com.prilevik.tobservice.enums.PBS_PackageControlEnum;
import com.prilevik.tobservice.enums.PBS_PowerOnOffLogoEnum;
import com.prilevik.tobservice.enums.PBS_ScreenOffDelayTimeEnum;
import com.prilevik.tobservice.enums.PBS_ScreencastAudioOutputEnum;
import com.prilevik.tobservice.enums.PBS_SleepDelayTimeEnum;
import com.prilevik.tobservice.enums.PBS_StartVRSettingsEnum;
import com.prilevik.tobservice.enums.PBS_SwitchEnum;
import com.prilevik.tobservice.enums.PBS_SystemFunctionSwitchEnum;
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum;
import com.prilevik.tobservice.enums.PBS_USBConfigModeEnum;
import com.prilevik.tobservice.enums.PBS_VideoPlayMode;
import com.prilevik.tobservice.enums.PBS_WifiDisplayModel;
import com.prilevik.tobservice.interfaces.IBoolCallback;
import com.prilevik.tobservice.interfaces.IBundleCallback;
import com.prilevik.tobservice.interfaces.IBytesCallback;
import com.prilevik.tobservice.interfaces.IFileCopyCallback;
import com.prilevik.tobservice.interfaces.IGetControllerPairTimeCallback;
import com.prilevik.tobservice.interfaces.IIntCallback;
import com.prilevik.tobservice.interfaces.ILongCallback;
import com.prilevik.tobservice.interfaces.IStringCallback;
import com.prilevik.tobservice.interfaces.ISystemUpdateCallback;
import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceProxy;
import com.prilevik.tobservice.interfaces.IWDJsonCallback;
import com.prilevik.tobservice.interfaces.IWDModelsCallback;
import com.prilevik.tobservice.message.BundleUtils;
import com.prilevik.tobservice.model.Date;
import com.prilevik.tobservice.model.IPDModel;
import com.prilevik.tobservice.model.LargeSpaceQuickModeInfo;
import com.prilevik.tobservice.model.MarkerInfo;
import com.prilevik.tobservice.model.MarkerInfoF;
import com.prilevik.tobservice.model.OffLineSystemUpdateConfig;
import com.prilevik.tobservice.model.PicoCastMediaFormat;
import com.prilevik.tobservice.model.Point3D;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.Switch;
import com.prilevik.tobservice.model.SystemPermission;
import com.prilevik.tobservice.model.Time;
import com.prilevik.tobservice.model.TimingOnOffTimeModel;
import com.prilevik.tobservice.model.TimingOnOffTimeModelTwo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/**
 * Holds no state besides the final service reference. Every method reaches the remote side through
 * that reference, either directly or through the two common-message methods.
 */
public final class ToBServiceProxyImpl implements IToBServiceProxy {

    /**
     * The remote endpoint every call goes through. The constructor assigns it once and nothing
     * reassigns it.
     */
    private final IToBService service;
    /**
     * Log tag used only by the argument checks in offlineSystemUpdate; no other method here logs
     * through it.
     */
    private static final String TAG = "ToBServiceProxyImpl";

    /**
     * Stores the given service without checking it. Of all the methods, only asBinder tests it for
     * null first.
     */
    public ToBServiceProxyImpl(IToBService service) {
        this.service = service;
    }

    @Override
    public IBinder asBinder() {
        // With no service there is no binder to return, so the method returns null instead of
        // dereferencing the field.
        if (service != null) {
            return service.asBinder();
        }
        return null;
    }

    /**
     * From here to pbsCommonMessageAsync, each override passes its arguments unchanged to the
     * method of the same name on service and returns that method's result as is. None of them
     * catch RemoteException, so a binder failure reaches the caller.
     */
    @Override
    public String pbsStateGetDeviceInfo(PBS_SystemInfoEnum state, int extensionBit) throws RemoteException {
        return service.pbsStateGetDeviceInfo(state, extensionBit);
    }

    /**
     * Like the other callback-taking delegates, this one passes the caller's IIntCallback to the
     * service unchanged. The method itself returns nothing, so any outcome can only come back
     * through that callback.
     */
    @Override
    public void pbsControlSetDeviceAction(PBS_DeviceControlEnum control, IIntCallback callback) throws RemoteException {
        service.pbsControlSetDeviceAction(control, callback);
    }

    @Override
    public void pbsControlAPPManger(PBS_PackageControlEnum packageControl, String packageName, int accessibilityService, IIntCallback callback) throws RemoteException {
        service.pbsControlAPPManger(packageControl, packageName, accessibilityService, callback);
    }

    @Override
    public void pbsControlSetPowerOffwithUSBCable(PBS_SwitchEnum state, int extensionBit) throws RemoteException {
        service.pbsControlSetPowerOffwithUSBCable(state, extensionBit);
    }

    /**
     * ssid and password are forwarded as given, with no empty or null checks here. openAutoConnect
     * is an int flag rather than a boolean.
     */
    @Override
    public void pbsControlSetAutoConnectWIFI(String ssid, String password, int openAutoConnect, IBoolCallback callback) throws RemoteException {
        service.pbsControlSetAutoConnectWIFI(ssid, password, openAutoConnect, callback);
    }

    @Override
    public void pbsControlClearAutoConnectWIFI(IBoolCallback callback) throws RemoteException {
        service.pbsControlClearAutoConnectWIFI(callback);
    }

    @Override
    public void pbsPropertySetPowerOnOffLogo(PBS_PowerOnOffLogoEnum powerOnOffLogo, String url, int openAutoConnect, IBoolCallback callback) throws RemoteException {
        service.pbsPropertySetPowerOnOffLogo(powerOnOffLogo, url, openAutoConnect, callback);
    }

    @Override
    public void pbsPropertySetHomeKey(PBS_HomeEventEnum homeEventEnum, PBS_HomeFunctionEnum homeFunction, IBoolCallback callback)
            throws RemoteException {
        service.pbsPropertySetHomeKey(homeEventEnum, homeFunction, callback);
    }

    /**
     * Sets short-press and long-press handling in one call. The short-press event and function are
     * enums, while the long-press event and function travel as plain strings.
     */
    @Override
    public void pbsPropertySetHomeKeyAll(PBS_HomeEventEnum homeShortEventEnum, PBS_HomeFunctionEnum homeShortFunction, int isFowardMainActivity, String homeLongEventEnum, String homeLongFunction, IBoolCallback callback)
            throws RemoteException {
        service.pbsPropertySetHomeKeyAll(homeShortEventEnum, homeShortFunction, isFowardMainActivity, homeLongEventEnum, homeLongFunction, callback);
    }

    /**
     * The short-press and long-press flags are independent and are forwarded in that order.
     */
    @Override
    public void pbsPropertyDisablePowerKey(boolean disableShort, boolean disabelLong, IIntCallback callback) throws RemoteException {
        service.pbsPropertyDisablePowerKey(disableShort, disabelLong, callback);
    }

    /**
     * Takes only the home event enum and no callback, so nothing about the outcome is reported to
     * the caller.
     */
    @Override
    public void pbsRemoveControllerHomeKey(PBS_HomeEventEnum state) throws RemoteException {
        service.pbsRemoveControllerHomeKey(state);
    }

    /**
     * The delay is chosen from PBS_ScreenOffDelayTimeEnum rather than given as a number of
     * seconds. The result arrives on the IIntCallback.
     */
    @Override
    public void pbsPropertySetScreenOffDelay(PBS_ScreenOffDelayTimeEnum seconds, IIntCallback callback) throws RemoteException {
        service.pbsPropertySetScreenOffDelay(seconds, callback);
    }

    /**
     * Unlike the screen-off setter above, the sleep delay setter takes no callback.
     * pbsPropertyGetSleepDelay reads the value back.
     */
    @Override
    public void pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum seconds) throws RemoteException {
        service.pbsPropertySetSleepDelay(seconds);
    }

    /**
     * The function to switch and its on/off state are both enums here. An int-based overload
     * further down sends the same request through the common-message channel.
     */
    @Override
    public void pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum state, PBS_SwitchEnum openClose, int extensionBit) throws RemoteException {
        service.pbsSwitchSystemFunction(state, openClose, extensionBit);
    }

    /**
     * The USB mode is picked from PBS_USBConfigModeEnum. pbsSwitchGetUsbConfigurationOption
     * returns the current setting as a String.
     */
    @Override
    public void pbsSwitchSetUsbConfigurationOption(PBS_USBConfigModeEnum usbConfig, int extensionBit) throws RemoteException {
        service.pbsSwitchSetUsbConfigurationOption(usbConfig, extensionBit);
    }

    /**
     * Package and class name are forwarded separately. pbsAppSetAPPAsHomeTwo below takes an on/off
     * switch and a package name instead.
     */
    @Override
    public void pbsAppSetAPPAsHome(String appPackageName, String appClassName, int extensionBit) throws RemoteException {
        service.pbsAppSetAPPAsHome(appPackageName, appClassName, extensionBit);
    }

    /**
     * The player methods from here on each forward one URL, enum, flag or number to the service.
     * Open, prepare, start, pause, continue and stop each take the video URL as their only
     * argument.
     */
    @Override
    public void pbsPlayerOpenPlayer(String videoUrl) throws RemoteException {
        service.pbsPlayerOpenPlayer(videoUrl);
    }

    /**
     * Selects the playback mode through PBS_VideoPlayMode before or during playback. The enum
     * value is forwarded unchanged.
     */
    @Override
    public void pbsPlayerSetPlayerMode(PBS_VideoPlayMode playMode) throws RemoteException {
        service.pbsPlayerSetPlayerMode(playMode);
    }

    @Override
    public void pbsPlayerPrepare(String videoUrl) throws RemoteException {
        service.pbsPlayerPrepare(videoUrl);
    }

    @Override
    public void pbsPlayerStart(String videoUrl) throws RemoteException {
        service.pbsPlayerStart(videoUrl);
    }

    @Override
    public void pbsPlayerPause(String videoUrl) throws RemoteException {
        service.pbsPlayerPause(videoUrl);
    }

    @Override
    public void pbsPlayerContinuePlay(String videoUrl) throws RemoteException {
        service.pbsPlayerContinuePlay(videoUrl);
    }

    @Override
    public void pbsPlayerStopPlayer(String videoUrl) throws RemoteException {
        service.pbsPlayerStopPlayer(videoUrl);
    }

    /**
     * Duration and current progress come back through an ILongCallback rather than as return
     * values, so these calls return before the numbers are known.
     */
    @Override
    public void pbsPlayerGetDuration(String videoUrl, ILongCallback callback) throws RemoteException {
        service.pbsPlayerGetDuration(videoUrl, callback);
    }

    @Override
    public void pbsPlayerGetCurProgress(String videoUrl, ILongCallback callback) throws RemoteException {
        service.pbsPlayerGetCurProgress(videoUrl, callback);
    }

    @Override
    public void pbsPlayerSetSingleVideoLoop(PBS_SwitchEnum openClose) throws RemoteException {
        service.pbsPlayerSetSingleVideoLoop(openClose);
    }

    @Override
    public void pbsPlayerSetMultiVideoLoop(PBS_SwitchEnum openClose) throws RemoteException {
        service.pbsPlayerSetMultiVideoLoop(openClose);
    }

    /**
     * The whole video list travels as one String, not an array, and it is not split or checked
     * here. The IIntCallback receives the service's result.
     */
    @Override
    public void pbsPlayerSetMultiVideoList(String videoUrlList, IIntCallback callback) throws RemoteException {
        service.pbsPlayerSetMultiVideoList(videoUrlList, callback);
    }

    @Override
    public void pbsPlayerSetMultiVideoJump(boolean next) throws RemoteException {
        service.pbsPlayerSetMultiVideoJump(next);
    }

    /**
     * videoProgress is forwarded as a long without any range check.
     */
    @Override
    public void pbsPlayerSeekVideo(long videoProgress) throws RemoteException {
        service.pbsPlayerSeekVideo(videoProgress);
    }

    /**
     * The current play state arrives as an int on the callback. Its values are defined by the
     * service, not here.
     */
    @Override
    public void pbsPlayerGetCurPlayState(IIntCallback callback) throws RemoteException {
        service.pbsPlayerGetCurPlayState(callback);
    }

    /**
     * These three methods take a PBS_SwitchEnum and return nothing, so their effect can only be
     * seen on the device.
     */
    @Override
    public void pbsPlayerSetControlUI(PBS_SwitchEnum openClose) throws RemoteException {
        service.pbsPlayerSetControlUI(openClose);
    }

    @Override
    public void pbsPlayerPlayCompleteFinishLauncher(PBS_SwitchEnum openClose) throws RemoteException {
        service.pbsPlayerPlayCompleteFinishLauncher(openClose);
    }

    /**
     * Takes no arguments and returns nothing. A separate int-returning recenter method further
     * down goes through the common-message channel instead.
     */
    @Override
    public void pbsPlayerDeviceRecenter() throws RemoteException {
        service.pbsPlayerDeviceRecenter();
    }

    @Override
    public void pbsScreenOn() throws RemoteException {
        service.pbsScreenOn();
    }

    @Override
    public void pbsScreenOff() throws RemoteException {
        service.pbsScreenOff();
    }

    /**
     * pbsReleaseWakeLock below is the counterpart call. Both calls take no arguments and return
     * nothing.
     */
    @Override
    public void pbsAcquireWakeLock() throws RemoteException {
        service.pbsAcquireWakeLock();
    }

    @Override
    public void pbsReleaseWakeLock() throws RemoteException {
        service.pbsReleaseWakeLock();
    }

    /**
     * File name and content are both strings passed as given. The boolean outcome comes back on
     * the callback.
     */
    @Override
    public void pbsWriteConfigFileToDataLocal(String fileName, String dataStr, IBoolCallback callback) throws RemoteException {
        service.pbsWriteConfigFileToDataLocal(fileName, dataStr, callback);
    }

    /**
     * Resets key handling on the service side and reports a boolean outcome on the callback.
     */
    @Override
    public void pbsResetAllKeyToDefault(IBoolCallback callback) throws RemoteException {
        service.pbsResetAllKeyToDefault(callback);
    }

    /**
     * The enter, volume and back keys each have a pair of enable and disable calls with no
     * arguments. Their current state is read back through pbsGetEnterKeyStatus,
     * pbsGetVolumeKeyStatus and pbsGetBackKeyStatus.
     */
    @Override
    public void pbsEnableEnterKey() throws RemoteException {
        service.pbsEnableEnterKey();
    }

    @Override
    public void pbsDisableEnterKey() throws RemoteException {
        service.pbsDisableEnterKey();
    }

    @Override
    public void pbsEnableVolumeKey() throws RemoteException {
        service.pbsEnableVolumeKey();
    }

    @Override
    public void pbsDisableVolumeKey() throws RemoteException {
        service.pbsDisableVolumeKey();
    }

    @Override
    public void pbsEnableBackKey() throws RemoteException {
        service.pbsEnableBackKey();
    }

    @Override
    public void pbsDisableBackKey() throws RemoteException {
        service.pbsDisableBackKey();
    }

    /**
     * The switch comes first and the package name second, which is the reverse of the order in
     * pbsAppSetAPPAsHome.
     */
    @Override
    public void pbsAppSetAPPAsHomeTwo(PBS_SwitchEnum isOpen, String packageName) throws RemoteException {
        service.pbsAppSetAPPAsHomeTwo(isOpen, packageName);
    }

    /**
     * A single boolean decides freeze or unfreeze. Nothing is returned.
     */
    @Override
    public void pbsFreezeScreen(boolean isFreeze) throws RemoteException {
        service.pbsFreezeScreen(isFreeze);
    }

    /**
     * The pid array and the package-name array are forwarded side by side. Neither is checked here
     * for null or for matching length.
     */
    @Override
    public void pbsKillAppsByPidOrPackageName(int[] pids, String[] packageNames, int extensionBit) throws RemoteException {
        service.pbsKillAppsByPidOrPackageName(pids, packageNames, extensionBit);
    }

    /**
     * The package array is forwarded unchanged together with the extension bit.
     */
    @Override
    public void pbsKillBackgroundAppsWithWhiteList(String[] packageNames, int extensionBit) throws RemoteException {
        service.pbsKillBackgroundAppsWithWhiteList(packageNames, extensionBit);
    }

    /**
     * The open, query and close calls here form one group. The query between them returns the
     * service's boolean directly.
     */
    @Override
    public void pbsOpenMiracast() throws RemoteException {
        service.pbsOpenMiracast();
    }

    @Override
    public boolean pbsIsMiracastOn() throws RemoteException {
        return service.pbsIsMiracastOn();
    }

    @Override
    public void pbsCloseMiracast() throws RemoteException {
        service.pbsCloseMiracast();
    }

    /**
     * Start and stop scanning form a pair with no arguments. Any results go to the callbacks
     * registered with the two setters below.
     */
    @Override
    public void pbsStartScan() throws RemoteException {
        service.pbsStartScan();
    }

    @Override
    public void pbsStopScan() throws RemoteException {
        service.pbsStopScan();
    }

    /**
     * Each WD callback setter hands the caller's binder object to the service and returns nothing,
     * so updates reach the caller only through that callback.
     */
    @Override
    public void pbsSetWDModelsCallback(IWDModelsCallback callback) throws RemoteException {
        service.pbsSetWDModelsCallback(callback);
    }

    @Override
    public void pbsSetWDJsonCallback(IWDJsonCallback callback) throws RemoteException {
        service.pbsSetWDJsonCallback(callback);
    }

    /**
     * Connecting takes a whole PBS_WifiDisplayModel. Disconnecting, further down, takes no
     * arguments.
     */
    @Override
    public void pbsConnectWifiDisplay(PBS_WifiDisplayModel wifiDisplayModel) throws RemoteException {
        service.pbsConnectWifiDisplay(wifiDisplayModel);
    }

    @Override
    public void pbsDisConnectWifiDisplay() throws RemoteException {
        service.pbsDisConnectWifiDisplay();
    }

    /**
     * Forgetting a display is keyed by its device name, while renaming below is keyed by its
     * device address.
     */
    @Override
    public void pbsForgetWifiDisplay(String deviceName) throws RemoteException {
        service.pbsForgetWifiDisplay(deviceName);
    }

    @Override
    public void pbsRenameWifiDisplay(String deviceAddress, String alias) throws RemoteException {
        service.pbsRenameWifiDisplay(deviceAddress, alias);
    }

    /**
     * Refresh request with no arguments. pbsGetConnectedWD returns the connected model directly.
     */
    @Override
    public void pbsUpdateWifiDisplays() throws RemoteException {
        service.pbsUpdateWifiDisplays();
    }

    @Override
    public PBS_WifiDisplayModel pbsGetConnectedWD() throws RemoteException {
        return service.pbsGetConnectedWD();
    }

    /**
     * The callback is the first parameter here, as it is in pbsGetSwitchLargeSpaceStatus,
     * pbsExportMaps and pbsImportMaps. The boolean open comes after it.
     */
    @Override
    public void pbsSwitchLargeSpaceScene(IBoolCallback callback, boolean open, int extensionBit) throws RemoteException {
        service.pbsSwitchLargeSpaceScene(callback, open, extensionBit);
    }

    @Override
    public void pbsGetSwitchLargeSpaceStatus(IStringCallback callback, int extensionBit) throws RemoteException {
        service.pbsGetSwitchLargeSpaceStatus(callback, extensionBit);
    }

    /**
     * Returns the service's boolean right away, while export and import further down report
     * through an IBoolCallback.
     */
    @Override
    public boolean pbsSaveLargeSpaceMaps(int extensionBit) throws RemoteException {
        return service.pbsSaveLargeSpaceMaps(extensionBit);
    }

    /**
     * Export and import take only a callback and the extension bit, so which maps are involved is
     * left to the service.
     */
    @Override
    public void pbsExportMaps(IBoolCallback iBoolCallback, int extensionBit) throws RemoteException {
        service.pbsExportMaps(iBoolCallback, extensionBit);
    }

    @Override
    public void pbsImportMaps(IBoolCallback iBoolCallback, int extensionBit) throws RemoteException {
        service.pbsImportMaps(iBoolCallback, extensionBit);
    }

    /**
     * Returns the service's array as received, with no length check here.
     */
    @Override
    public CpuUsageInfo[] pbsGetCpuUsages() throws RemoteException {
        return service.pbsGetCpuUsages();
    }

    /**
     * temperatureType and extensionBit are both plain ints. The returned float array comes back as
     * received.
     */
    @Override
    public float[] pbsGetDeviceTemperatures(int temperatureType, int extensionBit) throws RemoteException {
        return service.pbsGetDeviceTemperatures(temperatureType, extensionBit);
    }

    @Override
    public void pbsCapture() throws RemoteException {
        service.pbsCapture();
    }

    @Override
    public void pbsRecord() throws RemoteException {
        service.pbsRecord();
    }

    /**
     * Takes the same arguments as pbsControlSetAutoConnectWIFI, but the outcome arrives as an int
     * code on an IIntCallback instead of a boolean.
     */
    @Override
    public void pbsControlSetAutoConnectWIFIWithErrorCodeCallback(String ssid, String password, int openAutoConnect, IIntCallback callback) throws RemoteException {
        service.pbsControlSetAutoConnectWIFIWithErrorCodeCallback(ssid, password, openAutoConnect, callback);
    }

    /**
     * The package name and the keepAlive flag are forwarded together, with no callback and no
     * result.
     */
    @Override
    public void pbsAppKeepAlive(String packageName, boolean keepAlive, int extensionBit) throws RemoteException {
        service.pbsAppKeepAlive(packageName, keepAlive, extensionBit);
    }

    /**
     * The startup and shutdown timing delegates both take the full startup and shutdown times plus
     * the power and open flags, in the same order. The bundle-based openTimingStartup and
     * openTimingShutdown further down split these apart.
     */
    @Override
    public void pbsTimingStartup(int startupHour, int startupMinute, int shutdownHour, int shutdownMinute, int power, boolean open) throws RemoteException {
        service.pbsTimingStartup(startupHour, startupMinute, shutdownHour, shutdownMinute, power, open);
    }

    @Override
    public void pbsTimingShutdown(int startupHour, int startupMinute, int shutdownHour, int shutdownMinute, int power, boolean open) throws RemoteException {
        service.pbsTimingShutdown(startupHour, startupMinute, shutdownHour, shutdownMinute, power, open);
    }

    /**
     * The settings item is selected by PBS_StartVRSettingsEnum. The open flag and extension bit
     * are forwarded with it.
     */
    @Override
    public void pbsStartVrSettingsItem(PBS_StartVRSettingsEnum vrSettingsEnum, boolean open, int extensionBit) throws RemoteException {
        service.pbsStartVrSettingsItem(vrSettingsEnum, open, extensionBit);
    }

    /**
     * pbsIsVolumeChangeToHomeAndEnter below reads this setting back as a PBS_SwitchEnum.
     */
    @Override
    public void pbsSwitchVolumeToHomeAndEnter(PBS_SwitchEnum openOrClose, int extenstionBit) throws RemoteException {
        service.pbsSwitchVolumeToHomeAndEnter(openOrClose, extenstionBit);
    }

    @Override
    public PBS_SwitchEnum pbsIsVolumeChangeToHomeAndEnter() throws RemoteException {
        return service.pbsIsVolumeChangeToHomeAndEnter();
    }

    /**
     * Returns the service's int result for the key change directly. pbsGetControllerKeyState reads
     * the state back with the same key enum.
     */
    @Override
    public int pbsSetControllerKeyState(PBS_ControllerKeyEnum controllerKeyEnum, PBS_SwitchEnum isEnable, int extensionBit) throws RemoteException {
        return service.pbsSetControllerKeyState(controllerKeyEnum, isEnable, extensionBit);
    }

    /**
     * otaPath is forwarded as given and the int result is the service's own.
     */
    @Override
    public int pbsInstallOTAPackage(String otaPath, int extenstionBit) throws RemoteException {
        return service.pbsInstallOTAPackage(otaPath, extenstionBit);
    }

    /**
     * Start and stop form a pair. The surface and its size are passed only when starting; stopping
     * takes just the extension bit.
     */
    @Override
    public void pbsStartRecordScreenBySurface(Surface surface, int surfaceWidth, int surfaceHeight, int extensionBit) throws RemoteException {
        service.pbsStartRecordScreenBySurface(surface, surfaceWidth, surfaceHeight, extensionBit);
    }

    @Override
    public void pbsStopRecordScreenBySurface(int extensionBit) throws RemoteException {
        service.pbsStopRecordScreenBySurface(extensionBit);
    }

    /**
     * Recorded audio is delivered through the IBytesCallback given when starting.
     * pbsStopRecordAudio takes only the extension bit.
     */
    @Override
    public void pbsStartRecordAudio(AudioFormat audioFormat, IBytesCallback callback, int extensionBit) throws RemoteException {
        service.pbsStartRecordAudio(audioFormat, callback, extensionBit);
    }

    @Override
    public void pbsStopRecordAudio(int extensionBit) throws RemoteException {
        service.pbsStopRecordAudio(extensionBit);
    }

    /**
     * The BluetoothDevice object is forwarded as a parcelable argument. Both Bluetooth calls
     * return nothing.
     */
    @Override
    public void pbsRemoveBondBLEDevice(BluetoothDevice device, int extensionBit) throws RemoteException {
        service.pbsRemoveBondBLEDevice(device, extensionBit);
    }

    @Override
    public void pbsBTDeviceSetPairingConfirmation(BluetoothDevice device, boolean pairing, int extensionBit) throws RemoteException {
        service.pbsBTDeviceSetPairingConfirmation(device, pairing, extensionBit);
    }

    /**
     * The status comes back on the IIntCallback rather than as a return value, even though the
     * other getters below return directly.
     */
    @Override
    public void pbsGetSwitchSystemFunctionStatus(PBS_SystemFunctionSwitchEnum systemFunctionSwitchEnum, IIntCallback callback, int extensionBit) throws RemoteException {
        service.pbsGetSwitchSystemFunctionStatus(systemFunctionSwitchEnum, callback, extensionBit);
    }

    /**
     * Each getter from here to pbsControlGetPowerOffWithUSBCable returns the service's value
     * directly. In all but two of them extensionBit is the only argument; those two also take a
     * selector enum.
     */
    @Override
    public String pbsSwitchGetUsbConfigurationOption(int extensionBit) throws RemoteException {
        return service.pbsSwitchGetUsbConfigurationOption(extensionBit);
    }

    @Override
    public String pbsGetCurrentLauncher(int extensionBit) throws RemoteException {
        return service.pbsGetCurrentLauncher(extensionBit);
    }

    @Override
    public PBS_ScreenOffDelayTimeEnum pbsPropertyGetScreenOffDelay(int extensionBit) throws RemoteException {
        return service.pbsPropertyGetScreenOffDelay(extensionBit);
    }

    @Override
    public PBS_SleepDelayTimeEnum pbsPropertyGetSleepDelay(int extensionBit) throws RemoteException {
        return service.pbsPropertyGetSleepDelay(extensionBit);
    }

    @Override
    public String pbsGetAutoConnectWiFiConfig(int extensionBit) throws RemoteException {
        return service.pbsGetAutoConnectWiFiConfig(extensionBit);
    }

    @Override
    public String pbsGetAutoMiracastConfig(int extensionBit) throws RemoteException {
        return service.pbsGetAutoMiracastConfig(extensionBit);
    }

    @Override
    public String pbsGetTimingStartupStatus(int extensionBit) throws RemoteException {
        return service.pbsGetTimingStartupStatus(extensionBit);
    }

    @Override
    public String pbsGetTimingShutdownStatus(int extensionBit) throws RemoteException {
        return service.pbsGetTimingShutdownStatus(extensionBit);
    }

    @Override
    public String pbsPropertyGetPowerKeyStatus(int extensionBit) throws RemoteException {
        return service.pbsPropertyGetPowerKeyStatus(extensionBit);
    }

    @Override
    public int pbsGetEnterKeyStatus(int extensionBit) throws RemoteException {
        return service.pbsGetEnterKeyStatus(extensionBit);
    }

    @Override
    public int pbsGetVolumeKeyStatus(int extensionBit) throws RemoteException {
        return service.pbsGetVolumeKeyStatus(extensionBit);
    }

    @Override
    public int pbsGetBackKeyStatus(int extensionBit) throws RemoteException {
        return service.pbsGetBackKeyStatus(extensionBit);
    }

    /**
     * The home event enum selects which event's status string is returned.
     */
    @Override
    public String pbsPropertyGetHomKeyStatus(PBS_HomeEventEnum homeEventEnum, int extensionBit) throws RemoteException {
        return service.pbsPropertyGetHomKeyStatus(homeEventEnum, extensionBit);
    }

    @Override
    public int pbsGetControllerKeyState(PBS_ControllerKeyEnum controllerKeyEnum, int extensionBit) throws RemoteException {
        return service.pbsGetControllerKeyState(controllerKeyEnum, extensionBit);
    }

    @Override
    public PBS_SwitchEnum pbsControlGetPowerOffWithUSBCable(int extensionBit) throws RemoteException {
        return service.pbsControlGetPowerOffWithUSBCable(extensionBit);
    }

    /**
     * This initializer both returns an int and passes an IIntCallback, so a result can come back
     * both ways.
     */
    @Override
    public int pbsPicoCastInit(IIntCallback callback, int extensionBit) throws RemoteException {
        return service.pbsPicoCastInit(callback, extensionBit);
    }

    /**
     * isShow and ratio are plain ints forwarded unchanged. Unlike its neighbours, this call takes
     * no extensionBit.
     */
    @Override
    public int pbsPicoCastSetShowAuthorization(int isShow, int ratio) throws RemoteException {
        return service.pbsPicoCastSetShowAuthorization(isShow, ratio);
    }

    @Override
    public int pbsPicoCastGetShowAuthorization(int extensionBit) throws RemoteException {
        return service.pbsPicoCastGetShowAuthorization(extensionBit);
    }

    /**
     * The URL type enum selects which URL string the service returns.
     */
    @Override
    public String pbsPicoCastGetUrl(PBS_PICOCastUrlTypeEnum urlType, int extensionBit) throws RemoteException {
        return service.pbsPicoCastGetUrl(urlType,extensionBit);
    }

    @Override
    public int pbsPicoCastStopCast(int extensionBit) throws RemoteException {
        return service.pbsPicoCastStopCast(extensionBit);
    }

    /**
     * Setting an option and reading it back use the same option-or-status enum as the key. The
     * getter below takes that enum and returns the value enum.
     */
    @Override
    public int pbsPicoCastSetOption(PBS_PICOCastOptionOrStatusEnum optionOrStatus, PBS_PICOCastOptionValueEnum status, int extensionBit) throws RemoteException {
        return service.pbsPicoCastSetOption(optionOrStatus, status, extensionBit);
    }

    @Override
    public PBS_PICOCastOptionValueEnum pbsPicoCastGetOptionOrStatus(PBS_PICOCastOptionOrStatusEnum optionOrStatus, int extensionBit) throws RemoteException {
        return service.pbsPicoCastGetOptionOrStatus(optionOrStatus, extensionBit);
    }

    /**
     * The pair time is set with an enum and read back only through an
     * IGetControllerPairTimeCallback, never as a return value.
     */
    @Override
    public void pbsSetControllerPairTime(PBS_ControllerPairTimeEnum pairTime, IIntCallback callback,int extension) throws RemoteException {
        service.pbsSetControllerPairTime(pairTime,callback,extension);
    }

    @Override
    public void pbsGetControllerPairTime(IGetControllerPairTimeCallback callback,int extension) throws RemoteException {
        service.pbsGetControllerPairTime(callback,extension);
    }

    /**
     * The language string is forwarded as given. pbsGetSystemLanguage below returns the current
     * value.
     */
    @Override
    public int pbsSetSystemLanguage(String language, int extensionBit) throws RemoteException {
        return service.pbsSetSystemLanguage(language, extensionBit);
    }

    @Override
    public String pbsGetSystemLanguage(int extensionBit) throws RemoteException {
        return service.pbsGetSystemLanguage(extensionBit);
    }

    /**
     * Returns the service's int result synchronously, unlike the callback-based auto-connect
     * setters above.
     */
    @Override
    public int pbsConfigWifi(String Ssid, String Password, int extensionBit) throws RemoteException {
        return service.pbsConfigWifi(Ssid, Password, extensionBit);
    }

    /**
     * Configured networks come back as a String array, exactly as the service returns it.
     */
    @Override
    public String[] pbsGetConfiguredWifi(int extensionBit) throws RemoteException {
        return service.pbsGetConfiguredWifi(extensionBit);
    }

    /**
     * Changing the country code both returns an int and reports through an IIntCallback.
     */
    @Override
    public int pbsSetSystemCountryCode(String countryCode, IIntCallback callback, int extensionBit) throws RemoteException {
        return service.pbsSetSystemCountryCode(countryCode, callback, extensionBit);
    }

    @Override
    public String pbsGetSystemCountryCode(int extensionBit) throws RemoteException {
        return service.pbsGetSystemCountryCode(extensionBit);
    }

    /**
     * isSkip is an int flag rather than a boolean. pbsGetSkipInitSettingPage reads it back.
     */
    @Override
    public int pbsSetSkipInitSettingPage(int isSkip, int extensionBit) throws RemoteException {
        return service.pbsSetSkipInitSettingPage(isSkip, extensionBit);
    }

    @Override
    public int pbsGetSkipInitSettingPage(int extensionBit) throws RemoteException {
        return service.pbsGetSkipInitSettingPage(extensionBit);
    }

    @Override
    public int pbsIsInitSettingComplete(int extensionBit) throws RemoteException {
        return service.pbsIsInitSettingComplete(extensionBit);
    }

    /**
     * keys and values are two parallel arrays forwarded unchanged. Nothing here checks that their
     * lengths agree or that the strings are non-null.
     */
    @Override
    public int pbsStartActivity(String packageName, String className, String action, String data, String[] keys, int[] values, int extensionBit) throws RemoteException {
        return service.pbsStartActivity(packageName, className, action, data, keys, values, extensionBit);
    }

    /**
     * The package list and the on/off switch are forwarded together, and the int result is
     * returned.
     */
    @Override
    public int pbsCustomizeAppLibrary(String[] list, PBS_SwitchEnum isOn, int extensionBit) throws RemoteException {
        return service.pbsCustomizeAppLibrary(list, isOn, extensionBit);
    }

    /**
     * Controller battery levels come back as one int array, with no length check here.
     */
    @Override
    public int[] pbsGetControllerBattery(int extensionBit) throws RemoteException {
        return service.pbsGetControllerBattery(extensionBit);
    }

    @Override
    public int pbsGetControllerConnectState(int extensionBit) throws RemoteException {
        return service.pbsGetControllerConnectState(extensionBit);
    }

    /**
     * The hide list is returned as a single String, not an array.
     */
    @Override
    public String pbsGetAppLibraryHideList(int extensionBit) throws RemoteException {
        return service.pbsGetAppLibraryHideList(extensionBit);
    }

    /**
     * The audio output is chosen from PBS_ScreencastAudioOutputEnum. The getter below returns the
     * same enum type.
     */
    @Override
    public int pbsSetScreenCastAudioOutput(PBS_ScreencastAudioOutputEnum pbsScreencastAudioOutputEnum, int extensionBit) throws RemoteException {
        return service.pbsSetScreenCastAudioOutput(pbsScreencastAudioOutputEnum, extensionBit);
    }

    @Override
    public PBS_ScreencastAudioOutputEnum pbsGetScreenCastAudioOutput(int extensionBit) throws RemoteException {
        return service.pbsGetScreenCastAudioOutput(extensionBit);
    }

    /**
     * Shows or hides one settings tab, chosen by enum. The getter below returns the tab's state as
     * a PBS_SwitchEnum.
     */
    @Override
    public int pbsCustomizeSettingsTabStatus(PBS_CustomizeSettingsTabEnum pbsCustomizeSettingsTabEnum, PBS_SwitchEnum isShow, int extensionBit) throws RemoteException {
        return service.pbsCustomizeSettingsTabStatus(pbsCustomizeSettingsTabEnum, isShow, extensionBit);
    }

    @Override
    public PBS_SwitchEnum pbsGetCustomizeSettingsTabStatus(PBS_CustomizeSettingsTabEnum pbsCustomizeSettingsTabEnum, int extensionBit) throws RemoteException {
        return service.pbsGetCustomizeSettingsTabStatus(pbsCustomizeSettingsTabEnum, extensionBit);
    }

    /**
     * This is the generic synchronous request channel that most of the later methods use. type
     * names the operation, message carries its arguments, and the reply bundle is returned as
     * given. Several callers below guard against that reply being null.
     */
    @Override
    public Bundle pbsCommonMessageLocked(String type, Bundle message) throws RemoteException {
        return service.pbsCommonMessageLocked(type, message);
    }

    /**
     * This is the asynchronous counterpart, where the reply arrives on callback. The boolean it
     * returns is the service's own, and none of the callers in this class read it.
     */
    @Override
    public boolean pbsCommonMessageAsync(String type, Bundle message, IBundleCallback callback) throws RemoteException {
        return service.pbsCommonMessageAsync(type, message, callback);
    }

    /**
     * Asks for the service version with an argument bundle built by BundleUtils.zipJson() with no
     * JSON values. BundleUtils.findIn then extracts a ServiceVersion from the reply.
     */
    @Override
    public ServiceVersion pbsGetServiceVersionLocked() throws RemoteException {
        Bundle data = null;
        // A RemoteException is printed and then rethrown, so in that case callers see the failure
        // instead of getting a default version.
        try {
            data = pbsCommonMessageLocked("method://get_service_version", BundleUtils.zipJson());
        } catch (RemoteException e) {
            e.printStackTrace();
            throw e;
        }
        // When the reply holds no ServiceVersion, a newly constructed one is returned, so the
        // result is never null.
        ServiceVersion version = BundleUtils.findIn(data, ServiceVersion.class);
        return version == null ? new ServiceVersion() : version;
    }

    /**
     * Sends the permission and the switch state as two JSON values, in that order. The service's
     * integer reply is passed to callback from the binder callback.
     */
    @Override
    public void pbsRequestSystemPermissionAsync(SystemPermission systemPermission, boolean enable, Consumer<Integer> callback) throws RemoteException {
        try {
            // enable chooses between Switch.ON and Switch.OFF, and only the chosen switch's JSON
            // is sent, not the raw boolean.
            pbsCommonMessageAsync("method://request_system_permission", BundleUtils.zipJson(
                    systemPermission.asJson(), enable ? Switch.ON.asJson() : Switch.OFF.asJson()), new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) {
                    // A null from BundleUtils.simpleValue becomes 1, the same code these methods
                    // use when a call fails. For example, if the reply carries no integer,
                    // callback.accept(1) runs.
                    Integer resultCode = BundleUtils.simpleValue(data, Integer.class);
                    resultCode = resultCode != null ? resultCode : 1;
                    // callback may be null. The reply is then read and dropped.
                    if (callback != null) {
                        callback.accept(resultCode);
                    }
                }
            });
        } catch (RemoteException e) {
            // As in pbsGetServiceVersionLocked, the exception is printed and rethrown, so the
            // declared RemoteException really does reach the caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Wraps the value in an IPDModel and sends its JSON asynchronously. Unlike the permission
     * request, a RemoteException here is printed and not rethrown, and the method declares no
     * exception.
     */
    @Override
    public void pbsSetIPD(float ipd, Consumer<Integer> callback) {
        try {
            pbsCommonMessageAsync("method://set_ipd", BundleUtils.zipJson(new IPDModel(ipd).asJson()), new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        // Bundle.getInt without a default returns 0 when the key is absent, so a
                        // reply lacking key_result_code reaches callback as 0, not 1.
                        callback.accept(data.getInt("key_result_code"));
                    }
                }
            });
        } catch (RemoteException e) {
            // Failure is only printed. The caller gets no return value and no exception that would
            // tell it the send did not happen.
            e.printStackTrace();
        }
    }

    /**
     * This is a synchronous call with an empty argument bundle. A RemoteException and a null reply
     * both give 1, while a reply without key_result_code gives 0.
     */
    @Override
    public int clearIPDCatch(int extensionBit) {
        Bundle data = null;
        try {
            data = pbsCommonMessageLocked("method://clear_ipd_catch", new Bundle());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return data != null ? data.getInt("key_result_code") : 1;
    }

    /**
     * Registers or clears the marker listener. The bundle sent either holds an IBundleCallback
     * binder under markerInfoBundleCallback, or is empty when markerInfoCallback is null.
     */
    @Override
    public int setMarkerInfoCallback(Consumer<MarkerInfo[]> markerInfoCallback) {
        Bundle extra = new Bundle();
        if (markerInfoCallback != null) {
            extra.putBinder("markerInfoBundleCallback", new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    // The class loader has to be set before the array is read, because its
                    // elements are MarkerInfo parcelables that a bundle cannot unmarshal without a
                    // loader that knows the class.
                    data.setClassLoader(MarkerInfo.class.getClassLoader());
                    // A Parcelable[] cannot be cast to MarkerInfo[] as a whole, so each element is
                    // cast and copied into a new array of the same length. A zero-length array
                    // yields an empty MarkerInfo[].
                    Parcelable[] parcelables = data.getParcelableArray("marker_info");
                    MarkerInfo[] markerInfo = new MarkerInfo[parcelables.length];
                    for (int i = 0; i < parcelables.length; i++) {
                        markerInfo[i] = (MarkerInfo) parcelables[i];
                    }
                    markerInfoCallback.accept(markerInfo);
                }
            });
        }
        // res stays 1 if the send throws, and also becomes 1 when the reply bundle is null.
        int res = 1;
        try {
            Bundle resultInfo = pbsCommonMessageLocked("method://set_marker_info_callback", extra);
            res = resultInfo != null ? resultInfo.getInt("key_result_code") : 1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reuses the MarkerInfo registration instead of sending its own message, so both methods go
     * through the same markerInfoBundleCallback key.
     */
    @Override
    public int setMarkerInfoCallbackF(Consumer<MarkerInfoF[]> markerInfoCallback) {
        // A null listener becomes setMarkerInfoCallback(null), which sends the empty bundle.
        if (markerInfoCallback == null) {
            return setMarkerInfoCallback(null);
        } else {
            // Otherwise a wrapper converts every delivered MarkerInfo[] with MarkerInfoF.convert
            // and hands the converted array to the caller's listener.
            return setMarkerInfoCallback(new Consumer<MarkerInfo[]>() {
                @Override
                public void accept(MarkerInfo[] markerInfos) {
                    MarkerInfoF[] markerInfoF = MarkerInfoF.convert(markerInfos);
                    markerInfoCallback.accept(markerInfoF);
                }
            });
        }
    }

    /**
     * format goes in as a Parcelable under media_format and extension as an int under
     * extension_bit. The result is the reply's code, or 1 after a failed call or a null reply.
     */
    @Override
    public int setPicoCastMediaFormat(PicoCastMediaFormat format, int extension) {
        Bundle arg = new Bundle();
        arg.putParcelable("media_format", format);
        arg.putInt("extension_bit", extension);
        int res = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("method://pico_cast_set_media_format", arg);
            res = bundle != null ? bundle.getInt("key_result_code") : 1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The argument bundle is empty. Unlike clearIPDCatch, the code is read with a default, so a
     * reply that lacks key_result_code also yields 1.
     */
    @Override
    public int gotoSeeThroughFloorSetting(int extensionBit) {
        int ret = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("method://goto_see_through_floor_setting", new Bundle());
            if (bundle != null) {
                ret = bundle.getInt("key_result_code", 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The copy request carries both paths and the caller's IFileCopyCallback binder. The returned
     * value is the reply's key_result_code, or 1 when the call fails or the reply is null.
     */
    @Override
    public int fileCopy(String srcFilePath, String dstFilePath, IFileCopyCallback callback) {
        int resultCode = 1;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("src_path", srcFilePath);
            bundle.putString("dst_path", dstFilePath);
            // asBinder is called on callback, so callback must be non-null. A null one fails with
            // a NullPointerException, which the RemoteException handler does not catch.
            bundle.putBinder("callback", callback.asBinder());
            Bundle resultBundle = pbsCommonMessageLocked("method://copy_file", bundle);
            if (resultBundle != null) {
                resultCode = resultBundle.getInt("key_result_code", 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * Asks asynchronously whether the map at mapAbsolutePath is in effect. The int from the reply
     * bundle is passed to the caller's IIntCallback.
     */
    @Override
    public void isMapInEffect(String mapAbsolutePath, IIntCallback callback, int reserve) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("map_path", mapAbsolutePath);
            pbsCommonMessageAsync("method://map_is_effect", bundle, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        // The reply is read without a default, so a missing key reaches callback
                        // as 0. A null callback just drops the reply.
                        callback.callback(data.getInt("key_result_code"));
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as isMapInEffect, with the same map_path key but a different message
     * type.
     */
    @Override
    public void importMapByPath(String mapAbsolutePath, IIntCallback callback, int reserve) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("map_path", mapAbsolutePath);
            pbsCommonMessageAsync("method://import_map", bundle, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        callback.callback(data.getInt("key_result_code"));
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new name under device_name. The reply code, 0 if absent, goes to callback when one
     * is given.
     */
    @Override
    public void setWifiP2PDeviceName(String deviceName, Consumer<Integer> callback, int reserve) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceName);
            pbsCommonMessageAsync("set_wifi_p2p_device_name", bundle, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        callback.accept(data.getInt("key_result_code"));
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name read from the reply's device_name. It is null when that key is absent or
     * the call throws.
     */
    @Override
    public String getWifiP2PDeviceName(int reserve) {
        String deviceName = null;
        Bundle bundle = new Bundle();
        try {
            Bundle data = pbsCommonMessageLocked("get_wifi_p2p_device_name", bundle);
            deviceName = data.getString("device_name", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * brightness is forwarded without a range check. The result is the reply code, or 1 when the
     * key is absent or the call throws.
     */
    @Override
    public int setScreenBrightness(int brightness, int reserve) {
        Bundle bundle = new Bundle();
        int ret = 1;
        try {
            bundle.putInt("screen_brightness", brightness);
            Bundle resp = pbsCommonMessageLocked("set_screen_brightness", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * This int-based overload of pbsSwitchSystemFunction puts the function id, the switch value
     * and reserve, sent under extension_bit, into the bundle together with an IIntCallback stub.
     */
    @Override
    public void pbsSwitchSystemFunction(int systemFunction, int aSwitch, Consumer<Integer> callback, int reserve) {
        Bundle bundle = new Bundle();
        try {
            bundle.putInt("system_function", systemFunction);
            bundle.putInt("switch", aSwitch);
            bundle.putInt("extension_bit", reserve);
            // The outcome reaches callback only through this stub. A null callback is allowed and
            // just discards the code.
            bundle.putBinder("callback", new IIntCallback.Stub() {
                @Override
                public void callback(int resultCode) throws RemoteException {
                    if (callback != null) {
                        callback.accept(resultCode);
                    }
                }
            });
            // The synchronous reply bundle is not read, so the method has no result of its own
            // beyond the callback.
            pbsCommonMessageLocked("switch_system_function", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the key code and its usability value as two ints. The reply code, or 1, is returned.
     */
    @Override
    public int setSystemKeyUsability(int keyCode, int usability) {
        Bundle bundle = new Bundle();
        int code = 1;
        bundle.putInt("key_code", keyCode);
        bundle.putInt("usability", usability);
        try {
            Bundle resp = pbsCommonMessageLocked("set_system_key_usability", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The package name is sent under package_name without a null check. The reply code, or 1, is
     * returned.
     */
    @Override
    public int setLauncher(String packageName) {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("set_launcher", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends delayTimeEnum.getIndex() rather than the enum itself, so delayTimeEnum must be
     * non-null. The number sent is whatever index PBS_SleepDelayTimeEnum assigns.
     */
    @Override
    public int setSystemAutoSleepTime(PBS_SleepDelayTimeEnum delayTimeEnum) {
        int ret = 1;
        Bundle bundle = new Bundle();
        bundle.putInt("delay_time", delayTimeEnum.getIndex());
        try {
            Bundle resp = pbsCommonMessageLocked("set_system_auto_sleep_time", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * In the five-argument form, the first hour and minute, power, and a second hour and minute
     * build a TimingOnOffTimeModel through openTimingOnOff, with the open_timing_startup type.
     */
    @Override
    public int openTimingStartup(int hour, int minute, int power, int hour2, int minute2) {
        return openTimingOnOff("open_timing_startup", hour, minute, power, hour2, minute2);
    }

    /**
     * The three-argument form uses TimingOnOffTimeModelTwo with a repeat value and the
     * open_timing_startup_two type instead of the shared helper.
     */
    @Override
    public int openTimingStartup(int hour, int minute, int repeat) {
        int code = 1;
        JsonObject timingtime =
                new TimingOnOffTimeModelTwo(hour, minute, repeat)
                        .asJson();
        Bundle bundle = BundleUtils.zipJson(timingtime);
        try {
            Bundle resp = pbsCommonMessageLocked("open_timing_startup_two", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Closing sends an empty bundle through closeTimingOnOff with the close_timing_startup type.
     */
    @Override
    public int closeTimingStartup() {
        return closeTimingOnOff("close_timing_startup");
    }

    /**
     * The shutdown messages use upper-case type strings, while the startup messages use lower-case
     * ones. Each string is sent exactly as written.
     */
    @Override
    public int openTimingShutdown(int hour, int minute, int power, int hour2, int minute2) {
        return openTimingOnOff("OPEN_TIMING_SHUTDOWN", hour, minute, power, hour2, minute2);
    }

    /**
     * Reads the status as a String stored under key_result_code, not as an int. It is null when
     * absent or when the call throws.
     */
    @Override
    public String pbsGetTimingStartupStatusTwo(int reserve) {
        Bundle bundle = new Bundle();
        String status = null;
        try {
            Bundle resp = pbsCommonMessageLocked("get_timing_startup_status", bundle);
            status = resp.getString("key_result_code", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * This is the shutdown version of the three-argument startup method, with the same model and
     * the OPEN_TIMING_SHUTDOWN_TWO type.
     */
    @Override
    public int openTimingShutdown(int hour, int minute, int repeat) {
        int code = 1;
        JsonObject timingtime =
                new TimingOnOffTimeModelTwo(hour, minute, repeat)
                        .asJson();
        Bundle bundle = BundleUtils.zipJson(timingtime);
        try {
            Bundle resp = pbsCommonMessageLocked("OPEN_TIMING_SHUTDOWN_TWO", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Uses the same empty-bundle close helper as closeTimingStartup, with the upper-case shutdown
     * type.
     */
    @Override
    public int closeTimingShutdown() {
        return closeTimingOnOff("CLOSE_TIMING_SHUTDOWN");
    }

    /**
     * Like the startup status reader, this reads a String from key_result_code, and null stands
     * for an absent value or a failed call.
     */
    @Override
    public String pbsGetTimingShutDownStatusTwo(int reserve) {
        Bundle bundle = new Bundle();
        String status = null;
        try {
            Bundle resp = pbsCommonMessageLocked("GET_TIMING_SHUTDOWN_STATUS", bundle);
            status = resp.getString("key_result_code", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Shared by both five-argument open methods. action selects the startup or shutdown message,
     * the model's JSON is packed with BundleUtils.zipJson, and the reply code is returned, with 1
     * as the default.
     */
    private int openTimingOnOff(String action, int hour, int minute, int power, int hour2, int minute2) {
        int code = 1;
        JsonObject timingtime = new TimingOnOffTimeModel(hour, minute, power, hour2, minute2).asJson();
        Bundle bundle = BundleUtils.zipJson(timingtime);
        try {
            Bundle resp = pbsCommonMessageLocked(action, bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends an empty bundle under the given action and returns the reply code, or 1. For example,
     * closeTimingShutdown passes CLOSE_TIMING_SHUTDOWN.
     */
    private int closeTimingOnOff(String action) {
        Bundle bundle = new Bundle();
        int code = 1;
        try {
            Bundle resp = pbsCommonMessageLocked(action, bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The zone id string is forwarded under timezone_id without validation here. The reply code,
     * or 1, is returned.
     */
    @Override
    public int setTimeZone(String timeZoneId) {
        Bundle bundle = new Bundle();
        bundle.putString("timezone_id", timeZoneId);
        int code = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("SET_TIMEZONE", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Asks asynchronously to verify packageName. The reply code, 1 when absent, goes to callback,
     * which may be null.
     */
    @Override
    public void appCopyrightVerify(String packageName, Consumer<Integer> callback) {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        try {
            pbsCommonMessageAsync("APP_COPYRIGHT_VERIFY", bundle, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) {
                    if (callback != null) {
                        // Unlike several async callbacks above, this read has a default, so a
                        // missing key gives 1 rather than 0.
                        callback.accept(data.getInt("key_result_code", 1));
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int gotoEnvironmentTextureCheck() {
        int resultCode = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("method://goto_environment_texture_check", new Bundle());
            if (bundle != null) {
                resultCode = bundle.getInt("key_result_code", 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * The year, month and day are wrapped in the Date model and sent as JSON. month is forwarded
     * unchanged, without any range check here.
     */
    @Override
    public int setSystemDate(int year, int month, int day) {
        int code = 1;
        JsonObject date = new Date(year, month, day).asJson();
        Bundle bundle = BundleUtils.zipJson(date);
        try {
            Bundle resp = pbsCommonMessageLocked("SET_SYSTEM_DATE", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The hour, minute and second are wrapped in the Time model and packed the same way as
     * setSystemDate. The reply code, or 1, is returned.
     */
    @Override
    public int setSystemTime(int hour, int minute, int second) {
        int code = 1;
        JsonObject time = new Time(hour, minute, second).asJson();
        Bundle bundle = BundleUtils.zipJson(time);
        try {
            Bundle resp = pbsCommonMessageLocked("SET_SYSTEM_TIME", bundle);
            code = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Copies each element of the result Parcelable array into a RunningAppProcessInfo array of the
     * same length. Null is returned when the call throws.
     */
    @Override
    public ActivityManager.RunningAppProcessInfo[] getRunningAppProcesses() {
        ActivityManager.RunningAppProcessInfo[] ret = null;
        Bundle arg = new Bundle();
        try {
            Bundle bundle = pbsCommonMessageLocked("get_running_processes", arg);
            Parcelable[] parcelables = bundle.getParcelableArray("result");
            // As with the marker array, a whole-array cast is not possible, so the elements are
            // cast one at a time.
            ret = new ActivityManager.RunningAppProcessInfo[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                ret[i] = (ActivityManager.RunningAppProcessInfo) parcelables[i];
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the ComponentName under result, or null when absent or when the call throws.
     */
    @Override
    public ComponentName getFocusedApp() {
        ComponentName ret = null;
        Bundle arg = new Bundle();
        try {
            Bundle bundle = pbsCommonMessageLocked("get_focused_app", arg);
            ret = bundle.getParcelable("result");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Packs the display handle as a raw binder and the surface as a parcelable. expType travels
     * under the flags key.
     */
    @Override
    public int createVirtualDisplay(IBinder displayHandle, String displayName, Surface surface, int width, int height, int densityDpi, int expType) {
        Bundle arg = new Bundle();
        arg.putBinder("displayHandle", displayHandle);
        arg.putString("displayName", displayName);
        arg.putParcelable("surface", surface);
        arg.putInt("width", width);
        arg.putInt("height", height);
        arg.putInt("densityDpi", densityDpi);
        arg.putInt("flags", expType);
        // The default here is -1 rather than 1, both for a failed call and for a reply without
        // key_result_code.
        int ret = -1;
        try {
            Bundle resBundle = pbsCommonMessageLocked("MULTI_DISPLAY_CREATE_DISPLAY", arg);
            ret = resBundle.getInt("key_result_code", -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends the display id together with its new width, height and density.
     */
    @Override
    public int resizeVirtualDisplay(int displayId, int width, int height, int densityDpi) {
        Bundle arg = new Bundle();
        arg.putInt("displayId", displayId);
        arg.putInt("width", width);
        arg.putInt("height", height);
        arg.putInt("densityDpi", densityDpi);
        int ret = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("MULTI_DISPLAY_RESIZE_DISPLAY", arg);
            // ret starts at 1, so a RemoteException returns 1, while a reply without
            // key_result_code returns -1. setVirtualDisplaySurface below behaves the same way.
            ret = bundle.getInt("key_result_code", -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Replaces the surface of the display given by displayId. The result has the same split
     * between 1 and -1 as resizeVirtualDisplay.
     */
    @Override
    public int setVirtualDisplaySurface(int displayId, Surface surface) {
        Bundle arg = new Bundle();
        arg.putInt("displayId", displayId);
        arg.putParcelable("surface", surface);
        int ret = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("MULTI_DISPLAY_SET_SURFACE", arg);
            ret = bundle.getInt("key_result_code", -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The input event goes as a parcelable for the given display. The reply code, or 1, is
     * returned.
     */
    @Override
    public int injectEvent(int displayId, InputEvent event) {
        Bundle arg = new Bundle();
        arg.putInt("displayId", displayId);
        arg.putParcelable("inputEvent", event);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("MULTI_DISPLAY_INJECT_EVENT", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The intent is sent as a parcelable together with the display id. The reply code, or 1, is
     * returned.
     */
    @Override
    public int startApp(int displayId, Intent intent) {
        Bundle arg = new Bundle();
        arg.putInt("displayId", displayId);
        arg.putParcelable("intent", intent);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("MULTI_DISPLAY_START_APP", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Takes only the display id and returns the reply code, or 1.
     */
    @Override
    public int releaseVirtualDisplay(int displayId) {
        Bundle arg = new Bundle();
        arg.putInt("displayId", displayId);
        int ret = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("MULTI_DISPLAY_RELEASE_DISPLAY", arg);
            ret = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The path is sent under virtual_env_path, the same key that getVirtualEnvironment reads back
     * from its reply.
     */
    @Override
    public int setVirtualEnvironment(String path) {
        Bundle arg = new Bundle();
        arg.putString("virtual_env_path", path);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("SET_VIRTUAL_ENV", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Returns the path from the reply, or null when it is absent or the call throws.
     */
    @Override
    public String getVirtualEnvironment() {
        Bundle arg = new Bundle();
        String path = null;
        try {
            Bundle bundle = pbsCommonMessageLocked("GET_VIRTUAL_ENV", arg);
            path = bundle.getString("virtual_env_path", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns the ComponentName found under component_name, or null when it is absent or the call
     * throws.
     */
    @Override
    public ComponentName startService(Intent intent) {
        Bundle arg = new Bundle();
        arg.putParcelable("intent", intent);
        ComponentName name = null;
        try {
            Bundle bundle = pbsCommonMessageLocked("start_service", arg);
            name = bundle.getParcelable("component_name");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Differs from startService only in its type string. The intent and the reply key are the
     * same.
     */
    @Override
    public ComponentName startForegroundService(Intent intent) {
        Bundle arg = new Bundle();
        arg.putParcelable("intent", intent);
        ComponentName name = null;
        try {
            Bundle bundle = pbsCommonMessageLocked("start_foreground_service", arg);
            name = bundle.getParcelable("component_name");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Sends the intent and returns the reply code, or 1.
     */
    @Override
    public int sendBroadcast(Intent intent) {
        Bundle arg = new Bundle();
        arg.putParcelable("intent", intent);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("send_broadcast", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Adds receiver_permission next to the intent. A null permission is put into the bundle as is.
     */
    @Override
    public int sendOrderedBroadcast(Intent intent, String receiverPermission) {
        Bundle arg = new Bundle();
        arg.putParcelable("intent", intent);
        arg.putString("receiver_permission", receiverPermission);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("send_ordered_broadcast", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The parameter names differ from the keys: adj is sent under flags and procState under level.
     */
    @Override
    public int keepAliveBackground(int pid, int adj, int procState) {
        Bundle arg = new Bundle();
        arg.putInt("pid", pid);
        arg.putInt("flags", adj);
        arg.putInt("level", procState);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("keep_alive_background", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends an empty bundle and returns the reply code, or 1.
     */
    @Override
    public int openIPDDetectionPage() {
        Bundle arg = new Bundle();
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("start_check_ipd", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The value is stored under floot_height, the same spelling that getFloorHeight reads back, so
     * the two keys must stay identical.
     */
    @Override
    public int setFloorHeight(float floorHeight) {
        Bundle arg = new Bundle();
        arg.putFloat("floot_height", floorHeight);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("set_floor_height", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 0 is both the initial value and the default for a missing key, so a failed call cannot be
     * told apart from a reported height of 0.
     */
    @Override
    public float getFloorHeight() {
        Bundle arg = new Bundle();
        float floorHeight = 0;
        try {
            Bundle bundle = pbsCommonMessageLocked("get_floor_height", arg);
            floorHeight = bundle.getFloat("floot_height", 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return floorHeight;
    }

    /**
     * Fetches the bounds as a byte array under value, gunzips it and deserializes a Point3D array
     * from it. Any failure, including a disallowed class, a missing array or a RemoteException, is
     * printed and yields null.
     */
    @Override
    public Point3D[] getLargeSpaceBoundsInfo() {
        Bundle arg = new Bundle();
        Point3D[] ret = null;
        // The three stream references are declared outside the try, so finally can close whichever
        // ones were opened if a later constructor or the read fails.
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream gzipInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            Bundle bundle = pbsCommonMessageLocked("get_large_space_bounds_info", arg);
            // The bundle's class loader is set before the array is read, in the same way as the
            // marker callback does.
            bundle.setClassLoader(Point3D.class.getClassLoader());
            // The bounds arrive as a gzip-compressed, serialized Point3D array
            byte[] value = bundle.getByteArray("value");
            byteArrayInputStream = new ByteArrayInputStream(value);
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            // resolveClass is called for every class descriptor in the stream. Overriding it
            // limits what readObject may instantiate to the names that isPoint3DClassName accepts.
            objectInputStream = new ObjectInputStream(gzipInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any other class name ends the read with InvalidClassException, which the
                    // generic catch below turns into a null result.
                    if (!isPoint3DClassName(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in bounds info");
                    }
                    return super.resolveClass(desc);
                }
            };
            // The cast assumes the root object is a Point3D array. A lone Point3D would also pass
            // the filter, and its ClassCastException is caught, so the method returns null.
            ret = (Point3D[]) objectInputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed in the order byte stream, gzip stream, then object stream.
            // Each close has its own try, so one failing close does not skip the rest.
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Accepts the JVM name of Point3D[], which is "[L" followed by Point3D's full class name and
     * ";". It also accepts the name of Point3D itself or of any of its superclasses.
     */
    private static boolean isPoint3DClassName(String name) {
        if (Point3D[].class.getName().equals(name)) {
            return true;
        }
        // Superclasses are included because a serialized object also describes its serializable
        // superclasses. The walk stops after java.lang.Object, whose getSuperclass returns null.
        for (Class<?> c = Point3D.class; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every common_setting request picks its operation by the string code in setting_switch_key.
     * This one sends "101" with no setting_status, and the next four methods send "102" to "105"
     * the same way.
     */
    @Override
    public int startLeftControllerPair() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "101");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends code "102" alone, with the same shape and result handling as startLeftControllerPair.
     */
    @Override
    public int makeLeftControllerUnPair() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "102");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends code "103" alone. The result is the reply code, or 1.
     */
    @Override
    public int startRightControllerPair() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "103");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends code "104" alone. The result is the reply code, or 1.
     */
    @Override
    public int makeRightControllerUnPair() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "104");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Sends code "105" alone. The result is the reply code, or 1.
     */
    @Override
    public int stopControllerPair() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "105");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Booleans become the strings "1" or "0" in setting_status. For example, isLeftHand true sends
     * setting_status "1" with key "106".
     */
    @Override
    public int setControllerPreferHand(boolean isLeftHand) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", isLeftHand ? "1" : "0");
        arg.putString("setting_switch_key", "106");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Numbers are sent as decimal strings with no range check here. For example, amplitude 50
     * becomes setting_status "50" under key "108".
     */
    @Override
    public int setControllerVibrateAmplitude(int amplitude) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(amplitude));
        arg.putString("setting_switch_key", "108");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * mode is converted to a string under key "109", the same way as the amplitude.
     */
    @Override
    public int setPowerManageMode(int mode) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(mode));
        arg.putString("setting_switch_key", "109");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Codes "110" and "111", used by this method and clearRoomMark, are sent without
     * setting_status.
     */
    @Override
    public int startRoomMark() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "110");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int clearRoomMark() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "111");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Code "115" is sent alone, with no setting_status.
     */
    @Override
    public int clearEyeTrackData() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "115");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The mapping is the opposite of setControllerPreferHand's. leftEyeSource true sends "0" and
     * false sends "1".
     */
    @Override
    public int setSingleEyeSource(boolean leftEyeSource) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", leftEyeSource ? "0" : "1");
        arg.putString("setting_switch_key", "117");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * From here to setTrackFrequency, each method sends its int as a decimal string in
     * setting_status under its own key, from "118" to "128" but not always consecutive.
     */
    @Override
    public int setViewVisual(int animateVisual) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(animateVisual));
        arg.putString("setting_switch_key", "118");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setAcceptCastMode(int acceptCastMode) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(acceptCastMode));
        arg.putString("setting_switch_key", "119");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setScreenCastMode(int screenCastMode) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(screenCastMode));
        arg.putString("setting_switch_key", "120");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setScreenRecordShotRatio(int screenRecordShotRatio) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(screenRecordShotRatio));
        arg.putString("setting_switch_key", "121");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Uses separate width and height string keys instead of setting_status. For example, 1920 by
     * 1080 sends width "1920", height "1080" and key "122".
     */
    @Override
    public int setScreenResolution(int width, int height) {
        Bundle arg = new Bundle();
        arg.putString("width", String.valueOf(width));
        arg.putString("height", String.valueOf(height));
        arg.putString("setting_switch_key", "122");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setScreenRecordFrameRate(int frameRate) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(frameRate));
        arg.putString("setting_switch_key", "123");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setEyeTrackRate(int eyeTrackRate) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(eyeTrackRate));
        arg.putString("setting_switch_key", "127");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setTrackFrequency(int trackFrequency) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(trackFrequency));
        arg.putString("setting_switch_key", "128");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * setting_status is fixed at "1", because the method takes no value.
     */
    @Override
    public int startSetSecureBorder() {
        Bundle arg = new Bundle();
        arg.putString("setting_status", "1");
        arg.putString("setting_switch_key", "130");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Distance and speed sensitivity use keys "133" and "134", each value converted to a decimal
     * string.
     */
    @Override
    public int setDistanceSensitivity(int distanceSensitivity) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(distanceSensitivity));
        arg.putString("setting_switch_key", "133");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    public int setSpeedSensitivity(int speedSensitivity) {
        Bundle arg = new Bundle();
        arg.putString("setting_status", String.valueOf(speedSensitivity));
        arg.putString("setting_switch_key", "134");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Key "129" is sent without setting_status, like the pairing and room-mark actions.
     */
    @Override
    public int clearIpdData() {
        Bundle arg = new Bundle();
        arg.putString("setting_switch_key", "129");
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("common_setting", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The coefficient goes as a float under prediction_coefficient, the key the getter below reads
     * back.
     */
    @Override
    public int setMotionTrackerPredictionCoefficient(float coefficient) {
        Bundle arg = new Bundle();
        arg.putFloat("prediction_coefficient", coefficient);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("set_motion_tracker_prediction_coefficient", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 0 serves both as the fallback value and as a possible real reading, so a failed call returns
     * 0.
     */
    @Override
    public float getMotionTrackerPredictionCoefficient() {
        Bundle arg = new Bundle();
        float predictionCoefficient = 0;
        try {
            Bundle bundle = pbsCommonMessageLocked("get_motion_tracker_prediction_coefficient", arg);
            predictionCoefficient = bundle.getFloat("prediction_coefficient", 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return predictionCoefficient;
    }

    /**
     * Both modes are sent as ints under fail_mode and avatar_mode. The reply code, or 1, is
     * returned.
     */
    @Override
    public int startMotionTrackerApp(int failMode, int avatarMode) {
        Bundle arg = new Bundle();
        arg.putInt("fail_mode", failMode);
        arg.putInt("avatar_mode", avatarMode);
        int code = 1;
        try {
            Bundle bundle = pbsCommonMessageLocked("start_motion_tracker_app", arg);
            code = bundle.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The WifiConfiguration and an IIntCallback stub are sent together. The outcome reaches
     * callback through the stub, which tolerates a null callback.
     */
    @Override
    public void connectWifi(WifiConfiguration config, Consumer<Integer> callback) {
        Bundle arg = new Bundle();
        arg.putParcelable("WIFI_CONFIGURATION", config);
        arg.putBinder("callback", new IIntCallback.Stub() {
            @Override
            public void callback(int resultCode) throws RemoteException {
                if (callback != null) {
                    callback.accept(resultCode);
                }
            }
        });
        try {
            // The reply bundle of this synchronous send is not read, so the callback is the only
            // place a result appears.
            pbsCommonMessageLocked("connect_wifi_by_wificonfiguration", arg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the boundary size, origin type and the other options and waits for the code on the
     * async callback. The key names differ from the parameter names: heightOfVST goes under
     * distance and offset under timeout.
     */
    @Override
    public void openLargeSpaceQuickMode(int length, int width, int origin, boolean vst, float heightOfVST, int offset, Consumer<Integer> callback) {
        Bundle arg = new Bundle();
        arg.putInt("boundary_length", length);
        arg.putInt("boundary_width", width);
        arg.putInt("origin_type", origin);
        // setOriginOfLargeSpaceQuickMode uses the same open_vst, distance and timeout keys, so a
        // change to one method's keys must be made in the other too.
        arg.putBoolean("open_vst", vst);
        arg.putFloat("distance", heightOfVST);
        arg.putInt("timeout", offset);
        try {
            pbsCommonMessageAsync("open_large_space_quick_mode", arg, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        int code = data.getInt("key_result_code");
                        callback.accept(code);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a null argument bundle rather than an empty one, and nothing is returned to the
     * caller.
     */
    @Override
    public void closeLargeSpaceQuickMode() {
        try {
            // getLargeSpaceQuickModeInfo also passes null, so these two are the only places where
            // the message argument is absent.
            pbsCommonMessageLocked("close_large_space_quick_mode", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the origin part of the quick-mode options. The code, 0 if absent, reaches
     * callback when one is given.
     */
    @Override
    public void setOriginOfLargeSpaceQuickMode(int origin, boolean vst, float heightOfVST, int offset, Consumer<Integer> callback) {
        Bundle arg = new Bundle();
        arg.putInt("origin_type", origin);
        arg.putBoolean("open_vst", vst);
        arg.putFloat("distance", heightOfVST);
        arg.putInt("timeout", offset);
        try {
            pbsCommonMessageAsync("large_space_set_origin", arg, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        int code = data.getInt("key_result_code");
                        callback.accept(code);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the boundary length and width, under the same keys as openLargeSpaceQuickMode.
     */
    @Override
    public void setBoundaryOfLargeSpaceQuickMode(int length, int width, Consumer<Integer> callback) {
        Bundle arg = new Bundle();
        arg.putInt("boundary_length", length);
        arg.putInt("boundary_width", width);
        try {
            pbsCommonMessageAsync("large_space_set_boundary", arg, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    if (callback != null) {
                        int code = data.getInt("key_result_code");
                        callback.accept(code);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a LargeSpaceQuickModeInfo from the reply's status flag. It returns null only when the
     * call throws.
     */
    @Override
    public LargeSpaceQuickModeInfo getLargeSpaceQuickModeInfo() {
        try {
            Bundle bundle = pbsCommonMessageLocked("get_large_space_quick_mode_status", null);
            LargeSpaceQuickModeInfo info = new LargeSpaceQuickModeInfo();
            // A reply without status counts as false.
            info.status = bundle.getBoolean("status", false);
            // The length, width and originType are read only when status is true. Otherwise they
            // keep the values that the new LargeSpaceQuickModeInfo starts with.
            if (info.status) {
                info.length = bundle.getInt("boundary_length");
                info.width = bundle.getInt("boundary_width");
                info.originType = bundle.getInt("origin_type");
            }
            return info;
        } catch (RemoteException e) {
            // The reply goes unused on failure, and null is the caller's signal that the query did
            // not go through.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * content goes under body, duration under time, marginTop under gap and gravity under
     * position. The other show methods below reuse the same keys.
     */
    @Override
    public int showGlobalMessageDialog(Bitmap icon, String title, String content, long duration, int marginTop, int gravity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("icon", icon);
        bundle.putString("title", title);
        bundle.putString("body", content);
        bundle.putLong("time", duration);
        bundle.putInt("gap", marginTop);
        bundle.putInt("position", gravity);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("show_global_message_dialog", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each hide method sends an empty bundle, or one holding only the dialog type, and ignores the
     * reply.
     */
    @Override
    public void hideGlobalMessageDialog() {
        Bundle bundle = new Bundle();
        try {
            pbsCommonMessageLocked("hide_global_message_dialog", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tips dialog sends content under title and no body or gap key. It also adds background
     * under bg_color.
     */
    @Override
    public int showGlobalTipsDialog(Bitmap icon, String content, long duration, int gravity, int background) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("icon", icon);
        // The string in title here is the content parameter, since this method has no separate
        // title parameter.
        bundle.putString("title", content);
        bundle.putLong("time", duration);
        bundle.putInt("position", gravity);
        bundle.putInt("bg_color", background);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("show_global_tips_dialog", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void hideGlobalTipsDialog() {
        Bundle bundle = new Bundle();
        try {
            pbsCommonMessageLocked("hide_global_tips_dialog", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same keys and fields as showGlobalMessageDialog and differs only in its type
     * string.
     */
    @Override
    public int showGlobalBigStatusDialog(Bitmap icon, String title, String content, long duration, int marginTop, int gravity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("icon", icon);
        bundle.putString("title", title);
        bundle.putString("body", content);
        bundle.putLong("time", duration);
        bundle.putInt("gap", marginTop);
        bundle.putInt("position", gravity);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("show_global_big_status_dialog", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends an empty bundle under the big-status hide type. The reply is not read.
     */
    @Override
    public void hideGlobalBigStatusDialog() {
        Bundle bundle = new Bundle();
        try {
            pbsCommonMessageLocked("hide_global_big_status_dialog", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The small status dialog sends a title but no body. The other keys match the big variant.
     */
    @Override
    public int showGlobalSmallStatusDialog(Bitmap icon, String title, long duration, int marginTop, int gravity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("icon", icon);
        bundle.putString("title", title);
        bundle.putLong("time", duration);
        bundle.putInt("gap", marginTop);
        bundle.putInt("position", gravity);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("show_global_small_status_dialog", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends an empty bundle under the small-status hide type. The reply is not read.
     */
    @Override
    public void hideGlobalSmallStatusDialog() {
        Bundle bundle = new Bundle();
        try {
            pbsCommonMessageLocked("hide_global_small_status_dialog", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every field that any of the specific dialogs use, plus dialog_type.
     * hideGlobalDialogByType passes the same type string to close it.
     */
    @Override
    public int showGlobalDialogByType(String type, Bitmap icon, String title, String content, long duration, int marginTop, int gravity, int background) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", type);
        bundle.putParcelable("icon", icon);
        bundle.putString("title", title);
        bundle.putString("body", content);
        bundle.putLong("time", duration);
        bundle.putInt("gap", marginTop);
        bundle.putInt("position", gravity);
        bundle.putInt("bg_color", background);
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("show_global_dialog_by_type", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only dialog_type is sent, so the type must be the one given when the dialog was shown.
     */
    @Override
    public void hideGlobalDialogByType(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", type);
        try {
            pbsCommonMessageLocked("hide_global_dialog_by_type", bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback's binder is attached under system_update_callback. The returned value is the
     * reply code, or 1.
     */
    @Override
    public int onlineSystemUpdate(ISystemUpdateCallback onlineUpdateCallback) {
        Bundle bundle = new Bundle();
        // asBinder is called before any remote call, so onlineUpdateCallback must be non-null.
        bundle.putBinder("system_update_callback", onlineUpdateCallback.asBinder());
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("online_system_update", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Validates the config before any remote call, then sends its JSON with the callback binder
     * attached.
     */
    @Override
    public int offlineSystemUpdate(OffLineSystemUpdateConfig systemUpgradeConfig, ISystemUpdateCallback updateCallback) {
        // A null config is logged and returns 1 immediately, without contacting the service.
        if (systemUpgradeConfig == null) {
            Log.e(TAG, "offlineSystemUpdate: systemUpdateConfig is null");
            return 1;
        }
        // A config whose otaFilePath is null or empty is rejected the same way, so such a request
        // never reaches the service.
        if (TextUtils.isEmpty(systemUpgradeConfig.otaFilePath)) {
            Log.e(TAG, "offlineSystemUpdate: systemUpdateConfig.otaFilePath is null");
            return 1;
        }
        // The config's JSON forms the bundle and the callback binder is added to it, so
        // updateCallback must be non-null.
        Bundle bundle = BundleUtils.zipJson(systemUpgradeConfig.asJson());
        bundle.putBinder("system_update_callback", updateCallback.asBinder());
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("offline_system_update", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends an empty bundle and returns the reply code, or 1. This is separate from the direct
     * pbsPlayerDeviceRecenter delegate.
     */
    @Override
    public int recenter() {
        Bundle bundle = new Bundle();
        int ret = 1;
        try {
            Bundle resp = pbsCommonMessageLocked("recenter", bundle);
            ret = resp.getInt("key_result_code", 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The decoded text arrives asynchronously on the bundle callback. callback is invoked without
     * a null check, so the caller must supply one.
     */
    @Override
    public void scanQRCode(Consumer<String> callback) {
        Bundle bundle = new Bundle();
        try {
            pbsCommonMessageAsync("SCAN_QRCODE", bundle, new IBundleCallback.Stub() {
                @Override
                public void callBack(Bundle data) throws RemoteException {
                    // A null reply and a missing qrcode key both deliver null, so callers must
                    // treat null as "no code".
                    String qrcode = data != null ? data.getString("qrcode", null) : null;
                    callback.accept(qrcode);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
