/*
 * Bridges a web page to a wristband through the wristband SDK's manager: the page scans for bands,
 * connects to one and remembers it, reads and changes its settings, pulls its stored health
 * records and runs live measurements, with answers going through the inherited ok and error
 * callbacks. The connection-state and connection-error streams are subscribed once into static
 * disposables shared by every instance. Reaching CONNECTED stores the band address and user id,
 * which init, checkConnect and connect read back later. Sync and live measurement both append
 * entries to the inherited health_data array; a live measurement hands over to syncData once ten
 * entries exist, and a finished sync uploads them. init and beforeTest cancel any running sync or
 * measurement first.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.htsmart.wristband2.WristbandApplication;
import com.htsmart.wristband2.WristbandManager;
import com.htsmart.wristband2.bean.BatteryStatus;
import com.htsmart.wristband2.bean.ConnectionError;
import com.htsmart.wristband2.bean.ConnectionState;
import com.htsmart.wristband2.bean.SyncDataRaw;
import com.htsmart.wristband2.bean.WristbandConfig;
import com.htsmart.wristband2.bean.WristbandNotification;
import com.htsmart.wristband2.bean.config.HealthyConfig;
import com.htsmart.wristband2.bean.config.NotificationConfig;
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig;
import com.htsmart.wristband2.bean.data.BloodPressureData;
import com.htsmart.wristband2.bean.data.HeartRateData;
import com.htsmart.wristband2.bean.data.OxygenData;
import com.htsmart.wristband2.bean.data.SleepData;
import com.htsmart.wristband2.bean.data.SleepItemData;
import com.htsmart.wristband2.bean.data.StepData;
import com.htsmart.wristband2.bean.data.TemperatureData;
import com.htsmart.wristband2.packet.SyncDataParser;
import com.ks.android.util.Storage;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.dcloud.common.DHInterface.IWebview;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlePlugin2 extends BlePlugin{
	protected static final String TAG = "KSPlugin2";
	/**
	 * Storage keys: a non-empty value under BIND_MAC is what init and checkConnect treat as a
	 * bound band, and BIND_USER holds the user id of the last successful connection.
	 */
	private static final String BIND_MAC = "_band_device_mac_";
	private static final String BIND_USER = "_band_user_id_";
	private static WristbandManager BleManager =  WristbandApplication.getWristbandManager();
	/**
	 * Static, so the first instance that runs initDisposable owns these subscriptions, and their
	 * callbacks report through that instance's error and mState.
	 */
	private static Disposable mStateDisposable;
	private static Disposable mErrorDisposable;
	/**
	 * Keyed by MAC address; LinkedHashMap keeps discovery order, so stopScanning lists bands in
	 * the order they were first seen.
	 */
	private static final Map<String, ScanResult> DEVICE_MAP = new LinkedHashMap<>();
	/**
	 * Holds the state seen before the current event, so a drop from CONNECTED can be told apart
	 * from an attempt that never connected.
	 */
	private ConnectionState mState = ConnectionState.DISCONNECTED;
	private Disposable mSyncDisposable;
	private Disposable mScanDisposable;
	private Disposable mTestingHealthyDisposable;
	private BluetoothDevice mBluetoothDevice;
	private boolean scanning = false;

	/**
	 * User id for the current connection attempt; connect compares it with the stored one to
	 * choose bind or login mode.
	 */
	private String current_user_id = "";

	/**
	 * Subscribes to the connection streams; the null checks stop repeated init and connect calls
	 * from stacking up extra subscribers.
	 */
	private void initDisposable() {
		if (mStateDisposable == null) {
			mStateDisposable = BleManager.observerConnectionState().subscribe(new Consumer<ConnectionState>() {
				@Override
				public void accept(ConnectionState connectionState) throws Exception {
					// A disconnect is sorted three ways: no RxBleDevice gives code 1, a drop from
					// CONNECTED gives code 2, anything else is a plain connection failure.
					if(connectionState == ConnectionState.DISCONNECTED){
						if(BleManager.getRxBleDevice()==null){
							Log.e(TAG, "主动断开");
							error("连接失败:1");
						}else if(mState  == ConnectionState.CONNECTED){
							Log.e(TAG, "距离太远/黑屏,被动断开");
							error("连接失败:2");
						}else{
							Log.e(TAG, "连接失败");
							error("连接失败");
						}
					}else if(connectionState == ConnectionState.CONNECTED)
					{
						//连接成功
						if(BleManager.isBindOrLogin())Log.d(TAG, "连接成功 Bind Mode "+ BleManager.getConnectedAddress()+" "+ BleManager.isConnected());
						else Log.d(TAG, "连接成功 Login Mode "+ BleManager.getConnectedAddress()+" "+ BleManager.isConnected());
						// Saving the address and user here is what makes later init and
						// checkConnect calls see a bound band, and lets connect detect a change of
						// user.
						Storage.save(BIND_MAC,BleManager.getConnectedAddress());
						Storage.save(BIND_USER,current_user_id);
						// connect_time is set just before BleManager.connect, so this is the
						// elapsed connect time in milliseconds.
						Log.d(TAG,"Connect use "+ (System.currentTimeMillis()-connect_time)+"ms");
						// BIND_MAC was just saved, so checkConnect takes its bound branch; it runs
						// with null page and arguments.
						checkConnect(null,null);
					}else{
						Log.d(TAG, "连接中...");
					}
					// Updated last so the DISCONNECTED branch above compares against the previous
					// state, not this one.
					mState = connectionState;
				}
			});
		}
		if (mErrorDisposable == null) {
			mErrorDisposable = BleManager.observerConnectionError().subscribe(new Consumer<ConnectionError>() {
				@Override
				public void accept(ConnectionError connectionError) throws Exception {
					// Every connection error reaches the page as the same message, whether or not
					// the SDK says it will retry.
					Log.e(TAG, "Connect Error occur and retry:" + connectionError.isRetry(), connectionError.getThrowable());
					error("连接失败，请尝试解绑后再绑定");
				}
			});
		}
	}


	/**
	 * 初始化蓝牙环境
	 */
	@Override
	public void init(IWebview pWebView, JSONArray array) {
		super._init(array);
		initDisposable();
		String device_mac = (String)Storage.get(BIND_MAC);
		// Bound means a non-empty address is stored; connected comes from the manager, so bind
		// true with connected false is possible after a restart.
		boolean bind = device_mac != null && !"".equals(device_mac);
		boolean connected = BleManager.isConnected();
		JSONObject result = new JSONObject();
		try {
			result.put("bind", bind);
			result.put("connected", connected);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A page that re-initialises starts from idle: any live measurement and sync are cancelled
		// before the reply.
		stopHealthyTesting();
		stopSync();
		ok(pWebView, array, result);

	}


	/*
	 * 检查是否设备已连接
	 */
	@Override
	public void checkConnect(IWebview pWebView, JSONArray array) {
		// Three outcomes: no stored band gives an error; a stored and connected band gives
		// "success"; a stored but disconnected band starts a reconnect whose result arrives later
		// through the connection streams.
		String last_bind_device = (String)Storage.get(BIND_MAC);
		boolean binded = (last_bind_device != null && !"".equals(last_bind_device));
		if(binded) {
			boolean isConnected = BleManager.isConnected();
			if (!isConnected) {
				// The callback is registered before connecting because the reply comes
				// asynchronously from the connection-state subscriber.
				setCallback(pWebView,array);
				logD("重新连接.."+ last_bind_device);
				connect(last_bind_device);
			} else {
				ok(pWebView, array, "success");
				return;
			}
		}else{
			error(pWebView, array, "Not Bind Device");
			return;
		}
	}


	/*
	 * 获取已设备信息
	 */
	@Override
	public void deviceInfo(IWebview pWebView, JSONArray array) {
		// Without a connected band the page gets an error; otherwise bind and connected are
		// reported as true.
		mBluetoothDevice = BleManager.getConnectedDevice();
		if(mBluetoothDevice==null){
			error(pWebView, array,"设备未连接");
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("device_name", mBluetoothDevice.getName());
			result.put("device_mac", mBluetoothDevice.getAddress());
			result.put("bind", true);
			result.put("connected", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ok(pWebView, array,result);
	}


	/*
	 * 获取设备状态 参数等
	 */
	@Override
	public void getDeviceStatus(IWebview pWebView, JSONArray array) {
		if(!BleManager.isConnected()){
			error(pWebView, array,"设备未连接");
			return;
		}
		// blockingGet waits on the calling thread for the battery and config replies before
		// anything is returned.
		BatteryStatus batteryStatus = BleManager.requestBattery()
				.blockingGet();
		WristbandConfig mWristbandConfig = BleManager.requestWristbandConfig()
				.blockingGet();
		//自动开启健康检测
		HealthyConfig healthyConfig = mWristbandConfig.getHealthyConfig();
		Log.d(TAG,"健康检查开/关:"+ healthyConfig.isEnable());
		// Health monitoring is forced on for the whole day, minutes 0 through 24*60-1 = 1439
		// (00:00 to 23:59); a band already set to enabled, 0 and 1439 gets no write.
		if (!healthyConfig.isEnable() || healthyConfig.getStart() != 0 || healthyConfig.getEnd() != 24 * 60 - 1) {
			healthyConfig.setEnable(true);
			healthyConfig.setStart(0);
			healthyConfig.setEnd(24 * 60 - 1);
			// Fire-and-forget: the page gets its status reply whether or not this write succeeds,
			// and a failure is only logged.
			BleManager.setHealthyConfig(healthyConfig)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							new Action() {
								@Override
								public void run() throws Exception {
								}
							},
							new Consumer<Throwable>() {
								@Override
								public void accept(Throwable throwable) throws Exception {
									Log.e(TAG,"设置失败",throwable);
								}
							}
					);
		}

		TurnWristLightingConfig turnWristLightingConfig = mWristbandConfig.getTurnWristLightingConfig();
		NotificationConfig notificationConfig = mWristbandConfig.getNotificationConfig();
		JSONObject result = new JSONObject();
		mBluetoothDevice = BleManager.getConnectedDevice();
		try {
			result.put("device_name", mBluetoothDevice.getName());
			result.put("device_mac", mBluetoothDevice.getAddress());
			result.put("device_power",batteryStatus.getPercentage());
			result.put("device_light",turnWristLightingConfig.isEnable());
			result.put("notify_permission",ZhiHuiJuApplication.getInstance().comeWxMessage.openSetting());
			// The code maps notification flag 0 to phone, 1 to SMS, 2 to QQ and 3 to WeChat;
			// setDeviceStatus uses the same indices.
			result.put("notify_phone",notificationConfig.isFlagEnable(0));
			result.put("notify_sms",notificationConfig.isFlagEnable(1));
			result.put("notify_wx",notificationConfig.isFlagEnable(3));
			result.put("notify_qq",notificationConfig.isFlagEnable(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ok(pWebView, array,result);
	}

	/*
	 * 设置设备状态 参数等
	 */
	@Override
	public void setDeviceStatus(final IWebview pWebView, final JSONArray array) {
		// The current config is read from the band first, so any setting the page does not mention
		// keeps its present value.
		WristbandConfig wristbandConfig = BleManager.requestWristbandConfig()
				.blockingGet();
		try
		{
			JSONObject data = array.getJSONObject(0);
			// When device_light is present only wrist lighting is written; notify keys in the same
			// object are ignored in that call.
			if(data.has("device_light")) {
				boolean isEnable = data.getBoolean("device_light");
				TurnWristLightingConfig turnWristLightingConfig = wristbandConfig.getTurnWristLightingConfig();
				turnWristLightingConfig.setEnable(isEnable);
				BleManager.setTurnWristLightingConfig(turnWristLightingConfig)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								new Action() {
									@Override
									public void run() throws Exception {
										ok(pWebView, array, "设置成功");
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
										Log.e(TAG,"设置失败",throwable);
										error(pWebView, array,"设置失败");
									}
								}
						);
			}else{//推送消息设置
				NotificationConfig notificationConfig = wristbandConfig.getNotificationConfig();
				// Each notify key is optional; a missing key leaves that flag as the band reported
				// it.
				if(data.has("notify_phone"))
				notificationConfig.setFlagEnable(0,data.getBoolean("notify_phone"));
				if(data.has("notify_sms"))
				notificationConfig.setFlagEnable(1,data.getBoolean("notify_sms"));
				if(data.has("notify_wx"))
				notificationConfig.setFlagEnable(3,data.getBoolean("notify_wx"));
				if(data.has("notify_qq"))
				notificationConfig.setFlagEnable(2,data.getBoolean("notify_qq"));
				BleManager.setNotificationConfig(notificationConfig)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								new Action() {
									@Override
									public void run() throws Exception {
										ok(pWebView, array, "设置成功");
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
										Log.e(TAG,"通知设置失败",throwable);
										error(pWebView, array,"设置失败");
									}
								}
						);
			}
		} catch (JSONException e) {
			// A malformed argument, such as array[0] not being an object, is only printed and the
			// page gets no reply.
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it can forward a message to the band without a plugin instance; when no band is
	 * connected the user sees a toast instead.
	 */
	public static void notification(byte type,String content){
		WristbandNotification mNotification = new WristbandNotification();
		mNotification.setType(type);
		mNotification.setContent(content);
		if(BleManager.isConnected()){
			BleManager.sendWristbandNotification(mNotification)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action() {
								   @Override
								   public void run() throws Exception {
								   }
							   },
							new Consumer<Throwable>() {
								@Override
								public void accept(Throwable throwable) throws Exception {
									Log.e(TAG,"消息通知失败",throwable);
								}
							});
		}else{
			Log.e(TAG,"设备未连接");
			Toast.makeText(ZhiHuiJuApplication.getInstance(),"消息提醒失败，设备未连接",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 搜索设备，结果通过回调返回
	 */
	@Override
	public void scan(IWebview pWebview, JSONArray array) {
		setCallback(pWebview,array);
		RxBleClient rxBleClient = WristbandApplication.getRxBleClient();
		// Low-latency mode with every matching advertisement delivered, so nearby bands show up
		// quickly within the 20-second window.
		ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

		// Each scan reports a fresh list; results from an earlier scan are dropped here.
		DEVICE_MAP.clear();
		// A scan still running is replaced, so its end stops nothing of this one.
		if(mScanDisposable!=null) mScanDisposable.dispose();
		mScanDisposable = rxBleClient.scanBleDevices(scanSettings)
				.take(20, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(new Consumer<Disposable>() {
					@Override
					public void accept(Disposable disposable) throws Exception {
						logD("开始搜索设备");
					}
				}).subscribe(new Consumer<ScanResult>() {
					@Override
					public void accept(ScanResult scanResult) throws Exception {
						//过滤
						String name = scanResult.getBleDevice().getName();
						SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
						// Advertisements without manufacturer data are logged by name and skipped.
						if(data.size()<=0){
							logD(String.format("CompanyIdFilter1:%s",name));
							return;
						}
						// Only the first manufacturer-data key is compared with the expected
						// company id; other keys in the same record are not looked at.
						int companyId = data.keyAt(0);
						if(companyId!= 0x5448){    //按厂商ID过滤
							return;
						}

						String deviceAddress = scanResult.getBleDevice().getMacAddress();
						// The first result per address is kept, so later advertisements from the
						// same band do not update its RSSI.
						if (!DEVICE_MAP.containsKey(deviceAddress)) {
							DEVICE_MAP.put(deviceAddress, scanResult);
						}
						// Five distinct bands end the scan early and report the list without
						// waiting for the timeout.
						if(DEVICE_MAP.size()>=5){
							logD("搜索找到5停止");
							stopScanning();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						throwable.printStackTrace();
						logE(throwable.getMessage());
						// Clearing the disposable here makes a later stopScanning report nothing
						// for this failed scan; the page gets the location-permission error
						// instead.
						if(mScanDisposable!=null){
							mScanDisposable.dispose();
							mScanDisposable = null;
						}
						error("请授权位置权限并开启定位服务");
					}
				},
				//搜索超时
				new Action() {
					@Override
					public void run() throws Exception {
						logD("搜索超时停止");
						stopScanning();
					}
				});
		// True only if the subscription is still live right after subscribing.
		scanning = mScanDisposable != null && !mScanDisposable.isDisposed();
	}

	@Override
	public void stopScan(IWebview webView, JSONArray json) {
		stopScanning();
	}

	/**
	 * Reports only while a scan is live; disposing and nulling first means the list goes out once,
	 * e.g. stopping at five bands and then a later stopScan call just resets scanning.
	 */
	private void stopScanning() {
		if (mScanDisposable != null) {
			mScanDisposable.dispose();
			mScanDisposable = null;
			JSONArray data = new JSONArray();
			for(String key : DEVICE_MAP.keySet()) {
				ScanResult result = DEVICE_MAP.get(key);
				BluetoothDevice device = result.getBleDevice().getBluetoothDevice();
				JSONObject obj = new JSONObject();
				try {
					// A band without a name is listed under a fixed placeholder label so the page
					// always has a string.
					obj.put("device_name", device.getName()==null ? "未知设备":device.getName());
					obj.put("device_mac", device.getAddress());
					obj.put("device_rssi", result.getRssi());
					data.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				ok(data);
		}
		scanning = false;
	}


	/*
	 * 删除绑定设备
	 */
	@Override
	public String disconnect(IWebview pWebView, JSONArray array) {
		// With both keys gone, init reports bind false and checkConnect answers "Not Bind Device"
		// until a new connection saves them again.
		Storage.remove(BIND_MAC);
		Storage.remove(BIND_USER);
		try {
			// Exceptions from closing are printed and dropped; the unbind reply is returned
			// synchronously either way.
			BleManager.close();
		}catch (Exception e){
			e.printStackTrace();
		}

		return wrapJS("解绑成功");
	}

	/**
	 * 连接指定的设备，array[0] 为设备MAC地址
	 */
	@Override
	public void connect(IWebview pWebView, JSONArray array) {
		String device_mac= array.optString(0);
		// The callback is registered before connecting so the connection-state subscriber can
		// answer this page later.
		setCallback(pWebView, array);
		connect(device_mac);
	}

	private void connect(String device_mac){
		initDisposable();
		// The id saved at the last successful connection is read before current_user_id is
		// overwritten below.
		current_user_id = (String)Storage.get(BIND_USER);
		if(device_mac==null){
			device_mac = (String)Storage.get(BIND_MAC);
		}
		User user = getUser();
		String user_id = user.getId();
		boolean sex = user.getGender()==1;
		int age = user.getAge();
		float height = user.getHeight();
		float weight = user.getWeight();
		// Bind mode runs when the logged-in user differs from the stored one, e.g. stored "42" and
		// user "42" gives login mode, while the first connection after disconnect (no stored id)
		// gives bind mode.
		boolean bind = !user_id.equals(current_user_id);
		// Stored so the CONNECTED handler saves this user under BIND_USER.
		current_user_id = user_id;
		Log.d(TAG,"开始连接: "+device_mac+" userId: "+user_id+" bindMode: "+bind);
		connect_time = System.currentTimeMillis();
		BleManager.connect(device_mac,user_id,bind,sex,age,height,weight);
	}

	@Override
	protected boolean isSyncing() {
		return  (mSyncDisposable!=null &&!mSyncDisposable.isDisposed());
	}

	/*
	 * 开始同步数据，完成后上传
	 */
	@Override
	public void syncData(final IWebview pWebview, final JSONArray array) {
		// Only one sync runs at a time; a second request gets an error instead of a second
		// subscription.
		if(isSyncing()) {
			error(pWebview,array,"数据同步中");
			return;
		}
		Log.d(TAG,"开始同步..");
		// An existing health_data is kept, so readings from a live measurement are uploaded
		// together with the band's stored records.
		if(health_data==null){
			health_data = new JSONArray();
		}
		setCallback(pWebview,array);
		WristbandConfig config = BleManager.requestWristbandConfig().blockingGet();
		Log.d(TAG,"健康检查开/关:"+ config.getHealthyConfig().isEnable());
		mSyncDisposable = BleManager.syncData()
				.observeOn(Schedulers.io(), true)
				.flatMapCompletable(new Function<SyncDataRaw, CompletableSource>() {
					@Override
					public CompletableSource apply(SyncDataRaw syncDataRaw) throws Exception {
						if (syncDataRaw.getDataType() == 3) {// 心率
							logD("同步心率..");
							List<HeartRateData> list = SyncDataParser.parserHeartRateData(syncDataRaw.getDatas());
							if (list == null || list.isEmpty()) {
								logE("无心率数据");
							} else {
								for (HeartRateData data : list) {
									int hr= data.getHeartRate();
									//过滤
									if(hr==0)continue;
									JSONObject json = new JSONObject();
									json.put("h",hr);
									json.put("t",data.getTimeStamp());
									health_data.put(json);
								}
							}
						} else if (syncDataRaw.getDataType() == 17) {// 体温
							logD("同步体温..");
							List<TemperatureData> list = SyncDataParser.parserTemperatureData(syncDataRaw.getDatas());
							if (list == null || list.isEmpty()) {
								logE("无体温数据");
							} else {
								for (TemperatureData data : list) {
									float tp= data.getBody();
									// Values below 0.001, negatives included, are written as 0;
									// e.g. -0.5 becomes 0.
									tp = tp<0.001?0:tp;
									JSONObject json = new JSONObject();
									json.put("tp",tp);
									json.put("t",data.getTimeStamp());
									health_data.put(json);
								}
							}
						} else if (syncDataRaw.getDataType() == 5) {// 血压
							logD("同步血压..");
							List<BloodPressureData> list = SyncDataParser.parserBloodPressureData(syncDataRaw.getDatas());
							if (list == null || list.isEmpty()) {
								logE("无血压数据");
							} else {
								for (BloodPressureData data : list) {
									if(data.getDbp()==0 && data.getSbp()==0)continue;
									JSONObject json = new JSONObject();
									json.put("dbp",data.getDbp());
									json.put("sbp",data.getSbp());
									json.put("t",data.getTimeStamp());
									health_data.put(json);
								}
							}
						} else if (syncDataRaw.getDataType() == 4) {// 血氧
							logD("同步血氧..");
							List<OxygenData> list = SyncDataParser.parserOxygenData(syncDataRaw.getDatas());
							if (list == null || list.isEmpty()) {

								logE("无血氧数据");
							} else {
								for (OxygenData data : list) {
									int o = data.getOxygen();
									if(o==0)continue;
									JSONObject json = new JSONObject();
									json.put("o",o);
									json.put("t",data.getTimeStamp());
									health_data.put(json);
								}
							}
						} else if (syncDataRaw.getDataType() == 1) {// 计步
							logD("同步步数..");
							List<StepData> list = SyncDataParser.parserStepData(syncDataRaw.getDatas(), syncDataRaw.getConfig());
							if (list == null || list.isEmpty()) {
								logE("无步数数据");
							} else {
								User user = getUser();
								float mStepLength = Util.getStepLength(user.getHeight(),user.getGender()==1);
								for (StepData data : list) {
									int step= data.getStep();
									float dis =data.getDistance();
									float cal = data.getCalories();
									if(step==0)continue;
									Log.d(TAG,"同步 Step:"+step+",distance:"+ dis+",cal:"+cal+ " at "+ Util.formatDate(data.getTimeStamp()));
									// When the band gives no distance, it is derived from the step
									// count and a step length based on height and gender, and
									// missing calories are then derived from that distance and the
									// user's weight.
									dis  =dis ==0 ?Util.step2Km(step,mStepLength):dis;
									cal  =cal ==0 ?Util.km2Calories(dis,user.getWeight()):cal;
									dis = dis <0.001?0:dis;
									cal = cal <0.001?0:cal;
									JSONObject json = new JSONObject();
									json.put("dis",dis);
									json.put("cal",cal);
									json.put("s",step);
									json.put("t",data.getTimeStamp());
									health_data.put(json);
								}
							}
						} else if (syncDataRaw.getDataType() == 6) {
							//不处理
						} else if (syncDataRaw.getDataType() == 2) {// 睡眠
							List<SleepData> list = SyncDataParser.parserSleepData(syncDataRaw.getDatas(), syncDataRaw.getConfig());
							logD("同步睡眠..");
							if (list == null || list.isEmpty()) {
								logE("无睡眠数据");
							} else {
								for (SleepData data : list) {
									List<SleepItemData> sleepItemDataList = data.getItems();
									if (sleepItemDataList == null) {
										continue;
									}
									for(SleepItemData sleepdata : sleepItemDataList)
									{
										JSONObject json = new JSONObject();
										//毫秒转为秒
										long start = sleepdata.getStartTime();
										long end = sleepdata.getEndTime();
										// Item times are in milliseconds and converted to whole
										// seconds, e.g. start 1000 and end 1801000 give 1800;
										// zero-length items are skipped.
										int duration = (int) ((end - start) / 1000);
										int status = sleepdata.getStatus();
										if(duration==0)continue;
										if(1==status)json.put("slpD",duration);  //深睡
										if(2==status)json.put("slpL",duration);  //浅睡
										if(3==status)json.put("slpS",duration);  //清醒
										// An item whose status is not 1, 2 or 3 is still added,
										// carrying only t and t2.
										json.put("t",end);
										json.put("t2",start);
										health_data.put(json);
									}
								}
							}
						} else if (syncDataRaw.getDataType() == 16) {
							//不处理
						} else if (syncDataRaw.getDataType() == 7) {
							//不处理
						}
						return Completable.complete();
					}
				}).doOnComplete(new Action() {
					@Override
					public void run() throws Exception {
					}
				}).subscribe(
				new Action() {
					@Override
					public void run() throws Exception {
						// USER_ID is taken from array[0] at completion, replacing any value set by
						// getHeartRate; stopSync in finally clears the sync even if the upload
						// throws.
						USER_ID = array.getString(0);
						try {
							uploadData();
						}finally{
							stopSync();
						}
					}
				},
				new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						Log.e(TAG, "Sync Data Failed", throwable);
						// On failure the sync is cleared first so isSyncing is false before the
						// page hears of the error.
						stopSync();
						error(pWebview,array,"获取数据失败");
					}
				});
	}


	/*
	 * 重置设备
	 */
	@Override
	public void reset(IWebview pWebView, JSONArray array) {
		// No reply is sent to the page for a reset.
		BleManager.resetWristband();
	}

	/*
	 * 寻找设备
	 */
	@Override
	public void find(final IWebview pWebView, final JSONArray array) {
		// Only failure is reported; a successful find sends the page nothing.
		BleManager.findWristband()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Action() {
							@Override
							public void run() throws Exception {
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								Log.e(TAG,"寻找设备失败",throwable);
								error(pWebView, array,"寻找设备失败");
							}
						}
				);
	}


	@Override
	public void beforeTest(IWebview pWebView, JSONArray array) {
		// Cancels any measurement and sync so the next getHeartRate does not fail its isTesting or
		// isSyncing checks.
		stopHealthyTesting();
		stopSync();
		ok(pWebView,array,"success");
	}

    /**
     * 实时测量心率，测得10条后停止测量并调用syncData上传<br/>
     * array[0] 为数据上传所属的用户ID
     */
	@Override
	public void getHeartRate(final IWebview pWebView, final JSONArray array) {


		// Guards run in order: a measurement already running, a missing user id, a disconnected
		// band, a band-side sync, then an unreadable config.
		if(isTesting()) {
			error(pWebView,array,"正在检测中.");
			return;
		}
		Log.d(TAG,"开始检测...");
		// USER_ID is taken from array[0] only when health_data is absent; otherwise the id from
		// the earlier collection stays.
		if(health_data==null){
			USER_ID = array.optString(0);
			health_data = new JSONArray();
		}
		if(isNull(USER_ID)){
			error(pWebView,array,"用户ID为null");
			return;
		}
		if(!BleManager.isConnected()){
			logE("设备已断开");
			error(pWebView,array,"设备已断开");
			return;
		}
		if(BleManager.isSyncingData()){
			logE("数据同步中");
			error(pWebView,array,"数据同步中");
			return;
		}
		// A failed config request gives null.
		WristbandConfig config = BleManager.requestWristbandConfig().toMaybe().onErrorComplete().blockingGet();
		if(config==null){
			logE("设备不可用");
			error(pWebView,array,"设备不可用");
			return;
		}

		// Each live reading goes to HealthyDataResultConsumer, which appends it and, at ten
		// entries, stops this measurement and calls syncData with the same page and arguments;
		// errors are only logged.
		mTestingHealthyDisposable = BleManager.openHealthyRealTimeData()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnDispose(new NoopAction())
				.subscribe(new HealthyDataResultConsumer(this, pWebView, array), new RealTimeErrorConsumer(),
						new NoopAction(), new NoopDisposableConsumer());
	}

	private boolean isTesting(){
		return  (mTestingHealthyDisposable!=null &&!mTestingHealthyDisposable.isDisposed());
	}

	//停止同步
	private void stopSync(){
		try {
			if (mSyncDisposable != null) {
				logD("同步停止");
				mSyncDisposable.dispose();
				mSyncDisposable = null;
			}
		}catch(Exception e){}
	}

	//停止测量
	final void stopHealthyTesting(){
		try {
			if (mTestingHealthyDisposable != null) {
				logD("测量停止");
				mTestingHealthyDisposable.dispose();
				mTestingHealthyDisposable = null;
			}
		}catch(Exception e){}
	}

	private final int weather0 = 0;
	private final int weather1 = 1;
	private final int weather2 = 2;
	private final int weather3 = 3;
	private final int weather4 = 4;
	private final int weather5 = 5;
	private final int weather6 = 6;
	private final int weather7 = 7;
	private final int weather8 = 8;
	private final int weather9 = 9;
	private final int weather10 = 10;
	private final int weather11 = 11;
	private final int weather12 = 12;

	public void setWeather(final IWebview pWebView, final JSONArray array) {
		// Arguments by position: weather today, weather tomorrow, temperature today, temperature
		// tomorrow, location; missing numbers read as 0.
		int weatherToday = array.optInt(0);       //今天天气
		int weatherTomorrow = array.optInt(1);    //明天天气
		int temperatureToday = array.optInt(2);   //今天气温
		int temperatureTomorrow=array.optInt(3);  //明天气温
		String location = array.optString(4);     //位置

		WristbandConfig wristbandConfig = BleManager.requestWristbandConfig().blockingGet();
		// The weather is sent only when the band's version reports weather support.
		boolean weatherEnable = wristbandConfig.getWristbandVersion().isWeatherEnabled();
		if(weatherEnable){
			BleManager.setWeather(weatherToday, weatherTomorrow, temperatureToday, temperatureTomorrow, location)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							new Action() {
								@Override
								public void run() throws Exception {
									Log.d(TAG,"天气设置成功");
								}
							},
							new Consumer<Throwable>() {
								@Override
								public void accept(Throwable throwable) throws Exception {
								}
							}
					);
		}
		// The page is told "saved" straight away, whether or not the band supports weather and
		// before any send completes.
		ok(pWebView, array, "保存成功");
	}

	@Override
	public void saveUser(IWebview pWebView, JSONArray array) {
		// Saving goes to the base class; this override only adds the reply to the page.
		super.saveUser(array);
		ok(pWebView, array, "保存成功");
	}

	@Override
	public String getUser(IWebview pWebView, JSONArray array) {
		return super.getUser(pWebView, array);
	}

}
