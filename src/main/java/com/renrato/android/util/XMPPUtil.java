/*
 * Keeps an XMPP connection alive by sending a ping from a Timer every sixty seconds and watching
 * for an IQ result. The timer, the task and the isColse flag are static and shared: sendPing
 * starts pinging, clearTimer stops it, and resetTimer restarts it after a delay of two periods.
 * When a ping gets no result within one period, the task starts the notification service and stops
 * the timer.
 */
package com.renrato.android.util;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.log.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Ping;

public class XMPPUtil {

	private static Timer timer;

	private static SendPacektTask task;

	private static final long PERIOD = 60 * 1000; // 每60秒钟向服务器端发送一个ping包

	/**
	 * Set by clearTimer and checked at the start of each run, so a queued run does nothing once
	 * stopped.
	 */
	private static boolean isColse = false; // 定时任务是否关闭

	/**
	 * An existing timer is not cancelled here; resetTimer calls clearTimer first.
	 */
	public static void sendPing(XMPPConnection connection, long delay) {
		isColse = false;
		timer = new Timer();
		task = new SendPacektTask(connection);
		timer.schedule(task, delay, PERIOD);
	}

	public synchronized static void clearTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		isColse = true;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	public static final Timer getTimer() {
		return timer;
	}

	public synchronized static void resetTimer(XMPPConnection connection) {
		clearTimer();
		// The restart delay is 2 * 60000 = 120000 ms.
		sendPing(connection, 2 * PERIOD);
	}

	static class SendPacektTask extends TimerTask {
		/**
		 * True from sending a ping until any reply arrives; volatile because the listener runs on
		 * the connection's thread.
		 */
		volatile boolean disconnect;
		private XMPPConnection connection;

		public SendPacektTask(XMPPConnection conn) {
			this.connection = conn;
		}

		@Override
		public void run() {
			if (!isColse) {
				if (connection != null && connection.isConnected()) {
					disconnect = true;
					Ping ping = new Ping();
					ping.setFrom(ApplicationUtil
							.getXmppConnectionUserName(PreferencesUtil
									.getMyId()));
					PacketListener listener = new PacketListener() {
						public void processPacket(Packet packet) {
							Log.getLogger()
									.warn("receive ping ================================");
							disconnect = false;
						}
					};
					// The filter accepts any IQ of type RESULT, not only the answer to this ping.
					connection.addPacketListener(listener, new IQTypeFilter(IQ.Type.RESULT));
					try {
						Log.getLogger().warn(
								"send ping ================================");
						connection.sendPacket(ping);
					} catch (Exception e) {
						clearTimer();
					}
					try {
						// The wait runs on the timer's single thread, so the next scheduled run is
						// held back until it returns.
						Thread.sleep(PERIOD);
					} catch (InterruptedException e) {
					}
					connection.removePacketListener(listener);
					Log.getLogger().warn("debug xmpp: Send ping to server");
					Log.getLogger().warn("debug xmpp: disconnect: " + disconnect);
					// With no result during the wait the connection is treated as lost, so the
					// notification service is started and pinging stops.
					if (disconnect) {
						Log.getLogger().warn(
								"debug xmpp: reconnect with xmpp server");
						MingxinpianApp.getNotificationManager()
								.startNotificationService();
						clearTimer();
					}
				}
			}
		}
	}

}
