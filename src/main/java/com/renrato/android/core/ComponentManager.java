/*
 * Lazily builds and holds shared components (configuration, user identity store, notification
 * manager, HTTP service client and XMPP connection), each created at most once, on first request,
 * by double-checked locking on this instance over volatile fields. initialize sets up logging to
 * logcat and to a file, moves an oversized log on external storage to a backup name, and pauses or
 * resumes output as storage becomes unavailable or writable. The XMPP connection is built only
 * once a user id is stored. disconnectXmpp tears it down and clears the reference, so the next
 * getXmppConnection builds a fresh one.
 */
package com.renrato.android.core;

import android.os.Environment;

import com.google.code.microlog4android.Level;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.ConfigurationMg;
import com.renrato.android.config.NotificationServerConfig;
import com.renrato.android.log.Log;
import com.renrato.android.notification.NotificationManager;
import com.renrato.android.sqlite.UserIdentityProvider;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.http.JacksonPlainHttpManagerProvider;
import com.renrato.service.LaijlServiceProvider;

import java.io.File;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Component manager
 * 由application进行管理
 */
public class ComponentManager implements com.renrato.core.ComponentManager {
	
	private static final int CONNECTION_TIMEOUT = 10000; /* 连接服务器超时,单位毫秒 */
	private static final int READ_TIMEOUT = 30000; /* 读数据超时,单位毫秒 */

	private File mSdCardLogFile = null;
	
	private Log logger = Log.getInstance();
	
	/**
	 * Volatile is what makes the double-checked locking below publish fully constructed objects to
	 * other threads.
	 */
	private volatile ConfigurationMg mingxinpianConfigManager;
	private volatile UserIdentityProvider userIdentityProvider;
	private volatile NotificationManager notificationManager;
	private volatile LaijlServiceProvider serviceProvider;
	private volatile XMPPConnection xmppConnection;
	
	private MingxinpianApp application;
	
	public ComponentManager(MingxinpianApp application) {
		this.application = application;
	}

	@Override
	public LaijlServiceProvider getServiceProvider() {
		// The first unlocked check lets calls after creation skip the lock. The second check
		// inside the lock stops two racing threads from both building a provider.
		if (serviceProvider == null) {
			synchronized (this) {
				if (serviceProvider == null) {
					JacksonPlainHttpManagerProvider transceiver = new JacksonPlainHttpManagerProvider();
					transceiver.setConnectionTimeout(CONNECTION_TIMEOUT);
					transceiver.setReadTimeout(READ_TIMEOUT);
					
					// The transport waits up to 10 000 ms to connect and 30 000 ms for each read.
					serviceProvider = new LaijlServiceProvider(transceiver, ApplicationUtil.getDomain());
				}
			}
		}
		return serviceProvider;
	}

	/**
	 * Stays null until initialize runs with storage mounted and a non-null storage root.
	 */
	public File getSdCardLogFile() {
		return mSdCardLogFile;
	}

	public UserIdentityProvider getUserIdentityProvider() {
		if (userIdentityProvider == null) {
			synchronized (this) {
				if (userIdentityProvider == null) {
					userIdentityProvider = new UserIdentityProvider(application);
				}
			}
		}
		return userIdentityProvider;
	}

	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			synchronized (this) {
				if (notificationManager == null) {
					notificationManager = new NotificationManager(application);
				}
			}
		}
		return notificationManager;
	}

	public XMPPConnection getXmppConnection() {
		if (xmppConnection == null) {
			synchronized (this) {
				if (xmppConnection == null) {
					// 仅在已有用户id时创建连接
					if (PreferencesUtil.getMyId() != 0) {
						// Server settings come from the application's static configuration
						// manager, not from this instance's getConfigurationManager.
						NotificationServerConfig serverConfig = MingxinpianApp.getConfigurationManager().getNotificationServerConfig();
						ConnectionConfiguration config = new ConnectionConfiguration(
								serverConfig.getHost(),
								serverConfig.getPort(),
								serverConfig.getDomain()
								);
						// The connection uses no SASL authentication, no automatic reconnection
						// and no TLS.
						config.setSASLAuthenticationEnabled(false);
						config.setReconnectionAllowed(false);
						config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
						xmppConnection = new XMPPConnection(config);
					}
				}
			}
		}
		return xmppConnection;
	}

	public void setXmppConnection(XMPPConnection connection) {
		xmppConnection = connection;
	}

	public void disconnectXmpp(ConnectionListener connectionListener) {
		if (xmppConnection != null) {
			// Listeners are removed before disconnecting, so the given listener is not called for
			// this teardown.
			xmppConnection.removeConnectionListener(connectionListener);
			xmppConnection.clearConnectListener();
			xmppConnection.removeAllPacketListener();
			ConnectionConfiguration config = xmppConnection.getConfiguration();
			if (config != null) {
				config.clearLoginInfo();
			}
			if (xmppConnection.isConnected()) {
				xmppConnection.disconnect();
			}
			// The reference is cleared through the application's component manager, so the next
			// getXmppConnection there creates a new connection.
			MingxinpianApp.getComponentManager().setXmppConnection(null);
		}
	}

	public ConfigurationMg getConfigurationManager() {
		if (mingxinpianConfigManager == null) {
			synchronized (this) {
				if (mingxinpianConfigManager == null) {
					mingxinpianConfigManager = new ConfigurationMg(application);
				}
			}
		}
		return mingxinpianConfigManager;
	}

	public void initialize() {
		initializeLogFile();
	}

	private void initializeLogFile() {
		String state = Environment.getExternalStorageState();
		
		MingxinpianApp application = MingxinpianApp.getInstance();
		
		String logFileName = ".mingxingpian.log";
		boolean isSDCardEnabled = Environment.MEDIA_MOUNTED.equals(state);
		if (isSDCardEnabled) {
			File root = application.getExternalStorageDirectory();
			if (root != null) {
				mSdCardLogFile = new File(root, logFileName);
			}
			// The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A larger file is renamed to a
			// backup name in the same root.
			if (mSdCardLogFile != null && mSdCardLogFile.length() > 10 * 1024 * 1024) {
				File logBak = new File(root, ".laijiaoliu.log.bak");
				mSdCardLogFile.renameTo(logBak);
			}
		}
		
		logger.attachLogcat();
		// Produces the relative path "huiker/.mingxingpian.log", which is passed to the logger as
		// is.
		String filePath = String.format("%s/%s", "huiker", logFileName);
		logger.attachFile(filePath);
		
		logger.setLevel(Level.DEBUG);
		// The starting state matches current writability. The listener registered below keeps it
		// in step as storage changes.
		if (application.isExternalStorageWriteable()) {
			logger.resume();
		} else {
			logger.pause();
		}
		
		//sdcard状态变化时恢复或暂停日志输出
		MingxinpianApp.registerListener(new MingxinpianApp.OnExternalStorageChangeListener() {
			
			@Override
			public void onWriteable() {
				Log.getLogger().warn(MingxinpianApp.LOG_TAG + ", sdcard is ok now, so logger start output to log");
				logger.resume();
			}
			
			@Override
			public void onUnavailable() {
				Log.getLogger().warn(MingxinpianApp.LOG_TAG + " sdcard is unavailable, so logger won't output to log");
				logger.pause();
			}
		});
	}

}
