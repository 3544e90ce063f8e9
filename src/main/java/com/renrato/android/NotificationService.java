/*
 * Keeps an Android service connected and logged in to an XMPP server through Smack, and turns
 * incoming packets into local database updates, app broadcasts and status-bar notifications. Each
 * accepted onStart runs a DisconnectXmppTask whose onExecuteOk hook replaces the worker thread.
 * That thread connects, logs in, flushes queued packets, and registers one connection listener
 * plus packet listeners for chat and normal messages and for IQ sets. Failures back off through
 * the shared retryInternal counter (1, 2, 4 … seconds, capped at 600), and
 * JabberConnectionListener re-runs the worker's run() after a close, an error or a failed
 * reconnect. Messages go to handleMessage and roster pushes go to matchFriend; both read cached
 * IdentityInfo and CircleEntity rows first, and when a row is missing they fetch it over HTTP,
 * save it and finish the work in the callback.
 */
package com.renrato.android;

import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.broadcast.OffLineBroadcast;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.notification.AudioForMsgNotificationBuilder;
import com.renrato.android.notification.CollectForMsgNotificationBuilder;
import com.renrato.android.notification.CommentNotificationBuilder;
import com.renrato.android.notification.ConversationNotificationBuilder;
import com.renrato.android.notification.DynamicNotificationBuilder;
import com.renrato.android.notification.ImageForMsgNotificationBuilder;
import com.renrato.android.task.SendPacketsTask;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.MobileUtil;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.Utils;
import com.renrato.android.util.XMPPUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.http.AjaxParams;

import org.codehaus.jackson.map.ObjectMapper;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;

public class NotificationService extends Service {

	public static final String SOCKET_LOGIN_RECEIVER_ACTION = "socket_login_receiver_action";

	private static final String LOG_TAG = "xmpp";
	/**
	 * Upper bound, in seconds, for the backoff delay; waitForRetry multiplies the step by 1000
	 * before sleeping, so the longest single wait is ten minutes.
	 */
	private static final int MAX_RETRY_INTERNAL = 600;
	/**
	 * Shared by the worker thread, the connection listener and onDestroy; run() reloads it from
	 * MingxinpianApp on every pass, so it tracks the application-wide connection object.
	 */
	private XMPPConnection connection;
	/**
	 * Current backoff step in seconds; 0 means the next wait is 1 second. It is reset at each
	 * onStart, after a successful connect or login, and after a failed login.
	 */
	private int retryInternal;

	/**
	 * Registered at most once while this field is non-null; connectionClosedOnError removes it and
	 * sets it to null so the next run() registers a fresh one.
	 */
	private JabberConnectionListener connectionListener;

	/**
	 * Created lazily on the first run() and reused afterwards, so onDestroy removes the same
	 * instance that was added.
	 */
	private PacketListener handleMsgListener;

	private PacketListener relationChangeListener;

	/**
	 * The thread currently connecting and logging in. Interrupting it while it sleeps in
	 * waitForRetry raises InterruptedException, which leaves connect() and ends run() through its
	 * logging catch.
	 */
	private Thread workingThread;
	/**
	 * Packet id of the last plain-body message seen; static, so it outlives one service instance
	 * in the same process, and only the most recent id is kept.
	 */
	private static  String msgId=null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Receives the "com.renrato.offline" broadcast that connectionClosedOnError sends on a
		// "conflict" stream error.
		IntentFilter offLineIntentFilter = new IntentFilter();
		offLineIntentFilter.addAction("com.renrato.offline");
		broadcast = new OffLineBroadcast();
		registerReceiver(broadcast, offLineIntentFilter);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it is nulled after unregistering so a
	 * repeated onDestroy does not unregister it a second time.
	 */
	private OffLineBroadcast broadcast;

	/**
	 * Synchronized, so overlapping start requests run this body one at a time; the connecting
	 * itself happens later on the worker thread it creates. Backoff is reset first, so the first
	 * failed connect waits 1 second.
	 */
	@Override
	public synchronized void onStart(Intent intent, int startId) {
		Log.e("年后", "onStart");
		resetRetryInternal();
		// Without a stored user id or a notification server config, nothing is started and
		// super.onStart is skipped as well.
		if (PreferencesUtil.getMyId() != 0
				&& MingxinpianApp.getConfigurationManager()
						.getNotificationServerConfig() != null) {
			// The anonymous task keeps the parent's onExecuteOk work through super, then swaps in
			// a new worker thread.
			new DisconnectXmppTask(this) {

				@Override
				protected void onExecuteOk() {
					super.onExecuteOk();

					// Interrupting the previous worker ends it only if it is sleeping in a backoff
					// wait; a worker in the middle of a connect keeps going.
					if (workingThread != null) {
						workingThread.interrupt();
					}
					workingThread = new Thread() {

						// Connects if needed, then logs in if connected but not authenticated. A
						// failed connect sleeps for the next backoff step and recurses, so the
						// delays grow 1, 2, 4 … up to 600 seconds until a connect succeeds or the
						// sleep is interrupted. The recursive call passes the connection field,
						// which run() set to the same object just before.
						private void connect(XMPPConnection conn)
								throws InterruptedException {
							if (conn != null && !conn.isConnected()) {
								try {
									com.renrato.android.log.Log.getLogger().debug("isConnected:"+PreferencesUtil.getMyId());
									conn.connect();
									// A successful connect clears the backoff, so a later failure
									// starts again at 1 second.
									resetRetryInternal();
								} catch (Exception e) {
									waitForRetry();

									connect(connection);
								}
							}

							// Checked after the connect attempt, so one call handles both a fresh
							// connection and one that was already connected but never
							// authenticated.
							if (conn != null && conn.isConnected()
									&& !conn.isAuthenticated()) {
								try {
									com.renrato.android.log.Log.getLogger().debug("xmppLogin:"+PreferencesUtil.getMyId());
									String password = PreferencesUtil
											.getPassword();
									// Uses the stored password when TextUtil accepts it and
									// otherwise falls back to the stored auth token.
									xmppLogin(
											conn,
											TextUtil.isValidPassword(password) ? password
													: PreferencesUtil
															.getAuthToken());
								} catch (Exception e) {
									// A failed login is swallowed and only resets the backoff;
									// run() continues and still registers the listeners on the
									// connected but unauthenticated connection.
									resetRetryInternal();
								}
							}
						}

						@Override
						public void run() {
							// Re-read on every pass, including passes triggered by the connection
							// listener.
							connection = MingxinpianApp.getXmppConnection();

							try {
								connect(connection);

								// Queued packets are handed off after the connect and login
								// attempt and before any listener is added.
								handlerPackets(connection);

								// Registered only while the connection is up. The worker thread
								// itself is passed as the Runnable, so listener callbacks call
								// this run() directly on the callback's own thread instead of
								// starting a new thread.
								if (connectionListener == null
										&& connection.isConnected()) {
									connectionListener = new JabberConnectionListener(
											this);
									connection
											.addConnectionListener(connectionListener);
								}

								if (handleMsgListener == null) {
									handleMsgListener = new PacketListener() {

										@Override
										public void processPacket(Packet packet) {
											// The cast relies on the MessageTypeFilter
											// registrations below, which pass only Message
											// packets; each message also resets the XMPPUtil timer
											// for this connection before dispatch.
											XMPPUtil.resetTimer(connection);
											Message message = (Message) packet;
											handleMessage(message);
										}
									};
								}

								if (relationChangeListener == null) {
									relationChangeListener = new PacketListener() {

										@Override
										public void processPacket(Packet packet) {
											XMPPUtil.clearTimer();
											// The cast relies on the IQTypeFilter(SET)
											// registration below; roster pushes arrive as IQ sets.
											RosterPacket iq = (RosterPacket) packet;
											matchFriend(iq);
										}
									};
								}
								// The same message listener is registered for both the chat and
								// the normal type, so handleMessage sees both kinds. Any exception
								// in this setup, including one caused by a null connection, is
								// only logged.
								connection.addPacketListener(handleMsgListener,
										new MessageTypeFilter(Message.Type.chat));
								connection.addPacketListener(handleMsgListener,
										new MessageTypeFilter(Message.Type.normal));
								connection.addPacketListener(
										relationChangeListener, new IQTypeFilter(
												IQ.Type.SET));
							} catch (Exception e) {
								Log.e(LOG_TAG, "connection setup stopped", e);
							}
						}

					};
					// start() makes the first setup asynchronous; later the listener callbacks
					// invoke run() directly.
					workingThread.start();
				}

			}.execute();

			super.onStart(intent, startId);
		}
	}

	/**
	 * Stops the worker, detaches the listeners from the shared connection without disconnecting
	 * it, and then unregisters the offline receiver from onCreate.
	 */
	@Override
	public void onDestroy() {
		if (workingThread != null) {
			workingThread.interrupt();
			workingThread = null;
		}
		if (connection != null) {
			if (connectionListener != null) {
				connection.removeConnectionListener(connectionListener);
				connectionListener = null;
			}
			if (handleMsgListener != null) {
				connection.removePacketListener(handleMsgListener);
			}
			if (relationChangeListener != null) {
				connection.removePacketListener(relationChangeListener);
			}
		}
		if (broadcast != null) {
			this.unregisterReceiver(broadcast);
			broadcast = null;
		}
		super.onDestroy();
	}

	
	
	
	/**
	 * Runs the same disconnect task as onStart but starts no new worker.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		new DisconnectXmppTask(this).execute();
		return super.onUnbind(intent);
	}

	/**
	 * Returns null, so clients get no binding interface and the service is driven only by start
	 * requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sends an ordinary broadcast limited to this app's package, so receivers added with
	 * registerReceiver, such as the offline receiver from onCreate, receive it. It does not go
	 * through LocalBroadcastManager, which only the plain-message branch of handleMessage uses.
	 */
	private void sendLocalBroadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * The step is in seconds, so it is multiplied by 1000 for Thread.sleep; an interrupt aborts
	 * the wait with InterruptedException.
	 */
	private void waitForRetry() throws InterruptedException {
		int nextRetryInternal = getNextRetryInternal();
		Thread.sleep(nextRetryInternal * 1000);
	}

	public void resetRetryInternal() {
		retryInternal = 0;
	}

	/**
	 * Starting from 0, successive calls return 1, 2, 4, 8 … 512. The next doubling gives 1024,
	 * which is cut to 600, and every later call stays at 600 because 1200 is cut again.
	 */
	private int getNextRetryInternal() {
		if (retryInternal == 0) {
			retryInternal = 1;
		} else {
			retryInternal *= 2;
			if (retryInternal > MAX_RETRY_INTERNAL) {
				retryInternal = MAX_RETRY_INTERNAL;
			}
		}
		return retryInternal;
	}

	/**
	 * Reacts to Smack connection events by waiting one backoff step and re-running the worker's
	 * setup, which reconnects and logs in again where needed.
	 */
	private class JabberConnectionListener implements ConnectionListener {
		private Runnable runnable;

		public JabberConnectionListener(Runnable runnable) {
			this.runnable = runnable;
		}

		/**
		 * A normal close also leads to a reconnect after the backoff; an interrupt during the wait
		 * cancels that reconnect without any log.
		 */
		public void connectionClosed() {

			try {
				waitForRetry();
				runnable.run();
			} catch (InterruptedException e) {
			}
		}

		public void connectionClosedOnError(Exception e) {
			com.renrato.android.log.Log.getLogger().warn(
					"debug: connection closed on error: " + e.getMessage());

			// A stream error with code conflict, which XMPP servers send when another session
			// takes over the same account and resource, only broadcasts com.renrato.offline. The
			// method then returns without removing the listener or reconnecting.
			if (e instanceof XMPPException) {
				XMPPException xmppEx = (XMPPException) e;
				StreamError streamError = xmppEx.getStreamError();
				if (streamError != null) {
					String code = streamError.getCode();
					if ("conflict".equals(code)) {
						Intent offlineIntent = new Intent(
								"com.renrato.offline");
						sendLocalBroadcast(offlineIntent);
						return;
					}
				}
			}

			// For any other error the listener detaches itself and clears the field so the next
			// run() registers a new one. It reconnects only when the connection is neither
			// authenticated nor connected, and it resets the backoff first, so that wait is 1
			// second.
			try {
				if (connectionListener != null) {
					connection.removeConnectionListener(connectionListener);
					connectionListener = null;
				}

				if (!connection.isAuthenticated()
						&& !connection.isConnected()) {
					resetRetryInternal();
					waitForRetry();

					runnable.run();
				}
			} catch (InterruptedException e1) {
			}
		}

		/**
		 * The seconds value Smack passes plays no part here; the wait comes from the service's own
		 * backoff.
		 */
		public void reconnectingIn(int seconds) {
			try {
				waitForRetry();
				runnable.run();
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Each failed reconnection waits one step longer than the last, because
		 * getNextRetryInternal keeps doubling until a successful connect or login resets it.
		 */
		public void reconnectionFailed(Exception e) {
			try {
				waitForRetry();

				runnable.run();
			} catch (InterruptedException e1) {
			}

		}

		public void reconnectionSuccessful() {

		}
	}

	/**
	 * Acts only when no user id is stored (getMyId() returns 0): it stops the worker and asks the
	 * component manager to disconnect, passing the current listener. onStart creates this task
	 * only when the id is non-zero, so on that path the guarded block is skipped and only the
	 * debug line runs. It shares the instance monitor with onStart.
	 */
	private synchronized void disconnectFromNotificationServer() {
		com.renrato.android.log.Log.getLogger().debug("disconnect:"+PreferencesUtil.getMyId());
		if (PreferencesUtil.getMyId() == 0) {
			if (workingThread != null) {
				workingThread.interrupt();
				workingThread = null;
			}

			MingxinpianApp.getComponentManager().disconnectXmpp(connectionListener);
		}
	}

	/**
	 * The numeric user id is the username. The resource has the form
	 * android#<deviceId>#<versionName>, with Smack in place of the device id when none is
	 * available. On success the method resets the backoff and sends a ping through XMPPUtil. A
	 * login exception propagates to connect(), which swallows it.
	 */
	private void xmppLogin(XMPPConnection conn, String password)
			throws XMPPException {
		StringBuilder stringBuilder = new StringBuilder("android#");
		stringBuilder.append(MobileUtil.getDeviceId() != null ? MobileUtil
				.getDeviceId() : "Smack");
		stringBuilder.append("#").append(ApplicationUtil.getVersionName());
		conn.login(String.valueOf(PreferencesUtil.getMyId()), password,
				stringBuilder.toString());

		resetRetryInternal();

		XMPPUtil.sendPing(conn, 0);
	}

	/**
	 * Background task whose only work is disconnectFromNotificationServer; onStart subclasses it
	 * to launch the worker thread from onExecuteOk.
	 */
	public class DisconnectXmppTask extends com.renrato.android.task.BaseTask<Context> {

		public DisconnectXmppTask(Context context) {
			super(context);
		}

		@Override
		protected void onExecute() throws BaseException {
			disconnectFromNotificationServer();
		}

	}

	/**
	 * Checks the message's notice parts in a fixed order: speak, comment, a group of notice types
	 * that are ignored, relation, circle group, and finally a plain body. Only the first match
	 * runs, so a message that carries both a speak notice and a body is treated as a speak.
	 */
	private void handleMessage(Message message) {
		

        com.renrato.android.log.Log.getLogger().debug("测试通知："+message.getBody());
		
		// Speaks from any identity that DynamicManager reports as the user's own are dropped. A
		// non-numeric sender id makes Integer.parseInt throw NumberFormatException, which
		// propagates out of handleMessage.
		if (message.getNoticeSpeak() != null) {
			Message.Speak speak = message.getNoticeSpeak();
			String senderIdentityId = speak.getSenderIdentityId();
			if (!DynamicManager.getInstance().isMyIdentity(
					Integer.parseInt(speak.getSenderIdentityId()))) {

				String inCircle = speak.getInCircle();
				// A speak posted in a circle names the circle in the notification; otherwise it
				// names the sender identity. Either name comes from the local database first and
				// from the server only when the row is missing.
				if (!TextUtils.isEmpty(inCircle)) {
					try {
						CircleEntity circle = MingxinpianApp.dbUtils.findFirst(
								CircleEntity.class,
								WhereBuilder.b("id", "=", inCircle));
						if (circle != null) {
							// Speak and comment notifications both use id 9.
							Notification notification = new DynamicNotificationBuilder(
									NotificationService.this).setMessage(
									circle.getNatural_name()).create();
							ApplicationUtil.getNotificationService().notify(
									9,
									notification);
						} else {
							// On a cache miss the circle is requested from CIRCLE_INFO by id, and
							// the callback saves the reply and then notifies with its name.
							AjaxParams params = new AjaxParams();
							params.put("id", inCircle);
							new BaseHttpExcutor(new BaseTask() {

								@Override
								public void onFailure(String strMsg,
										ProgressDialog progressDialog) {
									super.onFailure(strMsg, progressDialog);

								}

								@Override
								public void onSuccess(String result,
										ProgressDialog progressDialog)
										throws BaseException {
									super.onSuccess(result, progressDialog);
									ObjectMapper parserMapper = ParserUtil
											.getParserMapper();
									try {
										CircleEntity circle = parserMapper
												.readValue(result,
														CircleEntity.class);
										MingxinpianApp.dbUtils.save(circle);
										if (circle != null) {
											Notification notification = new DynamicNotificationBuilder(
													NotificationService.this)
													.setMessage(
															circle.getNatural_name())
													.create();
											ApplicationUtil
													.getNotificationService()
													.notify(
															9,
															notification);

										}

									} catch (Exception e) {
										e.printStackTrace();
										throw new BaseException(e);
									}

								}

							}).exutorForPost(
									this,
									UrlConfig
											.getUrlPath(UrlConfig.CIRCLE_INFO),
									params);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					try {
						IdentityInfo identity = MingxinpianApp.dbUtils
								.findFirst(
										IdentityInfo.class,
										WhereBuilder.b("identityId", "=",
												senderIdentityId));
						if (identity != null) {
							Notification notification = new DynamicNotificationBuilder(
									NotificationService.this).setMessage(
									identity.getDisplayName()).create();
							ApplicationUtil.getNotificationService().notify(
									9,
									notification);

						} else {
							// Identity requests post the id under identityIds and expect a JSON
							// array. Only element 0 is used, and an empty array throws inside the
							// try, which rethrows the exception as BaseException.
							AjaxParams params = new AjaxParams();
							params.put("identityIds", senderIdentityId);
							new BaseHttpExcutor(new BaseTask() {

								@Override
								public void onFailure(String strMsg,
										ProgressDialog progressDialog) {
									super.onFailure(strMsg, progressDialog);

								}

								@Override
								public void onSuccess(String result,
										ProgressDialog progressDialog)
										throws BaseException {
									super.onSuccess(result, progressDialog);
									ObjectMapper parserMapper = ParserUtil
											.getParserMapper();
									try {
										IdentityInfo[] identityInfo = parserMapper
												.readValue(result,
														IdentityInfo[].class);
										IdentityInfo identity = identityInfo[0];
										if (identity != null) {

											MingxinpianApp.dbUtils
													.save(identity);
											Notification notification = new DynamicNotificationBuilder(
													NotificationService.this)
													.setMessage(
															identity.getDisplayName())
													.create();
											ApplicationUtil
													.getNotificationService()
													.notify(
															9,
															notification);
										}

									} catch (Exception e) {
										e.printStackTrace();
										throw new BaseException(e);
									}

								}
							}).exutorForPost(
									this,
									UrlConfig
											.getUrlPath(UrlConfig.IDENTITY_INFO),
									params);
						}

					} catch (DbException e) {
						e.printStackTrace();
					}

				}

				// These two calls run for every speak not sent by the user's own identity, whether
				// or not a name was found for the notification; an empty inCircle is passed
				// through unchanged.
				PreferencesUtil.setHasDynamic(true);
				MessageModel.receiverDynamic(inCircle);
			}

		} else if (message.getNoticeComment() != null) {
			Message.Comment comment = message.getNoticeComment();
			// Comment notices use the same own-identity check as speaks and build the notification
			// from the comment type and speak id, so no lookup is needed.
			if (!DynamicManager.getInstance().isMyIdentity(
					Integer.parseInt(comment.getSenderIdentityId()))) {
				Notification notification = new CommentNotificationBuilder(
						this).setMessage(comment.getType(),
						comment.getSpeakId()).create();
				ApplicationUtil.getNotificationService().notify(9,
						notification);
			}

		} else if (message.getMessageNoticePersion() != null
				|| message.getMessageNoticeCircle() != null
				|| message.getMessageNoticeUrl() != null
				|| message.getMessageNoticeDemand() != null
				|| message.getMessageNoticeNotification() != null
				|| message.getMessageNoticeVote() != null) {

		} else if (message.getMessageRelation() != null) {
			// Only addFollowing is handled; any other relation type leaves everything unchanged.
			String type = message.getRelationType();
			final String identityId = message.getRelationIdentityId(null);
			if ("addFollowing".equals(type)) {
				// 对方已关注你
				IdentityInfo identityInfo = null;
				try {
					identityInfo = MingxinpianApp.dbUtils.findFirst(
							IdentityInfo.class,
							WhereBuilder.b("identityId", "=", identityId));
				} catch (DbException e1) {
					e1.printStackTrace();
				}
				if (identityInfo != null) {
					// A row with sub 1 becomes 3, the same value matchFriend writes for a both
					// roster item; any other sub value is written back unchanged.
					if (identityInfo.getSub() == 1) {
						identityInfo.setSub(3);
					}

					try {
						MingxinpianApp.dbUtils.update(identityInfo,
								WhereBuilder.b("identityId", "=", identityId));
					} catch (DbException e1) {
						e1.printStackTrace();
					}

					// Two broadcasts go out: a plain refresh signal, and one carrying the
					// follower's identity id under identity_id.
					sendLocalBroadcast(new Intent(
							"intent_receive_collected_notify"));

					Intent intent = new Intent(
							"intent_receive_collected_notiqq");
					intent.putExtra("identity_id",
							identityInfo.getIdentityId());
					sendLocalBroadcast(intent);

					Notification notification = new CollectForMsgNotificationBuilder(
							NotificationService.this).setCircleMessage(
							message.getRelationIdentityName(null),
							identityInfo.getDisplayName()).create();
					// Follow notifications use id 5, separate from the 9 used by speak and comment
					// notices.
					ApplicationUtil.getNotificationService().notify(
							5,
							notification);
				} else {
					// An unknown follower is fetched from IDENTITY_INFO and announced with the
					// same two broadcasts. The notification shows only the display name, and the
					// row is then saved with sub 2, the value matchFriend writes for a from roster
					// item.
					AjaxParams params = new AjaxParams();
					params.put("identityIds", identityId);
					new BaseHttpExcutor(new BaseTask() {

						@Override
						public void onFailure(String strMsg,
								ProgressDialog progressDialog) {
							super.onFailure(strMsg, progressDialog);

						}

						@Override
						public void onSuccess(String result,
								ProgressDialog progressDialog)
								throws BaseException {
							super.onSuccess(result, progressDialog);
							ObjectMapper parserMapper = ParserUtil
									.getParserMapper();
							try {
								IdentityInfo[] identityInfo = parserMapper
										.readValue(result, IdentityInfo[].class);
								IdentityInfo identity = identityInfo[0];
								if (identity != null) {
									NotificationService.this.sendLocalBroadcast(new Intent(
											"intent_receive_collected_notify"));
									Intent intent = new Intent(
											"intent_receive_collected_notiqq");
									intent.putExtra("identity_id",
											identity.getIdentityId());
									NotificationService.this.sendLocalBroadcast(intent);
									Notification notification = new CollectForMsgNotificationBuilder(
											NotificationService.this)
											.setMessage(
													identity.getDisplayName())
											.create();
									ApplicationUtil.getNotificationService()
											.notify(
													5,
													notification);
									identity.setSub(2);
									MingxinpianApp.dbUtils.save(identity);
								}

							} catch (Exception e) {
								e.printStackTrace();
								throw new BaseException(e);
							}

						}
					}).exutorForPost(
							this,
							UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO),
							params);
				}
			}

		} else if (message.getNoticeMessageGroup() != null) {
			// Group notices carry a type, a circle id and a user id; types other than destroy,
			// removemember and addmember are ignored.
			String type = message.getNoticeGroupType();
			String circleId = message.getNoticeGroupId();
			String userId = message.getNoticeGroupUserId();
			if ("destroy".equals(type)) {
				// 圈子被解散
				try {
					// Deletes the local circle row and broadcasts its id as an int. A non-numeric
					// circle id throws NumberFormatException from parseInt, which this DbException
					// catch does not cover.
					MingxinpianApp.dbUtils.delete(CircleEntity.class,
							WhereBuilder.b("id", "=", circleId));
					Intent intent = new Intent(
							"com.renrato.android.circle.action.delete");
					intent.putExtra(
							"delete_circle_id",
							Integer.parseInt(circleId));
					sendLocalBroadcast(intent);
				} catch (DbException e) {
					e.printStackTrace();
				}
			} else if ("removemember".equals(type)) {
				// 被移除圈子
				Log.e("ss", "removemember:" + userId + ":"
						+ PreferencesUtil.getMyId());
				try {
					// If the removed user is the current user, the circle is deleted locally
					// exactly as for destroy; otherwise only the member count changes.
					if (userId.equals(String.valueOf(PreferencesUtil.getMyId()))) {
						// 被移除
						MingxinpianApp.dbUtils.delete(CircleEntity.class,
								WhereBuilder.b("id", "=", circleId));
						Intent intent = new Intent(
								"com.renrato.android.circle.action.delete");
						intent.putExtra(
								"delete_circle_id",
								Integer.parseInt(circleId));
						sendLocalBroadcast(intent);
					} else {
						// 有人被移除
						CircleEntity circle = MingxinpianApp.dbUtils
								.findFirst(CircleEntity.class,
										WhereBuilder.b("id", "=", circleId));
						if (circle != null) {
							// Example: now_users 12 becomes 11, is written back, and is sent as
							// circle_member_number, with the id under the delete_circle_id key
							// even for this change action. If the circle is not cached, nothing
							// happens.
							circle.setNow_users(circle.getNow_users() - 1);
							MingxinpianApp.dbUtils.update(circle,
									WhereBuilder.b("id", "=", circleId));
							Intent intent = new Intent(
									"com.renrato.android.circle.action.change");
							intent.putExtra(
									"delete_circle_id",
									Integer.parseInt(circleId));
							intent.putExtra(
									"circle_member_number",
									circle.getNow_users());
							sendLocalBroadcast(intent);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			} else if ("addmember".equals(type)) {
				try {
					CircleEntity circle = MingxinpianApp.dbUtils.findFirst(
							CircleEntity.class,
							WhereBuilder.b("id", "=", circleId));
					if (circle != null) {
						// Increments the cached count, for example from 11 to 12, and broadcasts
						// it the same way as removemember.
						circle.setNow_users(circle.getNow_users() + 1);
						MingxinpianApp.dbUtils.update(circle,
								WhereBuilder.b("id", "=", circleId));
						Intent intent = new Intent(
								"com.renrato.android.circle.action.change");
						intent.putExtra(
								"delete_circle_id",
								Integer.parseInt(circleId));
						intent.putExtra(
								"circle_member_number",
								circle.getNow_users());
						sendLocalBroadcast(intent);
					} else {
						// A circle missing locally is treated as newly joined: it is fetched,
						// marked with setNewCircle(true), saved, and sent whole under
						// joni_circle_info.
						AjaxParams params = new AjaxParams();
						params.put("id", circleId);
						new BaseHttpExcutor(new BaseTask() {

							@Override
							public void onFailure(String strMsg,
									ProgressDialog progressDialog) {
								super.onFailure(strMsg, progressDialog);
							}

							@Override
							public void onSuccess(String result,
									ProgressDialog progressDialog)
									throws BaseException {
								super.onSuccess(result, progressDialog);
								ObjectMapper parserMapper = ParserUtil
										.getParserMapper();
								try {
									CircleEntity circle = parserMapper
											.readValue(result,
													CircleEntity.class);
									if (circle != null) {
										circle.setNewCircle(true);
										MingxinpianApp.dbUtils.save(circle);
										Intent intent = new Intent(
												"com.renrato.android.circle.action.joni");
										intent.putExtra(
												"joni_circle_info",
												circle);
										NotificationService.this.sendLocalBroadcast(intent);
									}

								} catch (Exception e) {
									e.printStackTrace();
									throw new BaseException(e);
								}

							}
						}).exutorForPost(this,
								UrlConfig.getUrlPath(UrlConfig.CIRCLE_INFO),
								params);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

		} else if (message.getBody() != null
				&& !(message.getPacketID()!=null&&message.getPacketID().equals(msgId))) {

			// A plain body is skipped when its packet id equals the last one seen, so only an
			// immediate repeat is dropped. Messages without a packet id always pass and set msgId
			// to null. The sender address is reduced to an int by TextUtil.asInt.
			int friendId = TextUtil.asInt(message.getFrom());
			msgId=message.getPacketID();
			// Only a sender that resolves to 1 produces the broadcast and the notification;
			// messages from any other sender only update msgId.
			if (friendId == 1) {
				Intent intent = new Intent(
						"intent_receive_message");
				intent.putExtra("body", message.getBody());
				intent.putExtra("user_id", friendId);
				if(message.getPacketID()!=null){
				intent.putExtra("message_id", message.getPacketID());
				}else{
				intent.putExtra("message_id", "");
				}
				// This broadcast goes through LocalBroadcastManager, unlike every other broadcast
				// in the service, so only receivers registered with that manager get it.
				LocalBroadcastManager.getInstance(NotificationService.this).sendBroadcast(intent);
				// Notification ids depend on the content: 2 for image bodies, 3 for audio bodies,
				// and 1 for text, which shows the body itself.
				if (TextUtil.isValidMsgImage(message.getBody())) {
					Notification notification = new ImageForMsgNotificationBuilder(
							NotificationService.this).create();
					ApplicationUtil.getNotificationService().notify(2,
							notification);
				} else if (TextUtil.isValidMsgAudio(message.getBody())) {
					Notification notification = new AudioForMsgNotificationBuilder(
							NotificationService.this).create();
					ApplicationUtil.getNotificationService().notify(3,
							notification);
				} else {
					Notification notification = new ConversationNotificationBuilder(
							NotificationService.this).setMessage(
							message.getBody()).create();
					ApplicationUtil.getNotificationService().notify(1,
							notification);
				}
			}

		}
	}

	/**
	 * Builds a MessageEntityInfo for a notice and hands it to MessageModel.receiverManager. When
	 * inCircle is set, the entry shows the circle's logo and name and passes the identity along;
	 * otherwise it shows the identity's logo and name and passes null. A missing identity or
	 * circle is fetched from the server and saved, and the same steps continue in the callback.
	 * Every entry gets the current time and a fresh random UUID as its message id.
	 */
	public void fillNoticeData(final String inCircle, String sender,
			final String contentId, final Message message,
			final int messageType) {
		// Whatever TextUtil.asInt yields, for example 42, is turned back into the string "42",
		// which is used both for the userId query and for the id request parameter.
		sender = String.valueOf(TextUtil.asInt(sender));
		IdentityInfo identity;
		try {
			identity = MingxinpianApp.dbUtils.findFirst(IdentityInfo.class,
					WhereBuilder.b("userId", "=", sender));

			// Created up front and reused by the identity-fetch callback on its local-circle path;
			// the circle-fetch callbacks each build their own instance.
			final MessageEntityInfo messageInfo = new MessageEntityInfo();

			if (identity != null) {
				if (!TextUtils.isEmpty(inCircle)) {
					CircleEntity circle = MingxinpianApp.dbUtils.findFirst(
							CircleEntity.class,
							WhereBuilder.b("id", "=", inCircle));
					if (circle != null) {
						messageInfo.setContentId(contentId);
						messageInfo.setType(messageType);
						messageInfo.setDate(System.currentTimeMillis());
						messageInfo.setLogo(circle.getLogo());
						messageInfo.setName(circle.getNatural_name());
						messageInfo.setContent(message.getBody());
						messageInfo
								.setMessageId(UUID.randomUUID().toString());

						MessageModel.getInstance().receiverManager(this,
								messageInfo, identity);
					} else {
						AjaxParams params = new AjaxParams();
						params.put("id", inCircle);
						new BaseHttpExcutor(new BaseTask() {

							@Override
							public void onFailure(String strMsg,
									ProgressDialog progressDialog) {
								super.onFailure(strMsg, progressDialog);

							}

							@Override
							public void onSuccess(String result,
									ProgressDialog progressDialog)
									throws BaseException {
								super.onSuccess(result, progressDialog);
								ObjectMapper parserMapper = ParserUtil
										.getParserMapper();
								try {
									CircleEntity circle = parserMapper
											.readValue(result,
													CircleEntity.class);
									if (circle != null) {
										MingxinpianApp.dbUtils.save(circle);
										MessageEntityInfo messageInfo = new MessageEntityInfo();
										messageInfo.setContent(message.getBody());
										messageInfo.setContentId(contentId);
										messageInfo.setType(messageType);
										messageInfo.setDate(System
												.currentTimeMillis());
										messageInfo
												.setLogo(circle.getLogo());
										messageInfo.setName(circle
												.getNatural_name());
										messageInfo
												.setMessageId(UUID.randomUUID()
														.toString());

										MessageModel.getInstance()
												.receiverManager(
														NotificationService.this,
														messageInfo, identity);
									}
								} catch (Exception e) {
									e.printStackTrace();
									throw new BaseException(e);
								}

							}
						}).exutorForPost(this,
								UrlConfig.getUrlPath(UrlConfig.CIRCLE_INFO),
								params);
					}

				} else {
					messageInfo.setContent(message.getBody());
					messageInfo.setContentId(contentId);
					messageInfo.setType(messageType);
					messageInfo.setDate(System.currentTimeMillis());
					messageInfo.setLogo(identity.getMyLogo());
					messageInfo.setName(identity.getDisplayName());
					messageInfo.setMessageId(UUID.randomUUID().toString());
					MessageModel.getInstance().receiverManager(
							NotificationService.this, messageInfo, null);
				}

			} else {
				// This identity request posts id, not identityIds as handleMessage does, and uses
				// element 0 of the array reply; that identity is saved before the circle lookup.
				AjaxParams params = new AjaxParams();
				params.put("id", String.valueOf(sender));
				new BaseHttpExcutor(new BaseTask() {

					@Override
					public void onFailure(String strMsg,
							ProgressDialog progressDialog) {
						super.onFailure(strMsg, progressDialog);

					}

					@Override
					public void onSuccess(String result,
							ProgressDialog progressDialog)
							throws BaseException {
						super.onSuccess(result, progressDialog);
						ObjectMapper parserMapper = ParserUtil
								.getParserMapper();
						try {
							IdentityInfo[] identityInfo = parserMapper
									.readValue(result, IdentityInfo[].class);
							IdentityInfo identity = identityInfo[0];
							MingxinpianApp.dbUtils.save(identity);
							if (!TextUtils.isEmpty(inCircle)) {
								CircleEntity circle = MingxinpianApp.dbUtils
										.findFirst(CircleEntity.class,
												WhereBuilder.b("id", "=",
														inCircle));
								if (circle != null) {
									messageInfo.setContentId(contentId);
									messageInfo.setType(messageType);
									messageInfo.setDate(System
											.currentTimeMillis());
									messageInfo.setLogo(circle.getLogo());
									messageInfo.setName(circle
											.getNatural_name());
									messageInfo.setContent(message.getBody());
									messageInfo.setMessageId(UUID.randomUUID()
											.toString());

									MessageModel.getInstance()
											.receiverManager(
													NotificationService.this,
													messageInfo, identity);
								} else {
									// The circle request is made only after the identity callback
									// has run, so both rows are saved before receiverManager is
									// called.
									AjaxParams params = new AjaxParams();
									params.put("id", inCircle);
									new BaseHttpExcutor(new BaseTask() {

										@Override
										public void onFailure(String strMsg,
												ProgressDialog progressDialog) {
											super.onFailure(strMsg,
													progressDialog);

										}

										@Override
										public void onSuccess(String result,
												ProgressDialog progressDialog)
												throws BaseException {
											super.onSuccess(result,
													progressDialog);
											ObjectMapper parserMapper = ParserUtil
													.getParserMapper();
											try {
												CircleEntity circle = parserMapper
														.readValue(
																result,
																CircleEntity.class);
												MingxinpianApp.dbUtils
														.save(circle);
												if (circle != null) {

													MessageEntityInfo messageInfo = new MessageEntityInfo();
													messageInfo
															.setContent(message
																	.getBody());
													messageInfo
															.setContentId(contentId);
													messageInfo
															.setType(messageType);
													messageInfo.setDate(System
															.currentTimeMillis());
													messageInfo.setLogo(circle
															.getLogo());
													messageInfo.setName(circle
															.getNatural_name());
													messageInfo
															.setMessageId(UUID
																	.randomUUID()
																	.toString());

													MessageModel.getInstance()
															.receiverManager(
																	NotificationService.this,
																	messageInfo,
																	identity);

												}
											} catch (Exception e) {
												e.printStackTrace();
												throw new BaseException(e);
											}

										}
									}).exutorForPost(
											NotificationService.this,
											UrlConfig
													.getUrlPath(UrlConfig.CIRCLE_INFO),
											params);
								}

							} else {
								messageInfo.setContent(message.getBody());
								messageInfo.setContentId(contentId);
								messageInfo.setType(messageType);
								messageInfo.setDate(System.currentTimeMillis());
								messageInfo.setLogo(identity.getMyLogo());
								messageInfo.setName(identity.getDisplayName());
								messageInfo.setMessageId(UUID.randomUUID()
										.toString());

								MessageModel.getInstance().receiverManager(
										NotificationService.this, messageInfo,
										null);
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}

					}
				}).exutorForPost(this,
						UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO), params);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hands whatever the connection's getPackets returns to SendPacketsTask and skips the task
	 * when the list is empty; run() calls this once per setup, after connect and login.
	 */
	private void handlerPackets(XMPPConnection conn) {
		List<Packet> packets = conn.getPackets();
		int count = packets.size();
		if (count == 0) {
			return;
		} else {
			new SendPacketsTask(this, packets, conn).execute();
		}

	}

	/**
	 * Applies a roster push to cached identities. Each item's user becomes an int user id, and the
	 * first IdentityInfo with that userId gets a sub code from the item type (to 1, from 2, both
	 * 3, none 0), is written back, and triggers intent_relation_change. Any other item type, such
	 * as remove, leaves sub as it was. Unknown users are fetched from IDENTITY_INFO with one
	 * request per item, coded the same way and saved.
	 */
	private void matchFriend(RosterPacket iq) {
		Log.e("RosterPacket", iq.getPacketID());
		final Collection<RosterPacket.Item> rosterItems = iq.getRosterItems();
		// A push without items returns early, so nothing is broadcast.
		if (rosterItems == null || rosterItems.isEmpty()) {
			return;
		}
		for (final RosterPacket.Item item : rosterItems) {
			int userId = TextUtil.asInt(item.getUser());
			List<IdentityInfo> identitlies = null;
			try {
				identitlies = MingxinpianApp.dbUtils.findAll(
						IdentityInfo.class,
						WhereBuilder.b("userId", "=", userId));
			} catch (DbException e11) {
				e11.printStackTrace();
			}
			if (!Utils.isEmpty(identitlies)) {
				// When several identities share the userId, only the first is changed, and the
				// update matches on its identityId so only that row is rewritten.
				IdentityInfo already = identitlies.get(0);
				if (item.getItemType() == RosterPacket.ItemType.to) {
					already.setSub(1);
				} else if (item.getItemType() == RosterPacket.ItemType.both) {
					already.setSub(3);
				} else if (item.getItemType() == RosterPacket.ItemType.from) {
					already.setSub(2);
				} else if (item.getItemType() == RosterPacket.ItemType.none) {
					already.setSub(0);
				}
				try {
					MingxinpianApp.dbUtils.update(
							already,
							WhereBuilder.b("identityId", "=",
									already.getIdentityId()));
				} catch (DbException e2) {
					e2.printStackTrace();
				}
				// One broadcast is sent per matched item, so a push naming three known users sends
				// three.
				sendLocalBroadcast(new Intent(
						"intent_relation_change"));
			} else {
				AjaxParams params = new AjaxParams();
				params.put("id", String.valueOf(userId));
				new BaseHttpExcutor(new BaseTask() {

					@Override
					public void onFailure(String strMsg,
							ProgressDialog progressDialog) {
						super.onFailure(strMsg, progressDialog);

					}

					@Override
					public void onSuccess(String result,
							ProgressDialog progressDialog)
							throws BaseException {
						super.onSuccess(result, progressDialog);
						ObjectMapper parserMapper = ParserUtil
								.getParserMapper();
						try {
							IdentityInfo[] identityInfo = parserMapper
									.readValue(result, IdentityInfo[].class);
							// Element 0 of the reply is used; an empty array throws inside the try
							// and is rethrown as BaseException, so nothing is saved or broadcast.
							IdentityInfo already = identityInfo[0];
							if (item.getItemType() == RosterPacket.ItemType.to) {
								already.setSub(1);
							} else if (item.getItemType() == RosterPacket.ItemType.both) {
								already.setSub(3);
							} else if (item.getItemType() == RosterPacket.ItemType.from) {
								already.setSub(2);
							} else if (item.getItemType() == RosterPacket.ItemType.none) {
								already.setSub(0);
							}
							MingxinpianApp.dbUtils.save(already);
							NotificationService.this.sendLocalBroadcast(new Intent(
									"intent_relation_change"));

						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}

					}
				}).exutorForPost(this,
						UrlConfig.getUrlPath(UrlConfig.IDENTITY_INFO), params);
			}
		}
	}
}
