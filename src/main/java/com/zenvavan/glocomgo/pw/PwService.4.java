package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.ExistingPeriodicWorkPolicy;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Branding;
import com.zenvavan.glocomgo.api.ServiceProvider;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.CallHistoryResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SmsResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.workers.SolsaBexContactsFetchWorker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Account;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

import app.bluetooth.audio.CallAudioRouter;
import app.chat.actions2.FetchBrandingInfoAction;
import app.call.ApiRequest;
import app.call.PjsuaMultipleAccountsManager;
import ui.callback.CallbackPhoneNumber;
import app.chat.SmsMessage;
import app.chat.Voicemail;
import dns.SrvRecord;
import nav.NavItem;
import app.settings.PhoneNumber;
import retrofit2.Callback;
import retrofit2.Response;
import stats.CallStats;
import app.work.WorkManagerFacade;

public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {

	BroadcastReceiver broadcastReceiver;

	public static final String TAG = PwService.class.getSimpleName();
	private static String glocomIdHeader = "x-glocom-id";
	private final IBinder binder = new LocalBinder();
	/**
	 * Preferences for storing service related info
	 */
	SharedPreferences prefs;
	int lastState = -1;
	EventBus eventBus = EventBus.getDefault();
	Handler handler;

	boolean bound;
	private Pjsua pjsua;
	private PwConnection apiClient;
	private PjsuaMultipleAccountsManager accountManager;
	private SysInfo sysInfo;
	private SysFeaturesResponse sysFeatures;
	private AccountMode settings = App.getInstance().profile.getAccountMode();
	private Executor executor = Executors.newFixedThreadPool(2);
	private Executor executor2;
	private int activeCallId = -1;
	private int lastCallId = -1;
	private Timer timer;
	private int completedElsewhereCallId = -1;
	private int savedRingerMode = -1;
	private boolean connected;
	private Map<String, CallStats> callStatsByCallId = new HashMap<>();
	private List<CodecPriorityActivity.CodecEntry> codecPriorities = null;
	private int lastRecorderState = -1;
	private CallAudioRouter avatarStore;
	private boolean dndActive;
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

	private void handleActions(List<JsonObject> responses) {
		final Gson gson = App.getInstance().gson;

		for (JsonObject response : responses) {
			if (!response.has("action")) { // Nothing to parse next
				continue;
			}

			switch (response.get("action").getAsString()) {
				case "cmd_calls":
					final CallsResponse callsResponse = gson.fromJson(response, CallsResponse.class);

					Logger.debug(TAG, "ACTION_CALLS response: " + response);

					// Active calls are cleared before the new list is applied, so calls missing
					// from this response do not linger.
					App.getInstance().contactsStore.clearActiveCalls();
					App.getInstance().presenceStore.updateCalls(callsResponse.getCalls());
					updateConferences(callsResponse.getConferences());
					updateCalls(callsResponse.getCalls());
					break;

				case "cmd_vm_list":
					// Parsing runs on the two-thread pool, so the voicemail list may finish after
					// InitDone is posted below.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							final VoicemailResponse voicemailResponse = gson.fromJson(response, VoicemailResponse.class);

							handleVoicemailList(voicemailResponse);
						}
					});

					break;

				case "cmd_pbxware_config":
					final PbxwareConfig config = gson.fromJson(response, PbxwareConfig.class);
					config.loadOptions();
					PbxwareConfig.getInstance(App.getInstance()).setAdditionalConfig(config.getAdditionalConfig());

					String serverAddress = config.getOptionValue("glocom_sip_proxy");
					String srvDomain = config.getSipConfig() != null ? config.getSipConfig().getSrvDomain() : null;
					// An empty SRV domain gives false with no lookup; either a secure or a plain
					// SRV record counts.
					boolean hasSrvRecord = !TextUtils.isEmpty(srvDomain) && (App.getInstance().pjsipManager.getSrvResolver().hasSecureSrvRecord(srvDomain)
							|| App.getInstance().pjsipManager.getSrvResolver().hasSrvRecord(srvDomain));
					AccountMode newSipConnectionType = AccountMode.Companion.from(TextUtils.isEmpty(srvDomain), hasSrvRecord);
					PbxwareConfig.SipConfig sipConfig = config.getSipConfig();
					boolean sipConfigChanged = false;
					int sipPort = 5060;
					int tcpPort = -1;
					int tlsPort = -1;

					// Without a SIP config, the base port comes from the "sip_port" option
					// (default 5060) and TCP and TLS ports stay -1. With one, its server replaces
					// the "glocom_sip_proxy" value.
					if (sipConfig == null) {
						String sipPortValue = config.getOptionValue("sip_port");

						if (sipPortValue != "") {
							try {
								sipPort = Integer.parseInt(sipPortValue);
							} catch (NumberFormatException e) {
								Logger.warn(TAG, "handleInitResponses: failed to parse SIP port:" + sipPortValue);
							}
						}

					} else {
						serverAddress = sipConfig.getServer();
						tcpPort = sipConfig.getTcpPort();
						tlsPort = sipConfig.getTlsPort();
					}
					// With TLS on, the expected port is one above the base port, e.g. 5060 becomes
					// 5061. Only this comparison uses the shifted value; the profile stores the
					// unshifted sipPort.
					int serverPort = App.getInstance().profile.isTlsEnabled() ? sipPort + 1 : sipPort;

					if (App.getInstance().profile.getSipPort() != serverPort
							|| App.getInstance().profile.getTcpPort() != tcpPort
							|| App.getInstance().profile.getTlsPort() != tlsPort
							|| App.getInstance().profile.getAccountMode() != newSipConnectionType) {
						Logger.debug(TAG, "CUSTOM SIP PORT, retry register: " + App.getInstance().profile.getSipPort() + " == " + sipPort
								+ "     " + App.getInstance().profile.getTcpPort() + " == " + tcpPort + "     " + App.getInstance().profile.getTlsPort() + " == " + tlsPort
								+ "sip connection type = " + newSipConnectionType);
						sipConfigChanged = true;
					}

					String voicemailAccessNumber = config.getOptionValue("cmd_voicemail");
					String vmTransferNumber = config.getOptionValue("cmd_vm_transfer");
					String agentMonitoringNumber = config.getOptionValue("cmd_monitoring");
					String cidListNumber = config.getOptionValue("cmd_cidlist");
					String musicOnHoldNumber = config.getOptionValue("cmd_music_on_hold");
					String disableChatSettings = config.getOptionValue("glocom_disable_chat");
					String[] disabledServices = disableChatSettings.split(",");
					boolean isChatDisabled = false;

					// Any "9" entry in the comma-separated list marks chat as disabled.
					for (String item : disabledServices) {
						if (item.equals("9")) {
							isChatDisabled = true;
						}
					}

					if (isChatDisabled) {
						// The chat item is removed from the primary list if found there, otherwise
						// from the "more" list. The change is saved and an event is posted only
						// when an item was removed.
						NavItem toRemove = findEightTypeItem(App.getInstance().navSettings.getPrimaryItems());

						if (toRemove != null) {
							App.getInstance().navSettings.getPrimaryItems().remove(toRemove);
							App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
							EventBus.getDefault().post(new PwEvents.ChatDisabled());
						} else {
							NavItem toRemoveMore = findEightTypeItem(App.getInstance().navSettings.getMoreItems());

							if (toRemoveMore != null) {
								App.getInstance().navSettings.getMoreItems().remove(toRemoveMore);
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							}
						}
					} else {
						// The chat item is added back only if neither list holds it: to the
						// primary list while it has fewer than 5 items, otherwise to the "more"
						// list.
						if (findEightTypeItem(App.getInstance().navSettings.getPrimaryItems()) == null
								&& findEightTypeItem(App.getInstance().navSettings.getMoreItems()) == null) {
							if (App.getInstance().navSettings.getPrimaryItems().size() < 5) {
								App.getInstance().navSettings.getPrimaryItems().add(new NavItem(8, "sht_ic_chat"));
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							} else {
								App.getInstance().navSettings.getMoreItems().add(new NavItem(8, "sht_ic_chat"));
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							}
						}
					}

					// Empty options fall back to fixed defaults and get a "*" prefix at save time,
					// e.g. an empty "cmd_voicemail" becomes "*123".
					voicemailAccessNumber = voicemailAccessNumber.isEmpty() ? "123" : voicemailAccessNumber;
					vmTransferNumber = vmTransferNumber.isEmpty() ? "125" : vmTransferNumber;
					agentMonitoringNumber = agentMonitoringNumber.isEmpty() ? "199" : agentMonitoringNumber;
					cidListNumber = cidListNumber.isEmpty() ? "65" : cidListNumber;
					musicOnHoldNumber = musicOnHoldNumber.isEmpty() ? "388" : musicOnHoldNumber;

					String uploadLimitSetting = config.getOptionValue("glocom_upload_limit");
					int uploadLimit = 0;

					if (uploadLimitSetting != "") {
						try {
							uploadLimit = Integer.parseInt(uploadLimitSetting);
						} catch (NumberFormatException e) {
							uploadLimit = 0;
						}
					}

					// A missing, unparsable, zero or negative limit becomes 50.
					if (uploadLimit <= 0) {
						uploadLimit = 50;
					}

					App.getInstance().profile
							.setMusicOnHoldNumber("*" + musicOnHoldNumber)
							.setVoicemailNumber("*" + voicemailAccessNumber)
							.setVoicemailTransferNumber("*" + vmTransferNumber)
							.setCidListNumber("*" + cidListNumber)
							.setMonitoringNumber("*" + agentMonitoringNumber)
							.setInternationalPrefix(config.getOptionValue("international"))
							.setTlsEnabled(config.getOptionValue("glocom_sip_tls").equals("1"))
							.setSipServer(serverAddress)
							.setSipPort(sipPort)
							.setCountryPrefix(config.getCountryPrefix())
							.setTcpPort(tcpPort)
							.setTlsPort(tlsPort)
							.setUploadLimit(uploadLimit)
							.setChatDisabled(isChatDisabled)
							.setAccountMode(newSipConnectionType)
							.save();

					// Re-adding happens only after the profile save above, because the add-account
					// methods read server, ports, TLS and URIs from the profile.
					if (sipConfigChanged) {
						Boolean connectOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);

						// The saved settings are kept even when the account is not re-added
						// because SIP over mobile data is off while on mobile data.
						if (!connectOverMobile && App.getInstance().isMobileConnected()) {
							Logger.warn(TAG, "Sip over mobile disabled");
						} else {
							reAddAccount();
						}
					}

					break;

				case "cmd_get_sms_permissions":
					final SmsResponse s = gson.fromJson(response, SmsResponse.class);

					if (s.isSuccess()) {
						Logger.debug(TAG, "SmsResponse successful: " + s);
						// Only a permissions value of 2 enables SMS; any other value disables it
						// and removes the SMS nav item.
						boolean smsEnabled = (s.getPermissions() == 2);
						App.getInstance().profile.setSmsEnabled(smsEnabled);
						App.getInstance().profile.setSmsNumber(s.getSmsNumber());
						if (smsEnabled) {
							addSmsNavItem();
						} else {
							removeSmsNavItem();
						}
					}
					break;

				case "cmd_get_mobile_phones":
					final MobilePhonesResponse mobilePhonesResponse = gson.fromJson(response, MobilePhonesResponse.class);
					handleMobilePhones(mobilePhonesResponse);
					break;

				case "extensions":
					// Like the voicemail list, extensions are processed off this thread and may
					// finish after InitDone.
					executor.execute(new Runnable() {
						@Override
						public void run() {
							final ExtensionsResponse extensionsResponse = gson.fromJson(response, ExtensionsResponse.class);

							processExtensionsResponse(extensionsResponse);
						}
					});

					break;

				case "sys_info":
					sysInfo = gson.fromJson(response, SysInfo.class);
					App.getInstance().profile.setApiVersion(String.valueOf(sysInfo.getApiVersion())).setLicense(sysInfo.getLicense()).save();
					sendUsageReport();
					FetchBrandingInfoAction action = new FetchBrandingInfoAction(sysInfo.getLicense());
					action.fetchBrandingInfo();
					break;
				case "cmd_get_dashboard_data":
					Logger.debug(TAG, "ACTION_DASHBOARD: " + response);
					App.getInstance().dashboard = gson.fromJson(response, DashboardResponse.class);
					eventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(App.getInstance().dashboard));
					break;

				case "cmd_sys_features":
					sysFeatures = gson.fromJson(response, SysFeaturesResponse.class);
					boolean allowE164Contacts = sysFeatures.getFeatures().contains("MN_ALLOW_E164");
					boolean deviceSwitch = sysFeatures.getFeatures().contains("GLOCOM_DEVICE_SWITCH");
					boolean callHistorySync = sysFeatures.getFeatures().contains("PWP_CALL_HISTORY_SYNC");
					boolean mmsSupport = sysFeatures.getFeatures().contains("PWP_MMS");
					App.getInstance().profile
							.setE164Allowed(allowE164Contacts)
							.setDeviceSwitchEnabled(deviceSwitch)
							.setCallHistorySyncEnabled(callHistorySync)
							.setMmsEnabled(mmsSupport)
							.save();
					break;

				case "cmd_get_call_history":
					if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
						// Skips only this response; the remaining responses and the steps after
						// the loop still run.
						continue;
					}

					try {
						CallHistoryResponse ch = gson.fromJson(response, CallHistoryResponse.class);
						ch.prepare();
						int missedCalls = ch.getMissedCallCount();
						EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(missedCalls));
						App.getInstance().getExecutors().background().execute(() -> storeCallHistory(ch));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case "cmd_meetme_list":
					MeetmeList meetmeList = gson.fromJson(response, MeetmeList.class);
					App.getInstance().contactsStore.setMeetmeRooms(meetmeList.getConferences());
					break;

				case "cmd_get_enhanced_services":
					EnhancedServicesResponse esResponse = gson.fromJson(response, EnhancedServicesResponse.class);
					Logger.debug(TAG, "ACTION_ENHANCED_SERVICES response: " + esResponse);
					PbxwareConfig.getInstance(App.getInstance()).setEnabledEnhancedServices(esResponse.getServices()).save();
					eventBus.post(new PwEvents.EnhancedServicesUpdated());
					break;
			}
		}

		// These steps run after every batch, even one that is empty or has no recognised action.
		startChatSync();
		if (App.getInstance().profile.isSmsEnabled()) {
			fetchNewSms();
		}
		eventBus.post(new PwEvents.InitDone());
		fetchPresence();
		// REPLACE swaps out any periodic sync already queued under this name each time a batch is
		// handled.
		WorkManagerFacade.getInstance(App.getInstance()).enqueueUniquePeriodicWork(
				"CPB_PERIODIC_SYNC",
				ExistingPeriodicWorkPolicy.REPLACE,
				SolsaBexContactsFetchWorker.Companion.buildPeriodicRequest()
		);
	}

	private void addLegacyAccount() throws PjSipException {
		// The mode is recorded before the account is added, so it changes even if adding throws.
		settings = AccountMode.LEGACY;
		Logger.debug(TAG, "Add account legacy");

		Account account = buildAccount(
				App.getInstance().profile.accountUri(true),
				App.getInstance().profile.serverUri(true),
				App.getInstance().profile.serverUri(true)
		);
		int id = pjsua.addAccount(account, true);
		Logger.debug(TAG, "Add account legacy: accountInfo=" + pjsua.accountGetInfo(id));
	}

	private void handleMobilePhones(MobilePhonesResponse phonesResponse) {

		if (phonesResponse.isSuccess()) {
			List<PhoneNumber> list = new ArrayList<>();

			for (int i = 0; i < phonesResponse.getPhones().size(); i++) {
				// Each element is a map, and every entry in it becomes one name/number pair, so
				// one element can add several numbers.
				Map<String, String> map = (Map<String, String>) phonesResponse.getPhones().get(i);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String name = entry.getKey();
					String number = entry.getValue();
					PhoneNumber phoneNumber = new PhoneNumber(name, number);
					list.add(phoneNumber);
				}
			}

			App.getInstance().profile.setMobilePhones(list).save();
			updateCallbackPhones(list);
			eventBus.post(new PwEvents.GotMobilePhones(list));
		} else {
			// On failure, listeners get the error message and the stored phones are left
			// unchanged.
			eventBus.post(new PwEvents.GotMobilePhones(phonesResponse.getErrorMessage()));
		}
	}

	private void updateCallbackPhones(List<PhoneNumber> allowed) {
		List<CallbackPhoneNumber> localCallbacks = new ArrayList<>();
		boolean hadCheckedBefore = false;

		for (PhoneNumber phoneNumber : allowed) {
			CallbackPhoneNumber callbackPhoneNumber = phoneNumber.buildContact(getBaseContext());
			localCallbacks.add(callbackPhoneNumber);

			// Set to true once any built contact is checked and stays true for the rest of the
			// loop.
			if (hadCheckedBefore || callbackPhoneNumber.isChecked()) {
				hadCheckedBefore = true;
			}
		}

		// No number is selected any more, so the stored callback number is cleared
		if (!hadCheckedBefore) {
			App.getInstance().profile.setCallbackNumber("");
		}

		// The stored list is replaced in full; an empty allowed list clears it and posts a count
		// of 0.
		App.getInstance().database.callbackPhoneNumberDao().replaceAll(localCallbacks);
		EventBus.getDefault().post(new PwEvents.CallbackPhonesChangedEvent(localCallbacks.size()));
	}

	private void addNormalAccount() throws PjSipException {
		settings = AccountMode.NORMAL;
		Logger.debug(TAG, "Add account normal");

		boolean tlsEnabled = App.getInstance().profile.isTlsEnabled();
		List<SrvRecord> srvList = getSipServers(tlsEnabled,
				App.getInstance().profile.getSipServer());

		Logger.debug(TAG, "Add account normal: List of srv records " + srvList);

		// With no SRV records, a single account is added by the skip-SRV path instead.
		if (srvList.isEmpty()) {
			addNormalSkipSrvAccount();
		} else {
			for (SrvRecord x : srvList) {
				Logger.debug(TAG, "Add account normal: Creating account for record " + x);
				// The account URI and the third URI use the record's port, while the second URI
				// uses the configured port.
				Account account = buildAccount(
						App.getInstance().profile.accountUriForHost(x.host, x.port.toString(), tlsEnabled),
						App.getInstance().profile.serverUriForHost(x.host, App.getInstance().profile.getConfiguredPort(), tlsEnabled),
						App.getInstance().profile.serverUriForHost(x.host, x.port.toString(), tlsEnabled)
				);
				int id = pjsua.addAccount(account, true);
				// Waits for each account before the next record is tried, so accounts are added
				// one at a time.
				accountManager.addAccountIdAndWait(id);
				Logger.debug(TAG, "Add account normal: Added account " + pjsua.accountGetInfo(id));
			}
		}
	}

	private void handleNetworkChange() {
		Logger.debug(TAG, "handleNetworkChange");
		// The preference is read on the calling thread, and the value is handed to the worker.
		boolean connectOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
		executor2.execute(() -> applyNetworkChange(connectOverMobile));
	}

	private void sendRecordingStateEvent(Call call) {
		Logger.debug(TAG, "Sending call recording state update event for call: " + call.getCallId());

		PwEvents.CallRecordingStateUpdatedEvent event = new PwEvents.CallRecordingStateUpdatedEvent();
		event.recordingState = call.getRecordingState();
		event.callId = call.getCallId();

		eventBus.post(event);
	}

	private void addNormalSkipSrvAccount() throws PjSipException {
		settings = AccountMode.NORMAL_SKIP_SRV;
		Logger.debug(TAG, "Add account normal skip srv");

		// Unlike the other URIs here, the third is built with true, as in the legacy account.
		Account account = buildAccount(
				App.getInstance().profile.accountUri(false),
				App.getInstance().profile.serverUri(false),
				App.getInstance().profile.serverUri(true)
		);
		int id = pjsua.addAccount(account, true);
		Logger.debug(TAG, "Add account normal skip srv: accountInfo=" + pjsua.accountGetInfo(id));
	}

	private void handleVoicemailList(VoicemailResponse response) {
		App.getInstance().getExecutors().background().execute(new Runnable() {
			@Override
			public void run() {

				// New messages go to folder 0; old ones go to folder 1 and are marked seen before
				// syncing.
				for (Voicemail voicemail : response.getNewMessages()) {
					voicemail.setFolder(0);
					voicemail.parseCaller();
				}

				for (Voicemail voicemail : response.getOldMessages()) {
					voicemail.setFolder(1);
					voicemail.setSeen(true);
					voicemail.parseCaller();
				}

				List<Voicemail> voicemails = syncVoicemails(response);
				// The new-voicemail count is the size of the new-messages list in this response.
				App.getInstance().profile.setNewVoicemailCount(response.getNewMessages().size());
				eventBus.post(new PwEvents.VoicemailListFetched(voicemails));
			}
		});

	}

	private void applyAudioLevels() {
		float micLevel = App.getInstance().prefs.getFloat("MIC_LEVEL", 1.0F);
		float speakerLevel = App.getInstance().prefs.getFloat("SPEAKER_LEVEL", 1.0F);

		// Each level is applied separately, so a mic failure does not stop the speaker level from
		// being set.
		try {
			adjustMicLevel(micLevel);
		} catch (PjSipException e) {
			Logger.warn(TAG, "Unable to adjust mic level " + e.getMessage());
			e.printStackTrace();
		}

		try {
			adjustSpeakerLevel(speakerLevel);
		} catch (PjSipException e) {
			Logger.warn(TAG, "Unable to adjust speaker level " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void sendPendingSms() {
		// Nothing is posted when SMS cannot be sent; pending messages stay in the database.
		if (App.getInstance().settingsManagerQ.canSendSms()) {
			List<SmsMessage> pendingSms = App.getInstance().database.smsDao().getPendingMessages();
			for (SmsMessage smsMessage : pendingSms) {
				EventBus.getDefault().post(new PwEvents.SendSms(smsMessage));
			}
		}
	}

	private void registerPushToken(String token, String pubKey) {
		ApiRequest request = new ApiRequest("cmd_pns_register_token");
		request.getData().addProperty("token", token);
		request.getData().addProperty("app_id", "com.example.app");
		request.getData().addProperty("public_key", pubKey);
		request.getData().addProperty("version", "6.7.0+build.290");
		request.getData().addProperty("os", "android");
		// Defaults to notifiable when the preference was never set.
		request.getData().addProperty("notifiable", App.getInstance().prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true));

		apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
			@Override
			public void onError(Throwable e) {
				Logger.error(TAG, "ACTION_TOKEN call.enqueue onError " + e);
			}

			@Override
			public void onResult(PwResponse response) {
				Logger.info(TAG, "ACTION_TOKEN call.enqueue onCompleted: " + response);
				response.isSuccess();
			}
		});
	}

	private void sendUsageReport() {
		Logger.debug(TAG, "sendUsageReport");

		long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0L);

		JsonObject report = new JsonObject();
		report.addProperty("brand", Branding.brandId);
		report.addProperty("build", "290");
		report.addProperty("commit", "");
		report.addProperty("edition", 8);
		report.addProperty("hash", App.getInstance().getDeviceId());
		// sysInfo must already be set; the sys_info case assigns it just before calling here.
		report.addProperty("license", sysInfo.getLicense());
		report.addProperty("os", App.getInstance().getAndroidVersion());
		report.addProperty("device", App.getInstance().getDeviceModel());
		report.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
		report.addProperty("platform", 3);
		report.addProperty("pwproxy_api", "" + sysInfo.getApiVersion());
		report.addProperty("version", "6.7.0+build.290");

		Logger.info(TAG, "report: " + report.toString());

		// 23 * 60 * 60 * 1000 = 82,800,000 ms, so at most one report per 23 hours. The report is
		// built and logged before this check, even when it is not sent.
		if (System.currentTimeMillis() - lastReportTime < 23 * 60 * 60 * 1000) {
			Logger.warn(TAG, "usage report timeout not expired");
			return;
		}

		Map<String, String> map = new HashMap<>();
		map.put("Content-Type", "application/x-www-form-urlencoded");

		Logger.debug(TAG, "SEND REPORT:");

		com.zenvavan.glocomgo.pw.model.Call<JsonObject> call = ServiceProvider.uploadService().post("https://reports.example/counter/v2/glocom.json", map, report);

		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(com.zenvavan.glocomgo.pw.model.Call<JsonObject> call, Response<JsonObject> response) {
				Logger.debug(TAG, "sendReport onResponse " + String.valueOf(response.a()));
				try {
					response.raw().body().close();
				} catch (Exception ignore) {
				}
			}

			@Override
			public void onFailure(com.zenvavan.glocomgo.pw.model.Call<JsonObject> call, Throwable t) {
				Logger.debug(TAG, "sendReport onFailure " + t);
			}
		});

		// The timestamp is stored as soon as the upload is queued, so a failed upload still starts
		// a new 23-hour wait.
		prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
	}

	public void setSavedRingerMode(int mode) {
		savedRingerMode = mode;
	}

	public boolean isConnected() {
		// False whenever there is no API client yet.
		return apiClient != null && apiClient.isAtLeastState(6);
	}

	public void setDndStatus(boolean dndStatus) {
		Logger.debug(TAG, "setDndStatus dnd=" + dndStatus);

		ApiRequest request = new ApiRequest("cmd_dnd");
		request.getData().addProperty("actionid", "ACTION_DND");
		request.getData().addProperty("dnd", (dndStatus ? "1" : "0"));
		request.setActionId("ACTION_DND");

		apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
			@Override
			public void onError(Throwable e) {
				Logger.debug(TAG, "ACTION_DND call.enqueue onError " + e);
				// A failed request posts the error message to listeners.
				eventBus.post(new PwEvents.DndSettingsUpdated().disableDnd(e.getMessage()));
			}

			@Override
			public void onResult(PwResponse response) {
				Logger.debug(TAG, "ACTION_DND call.enqueue onCompleted: " + response);
				eventBus.post(new PwEvents.DndSettingsUpdated().enableDnd());
			}
		});
	}

	public void setDndActive(boolean dnd) {
		dndActive = dnd;
	}

	public void deleteAccounts() {
		// Does nothing when pjsua is not created or has no accounts.
		if (pjsua != null && pjsua.accountGetCount() > 0) {
			try {
				accountManager.deleteAllAccounts();

				// If accounts remain after the manager's deletion, only account id 0 is deleted
				// here.
				if (pjsua.accountGetCount() != 0) {
					pjsua.accountDelete(0);
				}
			} catch (PjSipException e) {
				e.printStackTrace();
			}
		}
	}
}
